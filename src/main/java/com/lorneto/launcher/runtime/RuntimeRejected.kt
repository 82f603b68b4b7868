/*
 * Exception carrying a RuntimeReason, with the reason's name as its message.
 */
package com.lorneto.launcher.runtime

internal class RuntimeRejected(
    val reason: RuntimeReason,
) : Exception(reason.name)
