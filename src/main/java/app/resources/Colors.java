/*
 * Holds named int values for colors as public static fields of an abstract class, read as
 * Colors.blue and so on without any instance. Each field gets its value from its own declaration
 * initializer when the class is first initialized, in textual order, and the class has no methods
 * that read or write them. None is final, so each field is shared, mutable state for the whole
 * class loader: a write from any code changes what every later reader sees. For the same reason
 * the values are read at run time rather than inlined into callers as constants, and cannot serve
 * as switch case labels.
 */
package app.resources;

/**
 * Class that contains all the resources relative to colors
 */
public abstract class Colors {
    //Blue, Red, and basic Black and White colors
    public static int blue = 2131099692;
    /**
     * opaque_black sits in this basic group but is a separate field from black with its own value;
     * nothing here links the two, so changing one leaves the other as declared.
     */
    public static int opaque_black = 2131100533;
    public static int black = 2131099691;
    public static int white = 2131100648;
    public static int red = 2131100567;

    /**
     * From here through chat_bubble_text_outgoing_dark most names end in _dark, and the block
     * after it repeats many of the same stems with _light; nothing in this class chooses between
     * them, so a caller styling for one theme has to pick the suffix itself.
     */
    public static int primary_dark = 2131100544;
    public static int accent_dark = 2131099673;
    public static int primary_text_dark = 2131100550;
    public static int inactive_text_dark = 2131099859;
    public static int secondary_text_dark = 2131100588;
    /**
     * The button entries come as background, pressed, disabled, text, disabled text and border
     * fields, each independent, so a new value for the pressed state, for example, leaves
     * button_background_dark unchanged.
     */
    public static int button_background_dark = 2131099704;
    public static int button_background_pressed_dark = 2131099708;
    public static int button_text_dark = 2131099714;
    public static int button_border_dark = 2131099710;
    public static int button_background_disabled_dark = 2131099705;
    public static int button_text_disabled_dark = 2131099715;
    public static int background_dark = 2131099685;
    public static int accent_text_dark = 2131099681;
    public static int edit_text_background_dark = 2131099834;
    public static int edit_text_stroke_dark = 2131099840;
    public static int edit_text_stroke_focused_dark = 2131099841;
    /**
     * These presence banner fields carry no theme suffix and have no _light twins in this class;
     * each state (online, offline, denied) has a plain and a _transparent field, and the two are
     * separate values.
     */
    public static int presence_online_banner_background_transparent = 2131100542;
    public static int presence_online_banner_background = 2131100541;
    public static int presence_offline_banner_background_transparent = 2131100539;
    public static int presence_offline_banner_background = 2131100538;
    public static int presence_denied_banner_background_transparent = 2131100536;
    public static int presence_denied_banner_background = 2131100535;
    public static int divider_dark = 2131099832;
    public static int contact_group_background_dark = 2131099777;
    public static int contact_entry_background_dark = 2131099775;
    public static int fastlane_background_dark = 2131099853;
    public static int surface_variant_dark = 2131100610;
    public static int surface_dark = 2131100608;
    public static int edit_text_input_dark = 2131099836;
    public static int disabled_background_dark = 2131099828;
    public static int card_background_dark = 2131099720;
    public static int status_bar_dark = 2131100602;
    /**
     * Chat bubble colours are split by direction, incoming or outgoing, and by pressed state, with
     * the matching text and time fields further down in this block.
     */
    public static int chat_bubble_incoming_dark = 2131099726;
    public static int chat_bubble_outgoing_dark = 2131099730;
    public static int chat_bubble_incoming_pressed_dark = 2131099728;
    public static int chat_bubble_outgoing_pressed_dark = 2131099732;
    public static int fab_background_dark = 2131099847;
    public static int chat_link_dark = 2131099749;
    public static int status_online_dark = 2131100606;
    public static int status_away_dark = 2131100600;
    public static int status_offline_dark = 2131100604;
    public static int chat_bubble_time_dark = 2131099738;
    public static int typing_indicator_dot_dark = 2131100642;
    public static int room_list_item_background_dark = 2131100573;
    public static int navigation_bar_dark = 2131100525;
    public static int profile_image_border_dark = 2131100558;
    public static int shadow_dark = 2131100598;
    public static int profile_edit_divider_dark = 2131100556;
    public static int edit_text_input_secondary_dark = 2131099838;
    public static int recording_area_default_dark = 2131100565;
    public static int ripple_dark = 2131100568;
    public static int accent_secondary_dark = 2131099677;
    public static int tab_indicator_dark = 2131100620;
    public static int item_pressed_dark = 2131099863;
    public static int secondary_dark = 2131100586;
    public static int accent_secondary_text_dark = 2131099679;
    public static int fab_icon_tint_dark = 2131099851;
    public static int navigation_drawer_background_dark = 2131100527;
    public static int screen_icon_tint_dark = 2131100584;
    /**
     * shadow_light is declared among the dark fields rather than in the light block below; its
     * position changes nothing, since every field here is an independent static read by name.
     */
    public static int shadow_light = 2131100599;
    public static int room_listing_text_shadow_dark = 2131100575;
    public static int toolbar_subtitle_dark = 2131100636;
    public static int toolbar_title_dark = 2131100638;
    public static int navigation_drawer_icon_tint_dark = 2131100529;
    public static int text_hint_primary_dark = 2131100626;
    public static int disabled_background_secondary_dark = 2131099830;
    public static int text_hint_secondary_dark = 2131100628;
    public static int settings_title_dark = 2131100596;
    public static int settings_summary_dark = 2131100594;
    public static int chat_bubble_text_incoming_dark = 2131099734;
    public static int chat_bubble_text_outgoing_dark = 2131099736;

