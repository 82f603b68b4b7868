/*
 * Runs the launcher's MainActivity under Robolectric and drives it only through the Compose
 * semantics helpers, so each test reads labels, clicks nodes and fills fields as a user would. The
 * @Before step resets settings and seeds the feed cache with two servers and two news items, one
 * server pointing at a local UDP responder whose queries are counted. Each test starts the
 * activity with home(), acts with click or setText, which both idle the main looper and lay out
 * the windows again, and then polls with waitFor until the screen or a store shows the expected
 * state. The download test adds a local HTTPS server for the CDN, and GpuDriver supplies the GL
 * extension list for tests that need a supported device.
 */
package com.lorneto.launcher

import android.app.ActivityManager
import android.app.Application
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.opengl.GLES20
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.system.OsConstants
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.lorneto.launcher.core.validation.NicknameError
import com.lorneto.launcher.data.cache.LoopbackHttps.Companion.reply
import com.lorneto.launcher.data.config.OwnerContentSources
import com.lorneto.launcher.data.download.useTestWorkManager
import com.lorneto.launcher.data.download.waitForWork
import com.lorneto.launcher.data.local.GuiDialogStyleStore
import com.lorneto.launcher.data.local.NicknameStore
import com.lorneto.launcher.data.local.SettingsStore
import com.lorneto.launcher.data.repository.OwnerFeedCache
import com.lorneto.launcher.data.storage.GameStorageManager
import com.lorneto.launcher.game.GameActivity
import com.lorneto.launcher.ui.home.nicknameMessage
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.CRC32
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20
import org.robolectric.shadows.ShadowOs
import org.robolectric.util.ReflectionHelpers

