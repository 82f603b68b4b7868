package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.model.ConfigBundle

interface ConfigRepository {
    suspend fun load(): ConfigBundle

    /**
     * By default a refresh is just another load.
     */
    suspend fun refreshServers(): ConfigBundle = load()
}
