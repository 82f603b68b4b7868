package com.lorneto.launcher.data.remote

/**
 * A JSON reply: body is null for 304 Not Modified; serverTimeMillis is Date plus Age, when known.
 */
data class JsonResponse(
    val body: String?,
    val etag: String?,
    val serverTimeMillis: Long?,
)
