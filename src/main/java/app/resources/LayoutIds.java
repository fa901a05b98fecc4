/*
 * Gives each named layout a fixed int value through public static fields, so code can refer to
 * LayoutIds.name rather than the bare number. Values rise strictly from the first field to the
 * last, so no two fields share a value. The sequence has gaps, so it cannot be rebuilt by
 * counting. The fields are static but not final, so they are not compile-time constants: any code
 * can overwrite them, and none of them can serve as a switch case label. The four classes in this
 * package use ranges that do not overlap, so a value alone tells which table it came from.
 */
package app.resources;

/**
 * Declared abstract and holding only static members, so new LayoutIds() does not compile and every
 * field is reached through the class name; a subclass would see these same static fields, not
 * copies of its own.
 */
public abstract class LayoutIds {
    /**
     * Lowest value in the class. The 249 fields span 2131492892 to 2131493227, which is 336
     * possible values, so 87 numbers inside that span belong to no field here; a number falling in
     * the range does not prove that a layout field holds it.
     */
    public static int active_chat_list_view = 2131492892;

    public static int active_chat_private_entry_view = 2131492893;

    public static int active_chat_private_room_entry_view = 2131492894;

    public static int active_chat_room_entry_view = 2131492895;

    /**
     * Like every field here this is not final, so an assignment such as
     * LayoutIds.activity_about_rooms = 0 anywhere in the program changes what later reads return;
     * because it is not a constant variable, the compiler does not copy the number into other
     * classes at build time.
     */
    public static int activity_about_rooms = 2131492896;

    public static int activity_add_friend = 2131492897;

    public static int activity_camera_image_capture = 2131492898;

    public static int activity_camera_video_capture = 2131492899;

    public static int activity_deactivate_account = 2131492900;

    public static int activity_delete_account = 2131492901;

    public static int activity_first_time_display_name_edit = 2131492902;

    public static int activity_fragment_overlay = 2131492903;

    public static int activity_friend_requests = 2131492904;

    public static int activity_gif_viewer = 2131492905;

    public static int activity_help_view = 2131492906;

    public static int activity_ignored_room_users = 2131492907;

    public static int activity_image_editor = 2131492908;

    public static int activity_image_share_preview = 2131492909;

    public static int activity_input_text = 2131492910;

    /**
     * Code comparing against this value must use if/else tests: a switch with case
     * LayoutIds.activity_main does not compile, since case labels need constant expressions and
     * this field is not final.
     */
    public static int activity_main = 2131492911;

    public static int activity_moderator_room_join_prompt = 2131492912;

    public static int activity_network_usage = 2131492913;

    public static int activity_news_view = 2131492914;

    public static int activity_photo_editor = 2131492915;

    public static int activity_private_chat_view = 2131492916;

    public static int activity_private_room_chat_view = 2131492917;

    public static int activity_private_room_invite = 2131492918;

    public static int activity_profile_album_images_pager = 2131492919;

    public static int activity_profile_image_selector = 2131492920;

    public static int activity_profile_preview = 2131492921;

    public static int activity_received_room_profile_report_user = 2131492922;

    public static int activity_rewards = 2131492923;

    public static int activity_rewards_enrolled_in_programme = 2131492924;

    public static int activity_rewards_opt_in_introduction = 2131492925;

    public static int activity_rewards_opt_in_terms = 2131492926;

    public static int activity_room_chat_view = 2131492927;

    public static int activity_room_member_invitations = 2131492928;

    public static int activity_room_member_profiles = 2131492929;

    public static int activity_room_profile_report_user = 2131492930;

    public static int activity_selfie_video = 2131492931;

    public static int activity_set_language = 2131492932;

    public static int activity_share_image_crop = 2131492933;

    public static int activity_starlevel_summary = 2131492934;

    public static int activity_store = 2131492935;

    public static int activity_user_list_view = 2131492936;

    public static int activity_user_profile_preview = 2131492937;

    public static int activity_video_player = 2131492938;

    public static int activity_video_share_preview = 2131492939;

    public static int activity_vip_mobile_number_verification = 2131492940;

    public static int activity_webview = 2131492941;

    public static int ad_log_view = 2131492942;

    public static int add_friend_option_item_view = 2131492943;

    public static int add_friend_view = 2131492944;

