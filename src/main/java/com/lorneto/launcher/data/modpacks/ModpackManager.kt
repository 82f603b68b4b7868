package com.lorneto.launcher.data.modpacks

private const val DEFAULT_CATALOG = "https://cdn.launcher.example/client/sborka.json"
