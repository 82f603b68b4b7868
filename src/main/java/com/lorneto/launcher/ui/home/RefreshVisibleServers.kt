package com.lorneto.launcher.ui.home

// Refreshes the status of at most six distinct keys that match an enabled server.
internal suspend fun HomeViewModel.loadVisibleStatuses(keys: List<String>) {
    // Duplicates are dropped before take(6), so ["a","a","b"] refreshes a and b.
    keys.distinct().take(6).forEach { key ->
        val server = uiState.value.servers.firstOrNull { it.enabled && it.key == key } ?: return@forEach
        refreshStatus(server)
    }
}
