/*
 * Before each test, reports an arm64-v8a device with 4096-byte pages and GL ES 3.0 and clears
 * stubs.network. It resets the storage root of the shared AppLocalValues and writes a minimal
 * installed client: two 4-byte packs and a cache plan listing them. start() launches through
 * ClientGameLauncher and builds GameActivity from the intent it sent. Packets go in through
 * JNIJSONTransport, and results are read from screen texts, semantics nodes, platform dialogs or
 * the journal file. Because journal() and the helpers read activity, each test must call start()
 * or build an activity first.
 */
package com.lorneto.launcher.game

import android.app.Activity
import android.app.ActivityManager
import android.app.Dialog
import android.app.Application
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.system.OsConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.MainActivity
import com.lorneto.launcher.click
import com.lorneto.launcher.flatten
import com.lorneto.launcher.label
import com.lorneto.launcher.layOutComposeWindows
import com.lorneto.launcher.screenTexts
import com.lorneto.launcher.semanticsNodes
import com.lorneto.launcher.core.game.ClientGameLauncher
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GameLaunchResult
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.data.storage.GameStorageManager
import com.norvavex.bronline.game.core.AppLocalValues
import com.norvavex.bronline.game.core.JNIJSONTransport
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.concurrent.thread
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
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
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
    /**
     * Stays null until a test builds an activity; teardown's safe calls cope with that.
     */
    private var controller: ActivityController<GameActivity>? = null
    /**
     * Throws NullPointerException if no activity has been built yet.
     */
    private val activity get() = controller!!.get()

    @Before
    fun device() {
        // The failed-start test replaces this ABI list with x86_64 only.
        ShadowBuild.setSupportedAbis(arrayOf("arm64-v8a"))
        ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, 4096)
        // In ConfigurationInfo the upper 16 bits of reqGlEsVersion hold the major version, so this
        // reports GL ES 3.0.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x30000 })
        // System properties are JVM-wide, so a value left by the refused-connection test would
        // otherwise carry into later tests.
        System.clearProperty("stubs.network")
        // Each run is a fresh ":game" process on a device; here the process (and this singleton) is shared.
        AppLocalValues::class.java.getDeclaredField("storageRoot").apply { isAccessible = true }.set(AppLocalValues.getInstance(), null)
        // An installed client: the two boot packs and the cache plan that lists them.
        val files = File(storage.clientDirectory, "files").apply { mkdirs() }
        val entries = JSONArray()
        listOf("common.bpc", "gui.bpc").forEach {
            // Each pack is 4 bytes, the size its cache plan entry records.
            File(files, it).writeBytes(ByteArray(4))
            entries.put(JSONObject().put("name", it).put("path", "files/").put("size", 4).put("date", 0).put("hash", "1"))
        }
        // Written with writeAtomic to the location storage uses for the cache plan.
        storage.writeAtomic(storage.cachePlanFile, JSONObject().put("revision", "").put("variant", "ETC2").put("entries", entries).toString())
    }

    @After
    fun close() {
        // Tears the activity down only if one was built.
        controller?.pause()?.stop()?.destroy()
        // Compose's main dispatcher outlives the test; a dispatch left queued here would never run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startFromTheLaunchersIntentShowsLoadingThenConnectsThroughTheStandIn() {
        start(host = "localhost")
        // The storage root handed to the runtime is the client files directory with a trailing
        // slash.
        assertEquals(storage.clientFilesDirectory.absolutePath + "/", AppLocalValues.getInstance().getAppLocalValue("STORAGE_ROOT"))
        // A gone loading overlay is the sign of a finished connect, used the same way in
        // connected().
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
        // The server selection names the address the runtime was configured with, not the host name.
        assertTrue(journal().contains("sendJsonData 11 " + JSONObject().put("b", 0).put("i", "127.0.0.1").put("p", 7777).put("u", "")))

        println("Game screen: " + screenTexts().joinToString(" | "))
        // Screenshots are written only when the game.screenshot property names a file; the parent
        // directories are created first.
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
        val surface = surface()
        // The arguments are down time 0, event time 0, ACTION_DOWN, x 10, y 20 and meta state 0.
        // The journal line repeats x and y.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, 0))
        waitFor { "multiTouchEvent 0 0 10 20 0 0 0 0" in journal() }
        // Screen 14 with o 1 opens a GUI over the surface, so the next touch is expected to stay
        // out of the journal.
        JNIJSONTransport.onJsonDataIncoming(14, """{"o":1}""".toByteArray())
        idle()
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30f, 40f, 0))
        // This is a fixed wait because the assertion is about something not happening, which
        // waitFor cannot detect.
        Thread.sleep(200)
        assertFalse("multiTouchEvent 0 0 30 40" in journal())
    }

    @Test
    fun aFailedStartShowsThePanelWithoutRetryAndReturnsToTheLauncher() {
        // With only x86_64 reported, start fails. The panel is expected to mention ARM.
        ShadowBuild.setSupportedAbis(arrayOf("x86_64"))
        // The intent is built by hand, with its three extras, rather than through
        // ClientGameLauncher.
        val intent = Intent(app, GameActivity::class.java).putExtra("com.lorneto.launcher.game.NICKNAME", "Ivan_Petrov")
            .putExtra("com.lorneto.launcher.game.HOST", "127.0.0.1").putExtra("com.lorneto.launcher.game.PORT", 7777)
        controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
        waitFor { "connection-failure" in screenTexts() }
        assertTrue(screenTexts().any { "ARM" in it })
        assertTrue(SemanticsProperties.Disabled in node("connection-retry").config)
        click("connection-return")
        // Return starts MainActivity and finishes this activity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedConnectionIsRetriedThenThePanelSavesTheLogAndRetriesByHand() {
        // The failure code in the saved log, code=-1, follows this property value.
        System.setProperty("stubs.network", "-1")
        start()
        waitFor { "connection-failure" in screenTexts() }
        // Exactly two automatic retryConnection lines, each with a trailing space, come before the
        // panel appears.
        assertEquals(2, journal().lines().count { it == "retryConnection " })
        click("connection-save")
        // Save asks for ACTION_CREATE_DOCUMENT. The test answers with a file Uri in cacheDir.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val export = File(app.cacheDir, "game-launch.log")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(export)))
        // The log is written after the result arrives, so the test polls until the file has
        // content.
        waitFor { export.length() > 0 }
        assertTrue(export.readText().let { "Connection failed: code=-1" in it && "retryConnection" in it })
        // The property changes before the manual retry; with the new value this retry is expected
        // to connect.
        System.setProperty("stubs.network", "4")
        click("connection-retry")
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
        assertFalse("connection-failure" in screenTexts())
    }

    @Test
    fun aFatalClientErrorKeepsItsPanelWhileTheConnectionIsSupervised() {
        connected()
        JNIJSONTransport.showErrorDialog("Ошибка игрового клиента: модель")
        // Ten idles give the supervised connection time to act; the error panel and the overlay
        // must still be showing afterwards.
        repeat(10) { idle() }
        assertTrue(shows("connection-failure") && shows("Ошибка игрового клиента: модель"))
        assertEquals(View.VISIBLE, activity.loadingOverlay?.visibility)
    }

    @Test
    fun authPacketOpensTheLoginWhichSendsThePasswordUntilTheServerAcknowledges() {
        connected()
        packet(38, """{"o":1,"r":1,"p":1}""")
        waitFor { shows("ВОЙТИ В ИГРУ") }
        // Typing goes through the SetText semantics action rather than key events.
        type("secret1")
        click("ВОЙТИ В ИГРУ")
        // Journal lines have the form "sendGui <screen> <json>".
        waitFor { """sendGui 38 {"t":6,"s":"secret1","r":0}""" in journal() }
        // An empty screen-38 packet is expected to close the login.
        packet(38, "{}")
        waitFor { !shows("ВОЙТИ В ИГРУ") }
    }

    @Test
    fun spawnPacketShowsThePlacesAndSendsTheChosenOne() {
        connected()
        // m is a string holding a JSON array, not an array.
        packet(50, """{"o":1,"m":"[1,4,6]"}""")
        waitFor { shows("Дом семьи") }
        click("spawn-choice-4")
        click("ПОЯВИТЬСЯ")
        // Choosing spawn-choice-4 and pressing ПОЯВИТЬСЯ is expected to send t 4.
        waitFor { """sendGui 50 {"t":4}""" in journal() }
    }

    @Test
    fun inventoryPacketShowsCatalogItemsAndUsesTheChosenOne() {
        connected()
        packet(33, """{"o":1,"n":"Ivan_Petrov","lv":3,"id":7,"m":1000,"w":2,"mw":30,"sl":8,"it":[1,1,2,0]}""")
        waitFor { shows("Аптечка") }
        click("Аптечка")
        click("Использовать / надеть")
        waitFor { """sendGui 33 {"t":19,"ga":1,"s":2}""" in journal() }
    }

    @Test
    fun donatePacketOpensTheShopWhichBuysAfterConfirmationAndShowsTheServersReceipt() {
        connected()
        packet(22, """{"o":1,"r":0,"d":300,"k":2}""")
        waitFor { shows("donate-item-buy-2") }
        click("donate-item-buy-2")
        click("donor-confirm-accept")
        // The expected text stops before the closing brace, so the match also allows further
        // fields after p.
        waitFor { """sendGui 22 {"t":0,"m":300,"p":2""" in journal() }
        // The server's t 0 reply with y 1 for item 2 is what shows the receipt text.
        packet(22, """{"t":0,"y":1,"p":2,"s":0}""")
        waitFor { shows("Покупка подтверждена сервером.") }
    }

    @Test
    fun anUnsettledCaseOpenIsRestoredLockedInTheNextSessionUntilTheServerAnswers() {
        val cases = """{"t":1,"cs":1,"cc":[{"id":1,"cot":0,"du":0}],"bc":500,"pc":0,"bcc":0,"cb":[],"aw":[{"id":5,"n":"Приз","sp":10}],"q1":100,"q10":900,"cv":1}"""
        connected()
        packet(73, cases)
        waitFor { shows("cases-open-1") }
        click("cases-open-1")
        click("donor-confirm-accept")
        // Unlike the CasesScreenTest check, this journal line also shows v 1.
        waitFor { """sendGui 73 {"t":2,"cs":1,"type":1,"v":1,"q":100}""" in journal() }
        // Destroys the session before any server answer, so the open is still unsettled when the
        // next session starts.
        controller!!.pause().stop().destroy()
        connected()
        packet(73, cases)
        waitFor { shows("cases-opening") }
        // The restored open keeps the open button disabled until the server's reply arrives.
        assertTrue(SemanticsProperties.Disabled in node("cases-open-1").config)
        packet(73, """{"t":2,"s":1,"cs":1,"type":1,"pr":[5],"bc":400,"pc":0,"bcc":1}""")
        waitFor { shows("СЕРВЕР ПОДТВЕРДИЛ НАГРАДУ") }
        // Once the result has arrived, no .json file is left under filesDir/cases.
        assertTrue(File(app.filesDir, "cases").walk().none { it.name.endsWith(".json") })
    }

    @Test
    fun confirmedActionsSendTheRefreshTheirProtocolAsksFor() {
        // Pending requests animate a spinner; paused frames keep each idle() bounded.
        ShadowChoreographer.setPaused(true)
        connected()
        // Tuning, screen 28. After the server's t 7 reply, the expected follow-up is t 28.
        packet(28, """{"o":1,"w":0,"s":3,"j":1000,"m":100000,"n":"Тюнинг","k":[[33,0],[34,1]],"rf":1}""")
        waitFor { shows("tuning-buy-33") }
        click("tuning-buy-33")
        click("donor-confirm-accept")
        waitFor { """sendGui 28 {"t":7,"d":33}""" in journal() }
        packet(28, """{"t":7,"s":1,"d":33}""")
        waitFor { """sendGui 28 {"t":28}""" in journal() }

        // Market, screen 77. Choosing a product asks for its details with t 12, and submitting
        // sends t 13. The err 1 reply is expected to trigger a t 2 request.
        packet(77, """{"o":1,"m":5000,"pn":"Ivan_Petrov","n":[{"id":3,"md":10,"pt":0,"dm":"Кепка","ct":1,"cs":100}]}""")
        waitFor { shows("market-product-3") }
        click("market-product-3")
        waitFor { """sendGui 77 {"t":12,"id":3}""" in journal() }
        packet(77, """{"t":12,"id":3,"dm":"Кепка","ct":1,"cs":100}""")
        click("market-submit")
        click("donor-confirm-accept")
        waitFor { """sendGui 77 {"t":13,"id":3,"ct":1}""" in journal() }
        packet(77, """{"t":13,"err":1}""")
        waitFor { """sendGui 77 {"t":2}""" in journal() }

        // The ranks request is sent when the home rail opens and again after the permission change
        // is acknowledged, so the test waits until it appears twice.
        val ranks = """sendGui 45 {"t":5,"id":1,"s":0}"""
        packet(45, """{"o":1,"n":"Семья","k":1,"m":5,"j":7,"pn":"Ivan_Petrov","pi":12,"pc":1,"rp":[1,2,3,4,5,5],"mr":5}""")
        waitFor { shows("family-rail-home") }
        click("family-rail-home")
        waitFor { ranks in journal() }
        // The server's ranks reply supplies the names "Новичок" and "Старший", so "с ранга 2" can
        // be clicked.
        packet(45, """{"t":5,"id":1,"st":1,"r":["Новичок","Старший"],"pc":1,"rp":[1,2,3,4,5,5],"mr":5}""")
        click("с ранга 2")
        click("donor-confirm-accept")
        waitFor { """sendGui 45 {"t":5,"id":1,"s":2,"r":3,"k":1,"n":1}""" in journal() }
        packet(45, """{"t":5,"id":1,"s":2,"n":1,"r":3,"k":1,"b":1}""")
        waitFor { journal().lines().count { it == ranks } == 2 }
    }

    @Test
    fun dinerPacketIsRoutedToItsDonorScreenWhichBuysTheChosenProducts() {
        connected()
        packet(3, """{"o":1,"m":200,"satiety":40}""")
        waitFor { shows("diner-product-0") }
        click("diner-product-0")
        click("diner-product-4")
        click("diner-buy")
        // Matches the packet DinerGuiScreenTest expects for the same selection.
        waitFor { """sendGui 3 {"t":1,"r":17}""" in journal() }
    }

    @Test
    fun jsonDialogPacketShowsATableWhoseChoiceIsRepliedToTheClient() {
        connected()
        // In s, tabs split columns and newlines split rows; the first row is the header. Inside a
        // raw string $5 stays literal, because a template name cannot start with a digit.
        packet(10, """{"i":5,"c":"Меню","s":"Товар\tЦена\nХлеб\t$5\nВода\t$2","l":"Выбрать","r":"Закрыть"}""")
        // This is a platform Dialog rather than Compose, so it is inspected through its view tree.
        val dialog = ShadowDialog.getLatestDialog()
        val texts = { view: View -> views(view).filterIsInstance<TextView>().map { it.text.toString() } }
        assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("Товар", "Цена")))
        val list = views(dialog.window!!.decorView).filterIsInstance<ListView>().single()
        assertTrue(texts(list.adapter.getView(0, null, list)).containsAll(listOf("Хлеб", "$5")))
        // Row 1 is Вода, since the header is not among the adapter rows; the reply carries that
        // index and the row's first column.
        list.performItemClick(list, 1, 1L)
        dialogClick(dialog, "Выбрать")
        waitFor { "replyDialog -1 1 1 Вода" in journal() }
    }

    @Test
    fun nativeDialogRepliesWithTheTypedWindows1251Text() {
        connected()
        // Dialog 7 with cp1251 strings, as the native side delivers them. The typed reply is
        // expected in windows-1251, the charset journal() reads with.
        JNIJSONTransport.onDialogRPCIncoming(7, 1, cp1251("Вход"), cp1251("Введите код"), cp1251("ОК"), cp1251("Отмена"))
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("код")
        dialogClick(dialog, "ОК")
        waitFor { "replyDialog 7 1 -1 код" in journal() }
    }

    @Test
    fun notificationPacketShowsACardWhoseAcceptIsSentBack() {
        connected()
        packet(13, """{"t":4,"i":"Приглашение в семью","s":5,"b":2,"k":"Вступить","d":0}""")
        waitFor { shows("Приглашение в семью") }
        click("notification-accept")
        // c repeats the screen id 13, and s and b come from the notification packet.
        waitFor { """sendGui 13 {"c":13,"t":0,"s":5,"b":2}""" in journal() }
    }

    @Test
    fun tabEventListsWindows1251NamesWithTheServersSlotsAndRefreshes() {
        // The game connects to this socket's port, so the player list's status query reaches the
        // responder. The 10-second timeout makes receive throw rather than hang.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 10_000
            // Answers one SA:MP info query: 2 of 500 players.
            val responder = thread {
                val packet = DatagramPacket(ByteArray(64), 64)
                socket.receive(packet)
                val request = packet.data.copyOf(packet.length)
                // The reply is the echoed request, one zero byte, then 2 players and 500 maximum
                // as little-endian shorts, then three zero-length int-prefixed strings. That gives
                // request.size + 5 + 12 bytes.
                val reply = ByteBuffer.allocate(request.size + 5 + 12).order(ByteOrder.LITTLE_ENDIAN)
                    .put(request).put(0).putShort(2).putShort(500).putInt(0).putInt(0).putInt(0).array()
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
            connected(socket.localPort)
            // The two names arrive as one cp1251 string split on '|', and each array holds one
            // value per player.
            JNIJSONTransport.onTabEvent(intArrayOf(3, 1), cp1251("Иван_Петров|Ivan"), intArrayOf(5, 2), intArrayOf(40, -1), 0)
            // Joined first, so the reply has been sent before the test waits for the screen.
            responder.join()
            waitFor { shows("Иван_Петров") && shows("ОНЛАЙН 2 / 500") }
            // A ping the protocol dropped shows as a dash.
            assertTrue("—" in screenTexts() && screenTexts().none { "null" in it })
            // Opening the list is expected to ask the client for a refresh.
            waitFor { "refreshTab" in journal() }
            click("Закрыть")
            assertFalse(shows("Иван_Петров"))
        }
    }

    @Test
    fun theKeyboardTheClientAsksForSendsTypedChatAndOpensThePlayerListOnTab() {
        connected()
        JNIJSONTransport.rmlRequestKeyboard()
        idle()
        val keyboard = shadowOf(activity.getSystemService(InputMethodManager::class.java))
        assertTrue(keyboard.isSoftInputVisible)
        // Input comes through the GameSurfaceView's own InputConnection. Each text is committed
        // and then sent with IME_ACTION_SEND.
        val input = surface().onCreateInputConnection(EditorInfo())
        listOf("Привет", "/tab").forEach { input.commitText(it, 1); input.performEditorAction(EditorInfo.IME_ACTION_SEND) }
        // Plain text becomes sendChat, while /tab becomes openTab on the next journal line and is
        // never sent as chat.
        waitFor { "sendChat - Привет\nopenTab" in journal() }
        assertFalse("/tab" in journal())
        JNIJSONTransport.rmlCloseKeyboard()
        idle()
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun closeAllWindowsClosesEveryScreenWhileTheExSampFormKeepsTheNativeDialog() {
        connected()
        packet(38, """{"o":1,"r":1,"p":1}""")
        packet(3, """{"o":1,"m":200,"satiety":40}""")
        // Two Compose screens and a native dialog are opened together, so both close calls have
        // something to close.
        JNIJSONTransport.onDialogRPCIncoming(7, 0, cp1251("Правила"), cp1251("Текст"), cp1251("ОК"), cp1251("Отмена"))
        idle()
        // A second dialog replaces the first; the first one's dismissal must not forget the second.
        JNIJSONTransport.onDialogRPCIncoming(8, 0, cp1251("Правила"), cp1251("Текст 2"), cp1251("ОК"), cp1251("Отмена"))
        waitFor { shows("ВОЙТИ В ИГРУ") && shows("diner-product-0") }
        // Closes the Compose screens but leaves the native dialog open.
        JNIJSONTransport.closeAllWindowsExSAMP()
        idle()
        assertFalse(shows("ВОЙТИ В ИГРУ") || shows("diner-product-0"))
        // getLatestDialog is the second dialog, id 8, so this checks that the first one's
        // dismissal did not close it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // This variant also dismisses the native dialog.
        JNIJSONTransport.closeAllWindows()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun aShopItemThatTheClientFailsToRenderShowsItsFallback() {
        // A spinner animates while a render is awaited; paused frames keep each idle() bounded.
        ShadowChoreographer.setPaused(true)
        connected()
        packet(22, """{"o":1,"r":0,"d":300,"k":2}""")
        waitFor { shows("donate-art-2") }
        // The art node's subtree carries the fallback label.
        assertTrue(flatten(node("donate-art-2")).any { "Изображение товара недоступно" in it.label() })
        // Asked as the screens ask; the stand-in fails the render, which answers null.
        val answers = mutableListOf<Bitmap?>()
        // The same call the screens make; a failed render reaches the callback as null.
        activity.requestModelPreview(GamePreview(2, 100)) { answers += it }
        waitFor { answers.isNotEmpty() }
        assertEquals(listOf(null), answers)
    }

    /**
     * Starts a session and waits until the loading overlay is gone, the state most tests begin
     * from.
     */
    private fun connected(port: Int = 7777) {
        start(port)
        waitFor { activity.loadingOverlay?.visibility == View.GONE }
    }

    /**
     * Encodes the JSON in windows-1251, as the native client sends it, then idles once. Callers
     * wait for the effect themselves.
     */
    private fun packet(screen: Int, json: String) {
        JNIJSONTransport.onJsonDataIncoming(screen, cp1251(json))
        idle()
    }

    /**
     * The surface is the first child of the content view's first child; the cast fails if that
     * layout changes.
     */
    private fun surface() = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { (it.getChildAt(0) as ViewGroup).getChildAt(0) as GameSurfaceView }

    private fun cp1251(text: String) = text.toByteArray(charset("windows-1251"))

    /**
     * Depth-first, with each parent listed before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }.orEmpty())

    /**
     * Clicks the first TextView whose text equals the label exactly.
     */
    private fun dialogClick(dialog: Dialog, text: String) {
        views(dialog.window!!.decorView).filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()
        idle()
    }

    /**
     * Launches through ClientGameLauncher and requires Started. It then builds the activity from
     * the intent the launcher started; nextStartedActivity consumes that intent.
     */
    private fun start(port: Int = 7777, host: String = "127.0.0.1") {
        val result = runBlocking {
            ClientGameLauncher(app, storage, GameFilesChecker.create(app, storage)).launch(GameLaunchRequest("Ivan_Petrov", host, port))
        }
        assertEquals(GameLaunchResult.Started, result)
        controller = Robolectric.buildActivity(GameActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    /**
     * Gives an empty string until the file exists. It is read as windows-1251, the encoding used
     * for the texts sent in.
     */
    private fun journal(): String = File(GameSessionLog.nativePath(activity)).takeIf { it.isFile }?.readText(charset("windows-1251")).orEmpty()

    private fun idle() {
        // Advances the main looper clock by 100 ms, lays out the Compose windows, then runs
        // whatever that made due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        layOutComposeWindows()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls against a 30-second wall-clock limit, idling and sleeping 5 ms between checks. On
     * timeout it fails with the screen texts and the journal.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out; screen: ${screenTexts()}; journal: ${journal()}" }
            idle()
            Thread.sleep(5)
        }
    }

    /**
     * Substring match on any screen text, so tags and partial labels count.
     */
    private fun shows(text: String) = screenTexts().any { text in it }

    private fun type(text: String) {
        // Invokes the first SetText action directly, so it fills the first editable field on
        // screen.
        semanticsNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Picks the first node whose label contains the text; first throws if none does.
     */
    private fun node(label: String): SemanticsNode = semanticsNodes().first { label in it.label() }

    private fun click(label: String) {
        node(label).click()
        idle()
    }

}
