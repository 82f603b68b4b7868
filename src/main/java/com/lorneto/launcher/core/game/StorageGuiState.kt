/*
 * Immutable storage screen state: inventory, equipment and trunk entries with slot counts,
 * nullable weight limits, an optional action, and snapshot/refresh flags, plus the revision,
 * pending and message values required by DonorGuiState.
 */
package com.lorneto.launcher.core.game

data class StorageGuiState(
    val slots: Int,
    val trunkSlots: Int,
    val inventory: List<StorageEntry>,
    val equipment: List<StorageEntry>,
    val trunk: List<StorageEntry>,
    val maxWeight: Int?,
    val trunkMaxWeight: Int?,
    val action: StorageAction? = null,
    val needsSnapshot: Boolean = false,
    val refreshRequested: Boolean = false,
    override val revision: Int = 0,
    override val pending: Int? = null,
    override val message: String? = null,
) : DonorGuiState {
    /**
     * Fixed at 34 for every instance, whatever the constructor arguments.
     */
    override val screen: Int = 34
}
