package com.lorneto.launcher.game

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.system.OsConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.MainActivity
import com.lorneto.launcher.core.game.ClientGameLauncher
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.data.storage.GameStorageManager
import com.norvavex.bronline.game.core.AppLocalValues
import com.norvavex.bronline.game.core.JNIJSONTransport
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowOs

/**
 * Starts GameActivity from the intent that ClientGameLauncher sends, over the native client
 * stand-in of stubs/native (run with -Djava.library.path pointing at its build). Server packets go
 * in through JNIJSONTransport as the native client delivers them; what the GUI sends is read from
 * the stand-in's journal (GameSessionLog.nativePath).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
class GameActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val storage by lazy { GameStorageManager(app) }
    private var controller: ActivityController<GameActivity>? = null
    private val activity get() = controller!!.get()

    @Before
    fun device() {
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
        System.clearProperty("stubs.network")
        // Each run is a fresh ":game" process on a device; here the process (and this singleton) is shared.
        AppLocalValues::class.java.getDeclaredField("storageRoot").apply { isAccessible = true }.set(AppLocalValues.getInstance(), null)
        // An installed client: the two boot packs and the cache plan that lists them.
        val files = File(storage.clientDirectory, "files").apply { mkdirs() }
        val entries = JSONArray()
        listOf("common.bpc", "gui.bpc").forEach {
            File(files, it).writeBytes(ByteArray(4))
            entries.put(JSONObject().put("name", it).put("path", "files/").put("size", 4).put("date", 0).put("hash", "1"))
        }
        storage.writeAtomic(storage.cachePlanFile, JSONObject().put("revision", "").put("variant", "ETC2").put("entries", entries).toString())
    }

    @After
    fun close() {
        controller?.pause()?.stop()?.destroy()
        // Compose's main dispatcher outlives the test; a dispatch left queued here would never run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startFromTheLaunchersIntentShowsLoadingThenConnectsThroughTheStandIn() {
        start()
        assertEquals(storage.clientFilesDirectory.absolutePath + "/", AppLocalValues.getInstance().getAppLocalValue("STORAGE_ROOT"))
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
        assertTrue(journal().contains("sendJsonData 11 " + JSONObject().put("b", 0).put("i", "127.0.0.1").put("p", 7777).put("u", "")))

        println("Game screen: " + texts().joinToString(" | "))
        System.getProperty("game.screenshot")?.let { path ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun touchesReachTheEngineOnlyWhileNoGuiCoversTheSurface() {
        start()
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
        val surface = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { (it.getChildAt(0) as ViewGroup).getChildAt(0) as GameSurfaceView }
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        waitFor { "multiTouchEvent 0 0 10 20 0 0 0 0" in journal() }
        JNIJSONTransport.onJsonDataIncoming(14, """{"o":1}""".toByteArray())
        idle()
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0))
        Thread.sleep(200)
        assertFalse("multiTouchEvent 0 0 30 40" in journal())
    }

    @Test
    fun aFailedStartShowsThePanelWithoutRetryAndReturnsToTheLauncher() {
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        val intent = Intent(app, GameActivity::class.java).putExtra("com.lorneto.launcher.game.NICKNAME", "Ivan_Petrov")
            .putExtra("com.lorneto.launcher.game.HOST", "127.0.0.1").putExtra("com.lorneto.launcher.game.PORT", 7777)
        controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        waitFor { "connection-failure" in texts() }
        assertTrue(texts().any { "ARM" in it })
        assertTrue(SemanticsProperties.Disabled in node("connection-retry").config)
        click("connection-return")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedConnectionIsRetriedThenThePanelSavesTheLogAndRetriesByHand() {
        System.setProperty("stubs.network", "-1")
        start()
        waitFor { "connection-failure" in texts() }
        assertEquals(2, journal().lines().count { it == "retryConnection " })
        click("connection-save")
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).nextStartedActivityForResult.intent.action)
        System.setProperty("stubs.network", "4")
        click("connection-retry")
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
        assertFalse("connection-failure" in texts())
    }

    private fun start() {
        val result = runBlocking {
            ClientGameLauncher(app, storage, GameFilesChecker.create(app, storage)).launch(GameLaunchRequest("Ivan_Petrov", "127.0.0.1", 7777))
        }
        assertEquals(GameLaunchResult.Started, result)
        controller = Robolectric.buildActivity(GameActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    private fun journal(): String = File(GameSessionLog.nativePath(activity)).takeIf { it.isFile }?.readText().orEmpty()

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen: ${texts()}; journal: ${journal()}" }
            idle()
            Thread.sleep(5)
        }
    }

    private fun node(label: String): SemanticsNode = nodes().first { label in it.label() }

    private fun click(label: String) {
        var node: SemanticsNode? = node(label)
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun nodes(): List<SemanticsNode> =
        composeRoots(activity.window.decorView).flatMap { flatten(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(view: View): List<ViewRootForTest> =
        if (view is ViewRootForTest) listOf(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { composeRoots(group.getChildAt(it)) } }.orEmpty()

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

    private fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotBlank() }

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        config.getOrNull(SemanticsProperties.TestTag),
    ).joinToString(" ")
}
