package com.lorneto.launcher.data.download

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import java.util.concurrent.ExecutorService

// Releases a resource in the way its type supports; anything else is rejected.
object ResourceCloser {
    fun closeResource(o: Any?) {
        // AutoCloseable is tested first, so such types are closed even if a later branch also
        // matches. Null and unknown types throw.
        when (o) {
            is AutoCloseable -> o.close()
            is ExecutorService -> ExecutorCloser.shutdownExecutor(o)
            is TypedArray -> o.recycle()
            is MediaMetadataRetriever -> o.release()
            is MediaDrm -> o.release()
            else -> UnsupportedResourceThrower.throwIllegalArgument(o)
        }
    }
}
