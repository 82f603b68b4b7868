/*
 * Decides whether the game can start, returning a message for the user or null when it is ready. A
 * device problem returns before any storage is touched. Otherwise the code waits for a client
 * storage lease, stores it in lease, and checks the installed files. It prepares the resource
 * folders only when that check passes. The lease stays held whenever a value is returned and is
 * closed only when an exception escapes.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.core.game.ClientGameLauncher
import com.lorneto.launcher.core.game.ClientResourcePaths
import com.lorneto.launcher.core.game.GameFilesChecker
import com.lorneto.launcher.core.game.GameSessionLog
import com.lorneto.launcher.core.game.awaitClientStorageLease
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.IOException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun GameActivity.checkProblem(storage: GameStorageManager): String? {
    ClientGameLauncher.deviceProblem(applicationContext)?.let { return it }
    val acquired = awaitClientStorageLease(leaseAcquirer(storage))
        ?: return "Файлы заняты загрузчиком. Повторите запуск после завершения загрузки."
    lease.set(acquired)
    return try {
        // Cancellation throws CancellationException here, which the outer catch handles by closing
        // the lease and rethrowing.
        currentCoroutineContext().ensureActive()
        val checker = GameFilesChecker.create(applicationContext, storage)
        val bootProblem = checker.checkInstalledCache()
        if (bootProblem == null) {
            try {
                ClientResourcePaths.prepare(storage.clientFilesDirectory)
            } catch (error: IOException) {
                GameSessionLog.event(
                    this,
                    "Resource output preparation failed: ${error.message}",
                )
                return "Не удалось подготовить рабочую папку игрового клиента. Проверьте свободное место и восстановите файлы."
            }
        }
        bootProblem
    } catch (error: Exception) {
        // Release the storage lease when the check fails unexpectedly.
        closeLease()
        throw error
    }
}
