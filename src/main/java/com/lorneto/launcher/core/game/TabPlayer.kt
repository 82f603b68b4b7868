/*
 * One player-list row: id and nickname, with level and ping possibly null.
 */
package com.lorneto.launcher.core.game

data class TabPlayer(
    val id: Int,
    val nickname: String,
    val level: Int?,
    val ping: Int?,
)
