/*
 * Holds a name, id and prompt-hiding flag for screen 40, with revision, pending and message
 * defaulted.
 */
package com.lorneto.launcher.core.game

data class WoundState(val attacker: String, val attackerId: Int, val hidePrompt: Boolean, override val pending: Int? = null, override val revision: Int = 0, override val message: String? = null) : DonorGuiState { override val screen: Int = 40 }
