/*
 * Keeps a bounded on-device diagnostics trail for game sessions under the app's files directory: a
 * text event log, copies of the previous session's files, and crash evidence from a Java
 * uncaught-exception hook, XCrash native tombstones and Android's recorded process exits. Session
 * boundaries live in the "game_diagnostics" shared preferences, where start stamps
 * session_started. Crash collectors accept only evidence at or after that time and store the last
 * captured timestamp, so the same exit is not written twice. start harvests the previous exit
 * before rotating files to ".previous" copies, and saveDocument merges everything into one export
 * under the object's lock.
 */
package com.lorneto.launcher.core.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Process
import android.util.Log
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xcrash.XCrash

/** Bounded local diagnostics log for game sessions. */
object GameSessionLog {
    /**
     * Logcat tag used by event to mirror every line it appends to the file.
     */
    private const val TAG = "YankyzzClient"
    private const val EXPORT_FILE_NAME = "game-launch.log"
    private var javaCaptureInstalled = false

    /**
     * If no default handler exists yet, the runCatching block returns early, the flag stays false
     * and the logged event reads installed=false, so a later call can try again.
     */
    @Synchronized
    fun enableJavaCrashCapture(context: Context) {
        if (javaCaptureInstalled) return
        val app = context.applicationContext
        runCatching {
            val previous = Thread.getDefaultUncaughtExceptionHandler() ?: return@runCatching
            val target = File(file(app).parentFile, "game-java.latest.log")
            target.parentFile?.mkdirs()
            // Read once at install time, so every report from this process carries the session
            // that was current when capture was enabled, not the one current at the moment of the
            // crash.
            val sessionStarted = app.getSharedPreferences("game_diagnostics", Context.MODE_PRIVATE).getLong("session_started", 0)
            val pid = Process.myPid()
            // Runs on the crashing thread: the report goes to a temp file that is fsynced and then
            // renamed, so the target holds either the old report or a complete new one; if the
            // rename fails it falls back to writing the target directly.
            val write: (Thread, Throwable) -> Unit = { thread, error ->
                val report = JavaCrashReport.create(
                    error,
                    System.currentTimeMillis(),
                    sessionStarted,
                    pid,
                    thread.id,
                    "2026.11.12-connection-cases1",
                )
                val temp = File(target.parentFile, "${target.name}.tmp")
                temp.outputStream().use { stream -> stream.write(report.toByteArray()); stream.fd.sync() }
                if (!temp.renameTo(target)) {
                    target.writeText(report)
                    temp.delete()
                }
            }
            // The wrapper is handed both the earlier default handler and the writer defined above.
            Thread.setDefaultUncaughtExceptionHandler(RecordingExceptionHandler(previous, write))
            javaCaptureInstalled = true
        }
        event(app, "Local Java crash capture installed=$javaCaptureInstalled; Android=${Build.VERSION.SDK_INT}")
    }

    /**
     * Returns null when the report is missing, larger than 32 KiB or unreadable; callers still
     * check the text against a session or exit through JavaCrashReport before using it.
     */
    internal fun javaReport(context: Context): String? =
        runCatching {
            File(file(context).parentFile, "game-java.latest.log")
                .takeIf { it.isFile && it.length() <= 32 * 1024L }?.readText()
        }.getOrNull()

    fun enableNativeCrashCapture(context: Context) {
        // On Android 12 (S) and later nothing is installed, because capturePreviousExit reads
        // native tombstones from ApplicationExitInfo trace streams on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return
        // Holds the init result, or null if init threw; either value is logged. Only native
        // crashes are handled, with rethrow enabled, and at most 3 logs are kept in the
        // native-crashes directory that captureLocalNativeExit scans.
        val initialized = runCatching {
            XCrash.init(
                context.applicationContext,
                XCrash.InitParameters()
                    .setAppVersion("2026.11.12-connection-cases1")
                    .setLogDir(File(file(context).parentFile, "native-crashes").canonicalPath)
                    .disableJavaCrashHandler()
                    .disableAnrCrashHandler()
                    .enableNativeCrashHandler()
                    .setNativeRethrow(true)
                    .setNativeLogCountMax(3)
                    .setPlaceholderCountMax(0)
                    .setNativeLogcatMainLines(0)
                    .setNativeLogcatSystemLines(0)
                    .setNativeLogcatEventsLines(0)
                    .setNativeDumpFds(false)
                    .setNativeDumpNetwork(false)
                    .setNativeDumpAllThreads(false)
                    .setNativeDumpMap(false)
                    .setNativeDumpElfHash(true),
            )
        }.getOrNull()
        event(context, "Local native crash capture result=$initialized; Android=${Build.VERSION.SDK_INT}")
    }

