/*
 * Holds one int identifier per drawable entry as a public static field that other code reads by
 * name, such as DrawableResources.abc_vector_test. The class is abstract and declares no methods,
 * so it serves only as a namespace for these values. Values rise strictly from the first field to
 * the last, so no two fields share one, but unlike the animator list they skip numbers in places.
 * Every value here is larger than 2130837537, the largest in AnimResources, so an identifier from
 * one class never equals one from the other.
 */
package app.res2;

/**
 * Drawable resource identifiers.
 */
public abstract class DrawableResources {
    /**
     * As in AnimResources, these fields are not final, so each read goes through the class at run
     * time, is not inlined into the caller and cannot be a switch case label. The first run is
     * unbroken from 2131230760 to 2131230838: 79 fields, each one more than the field above.
     */
    public static int abc_ab_share_pack_mtrl_alpha = 2131230760;
    public static int abc_action_bar_item_background_material = 2131230761;
    public static int abc_btn_borderless_material = 2131230762;
    public static int abc_btn_check_material = 2131230763;
    public static int abc_btn_check_material_anim = 2131230764;
    public static int abc_btn_check_to_on_mtrl_000 = 2131230765;
    public static int abc_btn_check_to_on_mtrl_015 = 2131230766;
    public static int abc_btn_colored_material = 2131230767;
    public static int abc_btn_default_mtrl_shape = 2131230768;
    public static int abc_btn_radio_material = 2131230769;
    public static int abc_btn_radio_material_anim = 2131230770;
    public static int abc_btn_radio_to_on_mtrl_000 = 2131230771;
    public static int abc_btn_radio_to_on_mtrl_015 = 2131230772;
    public static int abc_btn_switch_to_on_mtrl_00001 = 2131230773;
    public static int abc_btn_switch_to_on_mtrl_00012 = 2131230774;
    public static int abc_cab_background_internal_bg = 2131230775;
    public static int abc_cab_background_top_material = 2131230776;
    public static int abc_cab_background_top_mtrl_alpha = 2131230777;
    public static int abc_control_background_material = 2131230778;
    public static int abc_dialog_material_background = 2131230779;
    public static int abc_edit_text_material = 2131230780;
    public static int abc_ic_ab_back_material = 2131230781;
    public static int abc_ic_arrow_drop_right_black_24dp = 2131230782;
    public static int abc_ic_clear_material = 2131230783;
    public static int abc_ic_commit_search_api_mtrl_alpha = 2131230784;
    public static int abc_ic_go_search_api_material = 2131230785;
    public static int abc_ic_menu_copy_mtrl_am_alpha = 2131230786;
    public static int abc_ic_menu_cut_mtrl_alpha = 2131230787;
    public static int abc_ic_menu_overflow_material = 2131230788;
    public static int abc_ic_menu_paste_mtrl_am_alpha = 2131230789;
    public static int abc_ic_menu_selectall_mtrl_alpha = 2131230790;
    public static int abc_ic_menu_share_mtrl_alpha = 2131230791;
    public static int abc_ic_search_api_material = 2131230792;
    public static int abc_ic_voice_search_api_material = 2131230793;
    public static int abc_item_background_holo_dark = 2131230794;
    public static int abc_item_background_holo_light = 2131230795;
    public static int abc_list_divider_material = 2131230796;
    public static int abc_list_divider_mtrl_alpha = 2131230797;
    public static int abc_list_focused_holo = 2131230798;
    public static int abc_list_longpressed_holo = 2131230799;
    public static int abc_list_pressed_holo_dark = 2131230800;
    public static int abc_list_pressed_holo_light = 2131230801;
    public static int abc_list_selector_background_transition_holo_dark = 2131230802;
    public static int abc_list_selector_background_transition_holo_light = 2131230803;
    public static int abc_list_selector_disabled_holo_dark = 2131230804;
    public static int abc_list_selector_disabled_holo_light = 2131230805;
    public static int abc_list_selector_holo_dark = 2131230806;
    public static int abc_list_selector_holo_light = 2131230807;
    public static int abc_menu_hardkey_panel_mtrl_mult = 2131230808;
    public static int abc_popup_background_mtrl_mult = 2131230809;
    public static int abc_ratingbar_indicator_material = 2131230810;
    public static int abc_ratingbar_material = 2131230811;
    public static int abc_ratingbar_small_material = 2131230812;
    public static int abc_scrubber_control_off_mtrl_alpha = 2131230813;
    public static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230814;
    public static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230815;
    public static int abc_scrubber_primary_mtrl_alpha = 2131230816;
    public static int abc_scrubber_track_mtrl_alpha = 2131230817;
    public static int abc_seekbar_thumb_material = 2131230818;
    public static int abc_seekbar_tick_mark_material = 2131230819;
    public static int abc_seekbar_track_material = 2131230820;
    public static int abc_spinner_mtrl_am_alpha = 2131230821;
    public static int abc_spinner_textfield_background_material = 2131230822;
    public static int abc_star_black_48dp = 2131230823;
    public static int abc_star_half_black_48dp = 2131230824;
    public static int abc_switch_thumb_material = 2131230825;
    public static int abc_switch_track_mtrl_alpha = 2131230826;
    public static int abc_tab_indicator_material = 2131230827;
    public static int abc_tab_indicator_mtrl_alpha = 2131230828;
    public static int abc_text_cursor_material = 2131230829;
    public static int abc_text_select_handle_left_mtrl = 2131230830;
    public static int abc_text_select_handle_middle_mtrl = 2131230831;
    public static int abc_text_select_handle_right_mtrl = 2131230832;
    public static int abc_textfield_activated_mtrl_alpha = 2131230833;
    public static int abc_textfield_default_mtrl_alpha = 2131230834;
    public static int abc_textfield_search_activated_mtrl_alpha = 2131230835;
    public static int abc_textfield_search_default_mtrl_alpha = 2131230836;
    public static int abc_textfield_search_material = 2131230837;
    /**
     * Ends the unbroken run that began at 2131230760; the next field jumps by 50 rather than 1.
     */
    public static int abc_vector_test = 2131230838;
    /**
     * Starts a new run at 2131230888, 50 above abc_vector_test. These two fields and the eight
     * below them step by one up to 2131230897.
     */
    public static int avd_hide_password = 2131230888;
    public static int avd_show_password = 2131230889;
    public static int btn_checkbox_checked_mtrl = 2131230890;
    public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230891;
    public static int btn_checkbox_unchecked_mtrl = 2131230892;
    public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230893;
    public static int btn_radio_off_mtrl = 2131230894;
    public static int btn_radio_off_to_on_mtrl_animation = 2131230895;
    public static int btn_radio_on_mtrl = 2131230896;
    public static int btn_radio_on_to_off_mtrl_animation = 2131230897;
    /**
     * Jumps 126, from 2131230897 to 2131231023. The five design_ fields then run consecutively to
     * 2131231027.
     */
    public static int design_fab_background = 2131231023;
    public static int design_ic_visibility = 2131231024;
    public static int design_ic_visibility_off = 2131231025;
    public static int design_password_eye = 2131231026;
    public static int design_snackbar_background = 2131231027;
    /**
     * Stands alone between gaps: 99 above design_snackbar_background and 6 below ic_call_answer.
     */
    public static int ic_arrow_back_black_24 = 2131231126;
    /**
     * The six call icons run from 2131231132 to 2131231137 without a break.
     */
    public static int ic_call_answer = 2131231132;
    public static int ic_call_answer_low = 2131231133;
    public static int ic_call_answer_video = 2131231134;
    public static int ic_call_answer_video_low = 2131231135;
    public static int ic_call_decline = 2131231136;
    public static int ic_call_decline_low = 2131231137;
    /**
     * Skips 8 past ic_call_decline_low, from 2131231137 to 2131231145; this field and
     * ic_clock_black_24dp are adjacent.
     */
    public static int ic_clear_black_24 = 2131231145;
    public static int ic_clock_black_24dp = 2131231146;
    /**
     * Sits 21 above ic_clock_black_24dp at 2131231167, with a further gap of 3 before the m3 chip
     * icons.
     */
    public static int ic_keyboard_black_24dp = 2131231167;
    /**
     * The three m3 chip icons hold 2131231170 to 2131231172; the mtrl icons below resume 11 higher
     * at 2131231183.
     */
    public static int ic_m3_chip_check = 2131231170;
    public static int ic_m3_chip_checked_circle = 2131231171;
    public static int ic_m3_chip_close = 2131231172;
    /**
     * Four consecutive values, 2131231183 to 2131231186, come before a gap of 8 to
     * ic_search_black_24.
     */
    public static int ic_mtrl_checked_circle = 2131231183;
    public static int ic_mtrl_chip_checked_black = 2131231184;
    public static int ic_mtrl_chip_checked_circle = 2131231185;
    public static int ic_mtrl_chip_close_circle = 2131231186;
    /**
     * Isolated value 2131231194; the next field is 17 higher.
     */
    public static int ic_search_black_24 = 2131231194;
    /**
     * Opens a run of 22 consecutive values, from 2131231211 here to 2131231232 at
     * material_ic_menu_arrow_up_black_24dp.
     */
    public static int indeterminate_static = 2131231211;
    public static int m3_avd_hide_password = 2131231212;
    public static int m3_avd_show_password = 2131231213;
    public static int m3_bottom_sheet_drag_handle = 2131231214;
    public static int m3_password_eye = 2131231215;
    public static int m3_popupmenu_background_overlay = 2131231216;
    public static int m3_radiobutton_ripple = 2131231217;
    public static int m3_selection_control_ripple = 2131231218;
    public static int m3_tabs_background = 2131231219;
    public static int m3_tabs_line_indicator = 2131231220;
    public static int m3_tabs_rounded_line_indicator = 2131231221;
    public static int m3_tabs_transparent_background = 2131231222;
    public static int material_cursor_drawable = 2131231223;
    public static int material_ic_calendar_black_24dp = 2131231224;
    public static int material_ic_clear_black_24dp = 2131231225;
    public static int material_ic_edit_black_24dp = 2131231226;
    public static int material_ic_keyboard_arrow_left_black_24dp = 2131231227;
    public static int material_ic_keyboard_arrow_next_black_24dp = 2131231228;
    public static int material_ic_keyboard_arrow_previous_black_24dp = 2131231229;
    public static int material_ic_keyboard_arrow_right_black_24dp = 2131231230;
    public static int material_ic_menu_arrow_down_black_24dp = 2131231231;
    public static int material_ic_menu_arrow_up_black_24dp = 2131231232;
    /**
     * Resumes 6 above the previous run at 2131231238 and continues without a break for 38 fields,
     * through navigation_empty_icon at 2131231275.
     */
    public static int mtrl_bottomsheet_drag_handle = 2131231238;
    public static int mtrl_checkbox_button = 2131231239;
    public static int mtrl_checkbox_button_checked_unchecked = 2131231240;
    public static int mtrl_checkbox_button_icon = 2131231241;
    public static int mtrl_checkbox_button_icon_checked_indeterminate = 2131231242;
    public static int mtrl_checkbox_button_icon_checked_unchecked = 2131231243;
    public static int mtrl_checkbox_button_icon_indeterminate_checked = 2131231244;
    public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 2131231245;
    public static int mtrl_checkbox_button_icon_unchecked_checked = 2131231246;
    public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 2131231247;
    public static int mtrl_checkbox_button_unchecked_checked = 2131231248;
    public static int mtrl_dialog_background = 2131231249;
    public static int mtrl_dropdown_arrow = 2131231250;
    public static int mtrl_ic_arrow_drop_down = 2131231251;
    public static int mtrl_ic_arrow_drop_up = 2131231252;
    public static int mtrl_ic_cancel = 2131231253;
    public static int mtrl_ic_check_mark = 2131231254;
    public static int mtrl_ic_checkbox_checked = 2131231255;
    public static int mtrl_ic_checkbox_unchecked = 2131231256;
    public static int mtrl_ic_error = 2131231257;
    public static int mtrl_ic_indeterminate = 2131231258;
    public static int mtrl_navigation_bar_item_background = 2131231259;
    public static int mtrl_popupmenu_background = 2131231260;
    public static int mtrl_popupmenu_background_overlay = 2131231261;
    /**
     * The ten mtrl_switch_thumb fields take 2131231262 to 2131231271 in name order, one value
     * apiece.
     */
    public static int mtrl_switch_thumb = 2131231262;
    public static int mtrl_switch_thumb_checked = 2131231263;
    public static int mtrl_switch_thumb_checked_pressed = 2131231264;
    public static int mtrl_switch_thumb_checked_unchecked = 2131231265;
    public static int mtrl_switch_thumb_pressed = 2131231266;
    public static int mtrl_switch_thumb_pressed_checked = 2131231267;
    public static int mtrl_switch_thumb_pressed_unchecked = 2131231268;
    public static int mtrl_switch_thumb_unchecked = 2131231269;
    public static int mtrl_switch_thumb_unchecked_checked = 2131231270;
    public static int mtrl_switch_thumb_unchecked_pressed = 2131231271;
    public static int mtrl_switch_track = 2131231272;
    public static int mtrl_switch_track_decoration = 2131231273;
    public static int mtrl_tabs_default_indicator = 2131231274;
    public static int navigation_empty_icon = 2131231275;
    /**
     * Sits 3 above navigation_empty_icon. The notification fields then step by one to 2131231284.
     */
    public static int notification_action_background = 2131231278;
    public static int notification_bg = 2131231279;
    public static int notification_bg_low = 2131231280;
    public static int notification_bg_low_normal = 2131231281;
    public static int notification_bg_low_pressed = 2131231282;
    public static int notification_bg_normal = 2131231283;
    public static int notification_bg_normal_pressed = 2131231284;
    /**
     * Follows notification_bg_normal_pressed by 2, not 1, because no field here holds 2131231285.
     * The five fields from this one run from 2131231286 to 2131231291.
     */
    public static int notification_icon_background = 2131231286;
    public static int notification_oversize_large_icon_bg = 2131231287;
    public static int notification_template_icon_bg = 2131231288;
    public static int notification_template_icon_low_bg = 2131231289;
    public static int notification_tile_bg = 2131231290;
    public static int notify_panel_notification_icon_bg = 2131231291;
    /**
     * Jumps 158, from 2131231291 to 2131231449, the largest gap in the list.
     */
    public static int test_level_drawable = 2131231449;
    /**
     * The last two fields sit 8 above test_level_drawable and are adjacent, so the list ends at
     * 2131231458. That is 698 above the first value, yet only 188 fields are declared, so a
     * value's distance from the first field does not give its position in the list.
     */
    public static int tooltip_frame_dark = 2131231457;
    public static int tooltip_frame_light = 2131231458;
}
