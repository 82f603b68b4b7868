/*
 * Checks a nickname and returns the first rule it breaks, or null when it passes.
 */
package com.lorneto.launcher.core.validation

object NicknameValidator {
    const val MAX_LENGTH = 24
    private val pattern = Regex("[A-Z][a-z]+_[A-Z][a-z]+")

    fun validate(value: String): NicknameError? =
        when {
            value.isBlank() -> NicknameError.EMPTY
            value.length > MAX_LENGTH -> NicknameError.TOO_LONG
            // The whole string must fit, so Abc_Def passes but abc_def or Abc_Def2 fail.
            !pattern.matches(value) -> NicknameError.FORMAT
            else -> null
        }
}
