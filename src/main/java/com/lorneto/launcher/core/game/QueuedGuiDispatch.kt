package com.lorneto.launcher.core.game

/** Sends a GUI request only while it is still current and reports why it was not sent. */
internal object QueuedGuiDispatch {
    fun attempt(isCurrent: () -> Boolean, send: () -> Boolean, onNotSent: () -> Unit): GuiDispatchResult {
        val result = when {
            // Staleness is checked before send, so an outdated request is never sent; onNotSent
            // runs for both failures.
            !isCurrent() -> GuiDispatchResult.CANCELLED
            !send() -> GuiDispatchResult.REJECTED
            else -> GuiDispatchResult.ACCEPTED
        }
        if (result != GuiDispatchResult.ACCEPTED) onNotSent()
        return result
    }
}
