/*
 * Holds one donate content entry by id, title and image string.
 */
package com.lorneto.launcher.core.game

data class DonateContent(val id: Int, val title: String, val image: String)
