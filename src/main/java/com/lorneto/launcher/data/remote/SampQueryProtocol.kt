package com.lorneto.launcher.data.remote

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset

/**
 * The SA:MP query protocol's "info" request and reply. Numbers are little-endian; the reply
 * repeats the 11-byte request, then password (1 byte), players (u16), max players (u16) and
 * hostname, gamemode and language as strings with a u32 length.
 */
object SampQueryProtocol {
    data class Info(val players: Int, val maxPlayers: Int, val hostname: String)

    private val charset: Charset = Charset.forName("windows-1251")

    // "SAMP", the four IPv4 bytes, the port (u16) and the opcode 'i'.
    fun infoRequest(address: ByteArray, port: Int): ByteArray {
        require(address.size == 4 && port in 1..65535)
        return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put("SAMP".toByteArray(Charsets.US_ASCII))
            .put(address)
            .putShort(port.toShort())
            .put('i'.code.toByte())
            .array()
    }

    // A reply that does not echo the request or is cut short throws IllegalArgumentException.
    fun parseInfo(reply: ByteArray, request: ByteArray): Info {
        require(reply.size >= request.size + 5 && reply.copyOf(request.size).contentEquals(request))
        val buffer = ByteBuffer.wrap(reply, request.size + 1, reply.size - request.size - 1).order(ByteOrder.LITTLE_ENDIAN)
        val players = buffer.short.toInt() and 0xFFFF
        val maxPlayers = buffer.short.toInt() and 0xFFFF
        require(buffer.remaining() >= 4)
        val length = buffer.int
        require(length in 0..buffer.remaining())
        val hostname = String(reply, buffer.position(), length, charset)
        return Info(players, maxPlayers, hostname)
    }
}
