/*
 * Runs the native game client's screen. onCreate reads the nickname, host, port and graphics from
 * the intent and stacks the game surface, the Compose screens and the loading overlay. A single
 * coroutine then checks the files, starts the native runtime, loads the catalogs and polls the
 * connection every 250 ms. Packets reach receive and similar entry points, which post their work
 * to the UI thread; there, protocol objects turn each packet into a new immutable state held in a
 * Compose MutableState. User actions go the other way: a protocol builds a packet, the state is
 * marked pending and sendGui or sendChat sends it, with NOT_SENT shown when sending fails.
 */
package com.lorneto.launcher.game

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import com.lorneto.launcher.MainActivity
import com.lorneto.launcher.core.game.AdminToolsAction
import com.lorneto.launcher.core.game.AdminToolsState
import com.lorneto.launcher.core.game.AudioMenuState
import com.lorneto.launcher.core.game.AuthGuiState
import com.lorneto.launcher.core.game.CasesAction
import com.lorneto.launcher.core.game.CasesState
import com.lorneto.launcher.core.game.Client1621Contract
import com.lorneto.launcher.core.game.ClientAdminToolsProtocol
import com.lorneto.launcher.core.game.ClientAuthProtocol
import com.lorneto.launcher.core.game.ClientCasesProtocol
import com.lorneto.launcher.core.game.ClientConnectionController
import com.lorneto.launcher.core.game.ClientDialogProtocol
import com.lorneto.launcher.core.game.ClientDinerProtocol
import com.lorneto.launcher.core.game.ClientDonateProtocol
import com.lorneto.launcher.core.game.ClientDonorGuiProtocol
import com.lorneto.launcher.core.game.ClientFamilyProtocol
import com.lorneto.launcher.core.game.ClientInventoryProtocol
import com.lorneto.launcher.core.game.ClientLaunchProgress
import com.lorneto.launcher.core.game.ClientMarketplaceProtocol
import com.lorneto.launcher.core.game.ClientNotificationProtocol
import com.lorneto.launcher.core.game.ClientPlatesProtocol
import com.lorneto.launcher.core.game.ClientPlugin
import com.lorneto.launcher.core.game.ClientRewardsProtocol
import com.lorneto.launcher.core.game.ClientSpawnProtocol
import com.lorneto.launcher.core.game.ClientStorageProtocol
import com.lorneto.launcher.core.game.ClientTabProtocol
import com.lorneto.launcher.core.game.ClientTaxiProtocol
import com.lorneto.launcher.core.game.ClientTuningProtocol
import com.lorneto.launcher.core.game.DinerState
import com.lorneto.launcher.core.game.DonateCarColor
import com.lorneto.launcher.core.game.DonateGuiState
import com.lorneto.launcher.core.game.DonateItem
import com.lorneto.launcher.core.game.DonationRequestJournal
import com.lorneto.launcher.core.game.DonorGuiState
import com.lorneto.launcher.core.game.FamilyAction
import com.lorneto.launcher.core.game.FamilyMenuState
import com.lorneto.launcher.core.game.GameLaunchRequest
import com.lorneto.launcher.core.game.GamePreview
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.core.game.InventoryAction
import com.lorneto.launcher.core.game.InventoryDefinition
import com.lorneto.launcher.core.game.InventoryGuiState
import com.lorneto.launcher.core.game.MarketAction
import com.lorneto.launcher.core.game.MarketplaceState
import com.lorneto.launcher.core.game.NativeDialogContent
import com.lorneto.launcher.core.game.NotificationStack
import com.lorneto.launcher.core.game.PlatesAction
import com.lorneto.launcher.core.game.PlatesState
import com.lorneto.launcher.core.game.PreviewRequestQueue
import com.lorneto.launcher.core.game.QueuedGuiDispatch
import com.lorneto.launcher.core.game.RewardsAction
import com.lorneto.launcher.core.game.RewardsState
import com.lorneto.launcher.core.game.SpawnGuiState
import com.lorneto.launcher.core.game.StorageAction
import com.lorneto.launcher.core.game.StorageGuiState
import com.lorneto.launcher.core.game.TabGuiState
import com.lorneto.launcher.core.game.TaxiOption
import com.lorneto.launcher.core.game.TaxiPassengerState
import com.lorneto.launcher.core.game.TuningAction
import com.lorneto.launcher.core.game.TuningState
import com.lorneto.launcher.core.graphics.PcPreviewPack
import com.lorneto.launcher.core.graphics.PreviewEffects
import com.lorneto.launcher.data.local.Donor106CatalogStore
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.repository.UdpServerStatusRepository
import com.lorneto.launcher.data.storage.GameStorageManager
import com.norvavex.bronline.game.GameRender
import com.norvavex.bronline.game.core.AppLocalValues
import com.norvavex.bronline.game.core.JNIActivity
import com.norvavex.bronline.game.core.JNIJSONTransport
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hosts the native client in process ":game": starts it, supervises the connection and draws the
 * in-game screens over [GameSurfaceView]. Server packets arrive through JNIJSONTransport, and
 * every reply goes back through ClientPlugin.
 */
class GameActivity : JNIActivity() {
    companion object {
        @Volatile
        private var instance: GameActivity? = null

        @JvmStatic
        fun current(): GameActivity? = instance

        /**
         * Screen id that receive routes to the notification stack and that notificationAction
         * sends its replies on.
         */
        private const val NOTIFICATION_SCREEN = 13
        /**
         * Message put on a screen's state when its packet could not be handed to the client.
         */
        private const val NOT_SENT = "Запрос не отправлен. Повторите действие."
        /**
         * Every packet, chat line and dialog string crossing to or from the native client is
         * encoded and decoded with this charset; using another charset on one side garbles
         * non-ASCII text such as Cyrillic.
         */
        private val charset: Charset = Charset.forName("windows-1251")
    }

