/*
 * Starts the game client in its own activity after a chain of checks, turning every refusal into a
 * user-facing Blocked result. A mutex lets only one launch proceed at a time. On the IO dispatcher
 * it opens the session log, checks the device, preflights the cache, pauses the downloader, kills
 * a leftover game process, and preflights again while holding a storage lease. Only when all of
 * these return no message does it switch to the main thread and start GameActivity with the
 * request in the intent extras.
 */
package com.lorneto.launcher.core.game

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.system.Os
import android.system.OsConstants
import com.lorneto.launcher.core.graphics.PreviewEffectSettings
import com.lorneto.launcher.data.storage.GameStorageManager
import com.lorneto.launcher.game.GameActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ClientGameLauncher(
    context: Context,
    private val storage: GameStorageManager,
    private val filesChecker: GameFilesChecker,
    private val pauseDownloader: suspend () -> Unit = {}
) : GameLauncher {
    private val app = context.applicationContext
    private val launchMutex = Mutex()

    override suspend fun launch(request: GameLaunchRequest): GameLaunchResult {
        if (!Client1621Contract.validRequest(request)) {
            return GameLaunchResult.Blocked("Проверьте ник и адрес выбранного сервера.")
        }
        // tryLock does not wait, so a second concurrent call gets Blocked at once; this return
        // sits outside the try, so finally unlocks only a lock this call acquired.
        if (!launchMutex.tryLock()) return GameLaunchResult.Blocked("Запуск уже выполняется.")
        return try {
            withContext(Dispatchers.IO) { GameSessionLog.start(app, request) }
            // Each check yields a message string or null; the first non-null message becomes the
            // failure and skips the later steps.
            val failure = withContext(Dispatchers.IO) {
                deviceProblem(app)?.let { return@withContext it }
                filesChecker.preflightCache()?.let { return@withContext it }
                GameSessionLog.event(app, "Bootstrap and available cache files checked; pause downloader for game lease")
                pauseDownloader()
                if (!stopPreviousSession()) return@withContext "Предыдущая игровая сессия завершает работу. Повторите запуск."
                // A null lease means none was obtained in time, and the launch is refused rather
                // than left waiting.
                val lease = awaitClientStorageLease(storage::tryAcquireLease) ?: return@withContext "Загрузчик ещё освобождает файлы. Повторите запуск через несколько секунд."
                // use closes the lease when the block ends, and the repeated preflight's message,
                // or null, becomes the block's result.
                lease.use { filesChecker.preflightCache() }
            }
            if (failure != null) {
                GameSessionLog.event(app, "Launch blocked before Activity: $failure")
                return GameLaunchResult.Blocked(failure)
            }
            withContext(Dispatchers.Main.immediate) {
            GameSessionLog.event(app, "Start GameActivity with selected nickname/IP/port extras")
            val intent = Intent(app, GameActivity::class.java)
            intent.putExtra("com.lorneto.launcher.game.NICKNAME", request.nickname)
            intent.putExtra("com.lorneto.launcher.game.HOST", request.serverIp)
            intent.putExtra("com.lorneto.launcher.game.PORT", request.serverPort)
            intent.putExtra("com.lorneto.launcher.game.GRAPHICS", request.graphics.toWire())
            intent.putExtra("com.lorneto.launcher.PREVIEW_EFFECTS", PreviewEffectSettings.mask(app))
            // NEW_TASK is required when starting from the application context, and CLEAR_TASK
            // drops any existing task for the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            app.startActivity(intent)
            GameLaunchResult.Started
        }
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation is not reported as a Blocked result by the catch
            // below.
            throw cause
        } catch (error: Exception) {
            GameSessionLog.event(app, "Launch preparation failed: ${error.javaClass.simpleName}")
            GameLaunchResult.Blocked("Не удалось прочитать критические файлы или открыть игровую Activity. Проверьте лог запуска.")
        } finally {
            launchMutex.unlock()
        }
    }

    // Targets only processes with the ":game" suffix under this app's uid, never the current
    // process, and returns whether they are gone.
    private suspend fun stopPreviousSession(): Boolean {
        val manager = app.getSystemService(ActivityManager::class.java) ?: return false
        val previous = manager.runningAppProcesses.orEmpty()
            .filter { it.processName == "${app.packageName}:game" && it.uid == Process.myUid() && it.pid != Process.myPid() }
        previous.forEach { Process.killProcess(it.pid) }
        if (previous.isEmpty()) return true
        // Wait up to 30 × 50 ms for the killed game processes to disappear.
        repeat(30) {
            val remaining = manager.runningAppProcesses.orEmpty().any { running -> previous.any { it.pid == running.pid } }
            if (!remaining) return true
            delay(50)
        }
        // Reached only after the polling finds processes still present, so previous is non-empty
        // and this yields false.
        return previous.isEmpty()
    }

    companion object {
        fun deviceProblem(context: Context): String? {
            // Either 64-bit or 32-bit ARM is enough to pass.
            val armSupported = Build.SUPPORTED_ABIS.any { it == "arm64-v8a" || it == "armeabi-v7a" }
            if (!armSupported) return "Клиент 16.21 поддерживает только ARM-устройства."
            // Only an exact 4096-byte page size passes; a 16 KB page device is refused.
            if (Os.sysconf(OsConstants._SC_PAGESIZE) != 4096L) return "Эти библиотеки клиента рассчитаны на страницы памяти 4 КБ. Для устройства с 16 КБ нужна совместимая сборка движка."
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // reqGlEsVersion holds the major version in its upper 16 bits, so 0x00030000 is 3.0
            // and 3.1 (0x00030001) also passes. A missing manager counts as 0 and fails.
            return if ((manager?.deviceConfigurationInfo?.reqGlEsVersion ?: 0) >= 0x00030000) null else "Для клиента требуется OpenGL ES 3.0."
        }
    }
}
