/*
 * Holds one news entry, in which the image, the link and pinning are optional.
 */
package com.lorneto.launcher.data.model

data class NewsItem(
    val id: String,
    val title: String,
    val description: String,
    val date: String,
    val imageUrl: String = "",
    val url: String = "",
    val pinned: Boolean = false
)
