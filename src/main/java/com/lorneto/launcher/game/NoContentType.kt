/*
 * A content-type function that ignores its item and always returns null.
 */
package com.lorneto.launcher.game

import kotlin.jvm.functions.Function1

object NoContentType :
    Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
