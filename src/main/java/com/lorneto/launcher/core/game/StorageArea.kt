/*
 * Names the three storage areas that a StorageAction can refer to.
 */
package com.lorneto.launcher.core.game

enum class StorageArea { INVENTORY, EQUIPMENT, TRUNK }
