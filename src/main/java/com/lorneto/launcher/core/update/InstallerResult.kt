/*
 * Defines the outcomes of an attempt to install a launcher update. Each outcome carries a
 * user-facing Russian message for the UI to show.
 */
package com.lorneto.launcher.core.update

/**
 * The message string is for display only. Code that needs to tell outcomes apart should compare
 * the enum constants, not the text.
 */
enum class InstallerResult(val message: String) {
    STARTED("Открыт системный установщик Android"),
    MISSING("Сначала скачайте обновление лаунчера"),
    CORRUPT("Файл APK повреждён. Скачайте обновление заново"),
    WRONG_PACKAGE("APK не соответствует пакету или версии Yankyzz Launcher"),
    SOURCE_DISABLED("Разрешите установку из этого источника в настройках Android, затем вернитесь и нажмите «Установить» снова"),
    UNAVAILABLE("Системный установщик или настройки недоступны"),
    FAILED("Не удалось открыть установку обновления")
}
