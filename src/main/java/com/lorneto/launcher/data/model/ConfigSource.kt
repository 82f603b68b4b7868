/*
 * Lists the four possible sources of a loaded configuration.
 */
package com.lorneto.launcher.data.model

enum class ConfigSource {
    HTTPS,
    LOCAL_JSON,
    LOCAL_CFG,
    FALLBACK
}
