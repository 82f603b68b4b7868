package com.lorneto.launcher.data.local

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.emptyPreferences

/**
 * A corrupted file is replaced with empty preferences instead of failing every read.
 */
private val Context.yankyzzSettingsDataStore by preferencesDataStore(
    name = "yankyzz_settings",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)