    /**
     * getAndSet(null) in closeLease hands the lease to exactly one caller, so it is closed at most
     * once even if closeLease runs twice.
     */
    val lease = AtomicReference<AutoCloseable?>()
    /**
     * While this is false, onDestroy leaves the native client running.
     */
    var ownsNativeRuntime = false
    /**
     * queueNative, sendGui, sendChat, onResume, onPause and onDestroy check this before calling
     * into ClientPlugin or GameRender; until it is true those calls are skipped and sends return
     * false.
     */
    var librariesLoaded = false
    /**
     * True between onResume and onPause; only this class writes it.
     */
    var resumed = false
        private set
    val launchProgress = ClientLaunchProgress()
    var loadingOverlay: View? = null
        private set
    /**
     * Each snapshot request takes the next number and hands it to refreshInventoryAfterDelay.
     */
    var inventoryOperation = 0
    /**
     * Incremented by closeTab and by each opening of the tab list; a refresh loop started in
     * receiveTab keeps running only while the counter still equals the value it took, so closing
     * or reopening the list ends older loops.
     */
    var tabGeneration = 0
    val tabStatusRepository = UdpServerStatusRepository()

    val inventoryState: MutableState<InventoryGuiState?> = mutableStateOf(null)
    val tabState: MutableState<TabGuiState?> = mutableStateOf(null)
    /**
     * Starts from the progress object's current snapshot and is replaced through publishLoading,
     * which always writes it on the UI thread.
     */
    private val loading = mutableStateOf(launchProgress.snapshot())
    /**
     * Becomes true when GameLoadingScreen reports it has finished; from then on the overlay shows
     * only for failures.
     */
    private val loadingDone = mutableStateOf(false)
    /**
     * Holds the update behind the failure panel: a FAILED frame from the controller, or
     * clientFailure on any other frame.
     */
    private val failure = mutableStateOf<ClientConnectionController.Update?>(null)
    /** A failure the client reported itself: the connection controller doesn't know it, so its frames keep it shown. */
    private var clientFailure: ClientConnectionController.Update? = null
    private val authState = mutableStateOf<AuthGuiState?>(null)
    private val spawnState = mutableStateOf<SpawnGuiState?>(null)
    private val donateState = mutableStateOf<DonateGuiState?>(null)
    private val donorState = mutableStateOf<DonorGuiState?>(null)
    private val notifications = mutableStateOf(NotificationStack())
    private val inventoryCatalog = mutableStateOf<Map<Int, InventoryDefinition>>(emptyMap())
    private val inventoryCatalogError = mutableStateOf<String?>(null)
    private val donateCatalog = mutableStateOf<List<DonateItem>?>(null)
    private val donateCatalogError = mutableStateOf<String?>(null)
    private val carColors = mutableStateOf<List<DonateCarColor>>(emptyList())
    private val visualCatalog = mutableStateOf(com.lorneto.launcher.core.game.Donor106ClientCatalog())
    /**
     * At most one native dialog is kept; showDialog dismisses the previous one before it shows the
     * next.
     */
    private var nativeDialog: AlertDialog? = null