    /**
     * The light group starts here and mostly mirrors the dark stems above, but not every dark name
     * has a twin in this block: fab_icon_tint_light and navigation_drawer_background_light appear
     * further down, and the presence banner fields have no light form at all.
     */
    public static int primary_light = 2131100547;
    public static int accent_light = 2131099674;
    public static int primary_text_light = 2131100555;
    public static int inactive_text_light = 2131099860;
    public static int secondary_text_light = 2131100593;
    public static int button_background_light = 2131099707;
    public static int button_background_pressed_light = 2131099709;
    public static int button_text_light = 2131099717;
    public static int button_border_light = 2131099711;
    public static int button_background_disabled_light = 2131099706;
    public static int button_text_disabled_light = 2131099716;
    public static int background_light = 2131099688;
    public static int accent_text_light = 2131099682;
    public static int edit_text_background_light = 2131099835;
    public static int edit_text_stroke_light = 2131099843;
    public static int edit_text_stroke_focused_light = 2131099842;
    public static int divider_light = 2131099833;
    public static int contact_group_background_light = 2131099778;
    public static int contact_entry_background_light = 2131099776;
    /**
     * These three window_background_text light fields have their dark counterparts only near the
     * end of the class, not in the dark block above.
     */
    public static int window_background_text_primary_light = 2131100650;
    public static int window_background_text_secondary_light = 2131100652;
    public static int window_background_text_tertiary_light = 2131100654;
    public static int fastlane_background_light = 2131099854;
    public static int surface_variant_light = 2131100611;
    public static int surface_light = 2131100609;
    public static int edit_text_input_light = 2131099837;
    public static int disabled_background_light = 2131099829;
    public static int card_background_light = 2131099721;
    public static int status_bar_light = 2131100603;
    public static int chat_bubble_incoming_light = 2131099727;
    public static int chat_bubble_outgoing_light = 2131099731;
    public static int chat_bubble_incoming_pressed_light = 2131099729;
    public static int chat_bubble_outgoing_pressed_light = 2131099733;
    public static int fab_background_light = 2131099848;
    public static int chat_link_light = 2131099750;
    public static int status_online_light = 2131100607;
    public static int status_away_light = 2131100601;
    public static int status_offline_light = 2131100605;
    public static int chat_bubble_time_light = 2131099739;
    public static int typing_indicator_dot_light = 2131100643;
    public static int room_list_item_background_light = 2131100574;
    public static int navigation_bar_light = 2131100526;
    public static int profile_image_border_light = 2131100560;
    public static int profile_edit_divider_light = 2131100557;
    public static int edit_text_input_secondary_light = 2131099839;
    public static int recording_area_default_light = 2131100566;
    public static int ripple_light = 2131100569;
    public static int accent_secondary_light = 2131099678;
    public static int tab_indicator_light = 2131100621;
    public static int item_pressed_light = 2131099864;
    public static int secondary_light = 2131100587;
    public static int accent_secondary_text_light = 2131099680;
    public static int screen_icon_tint_light = 2131100585;
    public static int room_listing_text_shadow_light = 2131100576;
    public static int toolbar_subtitle_light = 2131100637;
    public static int toolbar_title_light = 2131100639;
    public static int navigation_drawer_icon_tint_light = 2131100530;
    public static int text_hint_primary_light = 2131100627;
    public static int disabled_background_secondary_light = 2131099831;
    public static int text_hint_secondary_light = 2131100629;
    public static int settings_title_light = 2131100597;
    public static int settings_summary_light = 2131100595;
    public static int chat_bubble_text_incoming_light = 2131099735;
    public static int chat_bubble_text_outgoing_light = 2131099737;

