/*
 * Sealed interface exposing revision, screen, optional pending value and message.
 */
package com.lorneto.launcher.core.game

sealed interface DonorGuiState {
    val revision: Int
    val screen: Int
    val pending: Int?
    val message: String?
}
