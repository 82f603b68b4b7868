/*
 * Models tuning-screen commands as a closed set: data classes carry arguments for wheel, paint,
 * purchase and install, and singletons stand for actions without arguments, so a when over them
 * can be exhaustive.
 */
package com.lorneto.launcher.core.game

/** An action on the vehicle tuning screen, either a preview or a confirmed change. */
sealed interface TuningAction {
    /**
     * With preview left at its default of false, a Wheel is a confirmed change.
     */
    data class Wheel(
        val selector: Int,
        val value: Int,
        val preview: Boolean = false,
    ) : TuningAction

    /**
     * Alpha defaults to 255 and preview to false, so a call that gives only selector and colour
     * makes a confirmed change.
     */
    data class Paint(
        val selector: Int,
        val red: Int,
        val green: Int,
        val blue: Int,
        val alpha: Int = 255,
        val preview: Boolean = false,
    ) : TuningAction

    data class BuyPart(val id: Int) : TuningAction

    data class Install(val id: Int, val remove: Boolean = false) : TuningAction

    data object ResetPreview : TuningAction

    data object RemoveVinyl : TuningAction

    data object Repair : TuningAction

    data object Refresh : TuningAction

    data object Close : TuningAction

    data object FocusVehicle : TuningAction
}
