/*
 * Drives DownloadManager and the launcher updater against a real GameStorageManager in the
 * Robolectric app's storage. Background work runs on a test WorkManager and files are served by
 * LoopbackHttps. Tests start work, then poll with waitForWork until the manager's state flow or a
 * file on disk reaches the expected point. Latches inside the server handlers hold a response
 * half-sent, so pause and cancel land mid-transfer. Each test that binds the manager gives it its
 * own IO scope and cancels that scope at the end.
 */
package com.lorneto.launcher.data.download

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.core.update.InstallerResult
import com.lorneto.launcher.core.update.LauncherUpdater
import com.lorneto.launcher.data.cache.CacheEntry
import com.lorneto.launcher.data.cache.CacheManifest
import com.lorneto.launcher.data.cache.CacheManifestRepository
import com.lorneto.launcher.data.cache.CachePlan
import com.lorneto.launcher.data.cache.CrcWarningAllowances
import com.lorneto.launcher.data.cache.LoopbackHttps
import com.lorneto.launcher.data.cache.LoopbackHttps.Companion.reply
import com.lorneto.launcher.data.cache.TextureVariant
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.CRC32
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Needed for Deferred.getCompleted, which kotlinx.coroutines marks as experimental.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val storage = GameStorageManager(context)

    @Before
    fun initWorkManager() {
        // Runs before every test, and useTestWorkManager closes whatever instance an earlier test
        // left behind.
        useTestWorkManager(context)
    }

    /**
     * Gives the CRC32 of the bytes as a decimal string, the form the entries' hash field takes
     * here. For "abc" it is 891568578.
     */
    private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value.toString()
    /**
     * Splits the path at its last slash: "files/textures/a.btx" gives name "a.btx" and directory
     * "files/textures/". Size and CRC come from the given bytes unless a hash is passed.
     */
    private fun entry(path: String, bytes: ByteArray, hash: String = crc(bytes)) =
        CacheEntry(path.substringAfterLast('/'), path.substringBeforeLast('/') + "/", bytes.size.toLong(), hash, 1)
    private fun plan(vararg entries: CacheEntry) = CachePlan.create(CacheManifest(entries.toList()), TextureVariant.ETC2)
    /**
     * Creates the parent folders under the client directory so the test can write the file
     * straight away.
     */
    private fun client(path: String) = File(storage.clientDirectory, path).apply { parentFile!!.mkdirs() }

    @Test
    fun checkFindsMissingDamagedAndChecksumWarnings() = runBlocking {
        val good = "abc".toByteArray()
        client("files/common.bpc").writeBytes(good)
        client("files/textures/a.btx").writeBytes("abc".toByteArray()) // size 3, expected 5
        client("files/textures/b.btx").writeBytes("xyz".toByteArray()) // CRC differs
        val plan = plan(
            entry("files/common.bpc", good), entry("files/gui.bpc", good),
            entry("files/textures/a.btx", "hello".toByteArray()), entry("files/textures/b.btx", good),
        )
        val manager = DownloadManager(context, storage)
        // Each entry is one of four cases. common.bpc matches and gui.bpc is missing. a.btx has 3
        // bytes where 5 are expected, so it is damaged. b.btx has the right size but another CRC,
        // so it counts as a checksum warning still awaiting approval.
        val summary = manager.checkHashCache(plan, force = true)!!
        assertEquals(listOf(4, 4, 1, 1, 1, 1), summary.run { listOf(checked, total, damaged, missing, checksumWarnings, pendingChecksumUpdates) })
        assertFalse(summary.readyForLaunch)
        // The state flow ends up holding the very summary the call returned.
        assertEquals(FileCheckState.Completed(summary), manager.fileCheck.value)

        // An accepted warning for that exact CRC no longer blocks.
        val allowances = CrcWarningAllowances.decode(null)
        // Records the path, the 3-byte size, the expected CRC and the CRC found on disk, then
        // stores them where the next check reads them.
        allowances.record("files/textures/b.btx", 3, crc(good), crc("xyz".toByteArray()))
        storage.writeAtomic(storage.crcWarningsFile, allowances.encode())
        assertEquals(0, manager.checkHashCache(plan, force = true)!!.pendingChecksumUpdates)
    }

    @Test
    fun downloadPausesResumesWithRangeAndVerifies() = runBlocking {
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val ranges = mutableListOf<String?>()
        val release = CountDownLatch(1)
        // The first request, without Range, announces all 300000 bytes, sends 150000 and blocks.
        // The resumed request carries "bytes=150000-", which is parsed to 150000. It gets 206 with
        // the last 150000 bytes and Content-Range "bytes 150000-299999/300000".
        LoopbackHttps { exchange ->
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += range
            if (range == null) {
                exchange.responseHeaders.add("Content-Length", body.size.toString())
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
                // Holding the exchange open keeps the part file at exactly half until the test has
                // paused.
                release.await()
            } else {
                val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                exchange.reply(206, body.copyOfRange(from, body.size), "Content-Range" to "bytes $from-${body.size - 1}/${body.size}")
            }
        }.use { server ->
            val scope = CoroutineScope(Dispatchers.IO)
            val manager = DownloadManager(context, storage).also { it.bind(scope) }
            val plan = plan(entry("files/common.bpc", body))
            CacheManifestRepository(context).savePlan(plan)
            // single() also checks that the plan yields exactly one download. Its part file is
            // where the partial bytes land while the transfer runs.
            val part = storage.partFile(com.lorneto.launcher.data.storage.DownloadDestination.CLIENT, DownloadManager.cacheDownloads(plan, server.base).single())
            assertTrue(manager.startHashCache(plan, server.base))
            waitForWork(context) { part.length() == body.size / 2L }
            // The manager is paused before the latch is released, so the first transfer never gets
            // to finish. The release only lets the blocked handler return.
            manager.pause()
            release.countDown()
            waitForWork(context) { manager.state.value is DownloadState.Paused }

            manager.resume()
            waitForWork(context) { manager.state.value is DownloadState.Completed }
            assertArrayEquals(body, File(storage.clientDirectory, "files/common.bpc").readBytes())
            // Exactly two requests were made: the first without Range, the second resuming at byte
            // 150000 instead of starting over.
            assertEquals(listOf(null, "bytes=${body.size / 2}-"), ranges)
            assertTrue(manager.checkHashCache(plan, force = true)!!.readyForLaunch)
            scope.cancel()
        }
    }

    @Test
    fun cancelStopsTheWorkerBeforeTheFileIsCommitted() = runBlocking {
        val body = ByteArray(300_000) { (it % 251).toByte() }
        val release = CountDownLatch(1)
        LoopbackHttps { exchange ->
            // Half now, the rest once cancelled: a worker that kept running would commit the file.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.apply { write(body, 0, body.size / 2); flush() }
            release.await()
            exchange.responseBody.write(body, body.size / 2, body.size - body.size / 2)
        }.use { server ->
            val scope = CoroutineScope(Dispatchers.IO)
            val manager = DownloadManager(context, storage).also { it.bind(scope) }
            val plan = plan(entry("files/common.bpc", body))
            CacheManifestRepository(context).savePlan(plan)
            val part = storage.partFile(com.lorneto.launcher.data.storage.DownloadDestination.CLIENT, DownloadManager.cacheDownloads(plan, server.base).single())
            assertTrue(manager.startHashCache(plan, server.base))
            waitForWork(context) { part.length() == body.size / 2L }
            manager.cancel()
            release.countDown()
            // The worker holds the storage lease until it has stopped.
            waitForWork(context) { storage.tryAcquireLease()?.use { true } == true }
            assertEquals(DownloadState.Cancelled, manager.state.value)
            // The target stays absent even though the full body was sent after the cancel.
            assertFalse(File(storage.clientDirectory, "files/common.bpc").exists())
            scope.cancel()
        }
    }

    @Test
    fun launcherUpdateDownloadsTheApkAndHandsItToTheInstaller() {
        val apk = "launcher 11.03 apk".toByteArray()
        LoopbackHttps { it.reply(200, apk) }.use { server ->
            val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
            val manifest = LauncherManifest(launcherVersion = "11.03", launcherApkUrl = server.base + "YankyzzLauncher.apk", launcherSha256 = sha, launcherSize = apk.size.toLong())
            val scope = CoroutineScope(Dispatchers.IO)
            val manager = DownloadManager(context, storage).also { it.bind(scope) }
            assertTrue(runBlocking { manager.startLauncherUpdate(manifest) })
            waitForWork(context) { manager.state.value is DownloadState.Completed }
            assertEquals(DownloadState.Completed(DownloadDestination.LAUNCHER), manager.state.value)
            // The target keeps the file name from the end of the APK URL.
            val target = storage.targetFile(DownloadDestination.LAUNCHER, "YankyzzLauncher.apk")
            assertArrayEquals(apk, target.readBytes())

            // As the home screen's install button does, once the download has completed.
            shadowOf(context.packageManager).setPackageArchiveInfo(target.absolutePath, PackageInfo().apply { packageName = context.packageName; versionName = "11.03"; longVersionCode = 1103 })
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            // install runs on the IO scope while waitForWork keeps the main looper turning for it.
            val result = scope.async { LauncherUpdater(context, storage).install(manifest) }
            waitForWork(context) { result.isCompleted }
            assertEquals(InstallerResult.STARTED, result.getCompleted())
            // The installer opens the APK through the app's FileProvider URI under
            // launcher_updates.
            assertEquals("content://${context.packageName}.fileprovider/launcher_updates/YankyzzLauncher.apk", shadowOf(context as Application).nextStartedActivity.data.toString())
            scope.cancel()
        }
    }

    @Test
    fun clearingTemporaryDataWaitsForTheStorageLease() = runBlocking {
        val manager = DownloadManager(context, storage)
        storage.ensureDirectories()
        val leftover = File(storage.temporaryDownloadDirectory, "old.part").apply { writeText("x") }
        val lease = storage.tryAcquireLease()!!
        // While the test holds the lease, clearing fails with DownloadError.BUSY and the leftover
        // part file stays. Once the lease is closed, the same call deletes the file and leaves the
        // state Idle.
        val refused = runCatching { manager.clearTemporaryFiles() }.exceptionOrNull()
        assertEquals(DownloadError.BUSY, (refused as DownloadException).reason)
        assertTrue(leftover.exists())
        lease.close()
        manager.clearTemporaryFiles()
        assertFalse(leftover.exists())
        assertEquals(DownloadState.Idle, manager.state.value)
    }
}
