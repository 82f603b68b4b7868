/*
 * Selects the base directory, client or launcher updates, for a download.
 */
package com.lorneto.launcher.data.storage

enum class DownloadDestination { CLIENT, LAUNCHER }
