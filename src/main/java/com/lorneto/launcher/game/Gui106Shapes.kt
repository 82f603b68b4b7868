/*
 * Keeps a fixed set of seven shape names treated as supported.
 */
package com.lorneto.launcher.game

object Gui106Shapes { val supported = setOf("bg_button_apply", "bg_button_cancel_actual_style", "bg_button_red_cr5_t1_white", "bg_button_blue_cr5_t1_white", "square_red_header", "bg_rectangle_gray_crb12", "bg_donate_tile_blue") }
