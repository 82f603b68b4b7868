/*
 * Lists the steps an auth dialog can show, used as AuthGuiState.stage.
 */
package com.lorneto.launcher.core.game

enum class AuthStage { PASSWORD, LOGIN, INVITE, SEX, SKIN, RECOVERY_CODE, NEW_PASSWORD, PIN, AUTHENTICATOR }
