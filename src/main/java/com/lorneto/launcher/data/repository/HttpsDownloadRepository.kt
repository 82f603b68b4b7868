/*
 * Downloads manifest files over HTTPS into a partial file, resumes interrupted transfers with HTTP
 * range requests, and checks finished files by size, CRC32 or SHA-256. download and
 * confirmsUnchanged run on the IO dispatcher and follow at most five redirects by hand. In each, a
 * helper coroutine disconnects the current connection when the scope is cancelled, so a blocked
 * read ends. When a resume identity is required, download keeps a sidecar record of URL, size,
 * hash and strong ETag beside the partial file, which confirmsUnchanged can later test with a
 * conditional HEAD request.
 */
package com.lorneto.launcher.data.repository

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.lorneto.launcher.data.cache.Crc32CacheHash
import com.lorneto.launcher.data.config.PublicJsonUrl
import com.lorneto.launcher.data.download.DownloadError
import com.lorneto.launcher.data.download.DownloadException
import com.lorneto.launcher.data.download.DownloadProgress
import com.lorneto.launcher.data.model.DownloadFile
import com.lorneto.launcher.data.model.ManifestValidator
import com.lorneto.launcher.data.modpacks.ResumeIdentity
import com.lorneto.launcher.data.storage.GameStorageManager
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every connection in this class comes from open. strictResumeIdentity makes download require an
 * identity record even when the file has no cache revision.
 */
