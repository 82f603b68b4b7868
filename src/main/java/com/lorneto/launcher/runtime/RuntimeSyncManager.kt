/*
 * Decides whether play is allowed by fetching a signed runtime document, verifying it, and
 * publishing the result as a RuntimeAccess state. Each call to refresh takes a mutex and then runs
 * in order: the APK check, a one-time load of the stored record, a throttle on repeat attempts,
 * and a fetch. The fetched document's dates, version and digest are checked against the stored
 * record before the new record is saved. An IOException during the fetch falls back to cached,
 * which trusts the stored record only within boot, elapsed-time and expiry limits.
 */
package com.lorneto.launcher.runtime

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RuntimeSyncManager(
    private val enforced: Boolean,
    private val verifier: RuntimeDocumentVerifier,
    private val fetch: RuntimeFetch,
    private val cache: RuntimeVerifiedCache,
    private val clock: () -> RuntimeClock,
    private val officialApk: () -> Boolean,
) {
    private val mutex = Mutex()
    /**
     * Starts denied with reason CHECKING until the first refresh publishes a real outcome.
     */
    private val mutable = MutableStateFlow(RuntimeAccess(enforced, false, RuntimeReason.CHECKING))
    internal val state: StateFlow<RuntimeAccess> = mutable.asStateFlow()
    /**
     * Set on the first refresh so the stored record is read at most once per instance.
     */
    private var loaded = false
    /**
     * Set when reading or re-verifying the stored record throws, which makes cached deny with
     * CACHE until a later save succeeds.
     */
    private var cacheBroken = false
    /**
     * Last accepted record, which is the baseline for the rollback, equivocation and clock checks
     * and the source for offline fallback.
     */
    private var record: RuntimeRecord? = null
    /**
     * Clock of the last attempt that went past the throttle.
     */
    private var lastAttempt: RuntimeClock? = null

    internal suspend fun authorizePlay(): RuntimeAccess {
        // When not enforced, nothing is fetched and the current state is returned unchanged.
        if (!enforced) return state.value
        return refresh(force = false)
    }

    internal suspend fun refresh(force: Boolean = true): RuntimeAccess =
        withContext(Dispatchers.IO) {
            mutex.withLock {
            val now = clock()
            // Runs before the throttle, so a failing signature check denies on every call.
            if (!officialApk()) return@withLock publish(false, RuntimeReason.APK_SIGNATURE)
            if (!loaded) {
                loaded = true
                try {
                val value = cache.load()
                if (value != null) {
                    val verified = verifier.verify(value.raw)
                    // A stored record whose raw text verifies to a different version or digest is
                    // refused, and the catch below marks the cache broken.
                    if (verified.version != value.version || verified.digest != value.digest) reject(RuntimeReason.CACHE)
                }
                record = value
                } catch (_: Exception) {
                    cacheBroken = true
                    record = null
                }
            }
            val last = lastAttempt
            // A non-forced refresh within 10 seconds on the same boot reuses the last result.
            if (!force && last != null && now.boot >= 0 && last.boot == now.boot &&
                now.elapsedMillis >= last.elapsedMillis && now.elapsedMillis - last.elapsedMillis < 10_000L) {
                // Inside the window, only a granted state with a record is recomputed from the
                // cache, and a denied state is returned as it is.
                return@withLock if (state.value.granted && record != null) cached(now) else state.value
            }
            // Recorded before fetching, so a failed attempt also starts a new throttle window.
            lastAttempt = now
            try {
                val raw = fetch.read()
                val document = verifier.verify(raw)
                // The clock is read again after the fetch, so the date checks use the time after
                // any network delay.
                val wall = clock()
                // With wallSeconds 1000, issuedAt may be at most 1300, and expiresAt must be above
                // 1000.
                if (document.issuedAt > wall.wallSeconds + 300) reject(RuntimeReason.FUTURE_DATE)
                if (document.expiresAt <= wall.wallSeconds) reject(RuntimeReason.EXPIRED)
                val previous = record
                if (previous != null) {
                    if (document.version < previous.version) reject(RuntimeReason.ROLLBACK)
                    if (document.version == previous.version && document.digest != previous.digest) reject(RuntimeReason.EQUIVOCATION)
                    if (wall.wallSeconds < previous.clock.wallSeconds - 60) reject(RuntimeReason.CLOCK)
                }
                val next = RuntimeRecord(document.raw, document.version, document.digest, wall)
                // The record is saved before it replaces the baseline, so a failed save keeps the
                // previous record and denies with CACHE.
                try {
                    cache.save(next)
                } catch (_: Exception) {
                    return@withLock publish(false, RuntimeReason.CACHE)
                }
                record = next
                cacheBroken = false
                publish(document.enabled, if (document.enabled) RuntimeReason.VERIFIED else RuntimeReason.DISABLED, document)
            } catch (error: CancellationException) {
                throw error
            } catch (error: RuntimeRejected) {
                publish(false, error.reason)
            } catch (_: IOException) {
                // Only I/O failures fall back to the stored record, and any other exception denies
                // with CACHE.
                cached(clock())
            } catch (_: Exception) {
                publish(false, RuntimeReason.CACHE)
            }
            }
        }

    /**
     * Puts an error text on the current state; access itself is left as it is.
     */
    internal fun markError(message: String) {
        mutable.update { it.copy(message = message) }
    }

    private fun cached(now: RuntimeClock): RuntimeAccess {
        if (cacheBroken) return publish(false, RuntimeReason.CACHE)
        val value = record ?: return publish(false, RuntimeReason.NETWORK)
        return try {
            val document = verifier.verify(value.raw)
            // A stored clock with a negative boot, a different boot, or elapsed time that went
            // backwards always yields CLOCK.
            if (value.clock.boot < 0 || now.boot != value.clock.boot ||
                now.elapsedMillis < value.clock.elapsedMillis ||
                now.wallSeconds < value.clock.wallSeconds - 60) reject(RuntimeReason.CLOCK)
            // Stored at 1,000,000 ms and wall 5000, now at 1,600,000 ms and wall 4990: age is 600
            // s and effectiveWall is 5600, so a wound-back wall clock cannot extend validity.
            val ageSeconds = (now.elapsedMillis - value.clock.elapsedMillis) / 1_000
            val effectiveWall = maxOf(now.wallSeconds, value.clock.wallSeconds + ageSeconds)
            // Cached documents are honoured offline for at most six hours of elapsed time.
            if (ageSeconds > 21_600L || effectiveWall >= document.expiresAt) reject(RuntimeReason.EXPIRED)
            publish(document.enabled, if (document.enabled) RuntimeReason.VERIFIED else RuntimeReason.DISABLED, document, true)
        } catch (error: RuntimeRejected) {
            publish(false, error.reason)
        }
    }

    /**
     * Version and message come from the document, with an empty message when there is none, and
     * the new value replaces the flow's current value.
     */
    private fun publish(
        granted: Boolean,
        reason: RuntimeReason,
        document: RuntimeDocument? = null,
        cached: Boolean = false,
    ): RuntimeAccess {
        val value = RuntimeAccess(
            enforced = enforced,
            granted = granted,
            reason = reason,
            version = document?.version,
            message = document?.message.orEmpty(),
            cached = cached,
        )
        mutable.value = value
        return value
    }
}
