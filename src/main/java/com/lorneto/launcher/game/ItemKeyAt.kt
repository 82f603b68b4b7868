/*
 * Maps a list index to the key computed for the item stored there.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1

class ItemKeyAt(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