    public static int add_image_list_item_view = 2131492945;

    public static int adhoc_playbilling_dialog_view = 2131492946;

    /**
     * Values are not contiguous: adhoc_playbilling_dialog_view is 2131492946 and this is
     * 2131492948, so no field holds 2131492947. Deriving an id by adding an offset to a neighbour,
     * such as 2131492946 + 1, lands on a value this class does not name.
     */
    public static int basic_input_view = 2131492948;

    public static int basic_list_view = 2131492949;

    /**
     * Skips 2131492950 and 2131492951 after basic_list_view (2131492949). Left and right variants
     * sit on consecutive values here, 2131492952 and 2131492953, and so does each _left/_right
     * pair below, e.g. chat_gif at 2131492956 and 2131492957. That is only how these numbers fall,
     * so look each one up by name rather than adding one.
     */
    public static int card_stack_tooltip_left_view = 2131492952;

    public static int card_stack_tooltip_right_view = 2131492953;

    public static int change_password_view = 2131492954;

    public static int chat_background_crop_view = 2131492955;

    public static int chat_gif_private_left_view = 2131492956;

    public static int chat_gif_private_right_view = 2131492957;

    public static int chat_image_private_left_view = 2131492958;

    public static int chat_image_private_right_view = 2131492959;

    public static int chat_input_view = 2131492960;

    public static int chat_message_private_left_view = 2131492961;

    public static int chat_message_private_right_view = 2131492962;

    public static int chat_room_join_part_message_view = 2131492963;

    public static int chat_room_server_message_view = 2131492964;

    public static int chat_room_users_announcement_message_view = 2131492965;

    public static int chat_selfie_video_private_left_view = 2131492966;

    public static int chat_selfie_video_private_right_view = 2131492967;

    public static int chat_share_private_left_view = 2131492968;

    public static int chat_share_private_right_view = 2131492969;

    public static int chat_typing_indicator_view = 2131492970;

    public static int chat_unread_divider_view = 2131492971;

    public static int chat_update_view = 2131492972;

    public static int chat_video_private_left_view = 2131492973;

    public static int chat_video_private_right_view = 2131492974;

    public static int chat_voice_note_private_left = 2131492975;

    public static int chat_voice_note_private_right = 2131492976;

    public static int chatbot_identity_verification_view = 2131492977;

    public static int chats_tab_fab_view = 2131492978;

    public static int city_item_view = 2131492979;

    public static int city_search_view = 2131492980;

    public static int connection_indicator = 2131492981;

    public static int contact_entry_view = 2131492982;

    public static int contact_group_view = 2131492983;

    public static int contact_list_view = 2131492984;

    public static int contact_profile_card_view = 2131492985;

    public static int contact_profile_view = 2131492986;

    public static int contact_room_entry_view = 2131492987;

    public static int contact_simple_entry_view = 2131492988;

    /**
     * Skips 2131492989 after contact_simple_entry_view (2131492988), one more gap in the sequence.
     */
    public static int date_picker_view = 2131492990;

    /**
     * Jumps from date_picker_view (2131492990) to 2131493006, leaving the 15 values 2131492991 to
     * 2131493005 with no field in this class.
     */
    public static int edit_status_view = 2131493006;

    public static int emo_selection_view = 2131493007;

    public static int emoticon_pack_entry_view = 2131493008;

    public static int emoticon_pack_preview_view = 2131493009;

    public static int emoticon_store_view = 2131493010;

    public static int file_explorer_view = 2131493011;

    public static int file_list_item = 2131493012;

    public static int footer_view = 2131493013;

    /**
     * From edit_status_view (2131493006) to image_view (2131493056), the 51 fields take every
     * value in between, so this stretch has no gaps, unlike the stretches around it.
     */
    public static int fragment_add_friend_options = 2131493014;

    public static int fragment_card_stack = 2131493015;

    public static int fragment_classic_rooms_browser = 2131493016;

    public static int fragment_friend_requests = 2131493017;

    public static int fragment_gif_picker = 2131493018;

    public static int fragment_image_share_preview = 2131493019;

    public static int fragment_mention_list = 2131493020;

    public static int fragment_message_reactions = 2131493021;

    public static int fragment_news_list = 2131493022;

