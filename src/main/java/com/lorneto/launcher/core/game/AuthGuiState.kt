package com.lorneto.launcher.core.game

// Snapshot of the current auth dialog screen.
data class AuthGuiState(
    val registration: Boolean,
    val stage: AuthStage,
    val hasMail: Boolean = false,
    val male: Boolean = true,
    val pending: Boolean = false,
    val message: String? = null,
    val revision: Int = 0,
)