    /**
     * Picks the newest XCrash tombstone modified at or after session start. Example:
     * session_started=1000 with tombstones at 900 and 1500 selects 1500; if captured_local_native
     * is already 1500, nothing is written.
     */
    private fun captureLocalNativeExit(context: Context) {
        runCatching {
            val preferences = context.getSharedPreferences("game_diagnostics", Context.MODE_PRIVATE)
            val sessionStarted = preferences.getLong("session_started", 0)
            // This return leaves the whole function: with no recorded session there is no boundary
            // to filter tombstones against.
            if (sessionStarted == 0L) return
            val crashDir = File(file(context).parentFile, "native-crashes")
            val report = crashDir.listFiles()
                ?.filter { it.isFile && it.name.startsWith("tombstone_") && it.name.endsWith(".native.xcrash") && it.lastModified() >= sessionStarted }
                ?.maxByOrNull { it.lastModified() } ?: return
            if (preferences.getLong("captured_local_native", 0) >= report.lastModified()) return
            // Tombstones over 1 MiB are skipped without updating the marker, and so is a file that
            // summarize rejects with null.
            if (report.length() > 1024 * 1024L) return
            val summary = NativeCrashReport.summarize(report.readText()) ?: return
            File(file(context).parentFile, "game-crash.latest.log").writeText(summary)
            // commit is synchronous, so the marker is persisted before capturePreviousExit goes on
            // to read the crash file.
            preferences.edit().putLong("captured_local_native", report.lastModified()).commit()
        }
    }

