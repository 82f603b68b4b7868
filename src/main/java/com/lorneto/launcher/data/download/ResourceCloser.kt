/*
 * Dispatches by runtime type to each resource's own release method, and hands executors to
 * ExecutorCloser's blocking shutdown.
 */
package com.lorneto.launcher.data.download

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService

// Releases a resource in the way its type supports; anything else is rejected.
object ResourceCloser {
    fun closeResource(resource: Any?) {
        // AutoCloseable is checked first, so a resource that also implements it is closed by that
        // branch; null falls to the else branch.
        when (resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> ExecutorCloser.shutdownExecutor(resource)
            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> UnsupportedResourceThrower.throwIllegalArgument(resource)
        }
    }
}