/**
 * Starts the real MainActivity (LauncherContainer, HomeViewModel, LauncherApp). The CDN named in the
 * bundled content sources is unreachable here, so the launcher answers from its own disk cache of
 * the feeds (written below) and from the bundled assets.
 */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Set by home() or by the start test; finish() checks isInitialized because a test can fail
     * before any activity is built.
     */
    private lateinit var controller: ActivityController<MainActivity>

    // Beta's query port: answers every SA:MP info query with 12 of 500 players and counts them.
    private val statusPort = DatagramSocket(0, InetAddress.getLoopbackAddress())
    private val queries = AtomicInteger()
    /**
     * Runs as a daemon so it cannot hold the JVM open; the loop ends when receive throws after
     * finish() closes the socket.
     */
    private val responder = thread(isDaemon = true) {
        // The 64-byte buffer is reused for every packet, so a longer request would be cut to 64
        // bytes.
        val packet = DatagramPacket(ByteArray(64), 64)
        while (runCatching { statusPort.receive(packet) }.isSuccess) {
            // packet.data is the whole buffer, so only the first packet.length bytes are the
            // request that gets echoed.
            val request = packet.data.copyOf(packet.length)
            // Capacity is the echoed request plus 5 bytes (a zero byte and two shorts), 4 for the
            // name length, 4 for the name and 8 for two trailing ints: an 11-byte request gives a
            // 32-byte reply, filled exactly.
            val reply = ByteBuffer.allocate(request.size + 5 + 4 + 4 + 8).order(ByteOrder.LITTLE_ENDIAN)
                .put(request).put(0).putShort(12).putShort(500).putInt(4).put("Beta".toByteArray()).putInt(0).putInt(0).array()
            // Counted before the reply goes out, so a test that sees the reply's player count also
            // sees this query counted.
            queries.incrementAndGet()
            statusPort.send(DatagramPacket(reply, reply.size, packet.socketAddress))
        }
    }

    /**
     * Set here, before any test builds the activity whose windows use the recomposer factory and
     * the animator scale.
     */
    @Before
    fun feeds() {
        // As under Compose's test rules, endless frame loops (a popup menu's position polling) are
        // stopped, or Robolectric's looper never goes idle while they run.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(StopInfiniteAnimations) }
        // Infinite Compose animations (progress indicators) never let Robolectric's looper go idle;
        // with the system animator scale at 0 they stay still, as on a device with animations off.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // WorkManager can be initialised only once per process, and an earlier test may already
        // have done it.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        // The settings DataStore outlives a test's application; each test starts from reset settings.
        // The longest refresh interval keeps the timed server and news polls out of every wait below.
        runBlocking { SettingsStore(app).reset(); SettingsStore(app).setRefreshInterval(300) }
        // The URLs come from the bundled sources file, so the cache entries are written under the
        // same keys the launcher looks up.
        val sources = OwnerContentSources.parse(app.assets.open("config/content-sources.json").reader().use { it.readText() })
        val cache = OwnerFeedCache(File(app.filesDir, "owner-feeds"))
        // Alpha's port has no listener, while Beta points at statusPort. Beta's maxonline is 200,
        // yet the servers test expects 12 / 500, so its card shows the count from the query reply.
        cache.write(
            sources.serversUrl!!,
            """{"servers":[{"key":"alpha","name":"Alpha","ip":"127.0.0.1","port":7771,"maxonline":100},""" +
                """{"key":"beta","name":"Beta","ip":"127.0.0.1","port":${statusPort.localPort},"maxonline":200}]}""",
        )
        // Two news items, n1 and n2, which the notifications test marks read one at a time and
        // then together.
        cache.write(
            sources.newsUrl!!,
            """{"news":[{"id":"n1","title":"Patch","description":"Notes","date":"2026-12-01"},""" +
                """{"id":"n2","title":"Event","description":"Soon","date":"2026-12-02"}]}""",
        )
    }

    // Compose's main dispatcher outlives the test; work it has queued must run before Robolectric
    // clears the looper, or it waits for that lost message and the next test never recomposes.
    @After
    fun finish() {
        // Tears the activity down so its lifecycle-aware recomposer stops before the looper is
        // idled.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Ten 20 ms idles give 200 ms of looper time for queued Compose work to run.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
        // Puts the default factory back so StopInfiniteAnimations does not carry over to other
        // test classes.
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        // Closing the socket makes receive throw, which ends the responder thread.
        statusPort.close()
    }

    @Test
    fun startShowsTheSplashThenTheHomeScreenWithTheConfiguredServer() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The splash text is checked straight after setup, before waitFor advances the looper past
        // it.
        assertTrue(screenTexts().contains("YANKYZZ"))
        // Alpha, the first server in the seeded cache, is the one the home screen shows after a
        // settings reset.
        waitFor { "launcher-home" in screenTexts() && "Alpha" in screenTexts() }
        println("Home screen: " + screenTexts().joinToString(" | "))
        // Only when the launcher.screenshot property names a path is the home screen drawn and
        // saved there; NATIVE graphics mode lets draw produce real pixels.
        System.getProperty("launcher.screenshot")?.let { path ->
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // parentFile is null for a bare file name, hence the safe call; PNG is lossless and
            // ignores the quality argument.
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun homeKeepsTheNicknameShowsItsErrorAndRefusesPlayWhileFilesAreUnchecked() {
        home()
        // A lower-case first name breaks the format rule and shows its message.
        setText(0, "ivan")
        waitFor { NicknameError.FORMAT.nicknameMessage() in screenTexts() }
        setText(0, "Ivan")
        setText(1, "Petrov")
        waitFor { NicknameError.FORMAT.nicknameMessage() !in screenTexts() }
        // The two fields are stored joined by an underscore.
        assertEquals("Ivan_Petrov", NicknameStore(app).read())
        // Play stays disabled because no client files have been checked, so no activity gets
        // started.
        assertTrue(SemanticsProperties.Disabled in play().config)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun serversScreenSelectsAServerShowsItsStatusAndRefreshes() {
        home()
        // Each click idles the looper and lays the windows out, so the next lookup sees the new
        // page.
        click { it.label() == "Сервер" }
        waitFor { "ВЫБОР СЕРВЕРА" in screenTexts() }
        click { it.label() == "server-card-beta" }
        // Beta's query port answers: its card shows the players the responder reports.
        waitFor { "12 / 500" in screenTexts() && runBlocking { SettingsStore(app).settings.first().selectedServerKey } == "beta" }
        // The count before the refresh; any higher count afterwards shows the refresh queried
        // Beta's port again.
        val queried = queries.get()
        click { it.label() == "Обновить серверы" }
        waitFor { queries.get() > queried }
        // Closing the picker returns home with Beta shown as the chosen server.
        click { it.label() == "Готово" }
        waitFor { "launcher-home" in screenTexts() && "Beta" in screenTexts() }
    }

    @Test
    fun notificationsMarkOneReadThenAllRead() {
        home()
        click { it.label() == "Новости и уведомления" }
        waitFor { "notification-n1" in screenTexts() }
        click { it.label() == "notification-n1" }
        // Opening one item marks only it read and shows its description.
        waitFor { readIds() == setOf("n1") && "Notes" in screenTexts() }
        click { it.label() == "Закрыть" }
        // After the item is closed, mark-all adds n2 to the read set.
        click { it.label() == "Прочитать все" }
        waitFor { readIds() == setOf("n1", "n2") }
    }

    @Test
    fun settingsTogglesPersistAcrossARestartOfTheActivity() {
        home()
        openSettings()
        // From reset settings these clicks turn sounds on and animations off; the wait makes sure
        // both are stored before the activity is destroyed.
        click { it.label() == "setting-Звуки" }
        click { it.label() == "setting-Анимации" }
        waitFor { runBlocking { SettingsStore(app).settings.first() }.let { it.soundsEnabled && !it.animationsEnabled } }
        // The next activity must read the toggles back from the DataStore, not from the old
        // composition.
        controller.pause().stop().destroy()
        home()
        openSettings()
        assertEquals(ToggleableState.On, toggle("setting-Звуки"))
        assertEquals(ToggleableState.Off, toggle("setting-Анимации"))
    }

    @Test
    @Config(shadows = [GpuDriver::class])
    fun playWithAValidNicknameAndCheckedFilesStartsTheGameWithTheChosenGraphics() {
        // A device the client runs on, with the two files of the last hash.json it saved installed.
        ReflectionHelpers.setStaticField(Build::class.java, "SUPPORTED_ABIS", arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4_096)
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x00030000 })
        GameStorageManager(app).run {
            ensureDirectories()
            // The CRC32 of the single byte 1 is given as the hash of both files, matching the
            // one-byte files written below, so the check passes without any download.
            val crc = CRC32().apply { update(1) }.value
            cacheManifestFile.writeText(
                """[{"name":"common.bpc","path":"files/","size":1,"hash":"$crc","date":0},""" +
                    """{"name":"gui.bpc","path":"files/","size":1,"hash":"$crc","date":0}]""",
            )
            listOf("common.bpc", "gui.bpc").forEach { File(clientFilesDirectory, it).writeBytes(byteArrayOf(1)) }
        }
        home()
        openSettings()
        // Picks the high graphics preset, then goes back home.
        click { it.label() == "ГРАФИКА" }
        click { it.label() == "ВЫСОКИЙ" }
        click { it.label() == "Назад" }
        waitFor { "launcher-home" in screenTexts() }
        setText(0, "Ivan")
        setText(1, "Petrov")
        // Play turns enabled once the nickname is valid and the files check out.
        waitFor { SemanticsProperties.Disabled !in play().config }
        click { it.label() == "ИГРАТЬ" }
        // peek leaves the intent queued, so nextStartedActivity below still returns it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        assertEquals("Ivan_Petrov", intent.getStringExtra("com.lorneto.launcher.game.NICKNAME"))
        // The game is pointed at Alpha with its cached host and port.
        assertEquals("127.0.0.1" to 7771, intent.getStringExtra("com.lorneto.launcher.game.HOST") to intent.getIntExtra("com.lorneto.launcher.game.PORT", 0))
        assertArrayEquals(intArrayOf(100, 60, 1, 1, 1), intent.getIntArrayExtra("com.lorneto.launcher.game.GRAPHICS"))
    }

    @Test
    fun settingsClearTemporaryDataResetAndOpenTheDiagnosticsReport() {
        // A leftover partial download, which clearing temporary data must delete.
        val stale = File(GameStorageManager(app).temporaryDownloadDirectory.apply { mkdirs() }, "stale.part").apply { writeText("x") }
        home()
        openSettings()
        // Turns sounds on so the reset below has a change to undo.
        click { it.label() == "setting-Звуки" }
        waitFor { runBlocking { SettingsStore(app).settings.first().soundsEnabled } }
        click { it.label() == "ОЧИСТИТЬ ВРЕМЕННОЕ" }
        waitFor { "Временные загрузки удалены" in screenTexts() }
        assertFalse(stale.exists())
        click { it.label() == "知道了" }
        click { it.label() == "СБРОСИТЬ НАСТРОЙКИ" }
        // The reset must show sounds off again and store that too.
        waitFor { toggle("setting-Звуки") == ToggleableState.Off && !runBlocking { SettingsStore(app).settings.first().soundsEnabled } }
        click { it.label() == "Меню" }
        click { it.label() == "Диагностика" }
        // The diagnostics report carries the launcher's version name and code.
        waitFor { screenTexts().any { "Launcher: 11.02 (1102)" in it } }
    }

    @Test
    fun guiPersonalisationPreviewsAndSavesTheChosenDialogColour() {
        home()
        openSettings()
        click { it.label() == "🎨 Персонализация GUI" }
        // label() puts the test tag after any text, so the colour swatch is matched by its ending.
        waitFor { screenTexts().any { it.endsWith("gui-color-991B1B") } }
        click { it.label().endsWith("gui-color-991B1B") }
        waitFor { "Выбранный цвет: #991B1B" in screenTexts() }
        click { it.label() == "gui-apply" }
        waitFor { GuiDialogStyleStore.read(app).hex == "#991B1B" }
    }

    @Test
    @Config(shadows = [GpuDriver::class])
    fun downloadsScreenPausesAndResumesTheClientDownloadUntilItCompletes() {
        // The CDN's hash.json lists the two client files; the larger one stops halfway until released.
        val body = ByteArray(300_000) { (it % 251).toByte() }
        fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value
        val hash = """[{"name":"common.bpc","path":"files/","size":${body.size},"hash":"${crc(body)}","date":0},""" +
            """{"name":"gui.bpc","path":"files/","size":1,"hash":"${crc(byteArrayOf(1))}","date":0}]"""
        // A thread-safe list, because server threads append while the test thread reads.
        val ranges = CopyOnWriteArrayList<String?>()
        val release = CountDownLatch(1)
        // The first common.bpc request gets full-length headers but only half the body, then
        // blocks on release, so the download stalls at 150,000 bytes; a request with a Range
        // header gets a 206 with the second half.
        CdnHost { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            when (exchange.requestURI.path) {
                "/hash.json" -> exchange.reply(200, hash.toByteArray())
                "/files/gui.bpc" -> exchange.reply(200, byteArrayOf(1))
                "/files/common.bpc" -> {
                    ranges += range
                    if (range == null) {
                        exchange.sendResponseHeaders(200, body.size.toLong())
                        exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
                        release.await()
                    } else {
                        // For 300,000 bytes this reads bytes 150000-299999/300000.
                        exchange.reply(206, body.copyOfRange(body.size / 2, body.size), "Content-Range" to "bytes ${body.size / 2}-${body.size - 1}/${body.size}")
                    }
                }
                else -> exchange.reply(404)
            }
        }.use {
            // Reports OpenGL ES 3.0, as in the play test.
            shadowOf(app.getSystemService(ActivityManager::class.java))
                .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x00030000 })
            useTestWorkManager(app)
            waitForWork(app) { true } // reports a validated network
            val storage = GameStorageManager(app)
            // With files missing from a confirmed hash.json, the launcher starts the download itself.
            home()
            click { it.label() == "Загрузки" }
            // Waits until the pause button shows and a temporary file holds exactly the first
            // half, all the stalled request will deliver.
            waitForWork(app) {
                idle()
                "ПАУЗА" in screenTexts() && storage.temporaryDownloadDirectory.listFiles()?.any { it.length() == body.size / 2L } == true
            }
            // Pauses before the latch opens; the released handler then returns and its response
            // ends short of the declared length.
            click { it.label() == "ПАУЗА" }
            release.countDown()
            waitForWork(app) { idle(); "Загрузка на паузе" in screenTexts() }
            // Resuming must send a Range request that starts at the saved half.
            click { it.label() == "ПРОДОЛЖИТЬ" }
            waitForWork(app) { idle(); "Очередь завершена" in screenTexts() }
            // Exactly two requests: the first with no Range, the second resuming at byte 150,000.
            assertEquals(listOf(null, "bytes=${body.size / 2}-"), ranges)
            // The joined halves must equal the served body byte for byte.
            assertArrayEquals(body, File(storage.clientFilesDirectory, "common.bpc").readBytes())
        }
    }

    /**
     * The text node's parent is the button, which holds the click action and the Disabled flag.
     */
    private fun play() = semanticsNodes().first { it.label() == "ИГРАТЬ" }.parent!!

    private fun readIds() = runBlocking { SettingsStore(app).readAnnouncementIds.first() }

    /**
     * Reads the toggle state of the setting row with this tag.
     */
    private fun toggle(tag: String) = semanticsNodes().first { it.label() == tag }.config[SemanticsProperties.ToggleableState]

    // The home screen's settings button has no label: it is the header button after "Загрузки".
    private fun openSettings() {
        // The text's parent is the Downloads button; the next child of that button's parent row is
        // taken as the settings button.
        val downloads = semanticsNodes().first { it.label() == "Загрузки" }.parent!!
        val row = downloads.parent!!.children
        val settings = row[row.indexOfFirst { it.id == downloads.id } + 1]
        settings.config[SemanticsActions.OnClick].action!!.invoke()
        waitFor { "Настройки" in screenTexts() }
    }

    private fun home() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { "launcher-home" in screenTexts() }
    }

    // The home screen's two nickname fields: 0 is the first name, 1 the last name.
    private fun setText(field: Int, text: String) {
        // Indexes every node with a SetText action in tree order, so the nickname fields must come
        // first for 0 and 1 to reach them.
        val node = semanticsNodes().filter { SemanticsActions.SetText in it.config }[field]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // Idles so the new text reaches state before the next lookup or store read.
        idle()
    }

    private fun click(match: (SemanticsNode) -> Boolean) {
        // Takes the first matching node in tree order; click() then climbs to the nearest
        // clickable parent.
        semanticsNodes().first(match).click()
        idle()
    }

    private fun idle() {
        // Advances the paused main looper by 20 ms, then measures and lays out every window so new
        // content enters the semantics tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        layOutComposeWindows()
    }

    private fun waitFor(condition: () -> Boolean) {
        // Gives each condition 30 seconds of wall time; on failure the message lists what the
        // screen showed.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen: ${screenTexts()}" }
            idle()
            // The short sleep gives worker and server threads real time to progress between looper
            // steps.
            Thread.sleep(5)
        }
    }

}

