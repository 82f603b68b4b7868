/*
 * Tracks a game client's connection from loading through connecting, authenticating, joining and
 * connected, and turns status integers into Update snapshots for the caller. frame is the main
 * entry: it reads engine readiness, a hooks status and a network code, then advances the stage or
 * fails, leaving timeouts and scheduled retries to watchdog. When watchdog returns an update with
 * retryConnection set, the caller runs the retry and reports the outcome through retryResult,
 * which feeds it back into frame. pause and resume shift the stage clock and the retry deadline,
 * so paused time does not count toward timeouts.
 */
package com.lorneto.launcher.core.game

class ClientConnectionController(private val startedAt: Long) {
    enum class Stage { LOADING, CONNECTING, AUTHENTICATING, JOINING, CONNECTED, FAILED }

    /**
     * Snapshot handed to the caller. code is the failure code, or else the last negative network
     * status, and retryAt is the pending automatic-retry deadline.
     */
    data class Update(
        val stage: Stage,
        val selectServer: Boolean = false,
        val error: String? = null,
        val retryConnection: Boolean = false,
        val canRetry: Boolean = false,
        val code: Int? = null,
        val attempts: Int = 0,
        val retryAt: Long? = null,
        val failedStage: Stage? = null,
    )

    private var current = Stage.LOADING
    /**
     * Base time for both the boot and the connect timeouts. It is reset on server selection and on
     * a manual retry, and moved forward by resume.
     */
    private var stageStartedAt = startedAt
    private var selected = false
    private var attempts = 0
    private var automaticRetries = 0
    private var manualUsed = false
    private var everConnected = false
    private var lastNetwork = 0
    private var retryDue: Long? = null
    private var pausedAt: Long? = null
    /**
     * Set while the caller is running a retry that watchdog dispatched. Until retryResult clears
     * it, frame ignores network input and only runs watchdog.
     */
    private var retryInFlight = false
    private var failure: String? = null
    private var failureCode: Int? = null
    private var failedStage: Stage? = null

    @Synchronized
    fun frame(engineReady: Boolean, hooks: Int, network: Int, now: Long): Update {
        // FAILED is terminal for frame; only retryManually leaves it.
        if (current == Stage.FAILED) return update()
        if (hooks < 0) return fail(
            "Этап JNI: не удалось подготовить сетевой адаптер клиента. Повторите запуск.",
            -100,
        )
        if (pausedAt != null) return update()
        if (retryInFlight) return watchdog(now)
        lastNetwork = network
        if (network < 0) {
            // While a retry is already scheduled, repeated transient codes wait for the deadline
            // instead of using another retry slot.
            if (retryDue != null && network in TRANSIENT_CODES) return watchdog(now)
            // Example: after selection, a -1 at 10s schedules a retry for 11.5s. A second
            // transient failure schedules one 3s later. A third exhausts RETRY_DELAYS_MS and fails
            // with the network message.
            val canRetry = selected && !everConnected && !manualUsed &&
                network in TRANSIENT_CODES && automaticRetries < RETRY_DELAYS_MS.size &&
                now - stageStartedAt < CONNECT_TIMEOUT_MS
            if (!canRetry) return fail(networkError(network), network)
            retryDue = now + RETRY_DELAYS_MS[automaticRetries++]
            current = Stage.CONNECTING
            return watchdog(now)
        }
        if (network > 0) {
            if (!selected) {
                selected = true
                stageStartedAt = now
                attempts = 1
            }
            // A lingering status 1 does not cancel a pending retry, but any higher progress value
            // does.
            if (retryDue != null && network == 1) return watchdog(now)
            retryDue = null
            // Positive network values report the progress of the connection
            current = when (network) {
                1 -> Stage.CONNECTING
                2 -> Stage.AUTHENTICATING
                3 -> {
                    everConnected = true
                    Stage.JOINING
                }
                4 -> {
                    everConnected = true
                    Stage.CONNECTED
                }
                else -> return fail(
                    "Этап JNI: неизвестное состояние соединения.",
                    -102,
                )
            }
        }
        // Server selection is requested once, when the engine is ready and hooks reports 2.
        if (!selected && engineReady && hooks == 2) {
            selected = true
            current = Stage.CONNECTING
            stageStartedAt = now
            attempts = 1
            return update(selectServer = true)
        }
        return watchdog(now)
    }

