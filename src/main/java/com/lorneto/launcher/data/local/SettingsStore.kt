/*
 * Exposes launcher settings and read-announcement IDs from a Preferences DataStore as flows and
 * suspend reads, with suspend setters that each write one or more keys. A corrupted store file is
 * replaced with empty preferences, and I/O errors while reading also emit empty preferences, so
 * readers see defaults rather than failures. Every read maps raw keys onto LauncherSettings,
 * filling absent keys from defaults and clamping or normalizing values; some setters also clamp or
 * normalize before writing.
 */
package com.lorneto.launcher.data.local

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.lorneto.launcher.data.model.GameGraphicsSettings
import com.lorneto.launcher.data.model.LauncherSettings
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore instance for this file, which every SettingsStore reaches
 * through the application context.
 */
private val Context.yankyzzSettingsDataStore by preferencesDataStore(
    name = "yankyzz_settings",
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

class SettingsStore(context: Context) {
    private val dataStore = context.applicationContext.yankyzzSettingsDataStore

    // Only IOException is turned into empty preferences; other errors still reach collectors.
    private val preferences: Flow<Preferences> = dataStore.data
        .catch { throwable -> if (throwable is IOException) emit(emptyPreferences()) else throw throwable }

    val settings: Flow<LauncherSettings> = preferences.map { it.toLauncherSettings() }

    val readAnnouncementIds: Flow<Set<String>> = preferences.map { it[Keys.readAnnouncements] ?: emptySet() }

    suspend fun markAnnouncementsRead(ids: Set<String>) {
        // Blank IDs and IDs longer than 256 characters are dropped; if none remain, no write
        // happens.
        val sanitized = ids.filter { it.isNotBlank() && it.length <= 256 }.toSet()
        if (sanitized.isEmpty()) return
        // The union is computed inside edit, so concurrent marks are not lost and existing IDs are
        // kept.
        dataStore.edit { preferences ->
            preferences[Keys.readAnnouncements] = (preferences[Keys.readAnnouncements] ?: emptySet()) + sanitized
        }
    }

    // Takes the current snapshot once; the given defaults fill only keys that are absent.
    suspend fun read(defaults: LauncherSettings = LauncherSettings()): LauncherSettings =
        preferences.first().toLauncherSettings(defaults)

    suspend fun setSelectedServer(key: String?) {
        dataStore.edit { preferences ->
            if (key.isNullOrBlank()) preferences.remove(Keys.selectedServer) else preferences[Keys.selectedServer] = key
        }
    }

    suspend fun setAutoRefresh(value: Boolean) = dataStore.edit { it[Keys.autoRefresh] = value }
    // Stored intervals are clamped to 10–300 seconds, e.g. 5 becomes 10 and 600 becomes 300.
    suspend fun setRefreshInterval(seconds: Int) = dataStore.edit { it[Keys.refreshInterval] = seconds.coerceIn(10, 300) }
    suspend fun setAnimationsEnabled(value: Boolean) = dataStore.edit { it[Keys.animations] = value }
    suspend fun setAutumnLeavesEnabled(value: Boolean) = dataStore.edit { it[Keys.autumnLeaves] = value }
    suspend fun setSoundsEnabled(value: Boolean) = dataStore.edit { it[Keys.sounds] = value }
    suspend fun setLanguage(value: String) = dataStore.edit { it[Keys.language] = value }

    suspend fun setGraphics(value: GameGraphicsSettings) {
        // The value is normalized once before the edit, so all five keys are written from the same
        // adjusted settings.
        val normalized = value.normalized()
        dataStore.edit {
            it[Keys.resolution] = normalized.resolutionPercent
            it[Keys.fps] = normalized.fpsLimit
            it[Keys.shadows] = normalized.shadows
            it[Keys.reflections] = normalized.reflections
            it[Keys.water] = normalized.water
        }
    }

    // Clearing removes every key, including read announcement IDs, so later reads fall back to
    // defaults.
    suspend fun reset() = dataStore.edit { it.clear() }

    private fun Preferences.toLauncherSettings(defaults: LauncherSettings = LauncherSettings()): LauncherSettings = LauncherSettings(
        selectedServerKey = this[Keys.selectedServer],
        autoRefresh = this[Keys.autoRefresh] ?: defaults.autoRefresh,
        refreshIntervalSeconds = (this[Keys.refreshInterval] ?: defaults.refreshIntervalSeconds).coerceIn(10, 300),
        animationsEnabled = this[Keys.animations] ?: defaults.animationsEnabled,
        autumnLeavesEnabled = this[Keys.autumnLeaves] ?: defaults.autumnLeavesEnabled,
        soundsEnabled = this[Keys.sounds] ?: defaults.soundsEnabled,
        language = this[Keys.language] ?: defaults.language,
        graphics = GameGraphicsSettings(
            resolutionPercent = this[Keys.resolution] ?: defaults.graphics.resolutionPercent,
            fpsLimit = this[Keys.fps] ?: defaults.graphics.fpsLimit,
            shadows = this[Keys.shadows] ?: defaults.graphics.shadows,
            reflections = this[Keys.reflections] ?: defaults.graphics.reflections,
            water = this[Keys.water] ?: defaults.graphics.water,
        ).normalized(),
    )

    // Key names are the identifiers stored on disk; renaming one orphans the value saved under the
    // old name.
    private object Keys {
        val selectedServer = stringPreferencesKey("selected_server")
        val autoRefresh = booleanPreferencesKey("auto_refresh")
        val refreshInterval = intPreferencesKey("refresh_interval_seconds")
        val animations = booleanPreferencesKey("animations_enabled")
        val autumnLeaves = booleanPreferencesKey("autumn_leaves_enabled")
        val sounds = booleanPreferencesKey("sounds_enabled")
        val language = stringPreferencesKey("language")
        val resolution = intPreferencesKey("graphics_resolution_percent")
        val fps = intPreferencesKey("graphics_fps_limit")
        val shadows = booleanPreferencesKey("graphics_shadows")
        val reflections = booleanPreferencesKey("graphics_reflections")
        val water = booleanPreferencesKey("graphics_water")
        val readAnnouncements = stringSetPreferencesKey("read_announcement_ids")
    }
}
