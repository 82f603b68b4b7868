/*
 * Replaces a launch request's server host name with an IPv4 address string and returns other hosts
 * as given. The public overload uses the system resolver, and the internal one takes a lookup
 * function and a timeout so they can be swapped in. Lookups run on one shared executor with one
 * thread and a one-slot queue. At most one lookup runs and one waits, and any further submission
 * fails at once. Every outcome other than success is thrown as Failure with a user-facing message.
 */
package com.lorneto.launcher.core.game

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object GameTargetResolver {
    class Failure(val reason: String) : Exception(reason)

    fun resolve(target: GameLaunchRequest) = resolve(target, { InetAddress.getAllByName(it).toList() })

    /** Клиент 16.21 требует IPv4. DNS выполняется в отдельном daemon-потоке с ограничением по времени. */
    internal fun resolve(
        target: GameLaunchRequest,
        lookup: (String) -> List<InetAddress>,
        timeoutMillis: Long = 5_000,
    ): GameLaunchRequest {
        require(Client1621Contract.validRequest(target))
        require(timeoutMillis > 0)
        if (target.host.all { it.isDigit() || it == '.' }) return target

        val answer = try {
            dns.submit(Callable { lookup(target.host) })
        } catch (e: RejectedExecutionException) {
            throw Failure("Этап DNS: предыдущий системный запрос ещё выполняется. Повторите запуск позже.")
        }
        try {
            // Takes the first IPv4 entry in lookup order and ignores IPv6 results.
            val address = answer.get(timeoutMillis, TimeUnit.MILLISECONDS)
                .firstOrNull { it is Inet4Address }
                ?: throw Failure("Этап DNS: у сервера не найден IPv4-адрес. Клиент 16.21 требует IPv4.")
            return target.copy(
                serverIp = address.hostAddress
                    ?: throw Failure("Этап DNS: пустой IPv4-адрес."),
            )
        } catch (e: TimeoutException) {
            throw Failure("Этап DNS: разрешение адреса сервера не завершилось за 5 секунд.")
        } catch (e: ExecutionException) {
            throw Failure("Этап DNS: не удалось разрешить имя сервера. Это не подтверждает отсутствие интернета.")
        } finally {
            // Cancelling interrupts a lookup that is still running after a timeout. Purge then
            // removes cancelled tasks from the queue so the slot is freed.
            answer.cancel(true)
            dns.purge()
        }
    }

    /**
     * A core size of 0 with a 30-second keep-alive lets the single daemon thread exit when idle.
     */
    private val dns = ThreadPoolExecutor(
        0, 1, 30, TimeUnit.SECONDS, ArrayBlockingQueue(1),
        ThreadFactory { job -> Thread(job, "Yankyzz-DNS").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy(),
    )
}
