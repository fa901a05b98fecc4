/*
 * Holds one int identifier per animator entry as a public static field that other code reads by
 * name, for example AnimResources.fragment_fade_enter. The class is abstract and declares no
 * methods, so callers only read its fields. The 34 values run from 2130837504 to 2130837537 with
 * no gaps, rising by one with each field in declaration order.
 */
package app.res2;

/**
 * Animator resource identifiers.
 */
public abstract class AnimResources {
    /**
     * These fields are not final, so they are not compile-time constants. Each read is resolved
     * against the class at run time rather than folded into the caller, and none of them can be a
     * switch case label.
     */
    public static int design_appbar_state_list_animator = 2130837504;
    public static int design_fab_hide_motion_spec = 2130837505;
    public static int design_fab_show_motion_spec = 2130837506;
    public static int fragment_close_enter = 2130837507;
    public static int fragment_close_exit = 2130837508;
    public static int fragment_fade_enter = 2130837509;
    public static int fragment_fade_exit = 2130837510;
    public static int fragment_open_enter = 2130837511;
    public static int fragment_open_exit = 2130837512;
    public static int m3_appbar_state_list_animator = 2130837513;
    public static int m3_btn_elevated_btn_state_list_anim = 2130837514;
    public static int m3_btn_state_list_anim = 2130837515;
    public static int m3_card_elevated_state_list_anim = 2130837516;
    public static int m3_card_state_list_anim = 2130837517;
    public static int m3_chip_state_list_anim = 2130837518;
    public static int m3_elevated_chip_state_list_anim = 2130837519;
    /**
     * The m3_ and mtrl_ extended-fab entries come in matching names but hold distinct values:
     * 2130837520 to 2130837523 for the first four, and 2130837529 to 2130837532 for the second.
     */
    public static int m3_extended_fab_change_size_collapse_motion_spec = 2130837520;
    public static int m3_extended_fab_change_size_expand_motion_spec = 2130837521;
    public static int m3_extended_fab_hide_motion_spec = 2130837522;
    public static int m3_extended_fab_show_motion_spec = 2130837523;
    public static int m3_extended_fab_state_list_animator = 2130837524;
    public static int mtrl_btn_state_list_anim = 2130837525;
    public static int mtrl_btn_unelevated_state_list_anim = 2130837526;
    public static int mtrl_card_state_list_anim = 2130837527;
    public static int mtrl_chip_state_list_anim = 2130837528;
    public static int mtrl_extended_fab_change_size_collapse_motion_spec = 2130837529;
    public static int mtrl_extended_fab_change_size_expand_motion_spec = 2130837530;
    public static int mtrl_extended_fab_hide_motion_spec = 2130837531;
    public static int mtrl_extended_fab_show_motion_spec = 2130837532;
    public static int mtrl_extended_fab_state_list_animator = 2130837533;
    public static int mtrl_fab_hide_motion_spec = 2130837534;
    public static int mtrl_fab_show_motion_spec = 2130837535;
    public static int mtrl_fab_transformation_sheet_collapse_spec = 2130837536;
    /**
     * The final value is 33 above the first, so the 34 fields fill the range exactly and each
     * value belongs to only one name.
     */
    public static int mtrl_fab_transformation_sheet_expand_spec = 2130837537;
}