    public static int fragment_news_viewer = 2131493023;

    public static int fragment_post_purchase = 2131493024;

    public static int fragment_profile_album_images_pager = 2131493025;

    public static int fragment_profile_preview = 2131493026;

    public static int fragment_report_profile_picture = 2131493027;

    public static int fragment_report_review = 2131493028;

    public static int fragment_report_room_messages = 2131493029;

    public static int fragment_room_invite_report_user = 2131493030;

    public static int fragment_room_member_invitations = 2131493031;

    public static int fragment_room_member_list = 2131493032;

    public static int fragment_room_member_profiles = 2131493033;

    public static int fragment_room_profile_report_user = 2131493034;

    public static int fragment_set_tip_amount = 2131493035;

    public static int fragment_store_already_owned = 2131493036;

    public static int fragment_store_connectivity = 2131493037;

    public static int fragment_store_error = 2131493038;

    public static int fragment_store_loading = 2131493039;

    public static int fragment_store_not_supported = 2131493040;

    public static int fragment_store_pending = 2131493041;

    public static int fragment_store_purchase_details = 2131493042;

    public static int fragment_store_purchase_options = 2131493043;

    public static int fragment_video_share_preview = 2131493044;

    public static int go_alert_view = 2131493045;

    public static int go_credits_list_view = 2131493046;

    public static int go_dialog_activity_view = 2131493047;

    public static int go_to_bottom_fab = 2131493048;

    public static int go_toast = 2131493049;

    public static int help_layout_all_star_levels = 2131493050;

    public static int ignored_room_member_item_view = 2131493051;

    public static int image_generation_dialog_view = 2131493052;

    public static int image_generation_picker_view = 2131493053;

    public static int image_list_item_view = 2131493054;

    public static int image_share_preview = 2131493055;

    public static int image_view = 2131493056;

    /**
     * Four above image_view (2131493056), so 2131493057 to 2131493059 belong to no field here.
     */
    public static int invite_report_user_view = 2131493060;

    public static int item_gif_picker = 2131493061;

    public static int item_message_reaction = 2131493062;

    public static int language_list_item_view = 2131493063;

    public static int link_preview_card = 2131493064;

    public static int loading_view = 2131493065;

    public static int login_view = 2131493066;

    /**
     * A jump of 20 from login_view (2131493066); 2131493067 to 2131493085 have no field in this
     * class.
     */
    public static int mention_entry_view = 2131493086;

    /**
     * Another jump, of 33 from mention_entry_view (2131493086), after which this field and the
     * next two run consecutively up to 2131493121.
     */
    public static int navigation_drawer_header = 2131493119;

    public static int news_articles_available_banner = 2131493120;

    public static int news_item_view = 2131493121;

    /**
     * Three more gaps follow: 2131493122 to 2131493127 before this field, 2131493129 before
     * open_link_dialog_view and 2131493131 before phonebook_entry_view.
     */
    public static int notifications_not_enabled_banner = 2131493128;

    public static int open_link_dialog_view = 2131493130;

    /**
     * From phonebook_entry_view (2131493132) to search_view (2131493190), all 59 fields are
     * exactly one apart, the longest unbroken run in the class.
     */
    public static int phonebook_entry_view = 2131493132;

    public static int phonebook_picker_view = 2131493133;

    public static int play_billing_item_view = 2131493134;

    public static int private_reaction_picker_view = 2131493135;

    public static int private_room_invite_entry_view = 2131493136;

    public static int profile_album_image_full_item = 2131493137;

    public static int profile_album_image_pager_item_view = 2131493138;

    public static int profile_album_images_list_view = 2131493139;

    public static int profile_card_info_row = 2131493140;

    public static int profile_card_info_row_divider = 2131493141;

    public static int profile_edit_view = 2131493142;

    public static int profile_view_body = 2131493143;

    public static int profile_view_category = 2131493144;

    public static int profile_view_field = 2131493145;

    public static int profile_view_field_airtime_balance = 2131493146;

    public static int profile_view_field_star_level = 2131493147;

    public static int profile_view_field_star_progress = 2131493148;

    public static int profile_view_field_withdraw_airtime = 2131493149;

    public static int profile_view_header = 2131493150;

    public static int rate_app_gallery_confirmation_dialog_view = 2131493151;