/**
 * The launcher's CDN host, cdn.launcher.example, which CdnConfigRepository names as written: the test
 * JVM's hosts file (src/test/resources/hosts, set in pom.xml) points it at 127.0.0.1, where this server
 * answers on port 443 with a throwaway certificate for that name (made by the JDK's keytool) that
 * HttpsURLConnection is set to trust. Stops on close.
 */
private class CdnHost(handle: (HttpExchange) -> Unit) : AutoCloseable {
    /**
     * A cached pool lets other requests be served while one handler blocks on the latch.
     */
    private val threads = Executors.newCachedThreadPool()
    /**
     * A backlog of 0 uses the system default.
     */
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        // The empty temp file is deleted so keytool creates the keystore itself.
        val store = File.createTempFile("cdn", ".p12").apply { delete(); deleteOnExit() }
        // Generates a P-256 key pair with a self-signed certificate valid for two days, in a
        // PKCS12 store.
        val keytool = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "cdn", "-keyalg", "EC",
            "-groupname", "secp256r1", "-dname", "CN=cdn.launcher.example", "-ext", "SAN=DNS:cdn.launcher.example", "-validity", "2",
            "-keystore", store.path, "-storetype", "PKCS12", "-storepass", "loopback", "-keypass", "loopback",
        ).redirectErrorStream(true).start()
        // A non-zero exit fails with keytool's combined output as the message.
        check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "loopback".toCharArray()) } }
        // The same store serves as key material and as trust anchor, so a client using this
        // context accepts the self-signed certificate.
        val ssl = SSLContext.getInstance("TLS").apply {
            init(
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "loopback".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
                null,
            )
        }
        // Set process-wide, so later HttpsURLConnections in this JVM that set no factory of their
        // own use this context and trust only this store's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.socketFactory)
        httpsConfigurator = HttpsConfigurator(ssl)
        // Every path reaches the handler; use closes the exchange, and runCatching drops handler
        // exceptions such as an interrupted await at shutdown.
        createContext("/") { exchange -> exchange.use { runCatching { handle(it) } } }
        executor = threads
        start()
    }

    override fun close() {
        // stop(0) returns without waiting for open exchanges; shutdownNow interrupts any handler
        // still blocked.
        server.stop(0)
        threads.shutdownNow()
    }
}

private object StopInfiniteAnimations : InfiniteAnimationPolicy {
    /**
     * Cancels every infinite operation at once, so endless frame loops stop instead of keeping the
     * looper busy.
     */
    override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
}

/** The device's GL driver, which Robolectric lacks: its extension list has no ASTC, so ETC2 textures. */
@Implements(GLES20::class)
class GpuDriver : ShadowGLES20() {
    companion object {
        @JvmStatic
        @Implementation
        fun glGetString(name: Int): String = "GL_OES_compressed_ETC1_RGB8_texture"
    }
}
