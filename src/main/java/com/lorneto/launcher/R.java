package com.lorneto.launcher;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int client_abc_ab_share_pack_mtrl_alpha_ninepatch = 2131034151;

        public static int client_abc_btn_check_to_on_mtrl_000 = 2131034152;

        public static int client_abc_btn_check_to_on_mtrl_015 = 2131034153;

        public static int client_abc_btn_radio_to_on_mtrl_000 = 2131034154;

        public static int client_abc_btn_radio_to_on_mtrl_015 = 2131034155;

        public static int client_abc_btn_switch_to_on_mtrl_00001_ninepatch = 2131034156;

        public static int client_abc_btn_switch_to_on_mtrl_00012_ninepatch = 2131034157;

        public static int client_abc_cab_background_top_mtrl_alpha_ninepatch = 2131034158;

        public static int client_abc_ic_commit_search_api_mtrl_alpha = 2131034159;

        public static int client_abc_list_divider_mtrl_alpha_ninepatch = 2131034160;

        public static int client_abc_list_focused_holo_ninepatch = 2131034161;

        public static int client_abc_list_longpressed_holo_ninepatch = 2131034162;

        public static int client_abc_list_pressed_holo_dark_ninepatch = 2131034163;

        public static int client_abc_list_pressed_holo_light_ninepatch = 2131034164;

        public static int client_abc_list_selector_disabled_holo_dark_ninepatch = 2131034165;

        public static int client_abc_list_selector_disabled_holo_light_ninepatch = 2131034166;

        public static int client_abc_menu_hardkey_panel_mtrl_mult_ninepatch = 2131034167;

        public static int client_abc_popup_background_mtrl_mult_ninepatch = 2131034168;

        public static int client_abc_scrubber_control_off_mtrl_alpha = 2131034169;

        public static int client_abc_scrubber_control_to_pressed_mtrl_000 = 2131034170;

        public static int client_abc_scrubber_control_to_pressed_mtrl_005 = 2131034171;

        public static int client_abc_scrubber_primary_mtrl_alpha_ninepatch = 2131034172;

        public static int client_abc_scrubber_track_mtrl_alpha_ninepatch = 2131034173;

        public static int client_abc_spinner_mtrl_am_alpha_ninepatch = 2131034174;

        public static int client_abc_switch_track_mtrl_alpha_ninepatch = 2131034175;

        public static int client_abc_tab_indicator_mtrl_alpha_ninepatch = 2131034176;

        public static int client_abc_text_select_handle_left_mtrl = 2131034177;

        public static int client_abc_text_select_handle_middle_mtrl = 2131034178;

        public static int client_abc_text_select_handle_right_mtrl = 2131034179;

        public static int client_abc_textfield_activated_mtrl_alpha_ninepatch = 2131034180;

        public static int client_abc_textfield_default_mtrl_alpha_ninepatch = 2131034181;

        public static int client_abc_textfield_search_activated_mtrl_alpha_ninepatch = 2131034182;

        public static int client_abc_textfield_search_default_mtrl_alpha_ninepatch = 2131034183;

        public static int client_add_car_slot = 2131034184;

        public static int client_add_car_slot_2 = 2131034185;

        public static int client_add_house_slot = 2131034186;

        public static int client_add_house_slot_2 = 2131034187;

        public static int client_ask_icon = 2131034188;

        public static int client_auto_econom = 2131034189;

        public static int client_auto_gruz = 2131034190;

        public static int client_auto_middle = 2131034191;

        public static int client_auto_moto = 2131034192;

        public static int client_auto_premium = 2131034193;

        public static int client_auto_unique = 2131034194;

        public static int client_auto_yacht = 2131034195;

        public static int client_bg_backprize = 2131034196;

        public static int client_bg_blue_mask = 2131034197;

        public static int client_bg_border_active_button = 2131034198;

        public static int client_bg_border_inactive_button = 2131034199;

        public static int client_bg_bp_last_chance_item = 2131034200;

        public static int client_bg_button_aura_blue = 2131034201;

        public static int client_bg_button_inactive_1 = 2131034202;

        public static int client_bg_button_inactive_aura = 2131034203;

        public static int client_bg_button_inactive_with_blink = 2131034204;

        public static int client_bg_catch_streamer = 2131034205;

        public static int client_bg_circular_stripes = 2131034206;

        public static int client_bg_circular_stripes_blue = 2131034207;

        public static int client_bg_circular_stripes_gray = 2131034208;

        public static int client_bg_entertainment_system = 2131034209;

        public static int client_bg_entertainment_system_dialog_info = 2131034210;

        public static int client_bg_entertainment_system_dialog_info_mask = 2131034211;

        public static int client_bg_entertainment_system_item = 2131034212;

        public static int client_bg_families_accessories = 2131034213;

        public static int client_bg_families_and_fractions = 2131034214;

        public static int client_bg_families_black_coin_mask_res = 2131034215;

        public static int client_bg_families_main_item = 2131034216;

        public static int client_bg_families_main_item_little = 2131034217;

        public static int client_bg_families_money_mask = 2131034218;

        public static int client_bg_families_shop_active_item = 2131034219;

        public static int client_bg_families_shop_inactive_item = 2131034220;

        public static int client_bg_families_skin_ellipse_white = 2131034221;

        public static int client_bg_families_title_gray = 2131034222;

        public static int client_bg_families_title_notification = 2131034223;

        public static int client_bg_families_top_dialog_buy_token = 2131034224;

        public static int client_bg_families_top_price_item = 2131034225;

        public static int client_bg_fractions_add_tokens = 2131034226;

        public static int client_bg_fractions_button_back = 2131034227;

        public static int client_bg_fractions_money_mask = 2131034228;

        public static int client_bg_fractions_new_rank_ellipse = 2131034229;

        public static int client_bg_fractions_new_rank_layout = 2131034230;

        public static int client_bg_fractions_progress_in_organisation_item = 2131034231;

        public static int client_bg_fractions_receive_new_rank = 2131034232;

        public static int client_bg_fractions_tasks_defense_department = 2131034233;

        public static int client_bg_fractions_tasks_dps = 2131034234;

        public static int client_bg_fractions_tasks_fsb = 2131034235;

        public static int client_bg_fractions_tasks_fsin = 2131034236;

        public static int client_bg_fractions_tasks_government = 2131034237;

        public static int client_bg_fractions_tasks_hospital = 2131034238;

        public static int client_bg_fractions_tasks_mass_media = 2131034239;

        public static int client_bg_fractions_tasks_mvd = 2131034240;

        public static int client_bg_fractions_testing_result = 2131034241;

        public static int client_bg_fractions_title = 2131034242;

        public static int client_bg_gasman_animate_gas1 = 2131034243;

        public static int client_bg_gasman_animate_gas10 = 2131034244;

        public static int client_bg_gasman_animate_gas2 = 2131034245;

        public static int client_bg_gasman_animate_gas3 = 2131034246;

        public static int client_bg_gasman_animate_gas4 = 2131034247;

        public static int client_bg_gasman_animate_gas5 = 2131034248;

        public static int client_bg_gasman_animate_gas6 = 2131034249;

        public static int client_bg_gasman_animate_gas7 = 2131034250;

        public static int client_bg_gasman_animate_gas8 = 2131034251;

        public static int client_bg_gasman_animate_gas9 = 2131034252;

        public static int client_bg_gasman_game_container = 2131034253;

        public static int client_bg_gasman_loading = 2131034254;

        public static int client_bg_gradient_select_server = 2131034255;

        public static int client_bg_hack = 2131034256;

        public static int client_bg_hack_center = 2131034257;

        public static int client_bg_halloween = 2131034258;

        public static int client_bg_halloween_prize = 2131034259;

        public static int client_bg_inv_dialog_value_apply = 2131034260;

        public static int client_bg_mini_game_events_9_may = 2131034261;

        public static int client_bg_mini_game_events_9_may_tile = 2131034262;

        public static int client_bg_mini_game_events_9_may_tile_selected = 2131034263;

        public static int client_bg_mini_game_events_birthday = 2131034264;

        public static int client_bg_mini_game_events_birthday_tile = 2131034265;

        public static int client_bg_mini_game_events_birthday_tile_selected = 2131034266;

        public static int client_bg_mini_game_events_halloween_choose_tile_borders = 2131034267;

        public static int client_bg_mini_game_events_halloween_lobby_item = 2131034268;

        public static int client_bg_mini_game_events_new_year = 2131034269;

        public static int client_bg_mini_game_events_new_year_additional = 2131034270;

        public static int client_bg_nomera = 2131034271;

        public static int client_bg_open_case_texture = 2131034272;

        public static int client_bg_orange_mask = 2131034273;

        public static int client_bg_oval_gradient = 2131034274;

        public static int client_bg_pipes = 2131034275;

        public static int client_bg_players_skin_red = 2131034276;

        public static int client_bg_prize_red = 2131034277;

        public static int client_bg_questions_card = 2131034278;

        public static int client_bg_rating_surptize_mask = 2131034279;

        public static int client_bg_red_blurred_dot = 2131034280;

        public static int client_bg_registration_back = 2131034281;

        public static int client_bg_registration_back_old = 2131034282;

        public static int client_bg_rewards_list = 2131034283;

        public static int client_bg_robbery = 2131034284;

        public static int client_bg_sawmill = 2131034285;

        public static int client_bg_server_select = 2131034286;

        public static int client_bg_social_network_link = 2131034287;

        public static int client_bg_switch_back_track = 2131034288;

        public static int client_bg_task_card = 2131034289;

        public static int client_bg_top_left_bottom_right_red_mask = 2131034290;

        public static int client_bg_top_left_red_mask = 2131034291;

        public static int client_bg_vip_account_left = 2131034292;

        public static int client_bg_vip_account_possible_earnings = 2131034293;

        public static int client_bg_welcome_img = 2131034294;

        public static int client_bg_wires = 2131034295;

        public static int client_bg_wound_system = 2131034296;

        public static int client_bg_wound_system_ellipse = 2131034297;

        public static int client_bp_money = 2131034298;

        public static int client_br_not_progress_background_img = 2131034299;

        public static int client_bronze_roullete = 2131034300;

        public static int client_business = 2131034301;

        public static int client_buy_car_number = 2131034302;

        public static int client_change_family = 2131034303;

        public static int client_change_family_name = 2131034304;

        public static int client_change_nickname = 2131034305;

        public static int client_change_sex = 2131034306;

        public static int client_checkbox_red = 2131034307;

        public static int client_chnge_nickname = 2131034308;

        public static int client_common_full_open_on_phone = 2131034309;

        public static int client_common_google_signin_btn_icon_dark_normal_background_ninepatch = 2131034310;

        public static int client_common_google_signin_btn_icon_light_normal_background_ninepatch = 2131034311;

        public static int client_common_google_signin_btn_text_dark_normal_background_ninepatch = 2131034312;

        public static int client_common_google_signin_btn_text_light_normal_background_ninepatch = 2131034313;

        public static int client_crown_gold = 2131034314;

        public static int client_crown_platinum = 2131034315;

        public static int client_crown_silver = 2131034316;

        public static int client_delete_warn = 2131034317;

        public static int client_discount_accs = 2131034318;

        public static int client_discount_cars = 2131034319;

        public static int client_discount_prods = 2131034320;

        public static int client_discount_service = 2131034321;

        public static int client_discount_set = 2131034322;

        public static int client_discount_skins = 2131034323;

        public static int client_discount_vip = 2131034324;

        public static int client_donate_all_licenses = 2131034325;

        public static int client_donate_btn = 2131034326;

        public static int client_donate_family_name = 2131034327;

        public static int client_donate_power = 2131034328;

        public static int client_donate_slot_auto = 2131034329;

        public static int client_donate_transfer_family = 2131034330;

        public static int client_donate_vip_gold = 2131034331;

        public static int client_donate_vip_platinum = 2131034332;

        public static int client_donate_vip_silver = 2131034333;

        public static int client_donate_warning = 2131034334;

        public static int client_ds_icon_4 = 2131034335;

        public static int client_ds_icon_44 = 2131034336;

        public static int client_ds_icon_45 = 2131034337;

        public static int client_ds_icon_46 = 2131034338;

        public static int client_ds_icon_47 = 2131034339;

        public static int client_ds_icon_5 = 2131034340;

        public static int client_ds_icon_6 = 2131034341;

        public static int client_ds_icon_7 = 2131034342;

        public static int client_ds_icon_8 = 2131034343;

        public static int client_ds_icon_9 = 2131034344;

        public static int client_ds_icon_default = 2131034345;

        public static int client_dw_icon_copy = 2131034346;

        public static int client_dw_icon_paste = 2131034347;

        public static int client_edit = 2131034348;

        public static int client_email = 2131034349;

        public static int client_exo_edit_mode_logo = 2131034350;

        public static int client_exo_ic_audiotrack = 2131034351;

        public static int client_exo_ic_check = 2131034352;

        public static int client_exo_ic_chevron_left = 2131034353;

        public static int client_exo_ic_chevron_right = 2131034354;

        public static int client_exo_ic_default_album_image = 2131034355;

        public static int client_exo_ic_forward = 2131034356;

        public static int client_exo_ic_fullscreen_enter = 2131034357;

        public static int client_exo_ic_fullscreen_exit = 2131034358;

        public static int client_exo_ic_pause_circle_filled = 2131034359;

        public static int client_exo_ic_play_circle_filled = 2131034360;

        public static int client_exo_ic_rewind = 2131034361;

        public static int client_exo_ic_settings = 2131034362;

        public static int client_exo_ic_skip_next = 2131034363;

        public static int client_exo_ic_skip_previous = 2131034364;

        public static int client_exo_ic_speed = 2131034365;

        public static int client_exo_ic_subtitle_off = 2131034366;

        public static int client_exo_ic_subtitle_on = 2131034367;

        public static int client_exo_icon_circular_play = 2131034368;

        public static int client_exo_icon_fastforward = 2131034369;

        public static int client_exo_icon_fullscreen_enter = 2131034370;

        public static int client_exo_icon_fullscreen_exit = 2131034371;

        public static int client_exo_icon_next = 2131034372;

        public static int client_exo_icon_pause = 2131034373;

        public static int client_exo_icon_play = 2131034374;

        public static int client_exo_icon_previous = 2131034375;

        public static int client_exo_icon_repeat_all = 2131034376;

        public static int client_exo_icon_repeat_off = 2131034377;

        public static int client_exo_icon_repeat_one = 2131034378;

        public static int client_exo_icon_rewind = 2131034379;

        public static int client_exo_icon_shuffle_off = 2131034380;

        public static int client_exo_icon_shuffle_on = 2131034381;

        public static int client_exo_icon_stop = 2131034382;

        public static int client_exo_icon_vr = 2131034383;

        public static int client_family_cars = 2131034384;

        public static int client_fast_health = 2131034385;

        public static int client_fingerprint_dialog_error = 2131034386;

        public static int client_fractions_shop_item_star_money_icon_res = 2131034387;

        public static int client_fractions_staff_defense_department_ic_1 = 2131034388;

        public static int client_fractions_staff_defense_department_ic_10 = 2131034389;

        public static int client_fractions_staff_defense_department_ic_2 = 2131034390;

        public static int client_fractions_staff_defense_department_ic_3 = 2131034391;

        public static int client_fractions_staff_defense_department_ic_4 = 2131034392;

        public static int client_fractions_staff_defense_department_ic_5 = 2131034393;

        public static int client_fractions_staff_defense_department_ic_6 = 2131034394;

        public static int client_fractions_staff_defense_department_ic_7 = 2131034395;

        public static int client_fractions_staff_defense_department_ic_8 = 2131034396;

        public static int client_fractions_staff_defense_department_ic_9 = 2131034397;

        public static int client_fractions_staff_defense_department_turned_ic_1 = 2131034398;

        public static int client_fractions_staff_defense_department_turned_ic_10 = 2131034399;

        public static int client_fractions_staff_defense_department_turned_ic_2 = 2131034400;

        public static int client_fractions_staff_defense_department_turned_ic_3 = 2131034401;

        public static int client_fractions_staff_defense_department_turned_ic_4 = 2131034402;

        public static int client_fractions_staff_defense_department_turned_ic_5 = 2131034403;

        public static int client_fractions_staff_defense_department_turned_ic_6 = 2131034404;

        public static int client_fractions_staff_defense_department_turned_ic_7 = 2131034405;

        public static int client_fractions_staff_defense_department_turned_ic_8 = 2131034406;

        public static int client_fractions_staff_defense_department_turned_ic_9 = 2131034407;

        public static int client_fractions_staff_government_ic_1 = 2131034408;

        public static int client_fractions_staff_government_ic_10 = 2131034409;

        public static int client_fractions_staff_government_ic_2 = 2131034410;

        public static int client_fractions_staff_government_ic_3 = 2131034411;

        public static int client_fractions_staff_government_ic_4 = 2131034412;

        public static int client_fractions_staff_government_ic_5 = 2131034413;

        public static int client_fractions_staff_government_ic_6 = 2131034414;

        public static int client_fractions_staff_government_ic_7 = 2131034415;

        public static int client_fractions_staff_government_ic_8 = 2131034416;

        public static int client_fractions_staff_government_ic_9 = 2131034417;

        public static int client_fractions_staff_hospital_ic_1 = 2131034418;

        public static int client_fractions_staff_hospital_ic_10 = 2131034419;

        public static int client_fractions_staff_hospital_ic_2 = 2131034420;

        public static int client_fractions_staff_hospital_ic_3 = 2131034421;

        public static int client_fractions_staff_hospital_ic_4 = 2131034422;

        public static int client_fractions_staff_hospital_ic_5 = 2131034423;

        public static int client_fractions_staff_hospital_ic_6 = 2131034424;

        public static int client_fractions_staff_hospital_ic_7 = 2131034425;

        public static int client_fractions_staff_hospital_ic_8 = 2131034426;

        public static int client_fractions_staff_hospital_ic_9 = 2131034427;

        public static int client_fractions_staff_mass_media_ic_1 = 2131034428;

        public static int client_fractions_staff_mass_media_ic_10 = 2131034429;

        public static int client_fractions_staff_mass_media_ic_2 = 2131034430;

        public static int client_fractions_staff_mass_media_ic_3 = 2131034431;

        public static int client_fractions_staff_mass_media_ic_4 = 2131034432;

        public static int client_fractions_staff_mass_media_ic_5 = 2131034433;

        public static int client_fractions_staff_mass_media_ic_6 = 2131034434;

        public static int client_fractions_staff_mass_media_ic_7 = 2131034435;

        public static int client_fractions_staff_mass_media_ic_8 = 2131034436;

        public static int client_fractions_staff_mass_media_ic_9 = 2131034437;

        public static int client_fractions_staff_mvd_ic_1 = 2131034438;

        public static int client_fractions_staff_mvd_ic_10 = 2131034439;

        public static int client_fractions_staff_mvd_ic_2 = 2131034440;

        public static int client_fractions_staff_mvd_ic_3 = 2131034441;

        public static int client_fractions_staff_mvd_ic_4 = 2131034442;

        public static int client_fractions_staff_mvd_ic_5 = 2131034443;

        public static int client_fractions_staff_mvd_ic_6 = 2131034444;

        public static int client_fractions_staff_mvd_ic_7 = 2131034445;

        public static int client_fractions_staff_mvd_ic_8 = 2131034446;

        public static int client_fractions_staff_mvd_ic_9 = 2131034447;

        public static int client_fractions_staff_mvd_turned_ic_1 = 2131034448;

        public static int client_fractions_staff_mvd_turned_ic_10 = 2131034449;

        public static int client_fractions_staff_mvd_turned_ic_2 = 2131034450;

        public static int client_fractions_staff_mvd_turned_ic_3 = 2131034451;

        public static int client_fractions_staff_mvd_turned_ic_4 = 2131034452;

        public static int client_fractions_staff_mvd_turned_ic_5 = 2131034453;

        public static int client_fractions_staff_mvd_turned_ic_6 = 2131034454;

        public static int client_fractions_staff_mvd_turned_ic_7 = 2131034455;

        public static int client_fractions_staff_mvd_turned_ic_8 = 2131034456;

        public static int client_fractions_staff_mvd_turned_ic_9 = 2131034457;

        public static int client_gold_coin_for_roullete = 2131034458;

        public static int client_googleg_disabled_color_18 = 2131034459;

        public static int client_googleg_standard_color_18 = 2131034460;

        public static int client_hw_daffna = 2131034461;

        public static int client_hw_fred = 2131034462;

        public static int client_hw_kostyan = 2131034463;

        public static int client_hw_kruger = 2131034464;

        public static int client_hw_scream = 2131034465;

        public static int client_hw_smile = 2131034466;

        public static int client_hw_witch = 2131034467;

        public static int client_ic_additionally = 2131034468;

        public static int client_ic_arrow = 2131034469;

        public static int client_ic_arrow_down = 2131034470;

        public static int client_ic_arrow_down_old = 2131034471;

        public static int client_ic_arrow_in_rectangle = 2131034472;

        public static int client_ic_arrow_up_1 = 2131034473;

        public static int client_ic_audio_download = 2131034474;

        public static int client_ic_audio_exp = 2131034475;

        public static int client_ic_awardid_2371 = 2131034476;

        public static int client_ic_awardid_2372 = 2131034477;

        public static int client_ic_awardid_2373 = 2131034478;

        public static int client_ic_awardid_2374 = 2131034479;

        public static int client_ic_awardid_2375 = 2131034480;

        public static int client_ic_awardid_2376 = 2131034481;

        public static int client_ic_awardid_2395 = 2131034482;

        public static int client_ic_awardid_2396 = 2131034483;

        public static int client_ic_awardid_2397 = 2131034484;

        public static int client_ic_awardid_2398 = 2131034485;

        public static int client_ic_awardid_2399 = 2131034486;

        public static int client_ic_awardid_2400 = 2131034487;

        public static int client_ic_awardid_2401 = 2131034488;

        public static int client_ic_awardid_2545 = 2131034489;

        public static int client_ic_awardid_2549 = 2131034490;

        public static int client_ic_awardid_2551 = 2131034491;

        public static int client_ic_awardid_2570 = 2131034492;

        public static int client_ic_awardid_2573 = 2131034493;

        public static int client_ic_awardid_2597 = 2131034494;

        public static int client_ic_awardid_2600 = 2131034495;

        public static int client_ic_awardid_2619 = 2131034496;

        public static int client_ic_awardid_2621 = 2131034497;

        public static int client_ic_awardid_2625 = 2131034498;

        public static int client_ic_awardid_2630 = 2131034499;

        public static int client_ic_awardid_2631 = 2131034500;

        public static int client_ic_awardid_2632 = 2131034501;

        public static int client_ic_awardid_2633 = 2131034502;

        public static int client_ic_awardid_429 = 2131034503;

        public static int client_ic_awardid_445 = 2131034504;

        public static int client_ic_awardid_463 = 2131034505;

        public static int client_ic_awardid_507 = 2131034506;

        public static int client_ic_awardid_543 = 2131034507;

        public static int client_ic_awardid_545 = 2131034508;

        public static int client_ic_awardid_602 = 2131034509;

        public static int client_ic_back = 2131034510;

        public static int client_ic_back_1 = 2131034511;

        public static int client_ic_back_2 = 2131034512;

        public static int client_ic_back_in_oval_red = 2131034513;

        public static int client_ic_back_white = 2131034514;

        public static int client_ic_basket = 2131034515;

        public static int client_ic_bg_radial_mask = 2131034516;

        public static int client_ic_boost_hint = 2131034517;

        public static int client_ic_box_close = 2131034518;

        public static int client_ic_box_red = 2131034519;

        public static int client_ic_bp_buy_level = 2131034520;

        public static int client_ic_bp_last_chance_item = 2131034521;

        public static int client_ic_br_sim_banner_car_for_month = 2131034522;

        public static int client_ic_br_sim_banner_skin = 2131034523;

        public static int client_ic_brigade_active = 2131034524;

        public static int client_ic_brigade_inactive = 2131034525;

        public static int client_ic_bug = 2131034526;

        public static int client_ic_bug_white = 2131034527;

        public static int client_ic_button_back_in_rectangle = 2131034528;

        public static int client_ic_button_info_in_rectangle = 2131034529;

        public static int client_ic_calendar = 2131034530;

        public static int client_ic_call_answer = 2131034531;

        public static int client_ic_call_answer_low = 2131034532;

        public static int client_ic_call_answer_video = 2131034533;

        public static int client_ic_call_answer_video_low = 2131034534;

        public static int client_ic_call_decline = 2131034535;

        public static int client_ic_call_decline_low = 2131034536;

        public static int client_ic_chat = 2131034537;

        public static int client_ic_chat_1 = 2131034538;

        public static int client_ic_check = 2131034539;

        public static int client_ic_check_1 = 2131034540;

        public static int client_ic_check_green = 2131034541;

        public static int client_ic_check_old = 2131034542;

        public static int client_ic_check_single = 2131034543;

        public static int client_ic_check_white_in_arrow = 2131034544;

        public static int client_ic_clock = 2131034545;

        public static int client_ic_clock_old = 2131034546;

        public static int client_ic_close_big_in_oval = 2131034547;

        public static int client_ic_close_gradient = 2131034548;

        public static int client_ic_close_gradient_1 = 2131034549;

        public static int client_ic_close_in_arrow = 2131034550;

        public static int client_ic_close_in_red_oval = 2131034551;

        public static int client_ic_close_old = 2131034552;

        public static int client_ic_close_single = 2131034553;

        public static int client_ic_close_small_in_oval = 2131034554;

        public static int client_ic_comment = 2131034555;

        public static int client_ic_comment_gradient = 2131034556;

        public static int client_ic_craft_button_accessories_old = 2131034557;

        public static int client_ic_craft_button_car_old = 2131034558;

        public static int client_ic_craft_button_skins_old = 2131034559;

        public static int client_ic_craft_button_toys_old = 2131034560;

        public static int client_ic_crown = 2131034561;

        public static int client_ic_crown_1 = 2131034562;

        public static int client_ic_crown_gold = 2131034563;

        public static int client_ic_crown_platinum = 2131034564;

        public static int client_ic_crown_silver = 2131034565;

        public static int client_ic_crown_unknown = 2131034566;

        public static int client_ic_dark_clock = 2131034567;

        public static int client_ic_delete = 2131034568;

        public static int client_ic_dinner = 2131034569;

        public static int client_ic_discord = 2131034570;

        public static int client_ic_discount = 2131034571;

        public static int client_ic_divide = 2131034572;

        public static int client_ic_donate = 2131034573;

        public static int client_ic_edit = 2131034574;

        public static int client_ic_emoji_devil = 2131034575;

        public static int client_ic_exchange = 2131034576;

        public static int client_ic_exchange_1 = 2131034577;

        public static int client_ic_exit = 2131034578;

        public static int client_ic_exit_red = 2131034579;

        public static int client_ic_exit_white = 2131034580;

        public static int client_ic_family_in_bracket = 2131034581;

        public static int client_ic_family_old = 2131034582;

        public static int client_ic_filter = 2131034583;

        public static int client_ic_fish_tackle = 2131034584;

        public static int client_ic_fractions_title_army = 2131034585;

        public static int client_ic_gasman_gasproduct_logo = 2131034586;

        public static int client_ic_gasman_hint_1 = 2131034587;

        public static int client_ic_gasman_hint_2 = 2131034588;

        public static int client_ic_gasman_hint_3 = 2131034589;

        public static int client_ic_gold_down = 2131034590;

        public static int client_ic_gold_up = 2131034591;

        public static int client_ic_help_old = 2131034592;

        public static int client_ic_hot = 2131034593;

        public static int client_ic_info_1 = 2131034594;

        public static int client_ic_info_in_rectangle = 2131034595;

        public static int client_ic_info_old = 2131034596;

        public static int client_ic_info_red = 2131034597;

        public static int client_ic_launcher = 2131034598;

        public static int client_ic_launcher_foreground = 2131034599;

        public static int client_ic_launcher_round = 2131034600;

        public static int client_ic_leave_from_family = 2131034601;

        public static int client_ic_left_arrow = 2131034602;

        public static int client_ic_lightning_1 = 2131034603;

        public static int client_ic_lock_color = 2131034604;

        public static int client_ic_loupe = 2131034605;

        public static int client_ic_main_feed = 2131034606;

        public static int client_ic_map = 2131034607;

        public static int client_ic_market = 2131034608;

        public static int client_ic_menu = 2131034609;

        public static int client_ic_mini_game_events_halloween_finger_icon_left = 2131034610;

        public static int client_ic_minus_in_gray = 2131034611;

        public static int client_ic_minus_orange = 2131034612;

        public static int client_ic_money_rubles = 2131034613;

        public static int client_ic_money_star = 2131034614;

        public static int client_ic_money_star_1 = 2131034615;

        public static int client_ic_money_star_2 = 2131034616;

        public static int client_ic_monitoring = 2131034617;

        public static int client_ic_mute_red = 2131034618;

        public static int client_ic_notification_active = 2131034619;

        public static int client_ic_notification_old = 2131034620;

        public static int client_ic_pause = 2131034621;

        public static int client_ic_pause_gradient = 2131034622;

        public static int client_ic_phone = 2131034623;

        public static int client_ic_phone_call = 2131034624;

        public static int client_ic_plan = 2131034625;

        public static int client_ic_play = 2131034626;

        public static int client_ic_play_gradient = 2131034627;

        public static int client_ic_play_red = 2131034628;

        public static int client_ic_players = 2131034629;

        public static int client_ic_plus_in_gray = 2131034630;

        public static int client_ic_plus_in_rectangle = 2131034631;

        public static int client_ic_plus_in_red = 2131034632;

        public static int client_ic_plus_old = 2131034633;

        public static int client_ic_plus_red = 2131034634;

        public static int client_ic_plusone_medium_off_client = 2131034635;

        public static int client_ic_plusone_small_off_client = 2131034636;

        public static int client_ic_plusone_standard_off_client = 2131034637;

        public static int client_ic_plusone_tall_off_client = 2131034638;

        public static int client_ic_previous = 2131034639;

        public static int client_ic_purchase = 2131034640;

        public static int client_ic_quit = 2131034641;

        public static int client_ic_radial_menu = 2131034642;

        public static int client_ic_raw = 2131034643;

        public static int client_ic_right = 2131034644;

        public static int client_ic_right_arrow = 2131034645;

        public static int client_ic_rube_old = 2131034646;

        public static int client_ic_search = 2131034647;

        public static int client_ic_search_1 = 2131034648;

        public static int client_ic_send_message = 2131034649;

        public static int client_ic_sindycate_active = 2131034650;

        public static int client_ic_sindycate_inactive = 2131034651;

        public static int client_ic_skill_old = 2131034652;

        public static int client_ic_star_1 = 2131034653;

        public static int client_ic_states = 2131034654;

        public static int client_ic_table_saw_old = 2131034655;

        public static int client_ic_taxi_element_active = 2131034656;

        public static int client_ic_taxi_element_inactive = 2131034657;

        public static int client_ic_taxi_ellipse = 2131034658;

        public static int client_ic_top_1_left_bracket = 2131034659;

        public static int client_ic_top_1_right_bracket = 2131034660;

        public static int client_ic_top_2_left_bracket = 2131034661;

        public static int client_ic_top_2_right_bracket = 2131034662;

        public static int client_ic_top_3_left_bracket = 2131034663;

        public static int client_ic_top_3_right_bracket = 2131034664;

        public static int client_ic_triangle_down_old = 2131034665;

        public static int client_ic_triangle_up_old = 2131034666;

        public static int client_ic_vk_1 = 2131034667;

        public static int client_ic_warning = 2131034668;

        public static int client_ic_warning_message_old = 2131034669;

        public static int client_ic_warning_old = 2131034670;

        public static int client_ic_wheel = 2131034671;

        public static int client_icon_delete = 2131034672;

        public static int client_img_acura_nsk_2023 = 2131034673;

        public static int client_img_alisher = 2131034674;

        public static int client_img_another = 2131034675;

        public static int client_img_bag_with_money_1 = 2131034676;

        public static int client_img_bag_with_money_2 = 2131034677;

        public static int client_img_bag_with_money_3 = 2131034678;

        public static int client_img_battleground = 2131034679;

        public static int client_img_bear_paw = 2131034680;

        public static int client_img_black_finger = 2131034681;

        public static int client_img_br_logo = 2131034682;

        public static int client_img_bus = 2131034683;

        public static int client_img_bus_road = 2131034684;

        public static int client_img_button_create_account = 2131034685;

        public static int client_img_button_create_account_google = 2131034686;

        public static int client_img_button_create_account_vk = 2131034687;

        public static int client_img_button_menu = 2131034688;

        public static int client_img_button_play = 2131034689;

        public static int client_img_button_sign_in = 2131034690;

        public static int client_img_button_sign_in_google = 2131034691;

        public static int client_img_button_sign_in_vk = 2131034692;

        public static int client_img_car = 2131034693;

        public static int client_img_car_award_id_2402 = 2131034694;

        public static int client_img_car_award_id_2403 = 2131034695;

        public static int client_img_car_award_id_2404 = 2131034696;

        public static int client_img_car_award_id_2405 = 2131034697;

        public static int client_img_car_award_id_2406 = 2131034698;

        public static int client_img_car_award_id_2407 = 2131034699;

        public static int client_img_car_blue = 2131034700;

        public static int client_img_card = 2131034701;

        public static int client_img_cargo_trunk = 2131034702;

        public static int client_img_case_auto = 2131034703;

        public static int client_img_case_bomj = 2131034704;

        public static int client_img_case_daily = 2131034705;

        public static int client_img_case_special = 2131034706;

        public static int client_img_case_standart = 2131034707;

        public static int client_img_cheburek = 2131034708;

        public static int client_img_coffe = 2131034709;

        public static int client_img_crown = 2131034710;

        public static int client_img_doctor = 2131034711;

        public static int client_img_dollars_100 = 2131034712;

        public static int client_img_dollars_500 = 2131034713;

        public static int client_img_emoji_crying = 2131034714;

        public static int client_img_emoji_positive = 2131034715;

        public static int client_img_entertainment_system_item_border = 2131034716;

        public static int client_img_exp = 2131034717;

        public static int client_img_families_sklad = 2131034718;

        public static int client_img_female_active = 2131034719;

        public static int client_img_female_inactive = 2131034720;

        public static int client_img_finger = 2131034721;

        public static int client_img_fingerprint_red = 2131034722;

        public static int client_img_flatout = 2131034723;

        public static int client_img_ford_mustang = 2131034724;

        public static int client_img_fractions_title_dps = 2131034725;

        public static int client_img_fractions_title_fsb = 2131034726;

        public static int client_img_fractions_title_fsin = 2131034727;

        public static int client_img_fractions_title_government = 2131034728;

        public static int client_img_fractions_title_hospital = 2131034729;

        public static int client_img_fractions_title_mass_media = 2131034730;

        public static int client_img_fractions_title_mvd = 2131034731;

        public static int client_img_fractions_top_rank = 2131034732;

        public static int client_img_friends = 2131034733;

        public static int client_img_guns = 2131034734;

        public static int client_img_hand = 2131034735;

        public static int client_img_hotdog = 2131034736;

        public static int client_img_info_book = 2131034737;

        public static int client_img_instagram = 2131034738;

        public static int client_img_instructor = 2131034739;

        public static int client_img_laurel = 2131034740;

        public static int client_img_leg = 2131034741;

        public static int client_img_link_account = 2131034742;

        public static int client_img_logo_br_big = 2131034743;

        public static int client_img_logo_br_small = 2131034744;

        public static int client_img_lotus_emira = 2131034745;

        public static int client_img_male_active = 2131034746;

        public static int client_img_male_inactive = 2131034747;

        public static int client_img_mazda_mx_5_miata = 2131034748;

        public static int client_img_medal_bronze = 2131034749;

        public static int client_img_medal_gold = 2131034750;

        public static int client_img_medal_other = 2131034751;

        public static int client_img_medal_silver = 2131034752;

        public static int client_img_mes = 2131034753;

        public static int client_img_mini_game_events_9_may_tank = 2131034754;

        public static int client_img_mini_game_events_birthday_game_arms_race = 2131034755;

        public static int client_img_mini_game_events_birthday_game_big_small = 2131034756;

        public static int client_img_mini_game_events_birthday_game_team_fight = 2131034757;

        public static int client_img_money = 2131034758;

        public static int client_img_money_1 = 2131034759;

        public static int client_img_money_10000_rub = 2131034760;

        public static int client_img_money_box = 2131034761;

        public static int client_img_moto = 2131034762;

        public static int client_img_no_driving_cargo_trunk = 2131034763;

        public static int client_img_ny_steal_surprise = 2131034764;

        public static int client_img_peaw = 2131034765;

        public static int client_img_person_art = 2131034766;

        public static int client_img_pie = 2131034767;

        public static int client_img_pipe_curve_blue = 2131034768;

        public static int client_img_pipe_curve_red = 2131034769;

        public static int client_img_pipe_curve_red_reverse = 2131034770;

        public static int client_img_pipe_curve_yellow = 2131034771;

        public static int client_img_pipe_straight_blue = 2131034772;

        public static int client_img_pipe_straight_yellow = 2131034773;

        public static int client_img_pipes_angle = 2131034774;

        public static int client_img_pipes_angle_blue = 2131034775;

        public static int client_img_pipes_direct = 2131034776;

        public static int client_img_pipes_direct_blue = 2131034777;

        public static int client_img_pipes_finish = 2131034778;

        public static int client_img_pipes_start = 2131034779;

        public static int client_img_plate_by = 2131034780;

        public static int client_img_plate_empty = 2131034781;

        public static int client_img_plate_kz = 2131034782;

        public static int client_img_plate_ru = 2131034783;

        public static int client_img_plate_ua = 2131034784;

        public static int client_img_radial_bg_control_suspension = 2131034785;

        public static int client_img_radial_bg_control_suspension_and_submenu = 2131034786;

        public static int client_img_radial_bg_door_light = 2131034787;

        public static int client_img_radial_bg_door_light_and_submenu = 2131034788;

        public static int client_img_radial_bg_light_submenu = 2131034789;

        public static int client_img_radial_bg_parking_key = 2131034790;

        public static int client_img_radial_bg_suspension_submenu = 2131034791;

        public static int client_img_radial_bg_turbo_engine = 2131034792;

        public static int client_img_radial_bg_turbo_engine_and_submenu = 2131034793;

        public static int client_img_radial_bg_turbo_submenu = 2131034794;

        public static int client_img_radial_close = 2131034795;

        public static int client_img_radial_comfort_plus_checked = 2131034796;

        public static int client_img_radial_comfort_plus_not_checked = 2131034797;

        public static int client_img_radial_control_checked = 2131034798;

        public static int client_img_radial_control_not_checked = 2131034799;

        public static int client_img_radial_door_checked = 2131034800;

        public static int client_img_radial_door_not_checked = 2131034801;

        public static int client_img_radial_drift_checked = 2131034802;

        public static int client_img_radial_drift_not_checked = 2131034803;

        public static int client_img_radial_engine_checked = 2131034804;

        public static int client_img_radial_engine_not_checked = 2131034805;

        public static int client_img_radial_headlights_checked = 2131034806;

        public static int client_img_radial_headlights_not_checked = 2131034807;

        public static int client_img_radial_high_light_checked = 2131034808;

        public static int client_img_radial_high_light_not_checked = 2131034809;

        public static int client_img_radial_hydraulics_checked = 2131034810;

        public static int client_img_radial_hydraulics_not_checked = 2131034811;

        public static int client_img_radial_key_checked = 2131034812;

        public static int client_img_radial_key_not_checked = 2131034813;

        public static int client_img_radial_light_checked = 2131034814;

        public static int client_img_radial_light_not_checked = 2131034815;

        public static int client_img_radial_menu = 2131034816;

        public static int client_img_radial_neon_checked = 2131034817;

        public static int client_img_radial_neon_not_checked = 2131034818;

        public static int client_img_radial_parking_checked = 2131034819;

        public static int client_img_radial_parking_not_checked = 2131034820;

        public static int client_img_radial_pnevmo1_checked = 2131034821;

        public static int client_img_radial_pnevmo1_not_checked = 2131034822;

        public static int client_img_radial_pnevmo2_checked = 2131034823;

        public static int client_img_radial_pnevmo2_not_checked = 2131034824;

        public static int client_img_radial_pnevmo3_checked = 2131034825;

        public static int client_img_radial_pnevmo3_not_checked = 2131034826;

        public static int client_img_radial_sport_checked = 2131034827;

        public static int client_img_radial_sport_not_checked = 2131034828;

        public static int client_img_radial_sport_plus_checked = 2131034829;

        public static int client_img_radial_sport_plus_not_checked = 2131034830;

        public static int client_img_radial_stroboscope_checked = 2131034831;

        public static int client_img_radial_stroboscope_not_checked = 2131034832;

        public static int client_img_radial_suspension_checked = 2131034833;

        public static int client_img_radial_suspension_not_checked = 2131034834;

        public static int client_img_radial_turbo_checked = 2131034835;

        public static int client_img_radial_turbo_not_checked = 2131034836;

        public static int client_img_rating = 2131034837;

        public static int client_img_red_ellipse = 2131034838;

        public static int client_img_reg_person_left_arrow = 2131034839;

        public static int client_img_reg_person_right_arrow = 2131034840;

        public static int client_img_rice = 2131034841;

        public static int client_img_rubilovo = 2131034842;

        public static int client_img_rubles_2000 = 2131034843;

        public static int client_img_rubles_5000 = 2131034844;

        public static int client_img_sausage = 2131034845;

        public static int client_img_sawmill_abutt = 2131034846;

        public static int client_img_sawmill_butt = 2131034847;

        public static int client_img_sawmill_shape = 2131034848;

        public static int client_img_sawmill_warn = 2131034849;

        public static int client_img_ship = 2131034850;

        public static int client_img_shop = 2131034851;

        public static int client_img_sign_bus_stop = 2131034852;

        public static int client_img_sign_control = 2131034853;

        public static int client_img_sign_crosswalk = 2131034854;

        public static int client_img_sign_end_city = 2131034855;

        public static int client_img_sign_give_way = 2131034856;

        public static int client_img_sign_main_road = 2131034857;

        public static int client_img_sign_max_hight = 2131034858;

        public static int client_img_sign_max_speed = 2131034859;

        public static int client_img_sign_motorway = 2131034860;

        public static int client_img_sign_no_drive = 2131034861;

        public static int client_img_sign_no_entry = 2131034862;

        public static int client_img_sign_no_limitation = 2131034863;

        public static int client_img_sign_no_overtaking = 2131034864;

        public static int client_img_sign_no_overtaking_cargo_car = 2131034865;

        public static int client_img_sign_no_parking = 2131034866;

        public static int client_img_sign_no_stop = 2131034867;

        public static int client_img_sign_no_turn = 2131034868;

        public static int client_img_sign_parking = 2131034869;

        public static int client_img_sign_photo_control = 2131034870;

        public static int client_img_sign_ring_drive = 2131034871;

        public static int client_img_sign_start_city = 2131034872;

        public static int client_img_sign_stop = 2131034873;

        public static int client_img_sign_straight_ahead = 2131034874;

        public static int client_img_sign_zone_max_speed = 2131034875;

        public static int client_img_skyline_r32 = 2131034876;

        public static int client_img_table = 2131034877;

        public static int client_img_tank = 2131034878;

        public static int client_img_taxi_map = 2131034879;

        public static int client_img_taxi_path = 2131034880;

        public static int client_img_taxi_track = 2131034881;

        public static int client_img_tea = 2131034882;

        public static int client_img_telegram_active = 2131034883;

        public static int client_img_telegram_inactive = 2131034884;

        public static int client_img_top_1 = 2131034885;

        public static int client_img_top_1_cup = 2131034886;

        public static int client_img_top_2 = 2131034887;

        public static int client_img_top_2_cup = 2131034888;

        public static int client_img_top_3 = 2131034889;

        public static int client_img_top_3_cup = 2131034890;

        public static int client_img_top_old = 2131034891;

        public static int client_img_top_other = 2131034892;

        public static int client_img_toyota_ae86 = 2131034893;

        public static int client_img_traffic_light = 2131034894;

        public static int client_img_traffic_light_green = 2131034895;

        public static int client_img_traffic_light_red = 2131034896;

        public static int client_img_traffic_light_yellow = 2131034897;

        public static int client_img_uncle_misha = 2131034898;

        public static int client_img_underline = 2131034899;

        public static int client_img_vip_account_text = 2131034900;

        public static int client_img_vip_platinum_one_day = 2131034901;

        public static int client_img_vk_active = 2131034902;

        public static int client_img_vk_inactive = 2131034903;

        public static int client_img_way_for_cargo_car = 2131034904;

        public static int client_img_wires_blue = 2131034905;

        public static int client_img_wires_green = 2131034906;

        public static int client_img_wires_item = 2131034907;

        public static int client_img_wires_item_select = 2131034908;

        public static int client_img_wires_pink = 2131034909;

        public static int client_img_wires_red = 2131034910;

        public static int client_img_wires_yellow = 2131034911;

        public static int client_img_woman = 2131034912;

        public static int client_img_worker = 2131034913;

        public static int client_img_wound_system_smile_res = 2131034914;

        public static int client_infinitely_medcard = 2131034915;

        public static int client_information = 2131034916;

        public static int client_law_abidingness = 2131034917;

        public static int client_left = 2131034918;

        public static int client_less_car_repair = 2131034919;

        public static int client_licenses = 2131034920;

        public static int client_link = 2131034921;

        public static int client_login_music = 2131034922;

        public static int client_med_card = 2131034923;

        public static int client_military_card = 2131034924;

        public static int client_mini_event_game_team_battle = 2131034925;

        public static int client_mini_event_game_weapon_race = 2131034926;

        public static int client_notification_bg_low_normal_ninepatch = 2131034927;

        public static int client_notification_bg_low_pressed_ninepatch = 2131034928;

        public static int client_notification_bg_normal_ninepatch = 2131034929;

        public static int client_notification_bg_normal_pressed_ninepatch = 2131034930;

        public static int client_notification_oversize_large_icon_bg = 2131034931;

        public static int client_notify_panel_notification_icon_bg = 2131034932;

        public static int client_pack_brodyaga = 2131034933;

        public static int client_pack_vse_vperedi = 2131034934;

        public static int client_pack_zazhitochniy = 2131034935;

        public static int client_packet_bandit = 2131034936;

        public static int client_packet_deputat = 2131034937;

        public static int client_packet_gangster = 2131034938;

        public static int client_packet_ghost_racer = 2131034939;

        public static int client_packet_ipevent1 = 2131034940;

        public static int client_packet_ipevent2 = 2131034941;

        public static int client_packet_mafiozi = 2131034942;

        public static int client_packet_mazhor = 2131034943;

        public static int client_packet_selchanin = 2131034944;

        public static int client_packet_yung = 2131034945;

        public static int client_paylib_design_tiny_solid_rounded_background_dark_ninepatch = 2131034946;

        public static int client_paylib_design_tiny_solid_rounded_background_light_ninepatch = 2131034947;

        public static int client_phone_number = 2131034948;

        public static int client_power = 2131034949;

        public static int client_repair_engine = 2131034950;

        public static int client_repeat_svg = 2131034951;

        public static int client_reward_card_bg_pattern = 2131034952;

        public static int client_reward_card_item_legendary_pattern = 2131034953;

        public static int client_right = 2131034954;

        public static int client_roulette_all_license = 2131034955;

        public static int client_roulette_all_skills = 2131034956;

        public static int client_roulette_arrow_bottom = 2131034957;

        public static int client_roulette_arrow_top = 2131034958;

        public static int client_roulette_backpack = 2131034959;

        public static int client_roulette_bag = 2131034960;

        public static int client_roulette_btn = 2131034961;

        public static int client_roulette_cap = 2131034962;

        public static int client_roulette_car = 2131034963;

        public static int client_roulette_crown_gold = 2131034964;

        public static int client_roulette_crown_platinum = 2131034965;

        public static int client_roulette_crown_silver = 2131034966;

        public static int client_roulette_currency = 2131034967;

        public static int client_roulette_donate = 2131034968;

        public static int client_roulette_experience = 2131034969;

        public static int client_roulette_glass = 2131034970;

        public static int client_roulette_guitar = 2131034971;

        public static int client_roulette_gun = 2131034972;

        public static int client_roulette_military_ticket = 2131034973;

        public static int client_roulette_number_car = 2131034974;

        public static int client_roulette_skin = 2131034975;

        public static int client_roulette_slot_auto = 2131034976;

        public static int client_roulette_watch = 2131034977;

        public static int client_roulette_wheel = 2131034978;

        public static int client_ruble = 2131034979;

        public static int client_season_points = 2131034980;

        public static int client_servers_btn = 2131034981;

        public static int client_settings_btn = 2131034982;

        public static int client_silver_coin_for_roullete = 2131034983;

        public static int client_silver_roullete = 2131034984;

        public static int client_silvercase = 2131034985;

        public static int client_spawn_location_res_0 = 2131034986;

        public static int client_spawn_location_res_1 = 2131034987;

        public static int client_spawn_location_res_2 = 2131034988;

        public static int client_spawn_location_res_3 = 2131034989;

        public static int client_spawn_location_res_4 = 2131034990;

        public static int client_spawn_location_res_5 = 2131034991;

        public static int client_spawn_location_res_6 = 2131034992;

        public static int client_spawn_location_res_7 = 2131034993;

        public static int client_subscribe_music = 2131034994;

        public static int client_t_air_filter_icon = 2131034995;

        public static int client_t_battery_engine_icon = 2131034996;

        public static int client_t_battery_icon = 2131034997;

        public static int client_t_box_in_details_list_icon = 2131034998;

        public static int client_t_brakers_icon = 2131034999;

        public static int client_t_bumper_grill_icon = 2131035000;

        public static int client_t_bumper_icon = 2131035001;

        public static int client_t_chip_icon = 2131035002;

        public static int client_t_collapse_back_icon = 2131035003;

        public static int client_t_collapse_front_icon = 2131035004;

        public static int client_t_color_body_icon = 2131035005;

        public static int client_t_color_disks_icon = 2131035006;

        public static int client_t_color_light_icon = 2131035007;

        public static int client_t_color_neon_icon = 2131035008;

        public static int client_t_color_neon_left_icon = 2131035009;

        public static int client_t_color_neon_right_icon = 2131035010;

        public static int client_t_departure_back_wheels_icon = 2131035011;

        public static int client_t_departure_front_wheels_icon = 2131035012;

        public static int client_t_differential_icon = 2131035013;

        public static int client_t_disks_icon = 2131035014;

        public static int client_t_electro_engine_icon = 2131035015;

        public static int client_t_engine_icon = 2131035016;

        public static int client_t_engine_sound_icon = 2131035017;

        public static int client_t_exhaust_sound_icon = 2131035018;

        public static int client_t_fender_extension_icon = 2131035019;

        public static int client_t_fuel_system_icon = 2131035020;

        public static int client_t_full_clearance_icon = 2131035021;

        public static int client_t_hood_icon = 2131035022;

        public static int client_t_horn_icon = 2131035023;

        public static int client_t_hydraulics_icon = 2131035024;

        public static int client_t_individual_clearance_icon = 2131035025;

        public static int client_t_launch_control = 2131035026;

        public static int client_t_muffler_icon = 2131035027;

        public static int client_t_nitro_icon = 2131035028;

        public static int client_t_pnevmo_icon = 2131035029;

        public static int client_t_radius_wheels_icon = 2131035030;

        public static int client_t_roof_icon = 2131035031;

        public static int client_t_spark_plug_icon = 2131035032;

        public static int client_t_splitter_icon = 2131035033;

        public static int client_t_spoiler_icon = 2131035034;

        public static int client_t_stroboscope_icon = 2131035035;

        public static int client_t_supercharger_icon = 2131035036;

        public static int client_t_suspension_icon = 2131035037;

        public static int client_t_thresholds_icon = 2131035038;

        public static int client_t_toning_back_icon = 2131035039;

        public static int client_t_toning_front_icon = 2131035040;

        public static int client_t_transmission_icon = 2131035041;

        public static int client_t_trunk_icon = 2131035042;

        public static int client_t_turbocharging_icon = 2131035043;

        public static int client_t_vinyl_icon = 2131035044;

        public static int client_t_width_back_wheels_icon = 2131035045;

        public static int client_t_width_front_wheels_icon = 2131035046;

        public static int client_tap = 2131035047;

        public static int client_taxi_driver_rating = 2131035048;

        public static int client_taxi_rating = 2131035049;

        public static int client_telegram = 2131035050;

        public static int client_time_car = 2131035051;

        public static int client_toggle_off = 2131035052;

        public static int client_toggle_on = 2131035053;

        public static int client_tuning_back_res = 2131035054;

        public static int client_tuning_bg_box_card_invisible = 2131035055;

        public static int client_tuning_bg_box_card_visible = 2131035056;

        public static int client_tuning_bg_box_view = 2131035057;

        public static int client_tuning_bg_detail_check = 2131035058;

        public static int client_tuning_bg_detail_not_check = 2131035059;

        public static int client_tuning_bg_img_submenu_apply = 2131035060;

        public static int client_tuning_bg_money = 2131035061;

        public static int client_tuning_bg_new_details = 2131035062;

        public static int client_tuning_border_button_gray = 2131035063;

        public static int client_tuning_border_button_white = 2131035064;

        public static int client_tuning_button_back_details_info = 2131035065;

        public static int client_tuning_button_close_submenu_apply = 2131035066;

        public static int client_tuning_button_info = 2131035067;

        public static int client_tuning_button_reset = 2131035068;

        public static int client_tuning_check_color_item = 2131035069;

        public static int client_tuning_detail_icon_res = 2131035070;

        public static int client_tuning_door_off = 2131035071;

        public static int client_tuning_door_on = 2131035072;

        public static int client_tuning_ellipse_53 = 2131035073;

        public static int client_tuning_icon_black_coin_res = 2131035074;

        public static int client_tuning_icon_bought_in_details_res = 2131035075;

        public static int client_tuning_icon_box = 2131035076;

        public static int client_tuning_icon_box_in_list = 2131035077;

        public static int client_tuning_icon_box_white_res = 2131035078;

        public static int client_tuning_icon_brake = 2131035079;

        public static int client_tuning_icon_check_in_details_res = 2131035080;

        public static int client_tuning_icon_control = 2131035081;

        public static int client_tuning_icon_diagnostics_res = 2131035082;

        public static int client_tuning_icon_gold_res = 2131035083;

        public static int client_tuning_icon_racing = 2131035084;

        public static int client_tuning_icon_speed = 2131035085;

        public static int client_tuning_icon_state_diagnostic_actual_res = 2131035086;

        public static int client_tuning_icon_state_diagnostic_noactual_res = 2131035087;

        public static int client_tuning_icon_tune_swipe_1 = 2131035088;

        public static int client_tuning_icon_tune_swipe_2 = 2131035089;

        public static int client_tuning_icon_tune_swipe_3 = 2131035090;

        public static int client_tuning_icon_tune_swipe_4 = 2131035091;

        public static int client_tuning_image_box_card = 2131035092;

        public static int client_tuning_image_box_card_visible = 2131035093;

        public static int client_tuning_image_test = 2131035094;

        public static int client_tuning_light_off = 2131035095;

        public static int client_tuning_light_on = 2131035096;

        public static int client_tuning_repair_res = 2131035097;

        public static int client_tuning_swipe_first_element = 2131035098;

        public static int client_tuning_swipe_second_element = 2131035099;

        public static int client_tuning_title_ribbon = 2131035100;

        public static int client_tuning_view_car_res = 2131035101;

        public static int client_vip_15_day = 2131035102;

        public static int client_vip_30_day = 2131035103;

        public static int client_vip_3_day = 2131035104;

        public static int client_vip_7_day = 2131035105;

        public static int client_win_back = 2131035106;

        public static int donate_donor_bg_bp_item = 2131035126;

        public static int donate_donor_bg_button_blue_cr5_t1_white = 2131035127;

        public static int donate_donor_bg_button_gray_cr5_t1_white = 2131035128;

        public static int donate_donor_bg_button_red_cr5_t1_white = 2131035129;

        public static int donate_donor_bg_donate_tile_blue = 2131035130;

        public static int donate_donor_bg_oval_gray = 2131035131;

        public static int donate_donor_bg_oval_yellow = 2131035132;

        public static int donate_donor_bg_progressbar_custom = 2131035133;

        public static int donate_donor_bg_rectangle_blue_cr13 = 2131035134;

        public static int donate_donor_bg_rectangle_blue_cr5 = 2131035135;

        public static int donate_donor_bg_rectangle_blue_crb15 = 2131035136;

        public static int donate_donor_bg_rectangle_blue_crbr5 = 2131035137;

        public static int donate_donor_bg_rectangle_dark_gray_cr12 = 2131035138;

        public static int donate_donor_bg_rectangle_gray_cr13 = 2131035139;

        public static int donate_donor_bg_rectangle_gray_cr5_t1_white_gradient = 2131035140;

        public static int donate_donor_bg_rectangle_gray_cr8 = 2131035141;

        public static int donate_donor_bg_rectangle_gray_crbl5 = 2131035142;

        public static int donate_donor_bg_rectangle_green_cr4 = 2131035143;

        public static int donate_donor_bg_rectangle_orange_hgr_cr4_1 = 2131035144;

        public static int donate_donor_bg_rectangle_red_cr2 = 2131035145;

        public static int donate_donor_bg_rectangle_red_cr5 = 2131035146;

        public static int donate_donor_bg_rectangle_red_crt3 = 2131035147;

        public static int donate_donor_bg_rectangle_white_crb3 = 2131035148;

        public static int donate_donor_bg_rectangle_yellow_cr15 = 2131035149;

        public static int donate_donor_bg_rectangle_yellow_cr2 = 2131035150;

        public static int donate_donor_bg_rectangle_yellow_crt15 = 2131035151;

        public static int donate_donor_bg_rectangle_yellow_hgr_cr8 = 2131035152;

        public static int donate_donor_bg_scroll_thumb_yellow_white_hgr_cr4 = 2131035153;

        public static int donate_donor_bg_scroll_track_black93_cr4 = 2131035154;

        public static int donate_donor_bg_scroll_track_yellow_horizontal = 2131035155;

        public static int donate_donor_bg_solid_gray_crb7 = 2131035156;

        public static int donate_donor_bg_solid_gray_crt7 = 2131035157;

        public static int donate_donor_ic_audio_system = 2131035158;

        public static int donate_donor_ic_basket_small = 2131035159;

        public static int donate_donor_ic_close_new = 2131035160;

        public static int donate_donor_ic_discount_s24 = 2131035161;

        public static int donate_donor_ic_left_arrow_7_13 = 2131035162;

        public static int donate_donor_ic_plus = 2131035163;

        public static int donate_donor_ic_plus_red_20 = 2131035164;

        public static int donate_donor_ic_plus_yellow = 2131035165;

        public static int donate_donor_ic_right_arrow_w7_h13 = 2131035166;

        public static int donate_donor_img_logo_br_big = 2131035167;

        public static int donate_donor_packet_bandit = 2131035168;

        public static int donate_donor_packet_deputat = 2131035169;

        public static int donate_donor_packet_gangster = 2131035170;

        public static int donate_donor_packet_ghost_racer = 2131035171;

        public static int donate_donor_packet_mafiozi = 2131035172;

        public static int donate_donor_packet_mazhor = 2131035173;

        public static int donate_donor_packet_selchanin = 2131035174;

        public static int donate_donor_packet_yung = 2131035175;

        public static int donate_donor_square_red_header = 2131035176;

        public static int donor_bg_families_and_fractions = 2131035177;

        public static int donor_ds_icon_1 = 2131035178;

        public static int donor_ds_icon_11 = 2131035179;

        public static int donor_ds_icon_12 = 2131035180;

        public static int donor_ds_icon_13 = 2131035181;

        public static int donor_ds_icon_14 = 2131035182;

        public static int donor_ds_icon_15 = 2131035183;

        public static int donor_ds_icon_16 = 2131035184;

        public static int donor_ds_icon_17 = 2131035185;

        public static int donor_ds_icon_18 = 2131035186;

        public static int donor_ds_icon_19 = 2131035187;

        public static int donor_ds_icon_20 = 2131035188;

        public static int donor_ds_icon_21 = 2131035189;

        public static int donor_ds_icon_22 = 2131035190;

        public static int donor_ds_icon_23 = 2131035191;

        public static int donor_ds_icon_24 = 2131035192;

        public static int donor_ds_icon_25 = 2131035193;

        public static int donor_ds_icon_26 = 2131035194;

        public static int donor_ds_icon_27 = 2131035195;

        public static int donor_ds_icon_28 = 2131035196;

        public static int donor_ds_icon_29 = 2131035197;

        public static int donor_ds_icon_30 = 2131035198;

        public static int donor_ds_icon_31 = 2131035199;

        public static int donor_ds_icon_32 = 2131035200;

        public static int donor_ds_icon_33 = 2131035201;

        public static int donor_ds_icon_34 = 2131035202;

        public static int donor_ds_icon_35 = 2131035203;

        public static int donor_ds_icon_36 = 2131035204;

        public static int donor_ds_icon_4 = 2131035205;

        public static int donor_ds_icon_44 = 2131035206;

        public static int donor_ds_icon_45 = 2131035207;

        public static int donor_ds_icon_46 = 2131035208;

        public static int donor_ds_icon_47 = 2131035209;

        public static int donor_ds_icon_5 = 2131035210;

        public static int donor_ds_icon_6 = 2131035211;

        public static int donor_ds_icon_7 = 2131035212;

        public static int donor_ds_icon_8 = 2131035213;

        public static int donor_ds_icon_9 = 2131035214;

        public static int donor_ds_icon_default = 2131035215;

        public static int donor_ic_menu_anim = 2131035216;

        public static int donor_ic_menu_bag = 2131035217;

        public static int donor_ic_menu_calendar = 2131035218;

        public static int donor_ic_menu_car = 2131035219;

        public static int donor_ic_menu_compass = 2131035220;

        public static int donor_ic_menu_family = 2131035221;

        public static int donor_ic_menu_gift_box = 2131035222;

        public static int donor_ic_menu_help_desk = 2131035223;

        public static int donor_ic_menu_menu_red = 2131035224;

        public static int donor_ic_menu_ruble = 2131035225;

        public static int donor_img_case_auto = 2131035226;

        public static int donor_img_case_bomj = 2131035227;

        public static int donor_img_case_daily = 2131035228;

        public static int donor_img_case_special = 2131035229;

        public static int donor_img_case_standart = 2131035230;

        public static int donor_img_cheburek = 2131035231;

        public static int donor_img_coffe = 2131035232;

        public static int donor_img_hotdog = 2131035233;

        public static int donor_img_pie = 2131035234;

        public static int donor_img_plate_by = 2131035235;

        public static int donor_img_plate_kz = 2131035236;

        public static int donor_img_plate_ru = 2131035237;

        public static int donor_img_plate_ua = 2131035238;

        public static int donor_img_radial_bg_control_suspension = 2131035239;

        public static int donor_img_radial_bg_control_suspension_and_submenu = 2131035240;

        public static int donor_img_radial_bg_door_light = 2131035241;

        public static int donor_img_radial_bg_door_light_and_submenu = 2131035242;

        public static int donor_img_radial_bg_light_submenu = 2131035243;

        public static int donor_img_radial_bg_parking_key = 2131035244;

        public static int donor_img_radial_bg_suspension_submenu = 2131035245;

        public static int donor_img_radial_bg_turbo_engine = 2131035246;

        public static int donor_img_radial_bg_turbo_engine_and_submenu = 2131035247;

        public static int donor_img_radial_bg_turbo_submenu = 2131035248;

        public static int donor_img_radial_close = 2131035249;

        public static int donor_img_radial_comfort_plus_checked = 2131035250;

        public static int donor_img_radial_comfort_plus_not_checked = 2131035251;

        public static int donor_img_radial_control_checked = 2131035252;

        public static int donor_img_radial_control_not_checked = 2131035253;

        public static int donor_img_radial_door_checked = 2131035254;

        public static int donor_img_radial_door_not_checked = 2131035255;

        public static int donor_img_radial_drift_checked = 2131035256;

        public static int donor_img_radial_drift_not_checked = 2131035257;

        public static int donor_img_radial_engine_checked = 2131035258;

        public static int donor_img_radial_engine_not_checked = 2131035259;

        public static int donor_img_radial_headlights_checked = 2131035260;

        public static int donor_img_radial_headlights_not_checked = 2131035261;

        public static int donor_img_radial_high_light_checked = 2131035262;

        public static int donor_img_radial_high_light_not_checked = 2131035263;

        public static int donor_img_radial_hydraulics_checked = 2131035264;

        public static int donor_img_radial_hydraulics_not_checked = 2131035265;

        public static int donor_img_radial_key_checked = 2131035266;

        public static int donor_img_radial_key_not_checked = 2131035267;

        public static int donor_img_radial_light_checked = 2131035268;

        public static int donor_img_radial_light_not_checked = 2131035269;

        public static int donor_img_radial_menu = 2131035270;

        public static int donor_img_radial_neon_checked = 2131035271;

        public static int donor_img_radial_neon_not_checked = 2131035272;

        public static int donor_img_radial_parking_checked = 2131035273;

        public static int donor_img_radial_parking_not_checked = 2131035274;

        public static int donor_img_radial_pnevmo1_checked = 2131035275;

        public static int donor_img_radial_pnevmo1_not_checked = 2131035276;

        public static int donor_img_radial_pnevmo2_checked = 2131035277;

        public static int donor_img_radial_pnevmo2_not_checked = 2131035278;

        public static int donor_img_radial_pnevmo3_checked = 2131035279;

        public static int donor_img_radial_pnevmo3_not_checked = 2131035280;

        public static int donor_img_radial_sport_checked = 2131035281;

        public static int donor_img_radial_sport_not_checked = 2131035282;

        public static int donor_img_radial_sport_plus_checked = 2131035283;

        public static int donor_img_radial_sport_plus_not_checked = 2131035284;

        public static int donor_img_radial_stroboscope_checked = 2131035285;

        public static int donor_img_radial_stroboscope_not_checked = 2131035286;

        public static int donor_img_radial_suspension_checked = 2131035287;

        public static int donor_img_radial_suspension_not_checked = 2131035288;

        public static int donor_img_radial_turbo_checked = 2131035289;

        public static int donor_img_radial_turbo_not_checked = 2131035290;

        public static int donor_img_sausage = 2131035291;

        public static int donor_img_tea = 2131035292;

        public static int donor_t_color_body_icon = 2131035293;

        public static int donor_t_disks_icon = 2131035294;

        public static int donor_t_engine_icon = 2131035295;

        public static int donor_t_engine_sound_icon = 2131035296;

        public static int donor_t_horn_icon = 2131035297;

        public static int donor_t_hydraulics_icon = 2131035298;

        public static int donor_t_launch_control = 2131035299;

        public static int donor_t_nitro_icon = 2131035300;

        public static int donor_t_pnevmo_icon = 2131035301;

        public static int donor_t_stroboscope_icon = 2131035302;

        public static int gui106_coin = 2131035305;

        public static int gui106_coin_stack = 2131035306;

        public static int gui106_diner_header = 2131035307;

        public static int gui106_diner_total = 2131035308;

        public static int gui106_family_cars = 2131035309;

        public static int gui106_family_quests = 2131035310;

        public static int gui106_family_rating = 2131035311;

        public static int gui106_family_shop = 2131035312;

        public static int gui106_family_upgrades = 2131035313;

        public static int ic_download_notification = 2131035320;

        public static int ic_launcher = 2131035321;

        public static int ic_launcher_avatar = 2131035322;

        public static int ic_launcher_push = 2131035323;

        public static int ic_social_discord = 2131035324;

        public static int ic_social_telegram = 2131035325;

        public static int ic_social_vk = 2131035326;

        public static int ic_social_youtube = 2131035327;

        public static int visual03_bg_bp_rewards = 2131035341;

        public static int visual03_bg_button_apply = 2131035342;

        public static int visual03_bg_button_cancel_actual_style = 2131035343;

        public static int visual03_bg_button_gray = 2131035344;

        public static int visual03_bg_button_green = 2131035345;

        public static int visual03_bg_button_red = 2131035346;

        public static int visual03_bg_button_red_unfilled = 2131035347;

        public static int visual03_bg_lbutton_down_selected = 2131035348;

        public static int visual03_bg_lbutton_down_unselected = 2131035349;

        public static int visual03_bg_lbutton_up_selected = 2131035350;

        public static int visual03_bg_lbutton_up_unselected = 2131035351;

        public static int visual03_bg_progressbar_custom = 2131035352;

        public static int visual03_bg_rbutton_down_selected = 2131035353;

        public static int visual03_bg_rbutton_down_unselected = 2131035354;

        public static int visual03_bg_rbutton_up_selected = 2131035355;

        public static int visual03_bg_rbutton_up_unselected = 2131035356;

        public static int visual03_bg_rectangle_black45_cr8 = 2131035357;

        public static int visual03_bg_rectangle_black50_cr5_t1_orange = 2131035358;

        public static int visual03_bg_rectangle_black53_cr4 = 2131035359;

        public static int visual03_bg_rectangle_black65_cr4 = 2131035360;

        public static int visual03_bg_rectangle_black73_47_cr10 = 2131035361;

        public static int visual03_bg_rectangle_black73_47_crb10 = 2131035362;

        public static int visual03_bg_rectangle_black_orange_small_dgr = 2131035363;

        public static int visual03_bg_rectangle_gray_crb12 = 2131035364;

        public static int visual03_bg_rectangle_orange_hgr_cr20 = 2131035365;

        public static int visual03_bg_rectangle_orange_hgr_cr4_1 = 2131035366;

        public static int visual03_bg_rectangle_orange_hgr_cr5 = 2131035367;

        public static int visual03_bg_rectangle_transparent_cr10_t8_red = 2131035368;

        public static int visual03_bg_rectangle_transparent_cr8_t5_orange = 2131035369;

        public static int visual03_ic_acces = 2131035370;

        public static int visual03_ic_all = 2131035371;

        public static int visual03_ic_auto = 2131035372;

        public static int visual03_ic_check_correct = 2131035373;

        public static int visual03_ic_circle_red_update = 2131035374;

        public static int visual03_ic_close_rounded = 2131035375;

        public static int visual03_ic_currency = 2131035376;

        public static int visual03_ic_else = 2131035377;

        public static int visual03_ic_exit_red_s25 = 2131035378;

        public static int visual03_ic_exit_white_s20 = 2131035379;

        public static int visual03_ic_fractions_and_family_settings = 2131035380;

        public static int visual03_ic_heart = 2131035381;

        public static int visual03_ic_history = 2131035382;

        public static int visual03_ic_home = 2131035383;

        public static int visual03_ic_jail = 2131035384;

        public static int visual03_ic_kick = 2131035385;

        public static int visual03_ic_list = 2131035386;

        public static int visual03_ic_mute = 2131035387;

        public static int visual03_ic_notification_old_w22_h24 = 2131035388;

        public static int visual03_ic_player_info_armor = 2131035389;

        public static int visual03_ic_player_info_create_form = 2131035390;

        public static int visual03_ic_player_info_hp = 2131035391;

        public static int visual03_ic_player_info_level = 2131035392;

        public static int visual03_ic_player_info_money = 2131035393;

        public static int visual03_ic_player_info_ping = 2131035394;

        public static int visual03_ic_player_info_speed = 2131035395;

        public static int visual03_ic_player_info_transport = 2131035396;

        public static int visual03_ic_player_info_transport_strength = 2131035397;

        public static int visual03_ic_refresh = 2131035398;

        public static int visual03_ic_reward = 2131035399;

        public static int visual03_ic_shopping_bag = 2131035400;

        public static int visual03_ic_single_arrow_left = 2131035401;

        public static int visual03_ic_single_arrow_right = 2131035402;

        public static int visual03_ic_skins = 2131035403;

        public static int visual03_ic_slap = 2131035404;

        public static int visual03_ic_sort_filter = 2131035405;

        public static int visual03_ic_sort_filter_inverce = 2131035406;

        public static int visual03_ic_user = 2131035407;

        public static int visual03_ic_vip = 2131035408;

        public static int visual03_ic_warn = 2131035409;

        public static int visual03_img_top_old_s24 = 2131035410;

        public static int visual03_repeat_icon = 2131035411;

        public static int visual03_tuning_bg_black_button_back = 2131035412;

        public static int visual03_tuning_bg_button_back = 2131035413;

        public static int visual03_tuning_bg_clickable_title_tuning = 2131035414;

        public static int visual03_tuning_bg_title_type_tuning = 2131035415;

        public static int visual03_tuning_title_car_gradient = 2131035416;

        public static int yankyzz_auth_characters = 2131035417;

        public static int yankyzz_autumn_auth = 2131035418;

        public static int yankyzz_donate_pass_poster = 2131035419;

        public static int yankyzz_game_loading_background = 2131035420;

        public static int yankyzz_launcher_background = 2131035421;

        public static int yankyzz_marble_gold = 2131035422;

        public static int yankyzz_server_artwork = 2131035423;

        public static int yankyzz_server_logo = 2131035424;

        public static int ic_bell_notices = 2131035425;

        public static int ic_family_top_guild_users = 2131035426;

        public static int ic_line_profile = 2131035427;

        public static int ic_ribbon_rating = 2131035428;
    }

    public static final class font {
        private font() {
        }

        public static int client_muller_bold = 2131099648;
        public static int client_roboto_regular = 2131099649;
        public static int donor_montserrat_bold = 2131099650;
        public static int donor_montserrat_medium = 2131099651;
        public static int donor_montserrat_regular = 2131099652;
        public static int donor_montserrat_semi_bold = 2131099653;
        public static int visual03_nomera_regular = 2131099654;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher_avatar_round = 2131361792;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131492865;
        public static int gcm_defaultSenderId = 2131492898;
        public static int google_api_key = 2131492899;
        public static int google_app_id = 2131492900;
        public static int google_crash_reporting_api_key = 2131492901;
        public static int google_storage_bucket = 2131492902;
        public static int project_id = 2131492974;
        public static int donate_close = 2131492975;
        public static int donate_pending_body = 2131492976;
        public static int donate_pending_title = 2131492977;
        public static int log_waiting_for_version_checks = 2131492978;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_YankyzzGame = 2131558409;
        public static int Theme_YankyzzLauncher = 2131558410;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131689472;
    }
}
