/*
 * Fixed set of pages, each carrying a Russian display title; ordinal and values() follow the
 * declaration order below.
 */
package com.lorneto.launcher.core.game

enum class FamilyPage(val title: String) {
    HOME("Обзор"),
    MEMBERS("Участники"),
    CARS("Автопарк"),
    RANKS("Ранги"),
    NOTICES("Объявления"),
    RATING("Рейтинг"),
    UPGRADES("Улучшения"),
    SHOP("Магазин"),
    TOKENS("Токены"),
    COLORS("Цвет семьи"),
    MEMBER("Участник"),
    CAR("Автомобиль"),
    QUESTS("Задания"),
    TOP_REWARDS("Награды рейтинга");
}