    /**
     * Runs the local tombstone pass on every Android version first; the ApplicationExitInfo pass
     * below needs R or later, and its summary can reuse the file that pass wrote.
     */
    @Synchronized
    fun capturePreviousExit(context: Context) {
        captureLocalNativeExit(context)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        runCatching {
            val prefs = context.getSharedPreferences("game_diagnostics", Context.MODE_PRIVATE)
            val sessionStarted = prefs.getLong("session_started", 0)
            if (sessionStarted == 0L) return
            val manager = context.getSystemService(ActivityManager::class.java) ?: return@runCatching
            val interesting = setOf(
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_LOW_MEMORY,
            )
            // Only the 16 most recent records are requested; the newest one from the ":game"
            // process since session start with one of the four reasons wins.
            val exit = manager.getHistoricalProcessExitReasons(context.packageName, 0, 16)
                .filter { it.processName == "${context.packageName}:game" && it.timestamp >= sessionStarted && it.reason in interesting }
                .maxByOrNull { it.timestamp } ?: return@runCatching
            // An exit at or before the stored captured_exit timestamp was already written, so the
            // crash file is left untouched.
            if (prefs.getLong("captured_exit", 0) >= exit.timestamp) return@runCatching
            // On S+ a native crash's trace stream holds the tombstone; it is read in 8 KiB chunks
            // until end of stream or until more than 8 MiB has been collected, and any failure
            // yields null.
            val nativeTombstone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                runCatching {
                    exit.traceInputStream?.use { input ->
                        val output = ByteArrayOutputStream()
                        val buffer = ByteArray(8 * 1024)
                        while (output.size() <= 8 * 1024 * 1024) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                        NativeTombstone.summarize(output.toByteArray())
                    }
                }.getOrNull()
            } else null
            val crashFile = File(file(context).parentFile, "game-crash.latest.log")
            crashFile.parentFile?.mkdirs()
            // Without a tombstone, a crash file modified at or after the exit time is reused as
            // evidence (for example the local XCrash summary), capped at 32K characters.
            val inferredNativeTraceFile = crashFile
                .takeIf {
                    nativeTombstone == null && exit.reason == ApplicationExitInfo.REASON_CRASH_NATIVE &&
                        it.isFile && it.lastModified() >= exit.timestamp
                }
                ?.readText()
                ?.take(32 * 1024)
            // The local Java report counts only if JavaCrashReport.matchesExit ties it to this
            // session, pid and exit time; otherwise the fallback message is used.
            val javaTrace = if (exit.reason == ApplicationExitInfo.REASON_CRASH) {
                javaReport(context)?.takeIf { JavaCrashReport.matchesExit(it, sessionStarted, exit.pid, exit.timestamp) }
            } else null
            // Each reason gets the best available evidence, falling back to a fixed explanatory
            // line so the file is never left without a body.
            val evidence = when (exit.reason) {
                ApplicationExitInfo.REASON_CRASH -> javaTrace
                    ?: "Java exception stack was not captured for this session.\n"
                ApplicationExitInfo.REASON_CRASH_NATIVE -> nativeTombstone
                    ?: inferredNativeTraceFile
                    ?: "Native backtrace unavailable from this Android version/device; see native RPC journal below.\n"
                ApplicationExitInfo.REASON_ANR ->
                    "Android reported an ANR (application not responding).\n"
                else -> "Android reported a low-memory process termination.\n"
            }
            // Overwrites the file with a one-line exit header followed by the evidence text.
            crashFile.writeText(
                "Game process exit timestamp=${exit.timestamp} pid=${exit.pid} reason=${exit.reason} " +
                    "status=${exit.status} rssKB=${exit.rss}\n" + evidence,
            )
            prefs.edit().putLong("captured_exit", exit.timestamp).commit()
        }
    }

    /**
     * Order matters: the previous exit is harvested into game-crash.latest.log before that file is
     * copied to the previous slot and session_started is moved forward.
     */
    @Synchronized
    fun start(context: Context, target: GameLaunchRequest) {
        capturePreviousExit(context)
        runCatching {
            val log = file(context)
            log.parentFile?.mkdirs()
            runCatching {
                val previousCrash = File(
                    log.parentFile,
                    "game-crash.latest.log",
                )
                // The crash copy is skipped above 64 KiB, and its own runCatching keeps a failed
                // copy from stopping the log rotation.
                if (previousCrash.isFile && previousCrash.length() <= 64 * 1024L) {
                    previousCrash.copyTo(
                        File(
                            log.parentFile,
                            "game-crash.previous.log",
                        ),
                        overwrite = true,
                    )
                }
            }
            // Each start overwrites the previous copies, so exactly one earlier session is kept.
            if (log.exists()) log.copyTo(File(log.parentFile, "game-launch.previous.log"), overwrite = true)
            val previousNative = nativeFile(context)
            if (previousNative.exists()) previousNative.copyTo(File(previousNative.parentFile, "game-native.previous.log"), overwrite = true)
            val preferences = context.getSharedPreferences("game_diagnostics", Context.MODE_PRIVATE)
            // The old start time moves to previous_session_started, which saveDocument uses to
            // accept a Java report from the session before this one.
            preferences.edit()
                .putLong("previous_session_started", preferences.getLong("session_started", 0))
                .putLong("session_started", System.currentTimeMillis())
                .commit()
            // writeText truncates the log, so each session begins with a fresh header.
            log.writeText(
                buildString {
                    appendLine("Yankyzz Client 16.21.0")
                    appendLine("Build=2026.11.12-connection-cases1")
                    appendLine("Android=${Build.VERSION.SDK_INT} ABI=${Build.SUPPORTED_ABIS.joinToString()}")
                    appendLine("Server=${target.serverIp}:${target.serverPort}")
                    appendLine("Nickname=${target.nickname}")
                },
            )
        }
        event(context, "PLAY requested")
    }

    /**
     * Newlines become spaces so each event stays on one line, and the text is capped at 1,000
     * characters. Once the file passes 64 KiB only its last 32K characters are kept; for example,
     * a 70 KiB log is cut to its tail before the new line is appended.
     */
    @Synchronized
    fun event(context: Context, message: String) {
        val text = message.replace('\n', ' ').replace('\r', ' ').take(1_000)
        Log.i(TAG, text)
        runCatching {
            val target = file(context)
            target.parentFile?.mkdirs()
            if (target.length() > 64 * 1024L) {
                val recent = target.readText().takeLast(32 * 1024)
                target.writeText(recent)
            }
            target.appendText("${Instant.now()} $text\n")
        }
    }

    /**
     * Missing managers or capabilities print as null or an empty transport list; any exception is
     * recorded only by its class name.
     */
    fun network(context: Context, phase: String) {
        val summary = runCatching {
            val manager = context.getSystemService(ConnectivityManager::class.java)
            val network = manager?.activeNetwork
            val capabilities = network?.let { manager?.getNetworkCapabilities(it) }
            val transports = buildList {
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true) add("cellular")
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true) add("wifi")
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) add("ethernet")
                if (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) add("vpn")
            }.joinToString()
            "active=${network != null} internetCapability=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)} " +
                "validated=${capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)} transport=$transports"
        }.getOrElse { "capabilitiesUnavailable=${it.javaClass.simpleName}" }
        event(context, "$phase ANDROID_NETWORK $summary; UDP/server reachability not inferred")
    }

    /**
     * The log file exists only after start has run, so an export before the first launch just
     * shows a toast; a picker that throws is caught and also reported by toast.
     */
    fun requestSave(context: Context, launchPicker: (String) -> Unit) {
        if (!file(context).isFile) {
            Toast.makeText(context, "Лог появится после первого нажатия ИГРАТЬ", Toast.LENGTH_LONG).show()
            return
        }
        try {
            launchPicker(EXPORT_FILE_NAME)
        } catch (e: Exception) {
            Toast.makeText(context, "Не удалось открыть окно сохранения файла", Toast.LENGTH_LONG).show()
        }
    }

    suspend fun saveDocument(context: Context, destination: Uri?) {
        if (destination == null) return
        val applicationContext = context.applicationContext
        val message = try {
            withContext(Dispatchers.IO) {
                capturePreviousExit(applicationContext)
                val payload = synchronized(GameSessionLog) {
                    val output = StringBuilder()
                    // A missing current log throws here, which ends in the failure toast instead
                    // of an empty export.
                    output.append(file(applicationContext).readText())
                    val previous = File(file(applicationContext).parentFile, "game-launch.previous.log")
                    if (previous.isFile) {
                        output.appendLine()
                        output.appendLine("--- Previous game session ---")
                        output.append(previous.readText().takeLast(64 * 1024))
                    }
                    val savedCrashes = mutableListOf<String>()
                    for ((name, label) in listOf(
                        "game-crash.latest.log" to "System crash report",
                        "game-crash.previous.log" to "System crash report saved before this session",
                    )) {
                        val crash = File(file(applicationContext).parentFile, name).takeIf { it.isFile }
                            ?.readText()
                            ?.take(32 * 1024)
                        // Right after start the latest and previous crash files can hold identical
                        // text, so a duplicate is written only once.
                        if (crash != null && crash !in savedCrashes) {
                            savedCrashes += crash
                            output.appendLine()
                            output.appendLine("--- $label ---")
                            output.append(crash)
                        }
                    }
                    val diagnostics = applicationContext.getSharedPreferences("game_diagnostics", Context.MODE_PRIVATE)
                    val javaTrace = javaReport(applicationContext)
                    // The Java report is added only if it belongs to the current or previous
                    // session and no crash section already contains it verbatim.
                    if (javaTrace != null &&
                        listOf("session_started", "previous_session_started").any {
                            JavaCrashReport.belongsToSession(javaTrace, diagnostics.getLong(it, 0))
                        } && savedCrashes.none { it.contains(javaTrace) }
                    ) {
                        output.appendLine()
                        output.appendLine("--- Local Java crash report ---")
                        output.append(javaTrace)
                    }
                    for (name in listOf("game-native.log", "game-native.previous.log")) {
                        val transportLog = File(file(applicationContext).parentFile, name)
                        if (!transportLog.isFile) continue
                        output.appendLine()
                        output.appendLine("--- $name ---")
                        // Reads only the last 64 KiB of each native journal through a seek, so a
                        // large journal is never loaded whole; the bytes are decoded with the
                        // default charset.
                        RandomAccessFile(transportLog, "r").use { reader ->
                            reader.seek(maxOf(0, reader.length() - 64 * 1024))
                            val bytes = ByteArray(minOf(reader.length(), 64L * 1024).toInt())
                            reader.readFully(bytes)
                            output.append(String(bytes))
                        }
                    }
                    output.toString().toByteArray()
                }
                // "wt" truncates the destination; a provider returning no stream raises
                // IOException, which becomes the failure toast.
                applicationContext.contentResolver.openOutputStream(destination, "wt")?.use { stream ->
                    stream.write(payload)
                } ?: throw IOException("Document provider did not open an output stream")
            }
            "Лог сохранён в выбранной папке."
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of being reported as
            // a save failure.
            throw cancelled
        } catch (e: Exception) {
            "Не удалось сохранить лог. Проверьте свободное место и выберите другую папку."
        }
        // The toast is shown on the main dispatcher because the save work above ran on IO.
        withContext(Dispatchers.Main.immediate) {
            Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Its parent directory is the shared diagnostics folder that every other file in this object
     * is resolved against.
     */
    internal fun file(context: Context): File =
        File(context.filesDir, "yankyzz/diagnostics/$EXPORT_FILE_NAME")

    /**
     * Native transport journal; start rotates it and saveDocument appends its tail.
     */
    private fun nativeFile(context: Context): File =
        File(context.filesDir, "yankyzz/diagnostics/game-native.log")

    /** Canonical path of the native transport journal. */
    fun nativePath(context: Context): String = nativeFile(context).canonicalPath
}