class HttpsDownloadRepository(context: Context, private val storage: GameStorageManager, private val strictResumeIdentity: Boolean = false, private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection }) : DownloadRepository {
    private val context = context.applicationContext
    // Returns false when there is no connectivity service, no active network, or the network lacks
    // the internet capability.
    fun hasInternet(): Boolean { val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false; val network = manager.activeNetwork ?: return false; return manager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true }
    // Returns true only for a 200 with the same ETag and a Content-Length equal to sizeBytes, or a
    // 304 whose ETag is absent or unchanged; errors, other codes and too many redirects give
    // false, while cancellation is rethrown.
    suspend fun confirmsUnchanged(file: DownloadFile, identity: ResumeIdentity): Boolean = withContext(Dispatchers.IO) {
        // URLs are compared up to "?revision=", so "a.zip?revision=3" and "a.zip?revision=4" count
        // as the same file; a weak ETag or a size mismatch ends the check early.
        if (!hasInternet() || file.cacheRevision.isEmpty() || file.sizeBytes != identity.size || identity.url.substringBefore("?revision=")!=file.url.substringBefore("?revision=") || !ResumeIdentity.strong(identity.etag) || !ManifestValidator.isHttps(file.url)) return@withContext false
        // The closer disconnects the active connection as soon as the scope is cancelled.
        coroutineScope { val active = AtomicReference<HttpURLConnection?>(); val closer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { active.getAndSet(null)?.disconnect() } }; try { var url = file.url
        // If-None-Match lets a server holding the same ETag answer 304, and disabled caching keeps
        // the answer from coming from a local cache.
        repeat(6) { attempt -> ensureActive(); val conn = open(URL(url)); active.set(conn); conn.requestMethod="HEAD"; conn.instanceFollowRedirects=false; conn.useCaches=false; conn.connectTimeout=10_000; conn.readTimeout=10_000; conn.setRequestProperty("Cache-Control","no-cache, no-store"); conn.setRequestProperty("Accept-Encoding","identity"); conn.setRequestProperty("If-None-Match", identity.etag)
            // A missing Content-Length reads as -1, so a 200 without it never matches a known
            // size.
            val code=conn.responseCode; if(code !in listOf(301,302,303,307,308)) { val etag=conn.getHeaderField("ETag"); return@coroutineScope when(code){200->etag==identity.etag && conn.getHeaderFieldLong("Content-Length",-1L)==file.sizeBytes; 304->etag==null||etag==identity.etag; else->false} }
            // Attempt 5 is the sixth response, so a redirect there ends with false after five
            // redirects have been followed.
            if (attempt == 5) return@coroutineScope false
            val next=conn.getHeaderField("Location") ?: return@coroutineScope false; url=PublicJsonUrl.redirect(url,next); conn.disconnect() }
        // Cancelling the closer is required: it waits in awaitCancellation, and coroutineScope
        // would never return while it is still running.
        false } catch (error: CancellationException) { throw error } catch (_: Exception) { false } finally { active.getAndSet(null)?.disconnect(); closer.cancel() } }
    }

    override suspend fun download(file: DownloadFile, part: File, onProgress: suspend (DownloadProgress) -> Unit) = withContext(Dispatchers.IO) {
        if (!ManifestValidator.isHttps(file.url)) throw DownloadException(DownloadError.INVALID_MANIFEST)
        if (!hasInternet()) throw DownloadException(DownloadError.NO_INTERNET)
        // The closer disconnects the active connection as soon as the scope is cancelled.
        coroutineScope { val active = AtomicReference<HttpURLConnection?>(); val closer = launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { active.getAndSet(null)?.disconnect() } }; try {
        // The require failure is mapped by the outer catch through DownloadError.fromException.
        require(part.parentFile!!.isDirectory || part.parentFile!!.mkdirs())
        // For example, "pack.zip.part" gets the record "pack.zip.part.identity.json".
        val identityFile = File(part.parentFile, "${part.name}.identity.json")
        val identityRequired = strictResumeIdentity || file.cacheRevision.isNotEmpty()
        // A missing or unreadable record becomes null, which causes the partial file to be
        // discarded below.
        val identity = if (identityRequired) runCatching { ResumeIdentity.decode(storage.readAtomic(identityFile)) }.getOrNull() else null
        // A partial file that cannot be tied to this download is discarded.
        if (identityRequired && (!identity?.matches(file.url, file.sizeBytes, file.sha256).orFalse() || part.length() > (file.sizeBytes ?: 0L))) { if (part.exists() && !part.delete()) throw DownloadException(DownloadError.PERMISSION); identityFile.delete() }
        // A partial longer than the known size restarts from byte 0; a 120-byte part for a
        // 100-byte file gives start 0.
        val start = part.length().let { if (file.sizeBytes!=null && it>file.sizeBytes) 0L else it }; var redirects=0; var currentUrl=file.url
        var opened: HttpURLConnection? = null
        var code = 0
        // Each hop is checked for HTTPS again. identity is non-null whenever start > 0 and
        // identityRequired, because a null identity deletes the partial file. If-Range makes a
        // changed file come back as a full 200 instead of a 206.
        while (true) { ensureActive(); if (!ManifestValidator.isHttps(currentUrl)) throw DownloadException(DownloadError.INVALID_MANIFEST); val conn = open(URL(currentUrl)); opened = conn; active.set(conn); conn.connectTimeout = 15_000; conn.readTimeout = 15_000; conn.instanceFollowRedirects = false; conn.useCaches = false; conn.setRequestProperty("Cache-Control","no-cache"); conn.setRequestProperty("Accept-Encoding","identity"); if (start > 0) conn.setRequestProperty("Range", "bytes=$start-"); if (start>0 && identityRequired) conn.setRequestProperty("If-Range", identity!!.etag); code=conn.responseCode
        if(code !in listOf(301,302,303,307,308)) break; redirects++; if(redirects>5) throw DownloadException(DownloadError.HTTP); val next=conn.getHeaderField("Location") ?: throw DownloadException(DownloadError.HTTP); currentUrl=URL(URL(currentUrl),next).toString(); conn.disconnect() }
        // opened was set on the first loop pass.
        val connection = opened!!
        // A 416 means the offset is unusable, so the part and its record are removed and the next
        // attempt starts from zero.
        if (code == 404) throw DownloadException(DownloadError.NOT_FOUND); if(code==429 || code>=500) throw DownloadException(DownloadError.SERVER); if(code==416) { part.delete(); identityFile.delete(); throw DownloadException(DownloadError.CONNECTION) }; if (code != 200 && code != 206) throw DownloadException(DownloadError.HTTP)
        // A 200 to a range request carries the whole file, so writing starts over.
        val append = code == 206 && start > 0
        val responseEtag = connection.getHeaderField("ETag")
        // A resumed body must carry the strong ETag stored in the record, or the mixed file is
        // discarded.
        if (append && identityRequired && (responseEtag!=identity?.etag || !ResumeIdentity.strong(responseEtag))) { part.delete(); identityFile.delete(); throw DownloadException(DownloadError.CONNECTION) }
        // A 206 must start at start. The size prefers sizeBytes, then the Content-Range total,
        // then Content-Length plus the offset; "bytes 40-99/100" gives 100. The space check covers
        // only the bytes still to come.
        val range = connection.getHeaderField("Content-Range")?.let { Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+|\\*)").matchEntire(it) }; if (code==206) { val firstByte=range?.groupValues?.get(1)?.toLongOrNull(); if(firstByte!=start) { part.delete(); throw DownloadException(DownloadError.CONNECTION) } }; val startBytes=if(append) start else 0L; val reportedLength=connection.getHeaderFieldLong("Content-Length",-1L).takeIf{it>=0 && Long.MAX_VALUE-startBytes>=it}; val connectionTotal=range?.groupValues?.get(3)?.toLongOrNull() ?: reportedLength?.plus(startBytes); val total=file.sizeBytes ?: connectionTotal; if (file.sizeBytes!=null && connectionTotal!=null && file.sizeBytes!=connectionTotal) { part.delete(); throw DownloadException(DownloadError.SIZE) }; if (!storage.hasSpace((total ?: 0L)-startBytes)) throw DownloadException(DownloadError.STORAGE)
        // The record is written before the body, so this transfer can be resumed. Without a strong
        // ETag and a known size it is removed instead.
        if (identityRequired) { if (!append) part.delete(); if (ResumeIdentity.strong(responseEtag) && file.sizeBytes != null) storage.writeAtomic(identityFile, ResumeIdentity(file.url, file.sizeBytes, file.sha256, responseEtag!!).encode()) else identityFile.delete() }
        // The check downloaded > total - read avoids overflow. Progress is reported at most every
        // 0.4 s, where 8,000,000 bytes in 0.5 s gives 16,000,000 bytes per second; zero speed is
        // reported as null.
        var downloaded=startBytes; var lastSample=downloaded; var lastTime=System.nanoTime(); FileOutputStream(part,append).use { output -> connection.inputStream.use { input -> val buffer=ByteArray(64*1024); while(true){ensureActive(); val read=input.read(buffer); if(read<0)break; if(read==0)continue; if(total!=null && downloaded>total-read) throw DownloadException(DownloadError.SIZE); if(!storage.hasSpace(read.toLong())) throw DownloadException(DownloadError.STORAGE); output.write(buffer,0,read); downloaded+=read; val now=System.nanoTime(); if(now-lastTime>=400_000_000){val speed=((downloaded-lastSample)*1_000_000_000.0/(now-lastTime)).toLong(); onProgress(DownloadProgress(file.path,downloaded,total,if(speed>0)speed else null)); lastSample=downloaded; lastTime=now}}}
            // Syncing puts the bytes on disk before completion is reported.
            output.fd.sync() }
        // A body shorter than total counts as a connection failure. ensureActive turns an error
        // caused by the closer disconnecting during cancellation into a CancellationException.
        if (total!=null && downloaded!=total) throw DownloadException(DownloadError.CONNECTION); onProgress(DownloadProgress(file.path,downloaded,total)) } catch (error: CancellationException) { throw error } catch (error: Exception) { ensureActive(); throw DownloadException(DownloadError.fromException(error)) } finally { active.getAndSet(null)?.disconnect(); closer.cancel() } }
    }

    override suspend fun verify(file: DownloadFile, local: File): FileVerification = withContext(Dispatchers.IO) {
        ensureActive(); if (!local.isFile) return@withContext FileVerification.MISSING
        if (file.sizeBytes != null && file.sizeBytes != local.length()) return@withContext FileVerification.SIZE_MISMATCH
        // Files with a cache revision are checked by size only, after the manifest entry passes
        // validation.
        if (file.cacheRevision.isNotEmpty()) { require(ManifestValidator.validateFiles(listOf(file), false).isEmpty()); return@withContext FileVerification.SIZE_ONLY }
        // An entry may not carry both CRC32 and SHA-256. The hash callback lets cancellation stop
        // long reads.
        if (file.crc32.isNotEmpty()) { if (!ManifestValidator.validCrc32(file.crc32) || file.sha256.isNotEmpty()) throw DownloadException(DownloadError.INVALID_MANIFEST); val actual=Crc32CacheHash.hash(local){ensureActive()}; return@withContext if (actual.toLong()==file.crc32.toLong()) FileVerification.VALID else FileVerification.CHECKSUM_MISMATCH }
        if (!ManifestValidator.validHash(file.sha256)) throw DownloadException(DownloadError.INVALID_MANIFEST)
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(local).use { stream -> val buffer=ByteArray(64*1024); while(true){ensureActive(); val read=stream.read(buffer); if(read<0)break; digest.update(buffer,0,read)} }
        // Bytes are formatted as two-digit lowercase hex, and the comparison below ignores case.
        val actual = digest.digest().joinToString(""){"%02x".format(it.toInt() and 255)}
        if(actual.equals(file.sha256,true)) FileVerification.VALID else FileVerification.CHECKSUM_MISMATCH
    }

    // Treats null as false.
    private fun Boolean?.orFalse(): Boolean = this == true
}
