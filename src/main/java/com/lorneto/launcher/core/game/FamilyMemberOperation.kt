/*
 * Member actions, each pairing a display title with a type and value code.
 */
package com.lorneto.launcher.core.game

/**
 * Entries that share a type have different values, e.g. DEMOTE is 0/0 and PROMOTE is 0/1.
 */
enum class FamilyMemberOperation(val title: String, val type: Int, val value: Int) {
    DEMOTE("Понизить ранг", 0, 0),
    PROMOTE("Повысить ранг", 0, 1),
    REDUCE_MUTE("Снять 10 минут мута", 2, 0),
    INCREASE_MUTE("Выдать 10 минут мута", 2, 1),
    KICK("Исключить из семьи", 3, 0)
}
