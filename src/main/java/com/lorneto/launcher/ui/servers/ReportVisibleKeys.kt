package com.lorneto.launcher.ui.servers

import com.lorneto.launcher.data.model.ServerDefinition

// Reports the keys of the servers currently shown on screen.
internal suspend fun reportVisibleKeys(onVisible: (List<String>) -> Unit, visible: List<ServerDefinition>) {
    // Keys keep the order of visible, and an empty list still calls onVisible with an empty list.
    onVisible(visible.map { it.key })
}
