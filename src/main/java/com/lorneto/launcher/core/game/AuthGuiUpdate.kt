package com.lorneto.launcher.core.game

import org.json.JSONObject

// New auth dialog state together with its reply messages.
data class AuthGuiUpdate(val state: AuthGuiState?, val replies: List<JSONObject> = emptyList())
