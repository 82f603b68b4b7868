package com.lorneto.launcher.core.game

/** Coalesces keyed preview loads and limits how many run and wait at once. */
internal class PreviewRequestQueue<K, V>(
    private val maxActive: Int = 1, private val maxQueued: Int = 48,
    private val load: (K, (V?) -> Unit) -> AutoCloseable,
) {
    init { require(maxActive > 0 && maxQueued > 0) }
    private inner class Entry(val key: K) {
        val listeners = linkedMapOf<Any, (V?) -> Unit>()
        var active = false; var done = false; var handle: AutoCloseable? = null
    }
    private val entries = linkedMapOf<K, Entry>()
    private var pumping = false

    /** Returns a token whose close withdraws interest; an unstarted request with no listeners left is removed from the queue. */
    fun request(key: K, callback: (V?) -> Unit): AutoCloseable {
        val existing = entries[key]
        // A new key past maxQueued is answered with null at once, and its token does nothing.
        if (existing == null && entries.size >= maxQueued) { callback(null); return AutoCloseable {} }
        val entry = existing ?: Entry(key).also { entries[key] = it }
        val token = Any()
        entry.listeners[token] = callback
        pump()
        return AutoCloseable {
            entry.listeners.remove(token)
            // Only an unstarted entry is dropped; a running load keeps going and completes with no
            // listeners.
            if (!entry.done && entry.listeners.isEmpty() && !entry.active) { entry.done = true; entries.remove(key) }
        }
    }

    private fun pump() {
        // load and listeners may call back into pump synchronously, so only the outermost call
        // runs the loop.
        if (pumping) return
        pumping = true
        try {
            while (entries.values.count { it.active } < maxActive) {
                val next = entries.values.firstOrNull { !it.active } ?: break
                next.active = true
                var localHandle: AutoCloseable? = null
                try {
                    localHandle = load(next.key) { value -> complete(next, value) }
                } catch (_: RuntimeException) {
                    complete(next, null)
                }
                // load can complete before returning its handle; the entry is then done, so the
                // handle is closed at once.
                if (next.done) localHandle?.close()
                else next.handle = localHandle
            }
        } finally {
            pumping = false
        }
    }

    private fun complete(entry: Entry, value: V?) {
        // Late completions after clear or withdrawal are ignored.
        if (entry.done) return
        entry.done = true
        entries.remove(entry.key)
        // Copied first so listeners can request or close tokens while being called.
        val listeners = entry.listeners.values.toList()
        entry.listeners.clear()
        // The next load starts even if a listener throws.
        try { listeners.forEach { it(value) } } finally { pump() }
    }

    fun clear() {
        val old = entries.values.toList(); entries.clear()
        // Closing a handle can complete synchronously, so the old entries are
        // removed from the queue before any handle is closed.
        old.forEach { it.done = true; it.listeners.clear(); it.handle?.close() }
    }
}