    public static int rate_play_store_confirmation_dialog_view = 2131493152;

    public static int rate_us_dialog_view = 2131493153;

    public static int rate_us_extra_feedback_dialog_view = 2131493154;

    public static int reactions_picker_view = 2131493155;

    public static int reconnecting_view = 2131493156;

    public static int report_abuse_view = 2131493157;

    public static int reward_line_item = 2131493158;

    public static int room_browser_ancestor_view = 2131493159;

    public static int room_browser_category_header_view = 2131493160;

    public static int room_browser_header = 2131493161;

    public static int room_browser_list_header_view = 2131493162;

    public static int room_browser_non_terminating_child_view = 2131493163;

    public static int room_browser_recommended_room_view = 2131493164;

    public static int room_browser_terminating_child_view = 2131493165;

    public static int room_feedback_ban_view = 2131493166;

    public static int room_feedback_dump_view = 2131493167;

    public static int room_feedback_report_view = 2131493168;

    public static int room_member_invitation_item_view = 2131493169;

    public static int room_member_join_option_window = 2131493170;

    public static int room_member_listing_drawer_header = 2131493171;

    public static int room_member_listing_entry_view = 2131493172;

    public static int room_member_listing_horizontal_entry_view = 2131493173;

    public static int room_member_listing_large_profile_image_entry_view = 2131493174;

    public static int room_member_listing_load_more_view = 2131493175;

    public static int room_member_listing_no_more_profiles = 2131493176;

    public static int room_member_listing_profile_image_entry_view = 2131493177;

    public static int room_member_listing_section_header_view = 2131493178;

    public static int room_member_profile_item_view = 2131493179;

    public static int room_option_list_item_view = 2131493180;

    public static int room_profile_report_picture_item_view = 2131493181;

    public static int room_user_gif_profile_pic_view = 2131493182;

    public static int room_user_gif_view = 2131493183;

    public static int room_user_image_share_view = 2131493184;

    public static int room_user_message_view = 2131493185;

    public static int room_user_profile_pic_message_view = 2131493186;

    public static int rooms_profile_edit_view = 2131493187;

    public static int roster_friend_request_item_view = 2131493188;

    public static int search_header_view = 2131493189;

    public static int search_view = 2131493190;

    /**
     * Skips 2131493191 to 2131493193 after search_view (2131493190).
     */
    public static int selfie_video_overlay = 2131493194;

    public static int settings_activity = 2131493195;

    public static int settings_row = 2131493196;

    public static int settings_row_header = 2131493197;

    public static int settings_row_switch = 2131493198;

    public static int share_list_view = 2131493199;

    public static int signup_country_number = 2131493200;

    public static int signup_details = 2131493201;

    public static int signup_splash = 2131493202;

    public static int sms_code_item_view = 2131493203;

    public static int splash_activity_view = 2131493204;

    public static int start_activity = 2131493205;

    public static int status_banner = 2131493206;

    public static int status_text_dialog = 2131493207;

    /**
     * Skips 2131493208 after status_text_dialog (2131493207).
     */
    public static int tool_bar = 2131493209;

    public static int user_profile_view = 2131493210;

    public static int validator_result_view = 2131493211;

    public static int validator_view_city = 2131493212;

    public static int validator_view_date = 2131493213;

    public static int validator_view_radio = 2131493214;

    public static int validator_view_spinner = 2131493215;

    public static int validator_view_switch = 2131493216;

    public static int validator_view_text = 2131493217;

    public static int verify_now_view = 2131493218;

    /**
     * Skips 2131493219 and 2131493220 after verify_now_view (2131493218).
     */
    public static int vip_contextual_presentation_view = 2131493221;

    public static int vip_info_view = 2131493222;

    public static int vip_terminated_banner = 2131493223;

    public static int vip_terminated_view = 2131493224;

    public static int vip_verification_needed_banner = 2131493225;

    public static int withdraw_airtime_dialog_view = 2131493226;

    /**
     * Highest value in the class, 2131493227, below the lowest MenuIds value of 2131623936, so
     * layout and menu values cannot collide. Every value here is positive and about 16 million
     * below Integer.MAX_VALUE (2147483647), so each fits an int with room to spare.
     */
    public static int zoom_loader_view = 2131493227;
}
