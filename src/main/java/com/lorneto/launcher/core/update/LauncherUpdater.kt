/*
 * Checks an already downloaded launcher APK against the update manifest and hands it to the
 * Android package installer. install moves the work onto the IO dispatcher and holds a storage
 * lease for the whole check. It turns exceptions into InstallerResult values but lets cancellation
 * through. installLeased then runs, in order: manifest validation, a file-presence check, size and
 * SHA-256 verification, package identity and version checks, and the install-source permission
 * check. Only after all of these does it start the installer on the main thread.
 * openSourceSettings sends the user to the permission screen that SOURCE_DISABLED asks for.
 */
package com.lorneto.launcher.core.update

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.model.LauncherManifest
import com.lorneto.launcher.data.model.ManifestValidator
import com.lorneto.launcher.data.repository.FileVerification
import com.lorneto.launcher.data.repository.HttpsDownloadRepository
import com.lorneto.launcher.data.storage.DownloadDestination
import com.lorneto.launcher.data.storage.GameStorageManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LauncherUpdater(
    context: Context,
    private val storage: GameStorageManager
) {
    private val context = context.applicationContext
    private val repository = HttpsDownloadRepository(this.context, storage)

    suspend fun install(manifest: LauncherManifest): InstallerResult {
        return withContext(Dispatchers.IO) {
            try {
                // A null lease gives FAILED without touching the file. use releases the lease
                // whether installLeased returns or throws.
                storage.tryAcquireLease()?.use { installLeased(manifest) } ?: InstallerResult.FAILED
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that the broad Exception catch below cannot swallow
                // coroutine cancellation.
                throw error
            } catch (error: ActivityNotFoundException) {
                // This is thrown by startActivity when no activity can handle the install intent.
                InstallerResult.UNAVAILABLE
            } catch (error: Exception) {
                InstallerResult.FAILED
            }
        }
    }

    private suspend fun installLeased(manifest: LauncherManifest): InstallerResult {
        // The hash format is checked first because it becomes the expected digest in the
        // verification below.
        if (ManifestValidator.validate(manifest).isNotEmpty() || !ManifestValidator.validHash(manifest.launcherSha256)) {
            return InstallerResult.CORRUPT
        }

        val file = storage.targetFile(DownloadDestination.LAUNCHER, "YankyzzLauncher.apk")
        if (!file.isFile) return InstallerResult.MISSING

        val descriptor = DownloadFile(
            "YankyzzLauncher.apk",
            manifest.launcherApkUrl,
            manifest.launcherSize,
            manifest.launcherSha256
        )
        // Any outcome other than VALID counts as corrupt, so the user is told to download again.
        if (repository.verify(descriptor, file) != FileVerification.VALID) return InstallerResult.CORRUPT

        // Returns null when the file cannot be parsed as an Android package, and that case is
        // reported as the wrong package.
        val packageInfo = context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
            ?: return InstallerResult.WRONG_PACKAGE
        // longVersionCode exists only from API 28. Older devices fall back to the int versionCode.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        // Only a build newer than version code 1102 is accepted
        if (packageInfo.packageName != context.packageName ||
            packageInfo.versionName != manifest.launcherVersion ||
            versionCode <= 1102L
        ) {
            return InstallerResult.WRONG_PACKAGE
        }

        // The user must allow this app as an install source before the installer can accept the
        // APK.
        if (!context.packageManager.canRequestPackageInstalls()) {
            return InstallerResult.SOURCE_DISABLED
        }

        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_CONTENT_TYPE)
            // The URI is attached as ClipData as well as intent data, so the read grant from the
            // flag also covers it.
            clipData = ClipData.newRawUri("Yankyzz update", uri)
            // NEW_TASK is required because the activity is started from the application context,
            // not from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        withContext(Dispatchers.Main) {
            context.startActivity(intent)
        }
        // STARTED means only that the installer opened. Whether the install finished is not known
        // here.
        return InstallerResult.STARTED
    }

    fun openSourceSettings(): Boolean {
        // Any failure, such as a missing settings screen, returns false rather than throwing.
        return try {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (error: Exception) {
            false
        }
    }

    private companion object {
        /**
         * MIME type the system package installer matches for the ACTION_VIEW intent.
         */
        const val APK_CONTENT_TYPE = "application/vnd.android.package-archive"
    }
}
