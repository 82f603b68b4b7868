package com.lorneto.launcher.core.game

// One song slot on the audio menu.
data class AudioEntry(val slot: Int, val title: String, val price: Int)
