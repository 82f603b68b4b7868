/*
 * Maps numeric case ids to titles and optional artwork.
 */
@file:JvmName("CaseArtworkKt")

package com.lorneto.launcher.game

import com.lorneto.launcher.R

/**
 * Ids 6 to 11 have no image, and ids 12 to 19 get generated titles such as "Кейс №12" with no
 * image; the ranges do not overlap, so the sum adds entries.
 */
val caseArtwork = mapOf(
    1 to CaseArtwork("ЕЖЕДНЕВНЫЙ КЕЙС", R.drawable.client_img_case_daily),
    2 to CaseArtwork("КЕЙС БОМЖА", R.drawable.client_img_case_bomj),
    3 to CaseArtwork("СТАНДАРТНЫЙ КЕЙС", R.drawable.client_img_case_standart),
    4 to CaseArtwork("АВТО-КЕЙС 2.0", R.drawable.client_img_case_auto),
    5 to CaseArtwork("Особый кейс", R.drawable.client_img_case_special),
    6 to CaseArtwork("КЕЙС: К ВЕРШИНАМ", null),
    7 to CaseArtwork("КЕЙС: ОБЛАСТЬ ТЬМЫ", null),
    8 to CaseArtwork("КЕЙС: ДРАЙВ", null),
    9 to CaseArtwork("КЕЙС: ВЕСЕННИЙ", null),
    10 to CaseArtwork("КЕЙС: БЛИЦ", null),
    11 to CaseArtwork("КЕЙС: ДЕЛО №5", null),
) + (12..19).associateWith { CaseArtwork("Кейс №$it", null) }
