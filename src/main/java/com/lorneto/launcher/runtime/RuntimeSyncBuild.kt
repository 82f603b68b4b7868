/*
 * Compile-time settings for runtime checks: enforcement switch, fetch location, verification key
 * and expected APK hash.
 */
package com.lorneto.launcher.runtime

internal object RuntimeSyncBuild {
    const val ENFORCEMENT_ENABLED = false
    const val ENDPOINT = "https://runtime.example/runtime_sync_v2.json"
    const val PUBLIC_KEY_BASE64 = "qxmav/vZFByHG8cpPIsvyq0nOnL9Lfc27mNhUEo+vWU="
    const val OFFICIAL_APK_SHA256 = "a3d741d6597887bbfcacb7d39bb9ea3406700c7e9aa0806116c78eff89d38a29"
}
