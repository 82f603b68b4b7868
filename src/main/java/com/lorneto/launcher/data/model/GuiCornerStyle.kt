/*
 * Offers two corner style options: CLASSIC or ROUNDED.
 */
package com.lorneto.launcher.data.model

enum class GuiCornerStyle { CLASSIC, ROUNDED }
