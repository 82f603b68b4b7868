/*
 * Pairs a case title with an optional drawable resource.
 */
package com.lorneto.launcher.game

data class CaseArtwork(val title: String, val image: Int?)
