package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.model.QueryFailure
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric like the other coroutine tests: coroutines outside the sandbox load the
// framework's android.os.Build, which fails and breaks the Robolectric tests run after it.
@RunWith(RobolectricTestRunner::class)
class UdpServerStatusRepositoryTest {
    @Test
    fun readsTheInfoReplyOfALocalServerAndReportsOfflineOnTimeout() = runBlocking {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { socket ->
            socket.soTimeout = 5_000
            val port = socket.localPort
            var request = ByteArray(0)
            // Answers one SA:MP "info" query: the request echoed, then password, players, max players
            // and the three length-prefixed strings.
            val responder = thread {
                val packet = DatagramPacket(ByteArray(64), 64)
                socket.receive(packet)
                request = packet.data.copyOf(packet.length)
                val hostname = "Сервер 1".toByteArray(charset("windows-1251"))
                val reply = ByteBuffer.allocate(request.size + 5 + 4 + hostname.size + 8).order(ByteOrder.LITTLE_ENDIAN)
                    .put(request).put(0).putShort(12).putShort(500)
                    .putInt(hostname.size).put(hostname).putInt(0).putInt(0).array()
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            }
            val server = ServerDefinition("main", "Main", "127.0.0.1", port)
            val status = UdpServerStatusRepository().fetchStatus(server)
            responder.join()

            val expected = "SAMP".toByteArray() + byteArrayOf(127, 0, 0, 1, port.toByte(), (port shr 8).toByte(), 'i'.code.toByte())
            assertArrayEquals(expected, request)
            assertEquals(ServerConnection.ONLINE, status.connection)
            assertEquals(12 to 500, status.players to status.maxPlayers)
            assertEquals("Сервер 1", status.hostname)

            // Nobody answers any more: the query times out.
            val silent = UdpServerStatusRepository().fetchStatus(server)
            assertEquals(ServerConnection.OFFLINE, silent.connection)
            assertEquals(QueryFailure.TIMEOUT, silent.failure)
        }
    }
}
