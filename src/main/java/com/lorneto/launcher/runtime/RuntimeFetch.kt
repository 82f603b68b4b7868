/*
 * Supplies the raw document text; reading may suspend and throw IOException.
 */
package com.lorneto.launcher.runtime

import java.io.IOException

interface RuntimeFetch { @Throws(IOException::class) suspend fun read(): String }
