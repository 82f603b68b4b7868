/*
 * Resolves artwork names, given with or without a .png or .webp extension, to Android drawable
 * resource IDs bundled in the app. A single object holds a fixed table from names to IDs. Its
 * lookup strips the extension before reading that table and returns null for any name the table
 * does not hold. The table is the only state and is declared as a read-only Map. A returned ID
 * still has to be turned into an image through Android resources.
 */
package com.lorneto.launcher.game

import com.lorneto.launcher.R

/**
 * As a Kotlin object, it is created once, on first access. The table below is built at that point
 * and shared from then on. Names cannot be registered at runtime, so a new image needs both a
 * drawable resource and an entry here.
 */
object DonateArtworkResources {
    /**
     * Keys are bare names with no extension and no resource prefix, and they are matched
     * case-sensitively. Values come from two resource prefix families, client_ and donate_donor_,
     * and each key drops whichever prefix applies. For example, "ic_plus" yields
     * donate_donor_ic_plus while "ic_plus_red" yields client_ic_plus_red. Keys cannot always be
     * derived from the resource name, since "img_gold_vip" maps to client_donate_vip_gold. If the
     * same key were listed twice, mapOf would keep the later pair and silently drop the earlier
     * one, so check a new key against the existing ones.
     */
    val drawables: Map<String, Int> = mapOf(
        "add_car_slot" to R.drawable.client_add_car_slot,
        "add_house_slot" to R.drawable.client_add_house_slot,
        "ask_icon" to R.drawable.client_ask_icon,
        "auto_econom" to R.drawable.client_auto_econom,
        "auto_gruz" to R.drawable.client_auto_gruz,
        "auto_middle" to R.drawable.client_auto_middle,
        "auto_moto" to R.drawable.client_auto_moto,
        "auto_premium" to R.drawable.client_auto_premium,
        "auto_unique" to R.drawable.client_auto_unique,
        "auto_yacht" to R.drawable.client_auto_yacht,
        "bg_border_active_button" to R.drawable.client_bg_border_active_button,
        "bg_border_inactive_button" to R.drawable.client_bg_border_inactive_button,
        "bg_bp_item" to R.drawable.donate_donor_bg_bp_item,
        "bg_button_blue_cr5_t1_white" to R.drawable.donate_donor_bg_button_blue_cr5_t1_white,
        "bg_button_gray_cr5_t1_white" to R.drawable.donate_donor_bg_button_gray_cr5_t1_white,
        "bg_button_red_cr5_t1_white" to R.drawable.donate_donor_bg_button_red_cr5_t1_white,
        "bg_donate_tile_blue" to R.drawable.donate_donor_bg_donate_tile_blue,
        "bg_oval_gray" to R.drawable.donate_donor_bg_oval_gray,
        "bg_oval_yellow" to R.drawable.donate_donor_bg_oval_yellow,
        "bg_progressbar_custom" to R.drawable.donate_donor_bg_progressbar_custom,
        "bg_rectangle_blue_cr13" to R.drawable.donate_donor_bg_rectangle_blue_cr13,
        "bg_rectangle_blue_cr5" to R.drawable.donate_donor_bg_rectangle_blue_cr5,
        "bg_rectangle_blue_crb15" to R.drawable.donate_donor_bg_rectangle_blue_crb15,
        "bg_rectangle_blue_crbr5" to R.drawable.donate_donor_bg_rectangle_blue_crbr5,
        "bg_rectangle_dark_gray_cr12" to R.drawable.donate_donor_bg_rectangle_dark_gray_cr12,
        "bg_rectangle_gray_cr13" to R.drawable.donate_donor_bg_rectangle_gray_cr13,
        "bg_rectangle_gray_cr5_t1_white_gradient" to R.drawable.donate_donor_bg_rectangle_gray_cr5_t1_white_gradient,
        "bg_rectangle_gray_cr8" to R.drawable.donate_donor_bg_rectangle_gray_cr8,
        "bg_rectangle_gray_crbl5" to R.drawable.donate_donor_bg_rectangle_gray_crbl5,
        "bg_rectangle_green_cr4" to R.drawable.donate_donor_bg_rectangle_green_cr4,
        "bg_rectangle_orange_hgr_cr4_1" to R.drawable.donate_donor_bg_rectangle_orange_hgr_cr4_1,
        "bg_rectangle_red_cr2" to R.drawable.donate_donor_bg_rectangle_red_cr2,
        "bg_rectangle_red_cr5" to R.drawable.donate_donor_bg_rectangle_red_cr5,
        "bg_rectangle_red_crt3" to R.drawable.donate_donor_bg_rectangle_red_crt3,
        "bg_rectangle_white_crb3" to R.drawable.donate_donor_bg_rectangle_white_crb3,
        "bg_rectangle_yellow_cr15" to R.drawable.donate_donor_bg_rectangle_yellow_cr15,
        "bg_rectangle_yellow_cr2" to R.drawable.donate_donor_bg_rectangle_yellow_cr2,
        "bg_rectangle_yellow_crt15" to R.drawable.donate_donor_bg_rectangle_yellow_crt15,
        "bg_rectangle_yellow_hgr_cr8" to R.drawable.donate_donor_bg_rectangle_yellow_hgr_cr8,
        "bg_scroll_thumb_yellow_white_hgr_cr4" to R.drawable.donate_donor_bg_scroll_thumb_yellow_white_hgr_cr4,
        "bg_scroll_track_black93_cr4" to R.drawable.donate_donor_bg_scroll_track_black93_cr4,
        "bg_scroll_track_yellow_horizontal" to R.drawable.donate_donor_bg_scroll_track_yellow_horizontal,
        "bg_solid_gray_crb7" to R.drawable.donate_donor_bg_solid_gray_crb7,
        "bg_solid_gray_crt7" to R.drawable.donate_donor_bg_solid_gray_crt7,
        "business" to R.drawable.client_business,
        "buy_car_number" to R.drawable.client_buy_car_number,
        "change_family" to R.drawable.client_change_family,
        "change_family_name" to R.drawable.client_change_family_name,
        "change_nickname" to R.drawable.client_change_nickname,
        "change_sex" to R.drawable.client_change_sex,
        "checkbox_red" to R.drawable.client_checkbox_red,
        "delete_warn" to R.drawable.client_delete_warn,
        "family_cars" to R.drawable.client_family_cars,
        "fast_health" to R.drawable.client_fast_health,
        "hw_daffna" to R.drawable.client_hw_daffna,
        "hw_fred" to R.drawable.client_hw_fred,
        "hw_kostyan" to R.drawable.client_hw_kostyan,
        "hw_kruger" to R.drawable.client_hw_kruger,
        "hw_scream" to R.drawable.client_hw_scream,
        "hw_smile" to R.drawable.client_hw_smile,
        "hw_witch" to R.drawable.client_hw_witch,
        "ic_audio_system" to R.drawable.donate_donor_ic_audio_system,
        "ic_basket" to R.drawable.client_ic_basket,
        "ic_basket_small" to R.drawable.donate_donor_ic_basket_small,
        "ic_check" to R.drawable.client_ic_check,
        "ic_close_new" to R.drawable.donate_donor_ic_close_new,
        "ic_close_old" to R.drawable.client_ic_close_old,
        "ic_discount" to R.drawable.client_ic_discount,
        "ic_discount_s24" to R.drawable.donate_donor_ic_discount_s24,
        "ic_exit" to R.drawable.client_ic_exit,
        "ic_hot" to R.drawable.client_ic_hot,
        "ic_left_arrow" to R.drawable.client_ic_left_arrow,
        "ic_left_arrow_7_13" to R.drawable.donate_donor_ic_left_arrow_7_13,
        "ic_plus" to R.drawable.donate_donor_ic_plus,
        "ic_plus_red" to R.drawable.client_ic_plus_red,
        "ic_plus_red_20" to R.drawable.donate_donor_ic_plus_red_20,
        "ic_plus_yellow" to R.drawable.donate_donor_ic_plus_yellow,
        "ic_previous" to R.drawable.client_ic_previous,
        "ic_right_arrow" to R.drawable.client_ic_right_arrow,
        "ic_right_arrow_w7_h13" to R.drawable.donate_donor_ic_right_arrow_w7_h13,
        "img_another" to R.drawable.client_img_another,
        "img_logo_br_big" to R.drawable.donate_donor_img_logo_br_big,
        "infinitely_medcard" to R.drawable.client_infinitely_medcard,
        "law_abidingness" to R.drawable.client_law_abidingness,
        "less_car_repair" to R.drawable.client_less_car_repair,
        "licenses" to R.drawable.client_licenses,
        "med_card" to R.drawable.client_med_card,
        "military_card" to R.drawable.client_military_card,
        "pack_brodyaga" to R.drawable.client_pack_brodyaga,
        "pack_vse_vperedi" to R.drawable.client_pack_vse_vperedi,
        "pack_zazhitochniy" to R.drawable.client_pack_zazhitochniy,
        "packet_bandit" to R.drawable.client_packet_bandit,
        "packet_deputat" to R.drawable.donate_donor_packet_deputat,
        "packet_gangster" to R.drawable.client_packet_gangster,
        "packet_ghost_racer" to R.drawable.donate_donor_packet_ghost_racer,
        "packet_ipevent1" to R.drawable.client_packet_ipevent1,
        "packet_mafiozi" to R.drawable.donate_donor_packet_mafiozi,
        "packet_mazhor" to R.drawable.donate_donor_packet_mazhor,
        "packet_selchanin" to R.drawable.donate_donor_packet_selchanin,
        "packet_yung" to R.drawable.client_packet_yung,
        "phone_number" to R.drawable.client_phone_number,
        "square_red_header" to R.drawable.donate_donor_square_red_header,
        "img_silver_vip" to R.drawable.client_donate_vip_silver,
        "img_gold_vip" to R.drawable.client_donate_vip_gold,
        "img_platinum_vip" to R.drawable.client_donate_vip_platinum,
        "vip_15_day" to R.drawable.client_vip_15_day,
        "vip_30_day" to R.drawable.client_vip_30_day,
        "vip_3_day" to R.drawable.client_vip_3_day,
        "vip_7_day" to R.drawable.client_vip_7_day,
    )

    /**
     * Removes at most one .png and then at most one .webp from the end, in that order, before the
     * lookup. Traced: "ic_check.png" and "ic_check.webp" both become "ic_check" and return the ID
     * of client_ic_check. "ic_check.webp.png" loses both suffixes and still matches.
     * "ic_check.png.webp" keeps ".png" once ".webp" is removed, so it returns null. Upper-case
     * extensions such as ".PNG", other extensions such as ".jpg", and names with a folder path in
     * front are left as they are and give null. Any name missing from the table also gives null.
     */
    fun find(name: String): Int? = drawables[name.removeSuffix(".png").removeSuffix(".webp")]
}
