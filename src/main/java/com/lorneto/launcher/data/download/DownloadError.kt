/*
 * Sorts download failures into fixed categories, each with a user-facing message and a flag saying
 * whether retrying makes sense; stored codes and thrown exceptions both map into it.
 */
package com.lorneto.launcher.data.download

import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

enum class DownloadError(
  val message: String,
  val retryable: Boolean = false,
) {
  NO_INTERNET("Нет подключения к интернету", retryable = true),
  TIMEOUT("Превышено время ожидания", retryable = true),
  DNS("Не удалось найти сервер", retryable = true),
  CONNECTION("Соединение прервано", retryable = true),
  NOT_FOUND("Файл не найден на сервере (404)"),
  SERVER("Ошибка сервера", retryable = true),
  HTTP("Сервер отклонил загрузку"),
  STORAGE("Недостаточно свободного места"),
  PERMISSION("Нет доступа к файлу"),
  INVALID_MANIFEST("Конфигурация загрузки повреждена"),
  CHECKSUM("Файл повреждён: контрольная сумма не совпадает"),
  SIZE("Файл повреждён: неверный размер"),
  TLS("Не удалось проверить защищённое соединение"),
  BUSY("Другая операция ещё завершается", retryable = true),
  CANCELLED("Загрузка отменена"),
  UNKNOWN("Не удалось выполнить операцию");

  companion object {
    /**
     * Matches by enum name, so a name stored elsewhere maps back to its entry; null or unknown
     * codes give UNKNOWN.
     */
    fun fromCode(code: String?): DownloadError = entries.firstOrNull { it.name == code } ?: UNKNOWN

    /**
     * The branch order matters because the specific IOException subclasses must come before the
     * generic IOException branch, or they would all fall into CONNECTION or STORAGE. For example,
     * an IOException whose message contains ENOSPC becomes STORAGE, and any other plain
     * IOException becomes CONNECTION.
     */
    fun fromException(error: Exception): DownloadError = when (error) {
      is DownloadException -> error.reason
      is SocketTimeoutException -> TIMEOUT
      is UnknownHostException -> DNS
      is SSLException -> TLS
      is SecurityException, is FileNotFoundException -> PERMISSION
      is IOException -> if (error.message?.contains("ENOSPC") == true) STORAGE else CONNECTION

      else -> UNKNOWN
    }
  }
}
