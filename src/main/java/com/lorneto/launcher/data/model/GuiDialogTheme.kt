/*
 * Lists the three color schemes a dialog style can choose from.
 */
package com.lorneto.launcher.data.model

enum class GuiDialogTheme { LIGHT, DARK, GLASS }
