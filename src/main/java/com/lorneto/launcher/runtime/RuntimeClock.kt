/*
 * Wall seconds, elapsed millis and a boot value, saved with each cached record.
 */
package com.lorneto.launcher.runtime

data class RuntimeClock(val wallSeconds: Long, val elapsedMillis: Long, val boot: Long)