    /**
     * target comes straight from the intent; nativeTarget is assigned only once
     * resolveNativeTarget returns, and reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var target: GameLaunchRequest
    private lateinit var nativeTarget: GameLaunchRequest
    private lateinit var surfaceView: GameSurfaceView
    private lateinit var donateJournal: DonationRequestJournal
    private lateinit var casesJournal: DonationRequestJournal
    /**
     * Built with elapsedRealtime, as is every time passed to it here, so connection timing ignores
     * wall-clock changes and keeps counting through deep sleep.
     */
    private val controller = ClientConnectionController(SystemClock.elapsedRealtime())
    /**
     * Runs the blocks from queueNative one at a time, in submission order, off the main thread;
     * shutdown in onDestroy lets queued blocks finish but accepts no new ones.
     */
    private val nativeQueue: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val previewCache = PreviewCache()
    /**
     * Missing previews are loaded by a PreviewRenderer bound to this activity; the queue is
     * cleared in onDestroy.
     */
    private val previewQueue = PreviewRequestQueue<GamePreview, Bitmap>(load = PreviewRenderer(this)::invoke)
    private lateinit var previewEffects: PreviewEffects
    /**
     * A null uri means the document picker was dismissed, so nothing is saved.
     */
    private val saveLog = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) lifecycleScope.launch { saveGameLog(uri) }
    }

    /**
     * True while any in-game screen or a native dialog is open; the notification stack and the
     * loading overlay do not count.
     */
    val guiVisible: Boolean
        get() = authState.value != null || spawnState.value != null || inventoryState.value != null ||
            donateState.value != null || donorState.value != null || tabState.value != null || nativeDialog != null

    /**
     * The launch target and the storage root are set before the views and journals use them, and
     * the native runtime starts only after the file check passes and the native target resolves.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        GameSessionLog.enableJavaCrashCapture(this)
        target = GameLaunchRequest(
            intent.getStringExtra(Client1621Contract.EXTRA_NICKNAME).orEmpty(),
            intent.getStringExtra(Client1621Contract.EXTRA_HOST).orEmpty(),
            intent.getIntExtra(Client1621Contract.EXTRA_PORT, 0),
            GameGraphicsSettings.fromWire(intent.getIntArrayExtra(Client1621Contract.EXTRA_GRAPHICS)),
        )
        previewEffects = PreviewEffects(this, intent.getIntExtra(PcPreviewPack.EXTRA, 0))
        val storage = GameStorageManager(this)
        // AppLocalValues receives the client files directory path with a trailing slash appended.
        AppLocalValues.getInstance().initializeStorageRoot(storage.clientFilesDirectory.absolutePath + "/")
        donateJournal = DonationRequestJournal(filesDir, target.nickname, target.host, target.port)
        // Case opens get their own journal directory under filesDir, kept apart from donate
        // purchases; both journals are keyed by nickname, host and port.
        casesJournal = DonationRequestJournal(File(filesDir, "cases"), target.nickname, target.host, target.port)
        surfaceView = GameSurfaceView(this).apply { isFocusableInTouchMode = true }
        val screens = ComposeView(this).apply { setContent { Screens() } }
        val overlay = ComposeView(this).apply { setContent { Overlay() } }
        loadingOverlay = overlay
        // Children draw in insertion order, so the Compose screens sit over the game surface and
        // the loading or failure overlay sits over both.
        setContentView(FrameLayout(this).apply {
            addView(surfaceView)
            addView(screens)
            addView(overlay)
        })
        lifecycleScope.launch {
            // A non-null problem from the file check fails the launch with that text before any
            // native code is loaded.
            val problem = withContext(Dispatchers.IO) { checkProblem(storage) }
            if (problem != null) return@launch fail(problem)
            publishLoading(launchProgress.filesReady())
            // Library loading errors such as UnsatisfiedLinkError extend LinkageError, which is an
            // Error and not an Exception, so a second catch gives them the same handling.
            try {
                nativeTarget = withContext(Dispatchers.IO) { resolveNativeTarget(this@GameActivity, target) }
                startNativeRuntime(this@GameActivity, nativeTarget)
            } catch (error: Exception) {
                GameSessionLog.event(this@GameActivity, "Native start failed: $error")
                return@launch fail("Этап JNI: ${error.message ?: error.javaClass.simpleName}")
            } catch (error: LinkageError) {
                GameSessionLog.event(this@GameActivity, "Native start failed: $error")
                return@launch fail("Этап JNI: ${error.message ?: error.javaClass.simpleName}")
            }
            // Catalogs load only after the native runtime has started; a failed start returns
            // above and never reaches this point.
            loadCatalogs()
            // Polls until lifecycleScope is cancelled when the activity is destroyed; each pass
            // hands the controller a fresh elapsedRealtime.
            while (isActive) {
                superviseConnection()
                delay(250)
            }
        }
    }

    /**
     * The controller learns when the activity is visible again, and the native client is unpaused
     * only once its libraries are loaded.
     */
    override fun onResume() {
        super.onResume()
        resumed = true
        controller.resume(SystemClock.elapsedRealtime())
        if (librariesLoaded) ClientPlugin.setPaused(false)
    }

    /**
     * Pauses the controller clock and the native client before super.onPause runs; the plugin call
     * is skipped until the libraries are loaded.
     */
    override fun onPause() {
        resumed = false
        controller.pause(SystemClock.elapsedRealtime())
        if (librariesLoaded) ClientPlugin.setPaused(true)
        super.onPause()
    }

    /**
     * Clears instance only if it still points at this activity, so a newer GameActivity that has
     * already registered stays reachable. It then dismisses the dialog, closes the preview
     * pipeline, stops the native client if this activity owns it and releases the lease.
     */
    override fun onDestroy() {
        if (instance === this) instance = null
        nativeDialog?.dismiss()
        previewQueue.clear()
        previewEffects.close()
        if (librariesLoaded) GameRender.getInstance().clearListeners()
        if (ownsNativeRuntime && librariesLoaded) ClientPlugin.stop()
        nativeQueue.shutdown()
        closeLease()
        super.onDestroy()
    }

    fun closeLease() {
        lease.getAndSet(null)?.close()
    }

    /**
     * Blocks are silently dropped until librariesLoaded is true.
     */
    fun queueNative(block: () -> Unit) {
        if (librariesLoaded) nativeQueue.execute(block)
    }

    /**
     * Callable from background threads; the state write is posted to the UI thread.
     */
    fun publishLoading(state: ClientLaunchProgress.State) {
        runOnUiThread { loading.value = state }
    }

    /**
     * ClientPlugin.status maps to loading stages: 0 means initializing, 1 initialized and 2 engine
     * ready, and any other value publishes nothing. The controller gets the same value, a flag
     * that is true only for 2, the native connection status and the current time.
     */
    private fun superviseConnection() {
        val now = SystemClock.elapsedRealtime()
        val hooks = ClientPlugin.status()
        when (hooks) {
            0 -> publishLoading(launchProgress.initializing())
            1 -> publishLoading(launchProgress.initialized())
            2 -> publishLoading(launchProgress.engineReady())
        }
        apply(controller.frame(hooks == 2, hooks, ClientPlugin.connectionStatus(), now), now)
    }

    /**
     * Applies one controller decision. A retry calls ClientPlugin.retryConnection, asks the
     * controller again with the status read right after it and applies that result the same way,
     * recursing for as long as the result keeps asking to retry.
     */
    private fun apply(update: ClientConnectionController.Update, now: Long) {
        if (update.selectServer) {
            GameSessionLog.event(this, "JNI → SERVER: select ${nativeTarget.host}:${nativeTarget.port}")
            JNIJSONTransport.sendJsonData(Client1621Contract.SERVER_SCREEN, Client1621Contract.serverPacket(nativeTarget).toByteArray(charset))
        }
        if (update.retryConnection) {
            GameSessionLog.event(this, "Retry connection, attempt ${update.attempts}")
            ClientPlugin.retryConnection()
            return apply(controller.retryResult(ClientPlugin.connectionStatus(), now), now)
        }
        publishLoading(launchProgress.connection(update.stage))
        // A failure is logged only when it differs from the one already shown, since the same
        // FAILED update can return every 250 ms.
        if (update.stage == ClientConnectionController.Stage.FAILED) {
            if (failure.value != update) GameSessionLog.event(this, "Connection failed: code=${update.code} ${update.error}")
            failure.value = update
        } else {
            // On a non-failed frame the panel falls back to clientFailure, which is null until
            // fail runs and is never cleared here.
            failure.value = clientFailure
        }
        showOverlay()
    }

    /**
     * The overlay stays visible until the loading screen finishes and comes back whenever a
     * failure is set.
     */
    private fun showOverlay() {
        loadingOverlay?.visibility = if (failure.value != null || !loadingDone.value) View.VISIBLE else View.GONE
    }

    /**
     * The failure panel's retry button calls this; the controller decides what happens, and its
     * answer goes through apply like a polled frame.
     */
    fun retryConnection() {
        val now = SystemClock.elapsedRealtime()
        apply(controller.retryManually(now), now)
    }

    /**
     * NEW_TASK with CLEAR_TASK starts the launcher in a fresh task and clears the existing one,
     * then finish ends this activity.
     */
    fun returnToLauncher() {
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    /**
     * Callable from any thread. The FAILED update is stored in clientFailure, so later non-failed
     * frames in apply keep showing it.
     */
    fun fail(message: String) {
        runOnUiThread {
            GameSessionLog.event(this, "Client failure: $message")
            clientFailure = ClientConnectionController.Update(ClientConnectionController.Stage.FAILED, error = message)
            failure.value = clientFailure
            showOverlay()
        }
    }

    /**
     * Loads the item catalog and then the visual catalog in one coroutine, while the donate
     * catalog loads on its own. A null item catalog becomes an empty map plus an error text.
     */
    private fun loadCatalogs() {
        lifecycleScope.launch {
            val catalog = withContext(Dispatchers.IO) { loadLocalCatalog(this@GameActivity, File(cacheDir, "inventory-items.json")) }
            inventoryCatalog.value = catalog.orEmpty()
            inventoryCatalogError.value = if (catalog == null) "Каталог предметов недоступен." else null
            visualCatalog.value = withContext(Dispatchers.IO) { Donor106CatalogStore.read(this@GameActivity, target.host, target.port) }
        }
        loadDonateCatalog()
    }

    // ---- Packets from the native client ----

    fun receive(screen: Int, data: ByteArray) {
        // Parsing and all state changes happen on the UI thread whatever thread delivers the
        // packet; bytes that do not decode to a JSON object are dropped.
        runOnUiThread {
            val json = runCatching { JSONObject(String(data, charset)) }.getOrNull() ?: return@runOnUiThread
            when (screen) {
                ClientAuthProtocol.SCREEN -> {
                    // Replies that the auth protocol asks for go out with automatic = true, so
                    // they neither mark the screen pending nor show NOT_SENT.
                    val update = ClientAuthProtocol.receive(authState.value, json)
                    authState.value = update.state
                    update.replies.forEach { sendAuth(it, true) }
                }
                ClientSpawnProtocol.SCREEN -> spawnState.value = ClientSpawnProtocol.receive(spawnState.value, json)
                ClientInventoryProtocol.SCREEN -> {
                    val previous = inventoryState.value
                    val next = ClientInventoryProtocol.receive(previous, json, target.nickname)
                    inventoryState.value = next
                    // A snapshot is requested only when needsSnapshot turns on, not on every
                    // packet while it stays set.
                    if (next != null && next.needsSnapshot && previous?.needsSnapshot != true) requestInventorySnapshot()
                }
                ClientDonateProtocol.SCREEN -> receiveDonate(json)
                ClientDialogProtocol.SCREEN -> ClientDialogProtocol.parse(json)?.let {
                    // The dialog id is taken from ClientPlugin.lastDialogId.
                    showDialog(ClientPlugin.lastDialogId(), it.style, it.caption, it.info, it.left, it.right)
                }
                NOTIFICATION_SCREEN -> notifications.value =
                    ClientNotificationProtocol.receive(notifications.value, json, SystemClock.elapsedRealtime())
                else -> {
                    // Every other screen id goes to ClientDonorGuiProtocol, and all of these
                    // screens share the single donorState.
                    val previous = donorState.value
                    // A case open that an earlier session left unsettled comes back from its journal.
                    val base = if (screen == ClientCasesProtocol.SCREEN && previous !is CasesState) {
                        runCatching { casesJournal.restore() }.getOrNull()?.let(ClientCasesProtocol::restored) ?: previous
                    } else previous
                    val next = ClientDonorGuiProtocol.receive(base, screen, json)
                    // Compares the state before the packet with the result, so a case open the
                    // server has settled is removed from the journal.
                    settleCaseOpen(base, next)
                    donorState.value = next
                    sendRefresh(next)
                    // The opening packet is sent only when the screen id changes, not on every
                    // update of a screen that is already open.
                    if (next != null && next.screen != previous?.screen) {
                        ClientDonorGuiProtocol.opened(next)?.let { sendGui(next.screen, it) }
                    }
                }
            }
        }
    }

    /**
     * Entry point for dialogs raised directly by the native client; the byte strings are decoded
     * with the shared charset.
     */
    fun showNativeDialog(dialog: Int, type: Int, title: ByteArray, content: ByteArray, left: ByteArray, right: ByteArray) {
        runOnUiThread {
            showDialog(dialog, type, String(title, charset), String(content, charset), String(left, charset), String(right, charset))
        }
    }

    private fun showDialog(dialog: Int, style: Int, title: String, text: String, left: String, right: String) {
        // Dismissing the old dialog runs its onDismiss, which leaves nativeDialog alone because by
        // then it no longer refers to that dialog.
        nativeDialog?.dismiss()
        val content = NativeDialogContent(style, text)
        // List styles start with the first row selected; every other style sends -1 as the
        // selection.
        var selected = if (content.isList) 0 else -1
        // Style 1 gets a plain text field and style 3 a password field; other styles have no
        // input.
        val input = if (style == 1 || style == 3) EditText(this).apply {
            inputType = if (style == 3) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
        } else null
        // Both buttons and cancel reply with the current selection and input text; only the
        // primary button sends response 1.
        fun reply(response: Int) {
            val answer = content.responseText(selected, input?.text?.toString().orEmpty())
            ClientPlugin.replyDialog(dialog, response, selected, answer.toByteArray(charset))
        }
        var shown: AlertDialog? = null
        shown = NativeGameDialog.show(
            this,
            NativeDialogContent.stripColors(title),
            message = if (content.isList) "" else NativeDialogContent.stripColors(text),
            content = content.takeIf { it.isList },
            input = input,
            selected = selected,
            onSelect = { selected = it },
            primary = NativeDialogContent.stripColors(left),
            onPrimary = { reply(1) },
            secondaryLabel = NativeDialogContent.stripColors(right),
            onSecondary = { reply(0) },
            onCancel = { reply(0) },
            onDismiss = { if (nativeDialog === shown) nativeDialog = null },
            personalize = true,
        )
        // Stored after show returns; by then shown is already assigned, so the identity check in
        // onDismiss can match it.
        nativeDialog = shown
    }

    /**
     * Focus moves to the surface first because showSoftInput acts on the focused view.
     */
    fun requestKeyboard() {
        runOnUiThread {
            surfaceView.requestFocus()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(surfaceView, 0)
        }
    }

    fun closeKeyboard() {
        runOnUiThread { getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(surfaceView.windowToken, 0) }
    }

    /** A line typed on that keyboard: `/tab` opens the player list, anything else goes out as chat. */
    fun sendKeyboardText(text: String) {
        // When the libraries are not loaded, sendChat returns false and the typed text is dropped.
        if (!ClientTabProtocol.isCommand(text)) sendChat(text) else if (librariesLoaded) ClientPlugin.openTab()
    }

    fun onSpawned() {
        runOnUiThread {
            // The auth and spawn screens close only when the protocol agrees that the native spawn
            // ends them.
            if (ClientSpawnProtocol.canFinishOnNativeSpawn(authState.value, spawnState.value)) {
                authState.value = null
                spawnState.value = null
            }
        }
    }

    /**
     * exceptSamp keeps a native dialog open; every client screen closes, including the tab list.
     */
    fun closeClientWindows(exceptSamp: Boolean) {
        runOnUiThread {
            authState.value = null
            spawnState.value = null
            inventoryState.value = null
            donateState.value = null
            donorState.value = null
            closeTab()
            if (!exceptSamp) nativeDialog?.dismiss()
        }
    }

    fun receiveTab(ids: IntArray, names: ByteArray, levels: IntArray, pings: IntArray, top: Int) {
        runOnUiThread {
            // A snapshot that the protocol rejects is ignored and the current list stays as it is.
            val players = ClientTabProtocol.snapshot(ids, names, levels, pings) ?: return@runOnUiThread
            val opening = tabState.value == null
            tabState.value = ClientTabProtocol.receive(tabState.value, players, top)
            // Only the packet that opens the list starts a loop, which fetches the server status
            // once and then asks the client for a fresh list every 5 s. For example, the opening
            // takes generation 4; closeTab makes the counter 5, and the loop ends after its
            // current delay.
            if (opening && tabState.value != null) {
                val generation = ++tabGeneration
                lifecycleScope.launch {
                    // Status errors are swallowed so the refresh loop still starts.
                    runCatching { updateTabState(ServerDefinition("game", "Game", target.host, target.port), generation) }
                    while (generation == tabGeneration) {
                        delay(5_000)
                        if (generation == tabGeneration) ClientPlugin.refreshTab()
                    }
                }
            }
        }
    }

    /**
     * Bumping the generation ends any refresh loop that is running.
     */
    fun closeTab() {
        tabGeneration++
        tabState.value = null
    }

    // ---- Sending ----

    private fun sendGui(screen: Int, packet: JSONObject): Boolean =
        librariesLoaded && ClientPlugin.sendGui(screen, packet.toString().toByteArray(charset))

    /**
     * Returns false when the libraries are not loaded or when ClientPlugin.sendChat reports
     * failure.
     */
    private fun sendChat(text: String): Boolean = librariesLoaded && ClientPlugin.sendChat(text.toByteArray(charset))

    /**
     * Automatic sends skip the pending mark and stay silent on failure, while a manual send marks
     * the screen pending and reverts with NOT_SENT if the packet cannot go out. Without an open
     * auth screen nothing is sent.
     */
    fun sendAuth(json: JSONObject, automatic: Boolean) {
        val state = authState.value ?: return
        if (!automatic) authState.value = state.copy(pending = true, message = null)
        if (!sendGui(ClientAuthProtocol.SCREEN, json) && !automatic) {
            authState.value = authState.value?.copy(pending = false, message = NOT_SENT)
        }
    }

    fun sendSpawn() {
        val state = spawnState.value ?: return
        // If the protocol cannot build the selection, the state stays as it is.
        val packet = runCatching { ClientSpawnProtocol.selection(state) }.getOrElse { return }
        val next = state.copy(pending = true, message = null)
        spawnState.value = next
        // The first lambda tells QueuedGuiDispatch, by identity, whether this request is still
        // current; the failure handler checks identity as well, so it never overwrites a newer
        // state from the server.
        QueuedGuiDispatch.attempt({ spawnState.value === next }, { sendGui(ClientSpawnProtocol.SCREEN, packet) }) {
            if (spawnState.value === next) spawnState.value = next.copy(pending = false, message = NOT_SENT)
        }
    }

    fun inventoryButton(type: Int) {
        runCatching { ClientInventoryProtocol.button(type) }.getOrNull()?.let { sendGui(ClientInventoryProtocol.SCREEN, it) }
    }

    fun inventoryAction(action: InventoryAction) {
        val state = inventoryState.value ?: return
        val packet = runCatching { ClientInventoryProtocol.action(state, action) }.getOrElse { return }
        // The revision bump marks the new request, and pending holds the action until the server
        // answers.
        val next = state.copy(pending = action, revision = state.revision + 1, message = null)
        inventoryState.value = next
        QueuedGuiDispatch.attempt({ inventoryState.value === next }, { sendGui(ClientInventoryProtocol.SCREEN, packet) }) {
            if (inventoryState.value === next) inventoryState.value = next.copy(pending = null, message = NOT_SENT)
        }
    }

    fun refreshInventory() {
        // Ignored while no inventory is open or while an action is pending.
        inventoryState.value?.takeIf { it.pending == null } ?: return
        requestInventorySnapshot()
    }

    private fun requestInventorySnapshot() {
        // Asks for a snapshot through chat, then starts a delayed refresh tagged with a new
        // operation number.
        sendChat(ClientInventoryProtocol.navigationCommand(15))
        val operation = ++inventoryOperation
        lifecycleScope.launch { refreshInventoryAfterDelay(operation) }
    }

    fun closeInventory() {
        // Closes locally first; the close packet is sent whether or not it reaches the client.
        inventoryState.value = null
        sendGui(ClientInventoryProtocol.SCREEN, JSONObject().put("c", 1))
    }

    private fun receiveDonate(json: JSONObject) {
        val previous = donateState.value
        var next = ClientDonateProtocol.receive(previous, json)
        // Only when the screen first opens with nothing pending is the journal checked for a
        // purchase an earlier session left unconfirmed; that id becomes the pending request.
        if (previous == null && next != null && !next.pending) {
            runCatching { donateJournal.restore() }.getOrNull()?.let { sku ->
                next = next?.copy(pending = true, requestId = sku, restoredRequest = true,
                    message = "Ожидаем подтверждение предыдущей покупки.")
            }
        }
        val settled = previous?.requestId
        // A request leaves the journal once a receipt with its id arrives and nothing is pending:
        // a previous requestId of 42 with a lastReceiptId of 42 completes entry 42.
        if (settled != null && next?.lastReceiptId == settled && next?.pending == false) {
            runCatching { donateJournal.complete(settled) }
        }
        donateState.value = next
    }

    fun loadDonateCatalog() {
        // The old error is cleared first so a retry does not show it during loading; unreadable
        // car colors become an empty list, not an error.
        donateCatalogError.value = null
        lifecycleScope.launch {
            val items = withContext(Dispatchers.IO) {
                loadCachedDonateItems(File(cacheDir, "donate-items.json"), loadPurchasableIds(this@GameActivity), this@GameActivity)
            }
            carColors.value = withContext(Dispatchers.IO) {
                runCatching { carColorsFor(File(cacheDir, "car-colors.json").readText()) }.getOrDefault(emptyList())
            }
            donateCatalog.value = items
            donateCatalogError.value = if (items == null) "Каталог магазина недоступен." else null
        }
    }

    fun buyDonateItem(item: DonateItem, color: DonateCarColor?) {
        val state = donateState.value ?: return
        val packet = runCatching { ClientDonateProtocol.buy(state, item, color) }.getOrElse { return }
        // The journal entry is written before sending, and if it cannot be written nothing is
        // sent; so any purchase that reaches the client has an entry that receiveDonate can
        // restore after a restart.
        val next = ClientDonateProtocol.waiting(state, packet)
        if (runCatching { donateJournal.reserve(item.id) }.isFailure) return
        donateState.value = next
        if (!sendGui(ClientDonateProtocol.SCREEN, packet)) {
            // An unsent purchase is removed from the journal, and the screen returns to its
            // pre-purchase state with NOT_SENT.
            runCatching { donateJournal.complete(item.id) }
            donateState.value = state.copy(message = NOT_SENT)
        }
    }

    fun requestDonateMoney() {
        donateState.value ?: return
        // The dialog accepts only an integer from 1 to 1,000,000; if customMoney cannot build a
        // packet, nothing is sent.
        val input = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        NativeGameDialog.show(
            this,
            "Пополнение",
            input = input,
            primary = "Пополнить",
            onPrimary = {
                input.text.toString().toIntOrNull()?.let { value ->
                    runCatching { ClientDonateProtocol.customMoney(value) }.getOrNull()?.let { sendGui(ClientDonateProtocol.SCREEN, it) }
                }
            },
            canAccept = { input.text.toString().toIntOrNull() in 1..1_000_000 },
            secondaryLabel = "Отмена",
            onDismiss = {},
        )
    }

    fun closeDonate() {
        donateState.value = null
        // As in closeInventory, the local state goes first and the close packet follows.
        sendGui(ClientDonateProtocol.SCREEN, ClientDonateProtocol.closed())
    }

    fun openDonateCases() {
        sendGui(ClientDonateProtocol.SCREEN, ClientDonateProtocol.openCases())
    }

    fun closeDonorGui() {
        val state = donorState.value ?: return
        // If the protocol cannot build the close packet, the screen stays open.
        val packet = runCatching { ClientDonorGuiProtocol.closed(state) }.getOrElse { return }
        donorState.value = null
        sendGui(state.screen, packet)
    }

    /**
     * On failure the state becomes the protocol's error state and any pending case open is
     * settled, so an unsent open leaves the journal.
     */
    private fun sendDonor(next: DonorGuiState, packet: JSONObject) {
        donorState.value = next
        QueuedGuiDispatch.attempt({ donorState.value === next }, { sendGui(next.screen, packet) }) {
            if (donorState.value === next) donorState.value = ClientDonorGuiProtocol.error(next, NOT_SENT).also { settleCaseOpen(next, it) }
        }
    }

    /** A case open leaves the journal once the server settles it or it was never sent. */
    private fun settleCaseOpen(previous: DonorGuiState?, next: DonorGuiState?) {
        // Acts only when the earlier state was a cases screen with an Open in flight; the entry is
        // completed once the next cases state carries no request.
        val open = (previous as? CasesState)?.request as? CasesAction.Open ?: return
        if (next is CasesState && next.request == null) runCatching { casesJournal.complete(ClientCasesProtocol.journalId(open)) }
    }

    /**
     * Skips the action when the open donor screen is not of type S or when prepare throws.
     */
    private inline fun <reified S : DonorGuiState> donorPrepare(prepare: (S) -> Pair<DonorGuiState, JSONObject>) {
        val state = donorState.value as? S ?: return
        val (next, packet) = runCatching { prepare(state) }.getOrElse { return }
        sendDonor(next, packet)
    }

    fun donorGuiAction(action: Int) {
        val state = donorState.value ?: return
        val packet = runCatching { ClientDonorGuiProtocol.action(state, action) }.getOrElse { return }
        // If no waiting state can be built, the packet still goes out with the state unchanged.
        sendDonor(runCatching { ClientDonorGuiProtocol.waiting(state, action) }.getOrDefault(state), packet)
    }

    fun donorAudioTab(tab: Int) = donorPrepare<AudioMenuState> {
        ClientDonorGuiProtocol.waiting(it, tab) to ClientDonorGuiProtocol.audioTab(it, tab)
    }

    fun donorFamilyAction(action: FamilyAction) {
        val state = donorState.value as? FamilyMenuState ?: return
        // When localPage returns a page, navigation stays local and no packet goes out.
        if (action is FamilyAction.Navigate) ClientFamilyProtocol.localPage(state, action.page)?.let { donorState.value = it; return }
        donorPrepare<FamilyMenuState> { ClientFamilyProtocol.prepare(it, action) }
    }

    fun openFamilyFromMenu() {
        // The current donor screen closes before the open packet for the family screen is sent.
        closeDonorGui()
        sendGui(ClientFamilyProtocol.SCREEN, JSONObject().put("o", 1))
    }

    fun inviteFamilyPlayer(player: Int) {
        val state = donorState.value as? FamilyMenuState ?: return
        runCatching { ClientFamilyProtocol.invitationCommand(state, player) }.getOrNull()?.let { sendChat(it) }
    }

    fun selectTaxiOption(option: TaxiOption, value: Int) {
        val state = donorState.value as? TaxiPassengerState ?: return
        // A taxi selection only updates local state; nothing is sent.
        runCatching { ClientTaxiProtocol.select(state, option, value) }.getOrNull()?.let { donorState.value = it }
    }

    fun selectDinerProduct(product: Int) {
        val state = donorState.value as? DinerState ?: return
        runCatching { ClientDinerProtocol.select(state, product) }.getOrNull()?.let { donorState.value = it }
    }

    fun donorStorageAction(action: StorageAction) = donorPrepare<StorageGuiState> { ClientStorageProtocol.prepare(it, action) }

    private fun storageRefresh() {
        val state = donorState.value as? StorageGuiState ?: return
        // Marks the screen as refreshing and asks for the snapshot over chat.
        donorState.value = ClientStorageProtocol.refreshing(state)
        sendChat(ClientStorageProtocol.SNAPSHOT_COMMAND)
    }

    fun donorMarketAction(action: MarketAction) = donorPrepare<MarketplaceState> { ClientMarketplaceProtocol.prepare(it, action) }

    fun donorTuningAction(action: TuningAction) = donorPrepare<TuningState> { ClientTuningProtocol.prepare(it, action) }

    internal fun donorPlatesAction(action: PlatesAction) = donorPrepare<PlatesState> { ClientPlatesProtocol.prepare(it, action) }

    fun donorRewardsAction(action: RewardsAction) = donorPrepare<RewardsState> { ClientRewardsProtocol.prepare(it, action) }

    /**
     * The journal entry is reserved only after prepare succeeds; if reserving throws, the
     * runCatching in donorPrepare drops the action and nothing is sent.
     */
    fun donorCasesAction(action: CasesAction) = donorPrepare<CasesState> { state ->
        ClientCasesProtocol.prepare(state, action).also { if (action is CasesAction.Open) casesJournal.reserve(ClientCasesProtocol.journalId(action)) }
    }

    fun donorAdminAction(action: AdminToolsAction) = donorPrepare<AdminToolsState> { ClientAdminToolsProtocol.prepare(it, action) }

    private fun donorTimeout(revision: Int) {
        val state = donorState.value ?: return
        // Applies only while the timed-out revision is still current and a request is pending; the
        // timed-out state may itself ask for a reload.
        if (state.revision == revision && state.pending != null) donorState.value = ClientDonorGuiProtocol.timedOut(state).also(::sendRefresh)
    }

    /** The reload a protocol asks for after a confirmed (or unanswered) action goes out as the screen's own action would. */
    private fun sendRefresh(next: DonorGuiState?) {
        // Each refresh runs through donorPrepare and sendDonor, neither of which calls sendRefresh
        // again, so this does not recurse.
        when (next) {
            is MarketplaceState -> next.refresh?.let(::donorMarketAction)
            is FamilyMenuState -> next.refresh?.let(::donorFamilyAction)
            is TuningState -> if (next.refresh) donorTuningAction(TuningAction.Refresh)
            else -> Unit
        }
    }

    fun notificationAction(key: Long, action: Int) {
        // Unknown keys are ignored; a local-only close removes the card without sending a packet.
        val item = notifications.value.items.firstOrNull { it.key == key } ?: return
        if (ClientNotificationProtocol.localOnlyClose(item, action)) {
            notifications.value = ClientNotificationProtocol.remove(notifications.value, key)
            return
        }
        val packet = runCatching { ClientNotificationProtocol.reply(item, action) }.getOrElse { return }
        notifications.value = ClientNotificationProtocol.pending(notifications.value, key)
        // If the packet cannot be handed over, the card is marked failed and does not stay
        // pending.
        if (!sendGui(NOTIFICATION_SCREEN, packet)) notifications.value = ClientNotificationProtocol.failed(notifications.value, key)
    }

    // ---- Model previews ----

    fun requestModelPreview(preview: GamePreview, onResult: (Bitmap?) -> Unit): AutoCloseable? {
        // A cache hit calls onResult at once and returns null, since nothing is left to cancel.
        // Otherwise the rendered bitmap passes through previewEffects, and only non-null results
        // are cached.
        previewCache.get(preview)?.let { onResult(it); return null }
        return previewQueue.request(preview) { bitmap ->
            previewEffects.submit(bitmap) { result ->
                if (result != null) previewCache.put(preview, result)
                onResult(result)
            }
        }
    }

    fun renderModelPreview(preview: GamePreview, onRendered: (Bitmap?) -> Unit): AutoCloseable {
        // Throws IllegalStateException when the libraries are not loaded or the client cannot
        // render the model.
        check(librariesLoaded && ClientPlugin.canRenderModel(preview.model))
        val render = GameRender.getInstance()
        // Render results are posted to the main looper before onRendered runs.
        val listener = GameRender.GameRenderListener { _, bitmap -> main.post { onRendered(bitmap) } }
        // A pose takes priority, with zoom defaulting to 1f; a zoom without a pose uses the zoom
        // request, and anything else uses the plain request.
        val id = when {
            preview.pose != null -> render.requestWithPose(preview.type, preview.model, preview.color1, preview.color2, preview.size, preview.zoom ?: 1f, preview.pose, listener)
            preview.zoom != null -> render.requestWithZoom(preview.type, preview.model, preview.color1, preview.color2, preview.size, preview.zoom, listener)
            else -> render.request(preview.type, preview.model, preview.color1, preview.color2, preview.size, listener)
        }
        check(id >= 0)
        // Closing the handle cancels the render request by its id.
        return AutoCloseable { render.cancel(id) }
    }

    // ---- Screens ----

    @Composable
    private fun Screens() {
        // Reading the states through delegates subscribes this composable, so any state change
        // recomposes the screen stack.
        val auth by authState
        val spawn by spawnState
        val inventory by inventoryState
        val donate by donateState
        val donor by donorState
        val tab by tabState
        val stack by notifications
        // Later children draw on top, so notifications sit above every open screen, anchored
        // top-right and at most 360 dp wide.
        Box(Modifier.fillMaxSize()) {
            auth?.let { AuthGuiScreen(it, target.nickname, ::sendAuth, { male -> authState.value = authState.value?.copy(male = male) }, ::authTimeout) }
            spawn?.let { SpawnGuiScreen(it, { id -> spawnState.value = spawnState.value?.copy(selected = id) }, ::sendSpawn, ::spawnTimeout) }
            inventory?.let { InventoryGuiScreen(it, ::inventoryButton, ::closeInventory, inventoryCatalog.value, ::inventoryAction, ::refreshInventory, inventoryCatalogError.value) }
            donate?.let {
                DonateGuiScreen(it, donateCatalog.value, donateCatalogError.value, carColors.value, ::loadDonateCatalog,
                    ::buyDonateItem, ::requestDonateMoney, ::closeDonate, ::openDonateCases, visualCatalog.value)
            }
            donor?.let {
                DonorGuiScreen(it, ::donorGuiAction, ::donorAudioTab, ::closeDonorGui, ::donorFamilyAction, ::openFamilyFromMenu,
                    ::selectTaxiOption, ::donorTimeout, inventoryCatalog.value, ::donorStorageAction, ::storageRefresh,
                    ::selectDinerProduct, ::donorMarketAction, ::donorTuningAction, ::donorPlatesAction, ::donorRewardsAction,
                    ::inviteFamilyPlayer, ::donorCasesAction, ::donorAdminAction, visualCatalog.value)
            }
            tab?.let { TabGuiScreen(it, ::closeTab) }
            if (!stack.hidden) Column(Modifier.align(Alignment.TopEnd).widthIn(max = 360.dp).padding(8.dp)) {
                stack.items.forEach { GameNotificationCard(it, ::notificationAction) }
            }
        }
    }

    /**
     * The failure panel takes precedence; the loading screen shows only when there is no failure
     * and loading has not finished, and its completion callback also updates the overlay's
     * visibility.
     */
    @Composable
    private fun Overlay() {
        val failed by failure
        val done by loadingDone
        val update = failed
        if (update != null) {
            ConnectionFailurePanel(update, ::retryConnection, { GameSessionLog.requestSave(this) { saveLog.launch(it) } }, ::returnToLauncher)
        } else if (!done) {
            GameLoadingScreen(loading.value) { loadingDone.value = true; showOverlay() }
        }
    }

    private fun authTimeout(revision: Int) {
        val state = authState.value ?: return
        // The revision check stops a timeout from an older request from clearing a newer pending
        // one; in any other case the state is left unchanged.
        if (state.revision == revision && state.pending) authState.value = state.copy(pending = false, message = "Ответ сервера не получен. Состояние не изменено; можно повторить.")
    }

    private fun spawnTimeout(revision: Int) {
        val state = spawnState.value ?: return
        // The same rule as authTimeout, applied to the spawn screen.
        if (state.revision == revision && state.pending) spawnState.value = state.copy(pending = false, message = "Ответ сервера не получен. Состояние не изменено; можно повторить.")
    }
}