    @Synchronized
    fun watchdog(now: Long): Update {
        if (current == Stage.FAILED || pausedAt != null || current == Stage.CONNECTED) return update()
        (current == Stage.LOADING && now - stageStartedAt >= BOOT_TIMEOUT_MS).let {
            if (it) return fail(
                "Этап CLIENT: загрузка игровых файлов не завершена. Проверьте кеш и лог запуска.",
                -103,
            )
        }
        // Example: selected at 0 and still AUTHENTICATING at 60000 gives -101 with the AUTH phase
        // text.
        if (selected && now - stageStartedAt >= CONNECT_TIMEOUT_MS) {
            val phase = when (current) {
                Stage.AUTHENTICATING -> "AUTH: сервер не завершил проверку соединения"
                Stage.JOINING -> "SERVER → GAME: не получен корректный InitGame"
                else -> "RakNet → SERVER: соединение не установлено"
            }
            return fail(
                "Этап $phase за 60 секунд. Сохраните лог подключения.",
                -101,
            )
        }
        val due = retryDue
        // attempts counts the first connection plus each retry handed to the caller.
        if (due != null && now >= due && !retryInFlight) {
            retryDue = null
            retryInFlight = true
            attempts++
            return update(retry = true)
        }
        return update()
    }

    @Synchronized
    fun retryResult(network: Int, now: Long): Update {
        if (!retryInFlight || current == Stage.FAILED) return update()
        retryInFlight = false
        // The retry outcome is replayed through frame with the engine ready and hooks at 2.
        // Because selected is already true, selection is not requested again.
        return frame(true, 2, network, now)
    }

    @Synchronized
    fun retryManually(now: Long): Update {
        // Only one manual retry is allowed. It needs codes -1, -2 or -10, or a connect timeout
        // while CONNECTING, and no earlier JOINING or CONNECTED. Setting retryDue to now makes the
        // following watchdog dispatch it at once.
        if (!canRetry()) return update()
        manualUsed = true
        failure = null
        failedStage = null
        failureCode = null
        current = Stage.CONNECTING
        stageStartedAt = now
        retryDue = now
        return watchdog(now)
    }

    @Synchronized
    fun pause(now: Long) {
        if (pausedAt == null) pausedAt = now
    }

    @Synchronized
    fun resume(now: Long) {
        pausedAt?.let { started ->
            val paused = (now - started).coerceAtLeast(0)
            stageStartedAt += paused
            retryDue = retryDue?.plus(paused)
        }
        pausedAt = null
    }

    private fun canRetry(): Boolean =
        current == Stage.FAILED && selected && !everConnected && !manualUsed &&
            (failureCode in MANUAL_CODES || (failureCode == -101 && failedStage == Stage.CONNECTING))

    // Without a recorded failure, a negative last network status is reported as the code
    private fun update(selectServer: Boolean = false, retry: Boolean = false) = Update(
        current, selectServer, failure, retry, canRetry(),
        failureCode ?: lastNetwork.takeIf { it < 0 }, attempts, retryDue, failedStage,
    )

    private fun fail(message: String, code: Int): Update {
        // The stage before failing is kept so canRetry can tell a timeout while CONNECTING from a
        // timeout in a later stage.
        failedStage = current
        current = Stage.FAILED
        failure = message
        failureCode = code
        retryDue = null
        retryInFlight = false
        return update()
    }

    companion object {
        const val MAX_ATTEMPTS = 4
        const val BOOT_TIMEOUT_MS = 90_000L
        const val CONNECT_TIMEOUT_MS = 60_000L
        private val RETRY_DELAYS_MS = longArrayOf(1_500L, 3_000L)
        private val TRANSIENT_CODES = setOf(-1, -10)
        private val MANUAL_CODES = setOf(-1, -2, -10)

        /**
         * Maps negative network codes to user-facing messages. Any other code gets a generic
         * message that includes the code.
         */
        fun networkError(code: Int): String = when (code) {
            -1 -> "Этап RakNet → SERVER: соединение не установлено. Причина отказа или таймаута — в логе. Проверьте доступность сервера и UDP-маршрута. Отсутствие интернета не подтверждено."
            -2 -> "Этап SERVER: сервер заполнен. Повторите вход позже или выберите другой сервер."
            -3 -> "Этап SERVER: подключение отклонено — адрес заблокирован."
            -4 -> "Этап AUTH: сервер требует другой пароль подключения."
            -5 -> "Этап RakNet: не удалось согласовать шифрование с сервером."
            -6 -> "Этап GAME: соединение потеряно. Для безопасного восстановления вернитесь в лаунчер."
            -7 -> "Этап SERVER: сервер завершил соединение. Вернитесь в лаунчер и повторите вход."
            -8 -> "Этап AUTH / InitGame: обмен данными не завершён. Проверьте совместимость версии клиента по логу."
            -9 -> "Этап AUTH: сервер отклонил вход. Проверьте ник и совместимость версии клиента."
            -10 -> "Этап RakNet: не удалось открыть UDP-соединение с выбранным сервером. Сохраните лог запуска."
            else -> "Ошибка подключения к серверу (код $code). Сохраните лог запуска."
        }
    }
}
