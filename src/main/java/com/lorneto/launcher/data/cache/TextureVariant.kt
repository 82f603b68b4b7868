/*
 * The two texture variants TextureVariantSelector can return.
 */
package com.lorneto.launcher.data.cache

enum class TextureVariant { ASTC, ETC2 }
