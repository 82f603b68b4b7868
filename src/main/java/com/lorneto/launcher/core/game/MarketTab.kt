/*
 * Lists six market tabs, each with an integer wire code and a Russian title; the codes run 1 to 5,
 * then jump to 9.
 */
package com.lorneto.launcher.core.game

enum class MarketTab(val wire: Int, val title: String) {
    PROFILE(1, "Профиль"), MAIN(2, "Площадка"), HISTORY(3, "История"),
    FAVORITES(4, "Избранное"), OWN(5, "Мои лоты"), INVENTORY(9, "Продать")
}
