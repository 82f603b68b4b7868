/*
 * Translates short string names into compiled Android resource IDs, so code that holds only a name
 * such as "ic_heart" can reach the matching drawable or font. Both tables are read-only maps built
 * once, when the object is first accessed, and they hold only the integer IDs from the generated R
 * class. Turning an ID into an actual Drawable or Typeface still needs a Resources or Context call
 * made elsewhere. A name missing from a table makes get return null, so callers must handle a miss
 * themselves because no default is supplied. Most names are the resource name with its prefix
 * removed, but a few are not.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.R

/**
 * Being a Kotlin object, it has a single instance whose properties are initialised by JVM class
 * initialisation on first use. Nothing in it writes to either map after that, so every lookup sees
 * the same contents for the life of the process.
 */
object Visual03Resources {
    /**
     * Keys are the lookup names and values are R.drawable IDs. mapOf keeps the listed order when
     * iterated, and a repeated key would silently replace the earlier pair, so any added entry
     * needs a name not already used. Usually the key is the resource name without its "visual03_"
     * or "client_" prefix: "ic_heart" gives visual03_ic_heart and "img_bus" gives client_img_bus.
     * Three entries break that pattern. "ic_close_new" gives donate_donor_ic_close_new,
     * "bg_rectangle_black73_cr5" gives gui106_diner_total and "bg_rectangle_orange_hgr_crt10_1"
     * gives gui106_diner_header. A resource ID therefore cannot be found by adding a prefix to a
     * key, only by looking the key up here. Because each value names an R field directly, deleting
     * or renaming a drawable file makes this file fail to compile, instead of showing up later as
     * a null lookup.
     */
    val drawables = mapOf(
        "bg_bp_rewards" to R.drawable.visual03_bg_bp_rewards,
        "bg_button_apply" to R.drawable.visual03_bg_button_apply,
        "bg_button_cancel_actual_style" to R.drawable.visual03_bg_button_cancel_actual_style,
        "bg_button_gray" to R.drawable.visual03_bg_button_gray,
        "bg_button_green" to R.drawable.visual03_bg_button_green,
        "bg_button_red" to R.drawable.visual03_bg_button_red,
        "bg_button_red_unfilled" to R.drawable.visual03_bg_button_red_unfilled,
        "bg_circular_stripes" to R.drawable.client_bg_circular_stripes,
        "bg_families_main_item" to R.drawable.client_bg_families_main_item,
        "bg_families_main_item_little" to R.drawable.client_bg_families_main_item_little,
        "bg_families_shop_inactive_item" to R.drawable.client_bg_families_shop_inactive_item,
        "bg_families_top_dialog_buy_token" to R.drawable.client_bg_families_top_dialog_buy_token,
        "bg_lbutton_down_selected" to R.drawable.visual03_bg_lbutton_down_selected,
        "bg_lbutton_down_unselected" to R.drawable.visual03_bg_lbutton_down_unselected,
        "bg_lbutton_up_selected" to R.drawable.visual03_bg_lbutton_up_selected,
        "bg_lbutton_up_unselected" to R.drawable.visual03_bg_lbutton_up_unselected,
        "bg_nomera" to R.drawable.client_bg_nomera,
        "bg_oval_gradient" to R.drawable.client_bg_oval_gradient,
        "bg_progressbar_custom" to R.drawable.visual03_bg_progressbar_custom,
        "bg_rbutton_down_selected" to R.drawable.visual03_bg_rbutton_down_selected,
        "bg_rbutton_down_unselected" to R.drawable.visual03_bg_rbutton_down_unselected,
        "bg_rbutton_up_selected" to R.drawable.visual03_bg_rbutton_up_selected,
        "bg_rbutton_up_unselected" to R.drawable.visual03_bg_rbutton_up_unselected,
        "bg_rectangle_black45_cr8" to R.drawable.visual03_bg_rectangle_black45_cr8,
        "bg_rectangle_black50_cr5_t1_orange" to R.drawable.visual03_bg_rectangle_black50_cr5_t1_orange,
        "bg_rectangle_black53_cr4" to R.drawable.visual03_bg_rectangle_black53_cr4,
        "bg_rectangle_black65_cr4" to R.drawable.visual03_bg_rectangle_black65_cr4,
        "bg_rectangle_black73_47_cr10" to R.drawable.visual03_bg_rectangle_black73_47_cr10,
        "bg_rectangle_black73_47_crb10" to R.drawable.visual03_bg_rectangle_black73_47_crb10,
        "bg_rectangle_black73_cr5" to R.drawable.gui106_diner_total,
        "bg_rectangle_black_orange_small_dgr" to R.drawable.visual03_bg_rectangle_black_orange_small_dgr,
        "bg_rectangle_gray_crb12" to R.drawable.visual03_bg_rectangle_gray_crb12,
        "bg_rectangle_orange_hgr_cr20" to R.drawable.visual03_bg_rectangle_orange_hgr_cr20,
        "bg_rectangle_orange_hgr_cr4_1" to R.drawable.visual03_bg_rectangle_orange_hgr_cr4_1,
        "bg_rectangle_orange_hgr_cr5" to R.drawable.visual03_bg_rectangle_orange_hgr_cr5,
        "bg_rectangle_orange_hgr_crt10_1" to R.drawable.gui106_diner_header,
        "bg_rectangle_transparent_cr10_t8_red" to R.drawable.visual03_bg_rectangle_transparent_cr10_t8_red,
        "bg_rectangle_transparent_cr8_t5_orange" to R.drawable.visual03_bg_rectangle_transparent_cr8_t5_orange,
        "bg_top_left_red_mask" to R.drawable.client_bg_top_left_red_mask,
        "bg_wound_system_ellipse" to R.drawable.client_bg_wound_system_ellipse,
        "ic_acces" to R.drawable.visual03_ic_acces,
        "ic_all" to R.drawable.visual03_ic_all,
        "ic_arrow_in_rectangle" to R.drawable.client_ic_arrow_in_rectangle,
        "ic_purchase" to R.drawable.client_ic_purchase,
        "ic_audio_exp" to R.drawable.client_ic_audio_exp,
        "ic_auto" to R.drawable.visual03_ic_auto,
        "ic_box_red" to R.drawable.client_ic_box_red,
        "ic_calendar" to R.drawable.client_ic_calendar,
        "ic_check_correct" to R.drawable.visual03_ic_check_correct,
        "ic_circle_red_update" to R.drawable.visual03_ic_circle_red_update,
        "ic_close_in_red_oval" to R.drawable.client_ic_close_in_red_oval,
        "ic_close_new" to R.drawable.donate_donor_ic_close_new,
        "ic_close_old" to R.drawable.client_ic_close_old,
        "ic_close_rounded" to R.drawable.visual03_ic_close_rounded,
        "ic_close_single" to R.drawable.client_ic_close_single,
        "ic_currency" to R.drawable.visual03_ic_currency,
        "ic_else" to R.drawable.visual03_ic_else,
        "ic_exit" to R.drawable.client_ic_exit,
        "ic_exit_red" to R.drawable.client_ic_exit_red,
        "ic_exit_red_s25" to R.drawable.visual03_ic_exit_red_s25,
        "ic_exit_white" to R.drawable.client_ic_exit_white,
        "ic_exit_white_s20" to R.drawable.visual03_ic_exit_white_s20,
        "ic_family_in_bracket" to R.drawable.client_ic_family_in_bracket,
        "ic_fractions_and_family_settings" to R.drawable.visual03_ic_fractions_and_family_settings,
        "ic_heart" to R.drawable.visual03_ic_heart,
        "ic_history" to R.drawable.visual03_ic_history,
        "ic_home" to R.drawable.visual03_ic_home,
        "ic_jail" to R.drawable.visual03_ic_jail,
        "ic_kick" to R.drawable.visual03_ic_kick,
        "ic_list" to R.drawable.visual03_ic_list,
        "ic_lock_color" to R.drawable.client_ic_lock_color,
        "ic_money_star_2" to R.drawable.client_ic_money_star_2,
        "ic_mute" to R.drawable.visual03_ic_mute,
        "ic_notification_old" to R.drawable.client_ic_notification_old,
        "ic_notification_old_w22_h24" to R.drawable.visual03_ic_notification_old_w22_h24,
        "ic_pause_gradient" to R.drawable.client_ic_pause_gradient,
        "ic_player_info_armor" to R.drawable.visual03_ic_player_info_armor,
        "ic_player_info_create_form" to R.drawable.visual03_ic_player_info_create_form,
        "ic_player_info_hp" to R.drawable.visual03_ic_player_info_hp,
        "ic_player_info_level" to R.drawable.visual03_ic_player_info_level,
        "ic_player_info_money" to R.drawable.visual03_ic_player_info_money,
        "ic_player_info_ping" to R.drawable.visual03_ic_player_info_ping,
        "ic_player_info_speed" to R.drawable.visual03_ic_player_info_speed,
        "ic_player_info_transport" to R.drawable.visual03_ic_player_info_transport,
        "ic_player_info_transport_strength" to R.drawable.visual03_ic_player_info_transport_strength,
        "ic_players" to R.drawable.client_ic_players,
        "ic_refresh" to R.drawable.visual03_ic_refresh,
        "ic_reward" to R.drawable.visual03_ic_reward,
        "ic_search_1" to R.drawable.client_ic_search_1,
        "ic_shopping_bag" to R.drawable.visual03_ic_shopping_bag,
        "ic_single_arrow_left" to R.drawable.visual03_ic_single_arrow_left,
        "ic_single_arrow_right" to R.drawable.visual03_ic_single_arrow_right,
        "ic_skins" to R.drawable.visual03_ic_skins,
        "ic_slap" to R.drawable.visual03_ic_slap,
        "ic_sort_filter" to R.drawable.visual03_ic_sort_filter,
        "ic_sort_filter_inverce" to R.drawable.visual03_ic_sort_filter_inverce,
        "ic_taxi_element_active" to R.drawable.client_ic_taxi_element_active,
        "ic_taxi_element_inactive" to R.drawable.client_ic_taxi_element_inactive,
        "ic_user" to R.drawable.visual03_ic_user,
        "ic_vip" to R.drawable.visual03_ic_vip,
        "ic_warn" to R.drawable.visual03_ic_warn,
        "img_bus" to R.drawable.client_img_bus,
        "img_car" to R.drawable.client_img_car,
        "img_car_blue" to R.drawable.client_img_car_blue,
        "img_card" to R.drawable.client_img_card,
        "img_cargo_trunk" to R.drawable.client_img_cargo_trunk,
        "img_emoji_crying" to R.drawable.client_img_emoji_crying,
        "img_emoji_positive" to R.drawable.client_img_emoji_positive,
        "img_exp" to R.drawable.client_img_exp,
        "img_info_book" to R.drawable.client_img_info_book,
        "img_money" to R.drawable.client_img_money,
        "img_moto" to R.drawable.client_img_moto,
        "img_rating" to R.drawable.client_img_rating,
        "img_ship" to R.drawable.client_img_ship,
        "img_shop" to R.drawable.client_img_shop,
        "img_top_old" to R.drawable.client_img_top_old,
        "img_top_old_s24" to R.drawable.visual03_img_top_old_s24,
        "img_wound_system_smile_res" to R.drawable.client_img_wound_system_smile_res,
        "repeat_icon" to R.drawable.visual03_repeat_icon,
        "repeat_svg" to R.drawable.client_repeat_svg,
        "tuning_bg_black_button_back" to R.drawable.visual03_tuning_bg_black_button_back,
        "tuning_bg_button_back" to R.drawable.visual03_tuning_bg_button_back,
        "tuning_bg_clickable_title_tuning" to R.drawable.visual03_tuning_bg_clickable_title_tuning,
        "tuning_bg_detail_check" to R.drawable.client_tuning_bg_detail_check,
        "tuning_bg_detail_not_check" to R.drawable.client_tuning_bg_detail_not_check,
        "tuning_bg_money" to R.drawable.client_tuning_bg_money,
        "tuning_bg_title_type_tuning" to R.drawable.visual03_tuning_bg_title_type_tuning,
        "tuning_button_reset" to R.drawable.client_tuning_button_reset,
        "tuning_title_car_gradient" to R.drawable.visual03_tuning_title_car_gradient,
        "tuning_view_car_res" to R.drawable.client_tuning_view_car_res,
    )
    /**
     * Font IDs are kept in a separate map from drawables, so the same string could appear in both
     * tables without the two entries clashing. Here "nomera_regular" gives
     * R.font.visual03_nomera_regular, which follows the prefix-stripping rule. The drawable key
     * "bg_nomera" is a separate entry in the other table and is not linked to this one. A caller
     * asking this map for any other name gets null.
     */
    val fonts = mapOf(
        "nomera_regular" to R.font.visual03_nomera_regular,
    )
}
