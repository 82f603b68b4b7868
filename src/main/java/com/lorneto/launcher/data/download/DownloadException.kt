package com.lorneto.launcher.data.download

import java.io.IOException

/**
 * IOException carrying a DownloadError, whose enum name becomes the message.
 */
class DownloadException(val reason: DownloadError) : IOException(reason.name)
