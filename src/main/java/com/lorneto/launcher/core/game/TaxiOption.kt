package com.lorneto.launcher.core.game

/** A field in the taxi-customer destination form. */
enum class TaxiOption { COMPANY, RATE, PAYMENT }
