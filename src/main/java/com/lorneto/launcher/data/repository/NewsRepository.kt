/*
 * News source contract; by default refreshNews just calls loadNews and newsError is null, so
 * implementations need only loadNews.
 */
package com.lorneto.launcher.data.repository

import com.lorneto.launcher.data.model.NewsItem

interface NewsRepository {
    suspend fun loadNews(): List<NewsItem>

    suspend fun refreshNews(): List<NewsItem> = loadNews()

    val newsError: String?
        get() = null
}