    /**
     * From here the fields are mixed: some are theme pairs written side by side, such as
     * room_topic_* and chat_update_*, some exist in one form only, and some carry a theme word
     * inside the stem, so dark_primary_dark is a field distinct from primary_dark.
     */
    public static int dark_primary_dark = 2131099782;
    public static int dark_primary_light = 2131099783;
    public static int verified = 2131100647;
    public static int recording_area_alert = 2131100564;
    /**
     * The validator_* fields carry no theme suffix and have no paired variants in this class.
     */
    public static int validator_error_text = 2131100644;
    public static int validator_input_text = 2131100645;
    public static int validator_warning_text = 2131100646;
    public static int emo_edit_text_input = 2131099844;
    /**
     * Each connection banner state has its own tint field; nothing derives one tint from another,
     * so a new state needs its own field here.
     */
    public static int connection_banner_tint_success = 2131099771;
    public static int connection_banner_tint_warning = 2131099772;
    public static int connection_banner_tint_connecting = 2131099770;
    public static int room_topic_background_dark = 2131100578;
    public static int room_topic_background_light = 2131100579;
    public static int room_topic_icon_tint_dark = 2131100580;
    public static int room_topic_icon_tint_light = 2131100581;
    public static int room_topic_text_dark = 2131100582;
    public static int room_topic_text_light = 2131100583;
    public static int room_request_banner_background = 2131100577;
    /**
     * presence_online, presence_away, presence_offline and presence_reachable are separate from
     * the banner fields above, which cover online, offline and denied but not away or reachable.
     */
    public static int presence_online = 2131100540;
    public static int presence_away = 2131100534;
    public static int presence_offline = 2131100537;
    public static int presence_reachable = 2131100543;
    public static int blue_chats_notifications_colour = 2131099693;
    public static int room_chat_background = 2131100572;
    public static int profile_image_border_disabled = 2131100559;
    /**
     * chat_input_view_background_tint has no theme suffix, while the solid and transparent chat
     * input view fields each come as a dark and light pair.
     */
    public static int chat_input_view_background_tint = 2131099744;
    public static int chat_input_view_solid_dark = 2131099745;
    public static int chat_input_view_solid_light = 2131099746;
    public static int chat_input_view_transparent_dark = 2131099747;
    public static int chat_input_view_transparent_light = 2131099748;
    public static int window_background_text_secondary_dark = 2131100651;
    public static int window_background_text_tertiary_dark = 2131100653;
    public static int fab_fade_out_background_dark = 2131099849;
    public static int profile_left_right_button_icon_tint_dark = 2131100561;
    public static int profile_left_right_button_icon_tint_light = 2131100562;
    public static int chat_share_action_tint_dark = 2131099751;
    public static int chat_share_action_tint_light = 2131099752;
    /**
     * Tab text has active and inactive fields per theme; the light set is declared a few lines
     * below, starting at tab_text_active_light.
     */
    public static int tab_text_active_dark = 2131100622;
    public static int tab_text_inactive_dark = 2131100624;
    public static int tab_background_dark = 2131100618;
    /**
     * The chat_update fields give background, background fill and text for both themes, and the
     * fill and plain background are distinct values.
     */
    public static int chat_update_background_dark = 2131099753;
    public static int chat_update_background_fill_dark = 2131099754;
    public static int chat_update_background_fill_light = 2131099755;
    public static int chat_update_background_light = 2131099756;
    public static int chat_update_text_dark = 2131099757;
    public static int chat_update_text_light = 2131099758;
    public static int dialog_background_dark = 2131099822;
    public static int text_selector_dark = 2131100630;
    public static int text_selector_secondary_dark = 2131100632;
    public static int window_background_text_primary_dark = 2131100649;
    public static int fab_icon_tint_light = 2131099852;
    public static int fab_fade_out_background_light = 2131099850;
    public static int chat_input_stroke_dark = 2131099742;
    public static int chat_input_stroke_light = 2131099743;
    public static int tab_text_active_light = 2131100623;
    public static int tab_text_inactive_light = 2131100625;
    public static int tab_background_light = 2131100619;
    public static int dialog_background_light = 2131099823;
    public static int text_selector_light = 2131100631;
    public static int text_selector_secondary_light = 2131100633;
    public static int toolbar_background_dark = 2131100634;
    public static int toolbar_background_light = 2131100635;
    public static int connection_window_background = 2131099773;
    public static int connection_window_bottom_line = 2131099774;
    public static int navigation_drawer_background_light = 2131100528;
    /**
     * The three crop_square fields have no theme suffix and no pair.
     */
    public static int crop_square = 2131099779;
    public static int crop_square_background = 2131099780;
    public static int crop_square_corner = 2131099781;
    public static int abc_decor_view_status_guard = 2131099653;
    public static int abc_decor_view_status_guard_light = 2131099654;
    public static int chat_input_background_dark = 2131099740;
    public static int chat_input_background_light = 2131099741;
    /**
     * item_focused and item_selected each come as a dark and light pair, like item_pressed in the
     * two theme blocks above.
     */
    public static int item_focused_dark = 2131099861;
    public static int item_focused_light = 2131099862;
    public static int item_selected_dark = 2131099865;
    public static int item_selected_light = 2131099866;
    /**
     * The light_primary_* fields are distinct from primary_light and primary_text_light; reading
     * one gives its own declared value, not another's, unless some code assigns it.
     */
    public static int light_primary_dark = 2131099867;
    public static int light_primary_light = 2131099868;
    public static int light_primary_text_dark = 2131099869;
    public static int light_primary_text_light = 2131099870;
    /**
     * profile_presence_view_background is the last field and has no theme suffix; each initializer
     * is a plain literal that depends on no other field, so declaration order affects nothing but
     * initialization order.
     */
    public static int profile_presence_view_background = 2131100563;
}
