/*
 * Builds a RuntimeSyncManager from the application context, wiring the build constants to a
 * verifier, an HTTPS fetcher, an Android cache and an APK identity check. The clock and APK checks
 * are lambdas, so every call reads fresh values instead of values fixed at creation.
 */
package com.lorneto.launcher.runtime

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import java.util.Base64

internal object RuntimeSyncFactory {
    fun create(context: Context): RuntimeSyncManager {
        val app = context.applicationContext
        val key = runCatching {
            Base64.getDecoder().decode(RuntimeSyncBuild.PUBLIC_KEY_BASE64)
        }.getOrDefault(ByteArray(0))
        return RuntimeSyncManager(
            enforced = RuntimeSyncBuild.ENFORCEMENT_ENABLED,
            verifier = RuntimeDocumentVerifier(key),
            fetch = RuntimeHttpsFetch(),
            cache = RuntimeAndroidCache(app),
            clock = {
                RuntimeClock(
                    wallSeconds = System.currentTimeMillis() / 1000,
                    elapsedMillis = SystemClock.elapsedRealtime(),
                    boot = runCatching {
                        // The boot count is -1 when the setting is missing or cannot be read.
                        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1).toLong()
                    }.getOrDefault(-1),
                )
            },
            officialApk = {
                RuntimeApkIdentity.matches(app)
            },
        )
    }
}
