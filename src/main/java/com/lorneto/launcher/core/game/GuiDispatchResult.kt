package com.lorneto.launcher.core.game

/**
 * Three possible outcomes of dispatching a GUI action: cancelled, rejected or accepted.
 */
enum class GuiDispatchResult {
    CANCELLED,
    REJECTED,
    ACCEPTED,
}
