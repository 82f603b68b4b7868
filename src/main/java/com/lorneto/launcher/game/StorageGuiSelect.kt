/*
 * Adapts a storage selection handler into a plain function object. It captures the GUI state and
 * three mutable states: the selected source pair, the destination index and the quantity text.
 * Each call with an area and entry forwards all of these to storageGuiScreenSelect.
 */
package com.lorneto.launcher.game

import androidx.compose.runtime.MutableState
import com.lorneto.launcher.core.game.StorageArea
import com.lorneto.launcher.core.game.StorageEntry
import com.lorneto.launcher.core.game.StorageGuiState
import kotlin.Pair

internal class StorageGuiSelect(
    private val state: StorageGuiState,
    private val sourceDelegate: MutableState<Pair<StorageArea, StorageEntry>?>,
    private val destinationDelegate: MutableState<Int?>,
    private val quantityInputDelegate: MutableState<String>
) : (StorageArea, StorageEntry) -> Unit {
    override fun invoke(area: StorageArea, entry: StorageEntry) {
        storageGuiScreenSelect(
            state,
            sourceDelegate,
            destinationDelegate,
            quantityInputDelegate,
            area,
            entry
        )
    }
}
