/*
 * Walks LauncherUpdater.install through its refusals, changing one condition per call. The
 * downloaded APK's SHA-256 must match the manifest. The archive must be this app's package with a
 * higher version code. The package manager must allow installs from this app. Only when all hold
 * does it start a VIEW intent for the APK through the app's FileProvider.
 */
package com.lorneto.launcher.core.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.data.storage.GameStorageManager
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Deferred.getCompleted is experimental coroutines API.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class LauncherUpdaterTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val storage = GameStorageManager(context)

    @Test
    fun installerGetsOnlyAVerifiedNewerApkOfOurs() {
        val bytes = "apk bytes".toByteArray()
        // Places the test APK where the updater looks for the launcher download.
        val apk = storage.targetFile(DownloadDestination.LAUNCHER, "YankyzzLauncher.apk").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Lowercase hex SHA-256 of the bytes, in the form the manifest carries.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val manifest = LauncherManifest(launcherVersion = "11.03", launcherApkUrl = "https://cdn.launcher.example/YankyzzLauncher.apk", launcherSha256 = sha, launcherSize = bytes.size.toLong())
        val packages = shadowOf(context.packageManager)
        // Tells the package manager shadow what the APK archive claims to be; versionName stays
        // 11.03 while the code varies.
        fun archive(name: String, code: Long) = packages.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = name; versionName = "11.03"; longVersionCode = code })
        val updater = LauncherUpdater(context, storage)
        // install() starts the installer on the main thread, so the test thread keeps the main looper going.
        fun install(manifest: LauncherManifest): InstallerResult {
            val result = CoroutineScope(Dispatchers.IO).async { updater.install(manifest) }
            while (!result.isCompleted) shadowOf(Looper.getMainLooper()).idle()
            return result.getCompleted()
        }

        // A hash that differs from the file's gives CORRUPT.
        assertEquals(InstallerResult.CORRUPT, install(manifest.copy(launcherSha256 = "0".repeat(64))))
        archive(context.packageName, 1102) // not newer than the running 11.02
        assertEquals(InstallerResult.WRONG_PACKAGE, install(manifest))
        // A higher code is still refused when the package name is another app's.
        archive("com.other.app", 1103)
        assertEquals(InstallerResult.WRONG_PACKAGE, install(manifest))
        archive(context.packageName, 1103)
        packages.setCanRequestPackageInstalls(false)
        assertEquals(InstallerResult.SOURCE_DISABLED, install(manifest))
        // None of the refused cases starts an activity.
        assertNull(shadowOf(context).nextStartedActivity)

        packages.setCanRequestPackageInstalls(true)
        assertEquals(InstallerResult.STARTED, install(manifest))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The APK is exposed through the app's fileprovider authority under the launcher_updates
        // path.
        assertEquals("content://${context.packageName}.fileprovider/launcher_updates/YankyzzLauncher.apk", started.data.toString())
    }
}
