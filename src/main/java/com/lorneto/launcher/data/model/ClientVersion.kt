/*
 * Wraps a client version string; an unset version defaults to "0.0".
 */
package com.lorneto.launcher.data.model

data class ClientVersion(val value: String = "0.0")
