package com.lorneto.launcher

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.data.config.OwnerContentSources
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.repository.OwnerFeedCache
import com.lorneto.launcher.ui.home.nicknameMessage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the real MainActivity (LauncherContainer, HomeViewModel, LauncherApp). The CDN named in the
 * bundled content sources is unreachable here, so the launcher answers from its own disk cache of
 * the feeds (written below) and from the bundled assets.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun feeds() {
        // Infinite Compose animations (progress indicators) never let Robolectric's looper go idle;
        // with the system animator scale at 0 they stay still, as on a device with animations off.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The settings DataStore outlives a test's application; each test starts from reset settings.
        runBlocking { SettingsStore(app).reset() }
        val sources = OwnerContentSources.parse(app.assets.open("config/content-sources.json").reader().use { it.readText() })
        val cache = OwnerFeedCache(File(app.filesDir, "owner-feeds"))
        cache.write(
            sources.serversUrl!!,
            """{"servers":[{"key":"alpha","name":"Alpha","ip":"127.0.0.1","port":7771,"maxonline":100},""" +
                """{"key":"beta","name":"Beta","ip":"127.0.0.1","port":7772,"maxonline":200}]}""",
        )
        cache.write(
            sources.newsUrl!!,
            """{"news":[{"id":"n1","title":"Patch","description":"Notes","date":"2026-12-01"},""" +
                """{"id":"n2","title":"Event","description":"Soon","date":"2026-12-02"}]}""",
        )
    }

    @Test
    fun startShowsTheSplashThenTheHomeScreenWithTheConfiguredServer() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(texts().contains("YANKYZZ"))
        waitFor { "launcher-home" in texts() && "Alpha" in texts() }
        println("Home screen: " + texts().joinToString(" | "))
        System.getProperty("launcher.screenshot")?.let { path ->
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun homeKeepsTheNicknameShowsItsErrorAndRefusesPlayWhileFilesAreUnchecked() {
        home()
        setText(0, "ivan")
        waitFor { NicknameError.FORMAT.nicknameMessage() in texts() }
        setText(0, "Ivan")
        setText(1, "Petrov")
        waitFor { NicknameError.FORMAT.nicknameMessage() !in texts() }
        assertEquals("Ivan_Petrov", NicknameStore(app).read())
        val play = nodes().first { it.label() == "ИГРАТЬ" }.parent!!
        assertTrue(SemanticsProperties.Disabled in play.config)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private fun home() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { "launcher-home" in texts() }
    }

    // The home screen's two nickname fields: 0 is the first name, 1 the last name.
    private fun setText(field: Int, text: String) {
        val node = nodes().filter { SemanticsActions.SetText in it.config }[field]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    private fun click(match: (SemanticsNode) -> Boolean) {
        var node: SemanticsNode? = nodes().first(match)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen: ${texts()}" }
            idle()
            Thread.sleep(5)
        }
    }

    // The activity window and any dialog windows, read through their Compose semantics trees.
    private fun nodes(): List<SemanticsNode> {
        val windows = listOf(controller.get().window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return windows.mapNotNull(::composeRoot).flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun composeRoot(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { composeRoot(group.getChildAt(it)) } }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotBlank() }

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        config.getOrNull(SemanticsProperties.TestTag),
    ).joinToString(" ")
}
