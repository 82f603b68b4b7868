/*
 * Tracks the client launch progress as a percent and phase label shared across threads. Each
 * milestone method maps a stage to a fixed percent and passes it to advance, which replaces the
 * state only when the percent rises. Late, repeated or out-of-order calls therefore never move
 * progress backwards. Every public method locks the instance, so snapshot always returns a
 * matching percent and phase.
 */
package com.lorneto.launcher.core.game

class ClientLaunchProgress {
    data class State(
        val percent: Int = 0,
        val phase: String = "Подготовка игрового клиента"
    )

    private var state = State()

    @Synchronized
    fun snapshot(): State = state

    @Synchronized
    fun filesReady(): State = advance(10, "Стартовые файлы готовы")

    @Synchronized
    fun libraryLoaded(completed: Int, total: Int): State {
        require(total > 0 && completed in 0..total)
        // Libraries fill the 10–35 band with integer division, e.g. 3 of 4 gives 10 + 75 / 4 = 28.
        return advance(
            10 + (completed * 25 / total),
            "Загрузка игрового клиента"
        )
    }

    @Synchronized
    fun configured(): State = advance(40, "Подготовка игрового клиента")

    @Synchronized
    fun initializing(): State = advance(45, "Загрузка игрового мира")

    @Synchronized
    fun initialized(): State = advance(70, "Загрузка игрового мира")

    @Synchronized
    fun connection(stage: ClientConnectionController.Stage): State = when (stage) {
        ClientConnectionController.Stage.CONNECTING ->
            advance(85, "Соединение с клиентом ACME STUDIO")
        ClientConnectionController.Stage.AUTHENTICATING ->
            advance(90, "Авторизация соединения")
        ClientConnectionController.Stage.JOINING ->
            advance(96, "Вход на сервер")
        ClientConnectionController.Stage.CONNECTED ->
            advance(100, "Подключение завершено")
        // These stages keep the current progress unchanged.
        ClientConnectionController.Stage.LOADING,
        ClientConnectionController.Stage.FAILED -> state
    }

    @Synchronized
    fun engineReady(): State = advance(80, "Игровой клиент готов")

    /**
     * Callers must hold the instance lock. An equal percent keeps the old phase, so a second call
     * at 70 does not relabel.
     */
    private fun advance(percent: Int, phase: String): State {
        if (percent > state.percent) {
            state = State(percent.coerceIn(0, 100), phase)
        }
        return state
    }
}
