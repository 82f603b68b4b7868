/*
 * Queries a game server's status over UDP and turns the outcome into a ServerStatus. fetchStatus
 * resolves the host to IPv4, sends one request datagram built by SampQueryProtocol, waits for one
 * reply, then parses it and measures the round-trip time. Every caught failure becomes an OFFLINE
 * status through offline.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.core.config.ServerConfig
import com.lorneto.launcher.data.model.QueryFailure
import com.lorneto.launcher.data.model.ServerConnection
import com.lorneto.launcher.data.model.ServerDefinition
import com.lorneto.launcher.data.model.ServerStatus
import com.lorneto.launcher.data.remote.SampQueryProtocol
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UdpServerStatusRepository(private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO):ServerStatusRepository{
 override suspend fun fetchStatus(server:ServerDefinition):ServerStatus=withContext(ioDispatcher){coroutineContext.ensureActive();try{
 // An unresolvable host throws an IOException, which is reported as NETWORK, while a host with no
 // IPv4 address is reported as INVALID_RESPONSE.
 val address=InetAddress.getAllByName(server.host).firstOrNull{it is Inet4Address}?:throw IllegalArgumentException("IPv4 required")
 // The timer starts before the socket is opened, so the ping includes socket setup.
 val request=SampQueryProtocol.infoRequest(address.address,server.port);val started=System.nanoTime()
 val info=coroutineScope{
  val socket=DatagramSocket()
  // Closes the socket when the scope is cancelled so a blocking receive() is released
  val closeWatcher=launch(Dispatchers.IO,start=CoroutineStart.UNDISPATCHED){
   try{awaitCancellation()}finally{socket.close()}
  }
  try{
   socket.soTimeout=ServerConfig.QUERY_TIMEOUT_MS
   socket.connect(address,server.port)
   socket.send(DatagramPacket(request,request.size,address,server.port))
   val queryResponse=DatagramPacket(ByteArray(8192),8192)
   socket.receive(queryResponse)
   // A reply that arrives after cancellation is dropped rather than parsed.
   coroutineContext.ensureActive()
   // The reply is trimmed to its received length, and nanoseconds become milliseconds, e.g.
   // 45,300,000 ns gives 45 ms.
   SampQueryProtocol.parseInfo(queryResponse.data.copyOf(queryResponse.length),request) to ((System.nanoTime()-started)/1_000_000).coerceAtLeast(0L)
  }finally{socket.close();closeWatcher.cancel()}
 }
 ServerStatus(server.key,ServerConnection.ONLINE,info.first.players,info.first.maxPlayers,info.first.hostname,info.second,System.currentTimeMillis())
 }catch(e:SocketTimeoutException){offline(server,QueryFailure.TIMEOUT)}
 catch(e:IOException){coroutineContext.ensureActive();offline(server,QueryFailure.NETWORK)}
 catch(e:IllegalArgumentException){offline(server,QueryFailure.INVALID_RESPONSE)}
 catch(e:SecurityException){offline(server,QueryFailure.NETWORK)}
 }
 /**
  * Keeps the configured name, zero players and a null ping.
  */
 private fun offline(server:ServerDefinition,failure:QueryFailure)=ServerStatus(server.key,ServerConnection.OFFLINE,0,0,server.name,null,System.currentTimeMillis(),failure)
}
