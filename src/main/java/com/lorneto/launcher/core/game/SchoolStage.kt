/*
 * Names four stages, declared in order from SELECT through to RESULT.
 */
package com.lorneto.launcher.core.game

enum class SchoolStage {
    SELECT,
    INTRO,
    QUESTION,
    RESULT,
}
