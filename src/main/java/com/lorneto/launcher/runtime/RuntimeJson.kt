/*
 * Parses a small, flat JSON object into an ordered map of string, boolean and integer values, and
 * turns strings back into quoted JSON literals. Any input outside that narrow shape is rejected
 * with BAD_DOCUMENT.
 */
package com.lorneto.launcher.runtime

import android.util.JsonReader
import android.util.JsonToken
import java.io.StringReader
import java.util.Locale

internal object RuntimeJson {
    fun parse(raw: String, maxBytes: Int = 32768): Map<String, Any> {
        val bytes = raw.toByteArray(Charsets.UTF_8)
        // The limit counts UTF-8 bytes, not chars. So 32768 ASCII characters pass, but 16385
        // two-byte Cyrillic characters (32770 bytes) fail.
        if (bytes.size > maxBytes) reject(RuntimeReason.BAD_DOCUMENT)
        return try {
            JsonReader(StringReader(raw)).use { reader ->
                reader.isLenient = false
                reader.beginObject()
                val out = linkedMapOf<String, Any>()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // A repeated key is refused rather than letting a later value overwrite an
                    // earlier one.
                    if (out.containsKey(name)) reject(RuntimeReason.BAD_DOCUMENT)
                    out[name] = when (reader.peek()) {
                        JsonToken.STRING -> reader.nextString()
                        JsonToken.BOOLEAN -> reader.nextBoolean()
                        JsonToken.NUMBER -> {
                            val token = reader.nextString()
                            // Only integers of at most 16 digits with no leading zeros are
                            // accepted, so toLong cannot overflow. For example, "01", "1.0" and
                            // "1e3" all fail, and arrays, objects and null fall to the else
                            // branch.
                            if (!token.matches(Regex("-?(0|[1-9][0-9]{0,15})"))) {
                                reject(RuntimeReason.BAD_DOCUMENT)
                            }
                            token.toLong()
                        }
                        else -> reject(RuntimeReason.BAD_DOCUMENT)
                    }
                }
                reader.endObject()
                // Anything after the closing brace, such as a second object, invalidates the whole
                // document.
                if (reader.peek() != JsonToken.END_DOCUMENT) reject(RuntimeReason.BAD_DOCUMENT)
                out
            }
        } catch (exception: RuntimeRejected) {
            // A RuntimeRejected keeps its own reason. Only other failures, such as syntax errors
            // from JsonReader, become BAD_DOCUMENT.
            throw exception
        } catch (exception: Exception) {
            reject(RuntimeReason.BAD_DOCUMENT)
        }
    }

    fun quote(s: String): String = buildString {
        append('"')
        var index = 0
        while (index < s.length) {
            val character = s[index]
            when (character) {
                '"' -> append("\\\"")
                '\\' -> append("\\\\")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> {
                    if (character.code < 0x20) {
                        append(String.format(Locale.ROOT, "\\u%04x", character.code))
                    } else if (character.isHighSurrogate()) {
                        // A surrogate pair is copied intact, and index skips its second half. A
                        // lone surrogate of either kind is rejected.
                        if (index + 1 >= s.length || !s[index + 1].isLowSurrogate()) {
                            reject(RuntimeReason.BAD_DOCUMENT)
                        }
                        append(character)
                        index += 1
                        append(s[index])
                    } else if (character.isLowSurrogate()) {
                        reject(RuntimeReason.BAD_DOCUMENT)
                    } else {
                        append(character)
                    }
                }
            }
            index += 1
        }
        append('"')
    }
}
