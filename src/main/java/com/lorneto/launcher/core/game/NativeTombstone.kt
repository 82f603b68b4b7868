/*
 * Turns protocol-buffer tombstone bytes into a short text report, or null on any failure.
 * summarize parses the root, finds the thread whose field 1 equals root field 6, and prints
 * signal, selected registers and up to 64 frames from that thread. Message parses its whole range
 * at construction; nested messages share the array with narrower bounds.
 */
package com.lorneto.launcher.core.game

import kotlin.math.min

internal object NativeTombstone {
    const val MAX_BYTES = 8 * 1024 * 1024

    /**
     * runCatching turns every require or error failure during parsing into null instead of an
     * exception.
     */
    fun summarize(bytes: ByteArray): String? = runCatching {
        require(bytes.isNotEmpty() && bytes.size <= MAX_BYTES)
        val root = Message(bytes)
        val tid = root.number(6)
        val signal = root.message(10)
        val thread = root.messages(16).firstOrNull { it.number(1) == tid }
        val fault = thread?.message(2)
        // The finished report is truncated to 32 * 1024 characters.
        buildString {
            appendLine("Native tombstone arch=${root.number(1)} pid=${root.number(5)} tid=$tid")
            // toULong prints negative values as unsigned hex, so -1 shows as ffffffffffffffff
            // instead of -1.
            appendLine("Signal=${signal?.text(2).orEmpty()} (${signal?.number(1) ?: 0}) code=${signal?.text(4).orEmpty()} fault=0x${(signal?.number(9) ?: 0L).toULong().toString(16)}")
            appendLine("Thread=${fault?.text(2).orEmpty()} timestamp=${root.text(4)}")
            fault?.messages(3)?.filter { it.text(1) in setOf("pc", "lr", "sp", "r0", "r1", "x0", "x1") }?.forEach {
                appendLine("${it.text(1)}=0x${it.number(2).toULong().toString(16)}")
            }
            val frames = (fault?.messages(4)?.take(64)?.toList() ?: emptyList())
            if (frames.isEmpty()) appendLine("System did not supply native backtrace frames")
            frames.forEachIndexed { index, frame ->
                appendLine("#$index pc ${frame.number(1).toULong().toString(16)} ${frame.text(6)} (${frame.text(4)}+${frame.number(5)}) BuildId=${frame.text(8)}")
            }
        }.take(32 * 1024)
    }.getOrNull()

    /** Minimal protocol-buffer reader. Fields are parsed structurally and
     * bounded by the message range. */
    private class Message(private val bytes: ByteArray, private val start: Int = 0, private val end: Int = bytes.size) {
        // Declared before fields because property initializers run in order and the parse loop
        // advances this cursor.
        private var at = start

        private data class Field(val id: Int, val wire: Int, val value: Long, val start: Int, val end: Int)
        private val fields = buildList {
            while (at < end) {
                // Caps a single message at 16,384 fields.
                require(size < 16_384)
                val key = varint()
                require(key > 0 && key <= Int.MAX_VALUE.toLong())
                // Key 82 splits into id 10 (82 ushr 3) and wire type 2 (82 and 7).
                val id = (key ushr 3).toInt()
                require(id > 0)
                val wire = (key and 7).toInt()
                when (wire) {
                    0 -> add(Field(id, wire, varint(), 0, 0))
                    1 -> add(Field(id, wire, 0, at, advance(8)))
                    2 -> {
                        val length = varint()
                        add(Field(id, wire, 0, at, advance(length)))
                    }
                    5 -> add(Field(id, wire, 0, at, advance(4)))
                    else -> error("Invalid wire type")
                }
            }
        }

        private fun varint(): Long {
            var result = 0L
            repeat(10) { shift ->
                require(at < end)
                val value = bytes[at++].toInt() and 0xff
                // The tenth byte may only set bit 63, so encodings wider than 64 bits are
                // rejected.
                require(shift < 9 || value <= 1)
                result = result or ((value and 127).toLong() shl (shift * 7))
                if (value < 128) return result
            }
            error("Invalid varint")
        }

        private fun advance(count: Long): Int {
            // Rejects lengths that run past this message's end, keeping nested ranges inside their
            // parent.
            require(count >= 0 && count <= (end - at).toLong())
            at += count.toInt()
            return at
        }

        // Repeated fields resolve to the last occurrence; a missing number reads as 0.
        fun number(id: Int) = fields.lastOrNull { it.id == id && it.wire == 0 }?.value ?: 0L

        fun text(id: Int): String {
            val field = fields.lastOrNull { it.id == id && it.wire == 2 } ?: return ""
            // Decodes at most 4096 bytes and replaces line breaks with spaces so a value cannot
            // add report lines.
            return String(bytes, field.start, min(field.end - field.start, 4096), Charsets.UTF_8).replace('\n', ' ').replace('\r', ' ')
        }

        // Lazy: each nested Message is parsed only when reached, so take(64) stops after 64
        // frames.
        fun messages(id: Int) = fields.asSequence().filter { it.id == id && it.wire == 2 }
            .map { Message(bytes, it.start, it.end) }
        fun message(id: Int) = messages(id).lastOrNull()
    }
}
