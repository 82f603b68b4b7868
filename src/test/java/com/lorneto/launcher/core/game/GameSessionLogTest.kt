/*
 * Checks three things GameSessionLog collects and exports. The first is a Java crash report
 * written under the app's files directory. The second is a game-process exit recorded by Android
 * and picked up at the next start. The third is a native tombstone reduced to its diagnostic
 * lines. Each test begins with start, and the exported text includes the server given there.
 * Export goes through saveDocument to a content Uri whose output stream Robolectric captures.
 */
package com.lorneto.launcher.core.game

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class GameSessionLogTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun javaCrashIsCapturedAndExportedWithTheSessionLog() {
        val delegated = mutableListOf<Throwable>()
        // A prior handler is installed so the test can see the log's handler pass the error on
        // after writing its report.
        Thread.setDefaultUncaughtExceptionHandler { _, error -> delegated += error }
        GameSessionLog.start(context, GameLaunchRequest("Nick_Name", "127.0.0.1", 7777))
        GameSessionLog.enableJavaCrashCapture(context)
        // Throwing on its own thread and joining it makes the handler finish before the assertions
        // run.
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        assertEquals("boom", delegated.single().message)
        // The report sits at a fixed path under filesDir and begins with its timestamp line.
        val report = File(context.filesDir, "yankyzz/diagnostics/game-java.latest.log").readText()
        assertTrue(report.startsWith("Java crash timestamp="))
        assertTrue(report.contains("java.lang.IllegalStateException"))

        val text = exportedLog()
        assertTrue(text.contains("Server=127.0.0.1:7777"))
        // The export embeds the crash report verbatim after its section heading.
        assertTrue(text.contains("--- Local Java crash report ---\n$report"))
    }

    @Test
    fun theGameProcessesExitIsCapturedAtTheNextStartAndExported() {
        val request = GameLaunchRequest("Nick_Name", "127.0.0.1", 7777)
        GameSessionLog.start(context, request)
        // Stamped after the first start; the second start is the one expected to report it.
        val exitAt = System.currentTimeMillis() + 1
        val exits = shadowOf(context.getSystemService(ActivityManager::class.java))
        // Adds an exit record to the shadow ActivityManager with pid 4242 and the given process,
        // reason and time.
        fun exit(process: String, reason: Int, at: Long) = exits.addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(process).setPid(4242).setReason(reason).setTimestamp(at).build(),
        )
        // The ":game" process is the game, and its ANR is the exit expected in the report.
        exit("${context.packageName}:game", ApplicationExitInfo.REASON_ANR, exitAt)
        // The launcher's own process is not the game's.
        exit(context.packageName, ApplicationExitInfo.REASON_CRASH, exitAt + 1)
        // The second start reads the recorded exits and adds the game's to the session log.
        GameSessionLog.start(context, request)

        val text = exportedLog()
        assertTrue(text.contains("--- System crash report ---\nGame process exit timestamp=$exitAt pid=4242 reason=${ApplicationExitInfo.REASON_ANR}"))
        // Besides the numeric reason, the ANR is spelled out in a readable line.
        assertTrue(text.contains("Android reported an ANR"))
    }

    @Test
    fun nativeCrashSummaryKeepsSignalRegistersFramesAndBuildIds() {
        // A tombstone with header, signal, abort text, registers, backtrace, build ids and a raw
        // stack section.
        val tombstone = """
            Tombstone maker: 'xCrash 3.1.0'
            Crash type: 'native'
            Manufacturer: 'Acme'
            pid: 4242, tid: 4250, name: GLThread  >>> com.lorneto.launcher:game <<<
            signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0
            Abort message: 'secret text'
                x0  0000000000000000  x1  0000007b2c3d4e5f  x2  0000000000000001  x3  0000000000000002
                sp  0000007fe8d5a8c0  lr  0000007b2c3d4e60  pc  0000007b2c3d4e64

            backtrace:
                #00 pc 000000000001e0a4  /data/app/lib/arm64/libclient.so (render+116)
                #01 pc 0000000000001234  /system/lib64/libc.so (abort+16)

            build id:
                /data/app/lib/arm64/libclient.so (BuildId: 0123abcd)

            stack:
                0000007fe8d5a8c0  0000000000000000
        """.trimIndent()
        // summarize keeps the signal line, register lines with their indent, frames and build ids.
        val summary = NativeCrashReport.summarize(tombstone)!!
        assertTrue(summary.contains("signal 11 (SIGSEGV)"))
        assertTrue(summary.contains("    x0  0000000000000000  x1"))
        assertTrue(summary.contains("    sp  0000007fe8d5a8c0"))
        assertTrue(summary.contains("    #01 pc 0000000000001234"))
        assertTrue(summary.contains("(BuildId: 0123abcd)"))
        // The abort message is reduced to a presence note, so its text is absent from the summary.
        assertTrue(summary.contains("Abort message: present (raw text omitted)"))
        assertFalse(summary.contains("secret text"))
        // Header lines and the stack dump are dropped; the stack line is checked in its full
        // two-column form because the same sp value also appears in the registers.
        assertFalse(summary.contains("Manufacturer"))
        assertFalse(summary.contains("0000007fe8d5a8c0  0000000000000000"))
    }

    // What saveDocument writes to the document the player picks.
    private fun exportedLog(): String {
        val destination = Uri.parse("content://test/game-launch.log")
        val exported = ByteArrayOutputStream()
        // The resolver shadow maps this Uri to an in-memory stream, so the bytes written can be
        // read back as UTF-8.
        shadowOf(context.contentResolver).registerOutputStream(destination, exported)
        runBlocking { GameSessionLog.saveDocument(context, destination) }
        return exported.toString(Charsets.UTF_8.name())
    }
}
