/*
 * Lists the three ways a nickname can fail validation.
 */
package com.lorneto.launcher.core.validation

enum class NicknameError { EMPTY, TOO_LONG, FORMAT }
