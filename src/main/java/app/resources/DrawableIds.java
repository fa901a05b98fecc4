/*
 * Maps drawable names to int ids through one abstract class whose only members are public static
 * int fields, with no methods and no logic that ties them together. Callers read a field by class
 * name, for example DrawableIds.action_copy, and use the number wherever a drawable id is
 * expected. Each value is greater than the one listed above it, so no two names share an id, but
 * the values are not a dense range. Most names come in _dark and _light forms, and a caller picks
 * one of them by theme. Every field is static and not final, so all readers share one mutable
 * value per name.
 */
package app.resources;

/**
 * Drawable resource IDs.
 */
public abstract class DrawableIds {
    /**
     * Because the class is abstract it cannot be created with new, and no instance is needed:
     * every field is static and is read as DrawableIds.name. The fields are not final, so they are
     * not compile-time constants. They cannot serve as case labels in a switch, and each read
     * fetches the current value rather than one inlined at compile time.
     */
    public static int action_add_friend = 2131230839;
    /**
     * From action_add_friend through action_warning the ids run without a break: 2131230839 at the
     * top and 2131230869 at action_warning, a difference of 30 across 31 fields. Within this block
     * each id is therefore one more than the field above.
     */
    public static int action_cancel_crop = 2131230840;
    public static int action_copy = 2131230841;
    public static int action_crop = 2131230842;
    public static int action_delete = 2131230843;
    public static int action_edit = 2131230844;
    public static int action_forward = 2131230845;
    public static int action_get_gocredits = 2131230846;
    /**
     * action_gif_dark and action_gif_light sit next to each other at 2131230847 and 2131230848, so
     * here the light id is the dark id plus one. That only holds for pairs that happen to be
     * adjacent, and it must not be used to derive one variant from the other in general.
     */
    public static int action_gif_dark = 2131230847;
    public static int action_gif_light = 2131230848;
    public static int action_help = 2131230849;
    public static int action_logout = 2131230850;
    public static int action_mention = 2131230851;
    public static int action_menu = 2131230852;
    public static int action_message_friend = 2131230853;
    public static int action_network_usage = 2131230854;
    public static int action_overflow = 2131230855;
    /**
     * There is no action_photo_light in this class. Code that picks a variant by theme has to pair
     * action_photo with action_photo_dark rather than append a suffix to a base name.
     * action_settings and action_settings_dark below follow the same pattern.
     */
    public static int action_photo = 2131230856;
    public static int action_photo_dark = 2131230857;
    public static int action_profile = 2131230858;
    public static int action_reply = 2131230859;
    public static int action_resend = 2131230860;
    public static int action_rotate_right = 2131230861;
    public static int action_search = 2131230862;
    public static int action_settings = 2131230863;
    public static int action_settings_dark = 2131230864;
    public static int action_share = 2131230865;
    public static int action_star = 2131230866;
    public static int action_video_record_dark = 2131230867;
    public static int action_video_record_light = 2131230868;
    public static int action_warning = 2131230869;
    /**
     * Each of the four add-friend icons has a _dark and a _light id, with dark listed first and
     * one lower. For example, add_friend_username_dark is 2131230876 and add_friend_username_light
     * is 2131230877.
     */
    public static int add_friend_address_book_dark = 2131230870;
    public static int add_friend_address_book_light = 2131230871;
    public static int add_friend_meet_someone_dark = 2131230872;
    public static int add_friend_meet_someone_light = 2131230873;
    public static int add_friend_mobile_number_dark = 2131230874;
    public static int add_friend_mobile_number_light = 2131230875;
    public static int add_friend_username_dark = 2131230876;
    public static int add_friend_username_light = 2131230877;
    /**
     * The value jumps from 2131230877 above to 2131230881 here, so the ids do not form a dense
     * range. Code must not compute one id by adding an offset to another across blocks.
     */
    public static int album_empty_image_slot_dark = 2131230881;
    public static int album_empty_image_slot_light = 2131230882;
    public static int album_faulty_image_dark = 2131230883;
    public static int album_faulty_image_light = 2131230884;
    /**
     * Unlike its neighbours, this name has no _dark or _light form; there is only the one id.
     */
    public static int album_index_badge_background = 2131230885;
    public static int album_loading_image_dark = 2131230886;
    public static int album_loading_image_light = 2131230887;
    /**
     * The button ids cover four states (disabled, enabled, focused and pressed), each in a dark
     * and a light form. That makes eight fields, running consecutively from 2131230898 to
     * 2131230905.
     */
    public static int button_disabled_dark = 2131230898;
    public static int button_disabled_light = 2131230899;
    public static int button_enabled_dark = 2131230900;
    public static int button_enabled_light = 2131230901;
    public static int button_focused_dark = 2131230902;
    public static int button_focused_light = 2131230903;
    public static int button_pressed_dark = 2131230904;
    public static int button_pressed_light = 2131230905;
    /**
     * The camera capture and video record ids carry no theme suffix. The block runs from
     * 2131230906 to 2131230912 without gaps.
     */
    public static int camera_capture_bottom_scrim = 2131230906;
    public static int camera_capture_button_fill = 2131230907;
    public static int camera_capture_button_ring = 2131230908;
    public static int camera_capture_icon_button_background = 2131230909;
    public static int camera_capture_top_scrim = 2131230910;
    public static int camera_video_record_fill = 2131230911;
    public static int camera_video_record_stop = 2131230912;
    /**
     * The focused, pressed and plain bubble ids each pair a bare name with a _dark name, and there
     * is no _light name for them. For example, chat_bubble_left (2131230917) and
     * chat_bubble_left_dark (2131230918) are the two ids a theme choice has to pick between.
     */
    public static int chat_bubble_focused_left = 2131230913;
    public static int chat_bubble_focused_left_dark = 2131230914;
    public static int chat_bubble_focused_right = 2131230915;
    public static int chat_bubble_focused_right_dark = 2131230916;
    public static int chat_bubble_left = 2131230917;
    public static int chat_bubble_left_dark = 2131230918;
    public static int chat_bubble_pressed_left = 2131230919;
    public static int chat_bubble_pressed_left_dark = 2131230920;
    public static int chat_bubble_pressed_right = 2131230921;
    public static int chat_bubble_pressed_right_dark = 2131230922;
    public static int chat_bubble_right = 2131230923;
    public static int chat_bubble_right_dark = 2131230924;
    /**
     * Only the selector ids in this group carry both _dark and _light suffixes. The bubble names
     * above pair a bare name with _dark instead.
     */
    public static int chat_bubble_selector_left_dark = 2131230925;
    public static int chat_bubble_selector_left_light = 2131230926;
    public static int chat_bubble_selector_right_dark = 2131230927;
    public static int chat_bubble_selector_right_light = 2131230928;
    /**
     * The record and send input ids are plain dark and light pairs, dark first and one lower:
     * 2131230929 and 2131230930 for record, then 2131230931 and 2131230932 for send.
     */
    public static int chat_input_record_dark = 2131230929;
    public static int chat_input_record_light = 2131230930;
    public static int chat_input_send_dark = 2131230931;
    public static int chat_input_send_light = 2131230932;
    public static int chat_item_info_background = 2131230933;
    public static int chat_quote_bg = 2131230934;
    public static int chat_room_selector = 2131230935;
    public static int chat_share_audio_dark = 2131230936;
    public static int chat_share_audio_light = 2131230937;
    /**
     * Here the bare chat_share_credits (2131230938) comes before chat_share_credits_dark
     * (2131230939). The shorter name is listed ahead of the one that extends it, the same way the
     * bare bubble names sit ahead of their _dark forms.
     */
    public static int chat_share_credits = 2131230938;
    public static int chat_share_credits_dark = 2131230939;
    public static int chat_share_file_dark = 2131230940;
    public static int chat_share_file_light = 2131230941;
    public static int chat_share_friend_dark = 2131230942;
    public static int chat_share_friend_light = 2131230943;
    public static int chat_share_image_dark = 2131230944;
    public static int chat_share_image_light = 2131230945;
    public static int chat_share_video_dark = 2131230946;
    public static int chat_share_video_light = 2131230947;
    /**
     * Of the voice-note share ids, only download has a _dark form. Default, pause and play are
     * single names.
     */
    public static int chat_share_voice_note_default = 2131230948;
    public static int chat_share_voice_note_download = 2131230949;
    public static int chat_share_voice_note_download_dark = 2131230950;
    public static int chat_share_voice_note_pause = 2131230951;
    public static int chat_share_voice_note_play = 2131230952;
    /**
     * chat_update_background_dark is 2131230953 and chat_update_background_light is 2131230956,
     * with the two fill ids between them. The dark-to-light difference is 3 here against 1 in
     * adjacent pairs, which shows the offset cannot be assumed.
     */
    public static int chat_update_background_dark = 2131230953;
    public static int chat_update_background_fill_dark = 2131230954;
    public static int chat_update_background_fill_light = 2131230955;
    public static int chat_update_background_light = 2131230956;
    /**
     * From here the chat_update ids come in _offline and _online pairs, offline listed first and
     * one lower. For example, chat_update_message_offline is 2131230958 and
     * chat_update_message_online is 2131230959.
     */
    public static int chat_update_friend_request = 2131230957;
    public static int chat_update_message_offline = 2131230958;
    public static int chat_update_message_online = 2131230959;
    public static int chat_update_profile_offline = 2131230960;
    public static int chat_update_profile_online = 2131230961;
    public static int chat_update_relationship_offline = 2131230962;
    public static int chat_update_relationship_online = 2131230963;
    public static int chat_update_status_offline = 2131230964;
    public static int chat_update_status_online = 2131230965;
    /**
     * The check box ids combine checked or unchecked, enabled or disabled, and dark or light.
     * check_box_dark and check_box_light are separate names beside the state-specific ones.
     * Together they make ten fields, from 2131230966 to 2131230975.
     */
    public static int check_box_checked_dark = 2131230966;
    public static int check_box_checked_disabled_dark = 2131230967;
    public static int check_box_checked_disabled_light = 2131230968;
    public static int check_box_checked_light = 2131230969;
    public static int check_box_dark = 2131230970;
    public static int check_box_light = 2131230971;
    public static int check_box_unchecked_dark = 2131230972;
    public static int check_box_unchecked_disabled_dark = 2131230973;
    public static int check_box_unchecked_disabled_light = 2131230974;
    public static int check_box_unchecked_light = 2131230975;
    public static int circle_semi_transparent = 2131230976;
    /**
     * The value jumps from 2131230976 on the line above to 2131230996 here, a step of 20, another
     * place where neighbouring names do not differ by one.
     */
    public static int compound_text_bubble_divider_background = 2131230996;
    public static int connection_banner_card_background = 2131230997;
    public static int connection_window_background_drawable = 2131230998;
    /**
     * Contact entry and contact group ids each have background, plain, focused and pressed forms,
     * each in dark and light, giving eight ids per view. Entry runs from 2131230999 to 2131231006,
     * and group follows directly from 2131231007 to 2131231014.
     */
    public static int contact_entry_view_background_dark = 2131230999;
    public static int contact_entry_view_background_light = 2131231000;
    public static int contact_entry_view_dark = 2131231001;
    public static int contact_entry_view_focused_dark = 2131231002;
    public static int contact_entry_view_focused_light = 2131231003;
    public static int contact_entry_view_light = 2131231004;
    public static int contact_entry_view_pressed_dark = 2131231005;
    public static int contact_entry_view_pressed_light = 2131231006;
    public static int contact_group_view_background_dark = 2131231007;
    public static int contact_group_view_background_light = 2131231008;
    public static int contact_group_view_dark = 2131231009;
    public static int contact_group_view_focused_dark = 2131231010;
    public static int contact_group_view_focused_light = 2131231011;
    public static int contact_group_view_light = 2131231012;
    public static int contact_group_view_pressed_dark = 2131231013;
    public static int contact_group_view_pressed_light = 2131231014;
    /**
     * The bare default_list_selector has no theme suffix, while its background, focused and
     * pressed parts each have dark and light ids.
     */
    public static int default_list_selector = 2131231015;
    public static int default_list_selector_background_dark = 2131231016;
    public static int default_list_selector_background_light = 2131231017;
    public static int default_list_selector_focused_dark = 2131231018;
    public static int default_list_selector_focused_light = 2131231019;
    public static int default_list_selector_pressed_dark = 2131231020;
    public static int default_list_selector_pressed_light = 2131231021;
    /**
     * delivered, failed, read, sending and sent are single names spread through the list
     * (2131231022, 2131231089, 2131231341, 2131231386 and 2131231387). No arithmetic on one of
     * them gives another, and only sending and sent are adjacent.
     */
    public static int delivered = 2131231022;
    public static int dialog_background_dark = 2131231028;
    public static int dialog_background_light = 2131231029;
    /**
     * The edit text block has activated, background, background focused, default, disabled and
     * selector ids, each in dark and light. That makes twelve fields, from 2131231030 to
     * 2131231041.
     */
    public static int edit_text_activated_dark = 2131231030;
    public static int edit_text_activated_light = 2131231031;
    public static int edit_text_background_dark = 2131231032;
    public static int edit_text_background_focused_dark = 2131231033;
    public static int edit_text_background_focused_light = 2131231034;
    public static int edit_text_background_light = 2131231035;
    public static int edit_text_default_dark = 2131231036;
    public static int edit_text_default_light = 2131231037;
    public static int edit_text_disabled_dark = 2131231038;
    public static int edit_text_disabled_light = 2131231039;
    public static int edit_text_selector_dark = 2131231040;
    public static int edit_text_selector_light = 2131231041;
    /**
     * The emoticon and keyboard toggle ids combine selected or unselected with dark or light.
     * emo_edit_text_selector then stands alone beside emo_edit_text_selector_light, with no _dark
     * partner.
     */
    public static int emo_edit_text_emoticon_selected_dark = 2131231042;
    public static int emo_edit_text_emoticon_selected_light = 2131231043;
    public static int emo_edit_text_emoticon_unselected_dark = 2131231044;
    public static int emo_edit_text_emoticon_unselected_light = 2131231045;
    public static int emo_edit_text_keyboard_selected_dark = 2131231046;
    public static int emo_edit_text_keyboard_selected_light = 2131231047;
    public static int emo_edit_text_keyboard_unselected_dark = 2131231048;
    public static int emo_edit_text_keyboard_unselected_light = 2131231049;
    public static int emo_edit_text_selector = 2131231050;
    public static int emo_edit_text_selector_light = 2131231051;
    public static int emoticon_inline_placeholder_dark = 2131231052;
    public static int emoticon_inline_placeholder_light = 2131231053;
    /**
     * The backspace and store ids mix bare and _dark names. emoticon_keyboard_backspace_unpressed
     * has neither a _dark nor a _light form.
     */
    public static int emoticon_keyboard_background_dark = 2131231054;
    public static int emoticon_keyboard_background_light = 2131231055;
    public static int emoticon_keyboard_backspace_pressed = 2131231056;
    public static int emoticon_keyboard_backspace_pressed_dark = 2131231057;
    public static int emoticon_keyboard_backspace_unpressed = 2131231058;
    public static int emoticon_keyboard_emo_store_button_dark = 2131231059;
    public static int emoticon_keyboard_emo_store_button_light = 2131231060;
    public static int emoticon_keyboard_emo_store_pressed = 2131231061;
    public static int emoticon_keyboard_emo_store_pressed_dark = 2131231062;
    public static int emoticon_keyboard_emo_store_unpressed = 2131231063;
    public static int emoticon_picker_placeholder = 2131231064;
    /**
     * Each empty-screen id has a dark and a light form, dark first. There are six pairs in a row,
     * from 2131231065 to 2131231076.
     */
    public static int empty_screen_active_chats_dark = 2131231065;
    public static int empty_screen_active_chats_light = 2131231066;
    public static int empty_screen_contacts_dark = 2131231067;
    public static int empty_screen_contacts_light = 2131231068;
    public static int empty_screen_gocredits_dark = 2131231069;
    public static int empty_screen_gocredits_light = 2131231070;
    public static int empty_screen_phonebook_dark = 2131231071;
    public static int empty_screen_phonebook_light = 2131231072;
    public static int empty_screen_rooms_dark = 2131231073;
    public static int empty_screen_rooms_light = 2131231074;
    public static int empty_screen_text_icon_dark = 2131231075;
    public static int empty_screen_text_icon_light = 2131231076;
    /**
     * These four icons carry a colour in their names and have no dark or light form. The text
     * label ids that follow use the same background, plain, focused and pressed layout as the
     * contact entries.
     */
    public static int fab_chevron_left_white = 2131231077;
    public static int fab_chevron_right_white = 2131231078;
    public static int fab_clear_white = 2131231079;
    public static int fab_expand_white = 2131231080;
    public static int fab_text_label_background_dark = 2131231081;
    public static int fab_text_label_background_light = 2131231082;
    public static int fab_text_label_dark = 2131231083;
    public static int fab_text_label_focused_dark = 2131231084;
    public static int fab_text_label_focused_light = 2131231085;
    public static int fab_text_label_light = 2131231086;
    public static int fab_text_label_pressed_dark = 2131231087;
    public static int fab_text_label_pressed_light = 2131231088;
    public static int failed = 2131231089;
    /**
     * Each file explorer icon has three ids: a bare one, then _dark, then _light. For example,
     * file_explorer_folder is 2131231093, file_explorer_folder_dark is 2131231094 and
     * file_explorer_folder_light is 2131231095.
     */
    public static int file_explorer_external_storage = 2131231090;
    public static int file_explorer_external_storage_dark = 2131231091;
    public static int file_explorer_external_storage_light = 2131231092;
    public static int file_explorer_folder = 2131231093;
    public static int file_explorer_folder_dark = 2131231094;
    public static int file_explorer_folder_light = 2131231095;
    public static int file_explorer_internal_storage = 2131231096;
    public static int file_explorer_internal_storage_dark = 2131231097;
    public static int file_explorer_internal_storage_light = 2131231098;
    /**
     * This follows the same bare, _dark, _light triple: 2131231099, 2131231100 and 2131231101.
     */
    public static int floating_date_header_bg = 2131231099;
    public static int floating_date_header_bg_dark = 2131231100;
    public static int floating_date_header_bg_light = 2131231101;
    /**
     * The large and thumbnail sizes of this avatar are separate ids, 2131231102 and 2131231103,
     * with no theme variant.
     */
    public static int genderless_avatar_large = 2131231102;
    public static int genderless_avatar_thumbnail = 2131231103;
    public static int gif_search_background = 2131231104;
    public static int gocredits_item_dark = 2131231105;
    public static int gocredits_item_light = 2131231106;
    /**
     * gridview_item at 2131231109 follows 2131231106 on the line above, another gap. The gridview
     * ids then repeat the background, focused and pressed layout in dark and light.
     */
    public static int gridview_item = 2131231109;
    public static int gridview_item_background_dark = 2131231110;
    public static int gridview_item_background_light = 2131231111;
    public static int gridview_item_focused_dark = 2131231112;
    public static int gridview_item_focused_light = 2131231113;
    public static int gridview_item_pressed_dark = 2131231114;
    public static int gridview_item_pressed_light = 2131231115;
    /**
     * group_arrow_expand has a bare form plus dark and light, but group_arrow_collapse has only
     * dark and light. The two arrows are therefore not symmetric, and a lookup by base name has to
     * allow for that.
     */
    public static int group_arrow_collapse_dark = 2131231116;
    public static int group_arrow_collapse_light = 2131231117;
    public static int group_arrow_expand = 2131231118;
    public static int group_arrow_expand_dark = 2131231119;
    public static int group_arrow_expand_light = 2131231120;
    /**
     * The ic_ block is the longest run in the class, from 2131231121 to 2131231209. It has gaps
     * such as 2131231125 to 2131231127 and 2131231131 to 2131231138, so its ids cannot be indexed
     * by position either.
     */
    public static int ic_add_a_photo_24px = 2131231121;
    public static int ic_add_box_dark_48px = 2131231122;
    public static int ic_add_box_light_48px = 2131231123;
    public static int ic_add_comment_24px = 2131231124;
    public static int ic_arrow_back_24px = 2131231125;
    public static int ic_arrow_downward_48px = 2131231127;
    /**
     * Attach file, and camera below it, use the bare, _dark, _light triple: 2131231128, 2131231129
     * and 2131231130 here.
     */
    public static int ic_attach_file_24 = 2131231128;
    public static int ic_attach_file_24_dark = 2131231129;
    public static int ic_attach_file_24_light = 2131231130;
    public static int ic_cached_black_24dp = 2131231131;
    public static int ic_camera_24 = 2131231138;
    public static int ic_camera_24_dark = 2131231139;
    public static int ic_camera_24_light = 2131231140;
    public static int ic_camera_flip_24px = 2131231141;
    public static int ic_cell_tower_16px = 2131231142;
    public static int ic_check_24px = 2131231143;
    public static int ic_check_mark = 2131231144;
    public static int ic_close_24px = 2131231147;
    public static int ic_cloud_off_24px = 2131231148;
    public static int ic_currency_exchange_48px = 2131231149;
    /**
     * ic_dislike_100px here and ic_like_100px below are far apart, at 2131231150 and 2131231169.
     * Their ids follow the listing order, not any pairing between the two names.
     */
    public static int ic_dislike_100px = 2131231150;
    public static int ic_do_not_disturb_off_48px = 2131231151;
    public static int ic_do_not_disturb_on_48px = 2131231152;
    public static int ic_done_48px = 2131231153;
    public static int ic_edit_image = 2131231154;
    public static int ic_editor_brush = 2131231155;
    public static int ic_editor_emoji = 2131231156;
    public static int ic_editor_eraser = 2131231157;
    public static int ic_editor_redo = 2131231158;
    public static int ic_editor_text = 2131231159;
    public static int ic_editor_undo = 2131231160;
    public static int ic_error_24px = 2131231161;
    public static int ic_error_48px = 2131231162;
    public static int ic_favorite_24px = 2131231163;
    /**
     * This pair is told apart by a colour word in the name rather than by a _dark or _light
     * suffix, at 2131231164 and 2131231165.
     */
    public static int ic_fiber_new_black_36dp = 2131231164;
    public static int ic_fiber_new_white_36dp = 2131231165;
    public static int ic_info_48px = 2131231166;
    public static int ic_launcher = 2131231168;
    public static int ic_like_100px = 2131231169;
    /**
     * The menu icons use dark and light suffixes: five pairs, consecutive from 2131231173 to
     * 2131231182.
     */
    public static int ic_menu_gallery_dark = 2131231173;
    public static int ic_menu_gallery_light = 2131231174;
    public static int ic_menu_photo_camera_dark = 2131231175;
    public static int ic_menu_photo_camera_light = 2131231176;
    public static int ic_menu_selfie_dark = 2131231177;
    public static int ic_menu_selfie_light = 2131231178;
    public static int ic_menu_video_library_dark = 2131231179;
    public static int ic_menu_video_library_light = 2131231180;
    public static int ic_menu_videocam_dark = 2131231181;
    public static int ic_menu_videocam_light = 2131231182;
    public static int ic_notifications_48px = 2131231187;
    public static int ic_outline_verified_24 = 2131231188;
    public static int ic_paid_48px = 2131231189;
    public static int ic_pending_24px = 2131231190;
    public static int ic_person_48px = 2131231191;
    public static int ic_pin = 2131231192;
    public static int ic_share_dark_48px = 2131231195;
    public static int ic_share_light_48px = 2131231196;
    public static int ic_shop_black_36dp = 2131231197;
    public static int ic_shop_white_36dp = 2131231198;
    public static int ic_star_24px = 2131231199;
    public static int ic_star_border_24px = 2131231200;
    public static int ic_swipe_left_24px = 2131231201;
    public static int ic_swipe_right_24px = 2131231202;
    public static int ic_topic = 2131231203;
    public static int ic_verified_black_48px = 2131231204;
    public static int ic_vip_opaque_circular_1dp_insets = 2131231205;
    public static int ic_vip_opaque_circular_4dp_insets = 2131231206;
    public static int ic_visibility = 2131231207;
    public static int ic_volume_off_24px = 2131231208;
    public static int ic_volume_up_24px = 2131231209;
    public static int image_view_caption_scrim = 2131231210;
    /**
     * The value jumps from 2131231210 on the line above to 2131231233 here, a step of 23. The
     * scrim then comes as a bare, _dark and _light triple.
     */
    public static int media_loading_scrim = 2131231233;
    public static int media_loading_scrim_dark = 2131231234;
    public static int media_loading_scrim_light = 2131231235;
    public static int media_placeholder = 2131231236;
    public static int mention_list_view_background_drawable = 2131231237;
    /**
     * The news item pair at 2131231276 and 2131231277 follows 2131231237, a gap of 39, the largest
     * step between neighbouring fields in this class.
     */
    public static int news_item_dark = 2131231276;
    public static int news_item_light = 2131231277;
    public static int notification_icon = 2131231285;
    public static int opaque_black_circle = 2131231294;
    public static int opaque_vip_orange_circle = 2131231295;
    public static int powered_by_giphy_on_dark = 2131231296;
    public static int powered_by_giphy_on_light = 2131231297;
    /**
     * The four presence indicators (away, offline, online and reachable) are consecutive, from
     * 2131231298 to 2131231301. The profile_presence ids below are less even: dots exist only for
     * away and online, while view backgrounds exist for all four states.
     */
    public static int presence_indicator_away = 2131231298;
    public static int presence_indicator_offline = 2131231299;
    public static int presence_indicator_online = 2131231300;
    public static int presence_indicator_reachable = 2131231301;
    public static int profile_card_gradient_overlay = 2131231302;
    /**
     * profile_not_verified and profile_verified are separate ids, 2131231303 and 2131231313, not
     * one id with a state.
     */
    public static int profile_not_verified = 2131231303;
    public static int profile_presence_away_dot = 2131231304;
    public static int profile_presence_away_view_background = 2131231305;
    public static int profile_presence_offline_view_background = 2131231306;
    public static int profile_presence_online_dot = 2131231307;
    public static int profile_presence_online_view_background = 2131231308;
    public static int profile_presence_reachable_view_background = 2131231309;
    public static int profile_quotation_marks = 2131231310;
    public static int profile_scroll_indicator_track = 2131231311;
    public static int profile_special_status_view_background = 2131231312;
    public static int profile_verified = 2131231313;
    /**
     * These progress names end in dark or light with no underscore before the word, unlike most of
     * the class. A helper that appends _dark or _light to a base name would not find them. Each
     * pair is dark first and one apart.
     */
    public static int progress_bg_twogodark = 2131231314;
    public static int progress_bg_twogolight = 2131231315;
    public static int progress_circular_indeterminate_twogodark = 2131231316;
    public static int progress_circular_indeterminate_twogolight = 2131231317;
    public static int progress_circular_twogodark = 2131231318;
    public static int progress_circular_twogolight = 2131231319;
    public static int progress_horizontal_starlevel_twogodark = 2131231320;
    public static int progress_horizontal_starlevel_twogolight = 2131231321;
    public static int progress_horizontal_twogodark = 2131231322;
    public static int progress_horizontal_twogolight = 2131231323;
    public static int progress_horizontal_web_twogodark = 2131231324;
    public static int progress_horizontal_web_twogolight = 2131231325;
    public static int progress_primary_twogodark = 2131231326;
    public static int progress_primary_twogolight = 2131231327;
    public static int progress_secondary_twogodark = 2131231328;
    public static int progress_secondary_twogolight = 2131231329;
    /**
     * Radio button ids mirror the check box layout: a plain dark and light pair, then off and on
     * states, each in enabled and disabled forms, in dark and light. That makes ten ids, from
     * 2131231330 to 2131231339.
     */
    public static int radio_button_dark = 2131231330;
    public static int radio_button_light = 2131231331;
    public static int radio_button_off_dark = 2131231332;
    public static int radio_button_off_disabled_dark = 2131231333;
    public static int radio_button_off_disabled_light = 2131231334;
    public static int radio_button_off_light = 2131231335;
    public static int radio_button_on_dark = 2131231336;
    public static int radio_button_on_disabled_dark = 2131231337;
    public static int radio_button_on_disabled_light = 2131231338;
    public static int radio_button_on_light = 2131231339;
    public static int reaction_badge_bg = 2131231340;
    public static int read = 2131231341;
    public static int recording_indicator = 2131231342;
    public static int report_messages_border = 2131231343;
    /**
     * room_chat_default has large and thumb sizes without a theme suffix. The vip states (active,
     * disconnected and pending) each have dark and light ids.
     */
    public static int room_chat_default_large = 2131231344;
    public static int room_chat_default_thumb = 2131231345;
    public static int room_chat_vip_active_dark = 2131231346;
    public static int room_chat_vip_active_light = 2131231347;
    public static int room_chat_vip_disconnected_dark = 2131231348;
    public static int room_chat_vip_disconnected_light = 2131231349;
    public static int room_chat_vip_pending_dark = 2131231350;
    public static int room_chat_vip_pending_light = 2131231351;
    public static int room_group_active_dark = 2131231352;
    public static int room_group_active_light = 2131231353;
    public static int room_group_default_dark = 2131231354;
    public static int room_group_default_light = 2131231355;
    /**
     * The fade overlay follows the bare, _dark, _light triple: 2131231356, 2131231357 and
     * 2131231358.
     */
    public static int room_listing_fade_overlay = 2131231356;
    public static int room_listing_fade_overlay_dark = 2131231357;
    public static int room_listing_fade_overlay_light = 2131231358;
    /**
     * Rounded left and right buttons each have background, pressed background and selector ids in
     * dark and light, six per side. Left runs from 2131231360 to 2131231365 and right from
     * 2131231366 to 2131231371.
     */
    public static int rounded_left_button_background_dark = 2131231360;
    public static int rounded_left_button_background_light = 2131231361;
    public static int rounded_left_button_background_pressed_dark = 2131231362;
    public static int rounded_left_button_background_pressed_light = 2131231363;
    public static int rounded_left_button_background_selector_dark = 2131231364;
    public static int rounded_left_button_background_selector_light = 2131231365;
    public static int rounded_right_button_background_dark = 2131231366;
    public static int rounded_right_button_background_light = 2131231367;
    public static int rounded_right_button_background_pressed_dark = 2131231368;
    public static int rounded_right_button_background_pressed_light = 2131231369;
    public static int rounded_right_button_background_selector_dark = 2131231370;
    public static int rounded_right_button_background_selector_light = 2131231371;
    /**
     * The eight scrubber ids have no theme suffix and are consecutive, from 2131231372 to
     * 2131231379.
     */
    public static int scrubber_control_selector = 2131231372;
    public static int scrubber_primary = 2131231373;
    public static int scrubber_progress_horizontal = 2131231374;
    public static int scrubber_progress_primary = 2131231375;
    public static int scrubber_progress_secondary = 2131231376;
    public static int scrubber_secondary = 2131231377;
    public static int scrubber_track = 2131231378;
    public static int scrubber_track_default = 2131231379;
    public static int search_view_background_drawable = 2131231380;
    public static int selfie_record_button_bg = 2131231381;
    public static int selfie_upload_status_chip_background = 2131231382;
    /**
     * send_button is bare, and only its background has dark and light forms.
     */
    public static int send_button = 2131231383;
    public static int send_button_background_dark = 2131231384;
    public static int send_button_background_light = 2131231385;
    public static int sending = 2131231386;
    public static int sent = 2131231387;
    public static int shape_primary_ring = 2131231388;
    public static int signup_invalid = 2131231389;
    public static int signup_profile_photo_bg = 2131231390;
    public static int signup_valid = 2131231391;
    public static int solid_white_oval = 2131231392;
    /**
     * The splash screen background, logo and text each have a dark and a light id, six in a row
     * from 2131231393 to 2131231398.
     */
    public static int splash_screen_background_dark = 2131231393;
    public static int splash_screen_background_light = 2131231394;
    public static int splash_screen_logo_dark = 2131231395;
    public static int splash_screen_logo_light = 2131231396;
    public static int splash_screen_text_dark = 2131231397;
    public static int splash_screen_text_light = 2131231398;
    /**
     * Each star level has a small id and a _large id, with the _large one one higher. For example,
     * star_amateur is 2131231399 and star_amateur_large is 2131231400.
     */
    public static int star_amateur = 2131231399;
    public static int star_amateur_large = 2131231400;
    public static int star_black_diamond = 2131231401;
    public static int star_black_diamond_large = 2131231402;
    public static int star_diamond = 2131231403;
    public static int star_diamond_large = 2131231404;
    public static int star_emerald = 2131231405;
    public static int star_emerald_large = 2131231406;
    public static int star_enthusiast = 2131231407;
    public static int star_enthusiast_large = 2131231408;
    public static int star_expert = 2131231409;
    public static int star_expert_large = 2131231410;
    public static int star_global_moderator = 2131231411;
    public static int star_global_moderator_large = 2131231412;
    public static int star_leader = 2131231413;
    public static int star_leader_large = 2131231414;
    public static int star_master = 2131231415;
    public static int star_master_large = 2131231416;
    public static int star_moderator = 2131231417;
    public static int star_moderator_large = 2131231418;
    public static int star_novice = 2131231419;
    public static int star_novice_large = 2131231420;
    public static int star_offline = 2131231421;
    public static int star_offline_large = 2131231422;
    public static int star_professional = 2131231423;
    public static int star_professional_large = 2131231424;
    /**
     * This id falls between the professional and ruby pairs and has no _large form. It shifts
     * every later star pair up by one relative to the pattern before it.
     */
    public static int star_rating_selector_drawable = 2131231425;
    public static int star_ruby = 2131231426;
    public static int star_ruby_large = 2131231427;
    public static int star_sapphire = 2131231428;
    public static int star_sapphire_large = 2131231429;
    public static int star_senior = 2131231430;
    public static int star_senior_large = 2131231431;
    public static int star_staff = 2131231432;
    public static int star_staff_large = 2131231433;
    public static int star_ultimate = 2131231434;
    public static int star_ultimate_large = 2131231435;
    /**
     * star_unreachable (2131231436) has no _large partner. Adding one to it gives 2131231437,
     * which is star_veteran, so the small-plus-one rule only holds where a _large name exists.
     */
    public static int star_unreachable = 2131231436;
    public static int star_veteran = 2131231437;
    public static int star_veteran_large = 2131231438;
    /**
     * tab_chats, tab_friends and tab_rooms each have a bare id and a _dark id but no _light one.
     * tab_chats_notification and tab_notification_indicator are single ids.
     */
    public static int tab_chats = 2131231439;
    public static int tab_chats_dark = 2131231440;
    public static int tab_chats_notification = 2131231441;
    public static int tab_friends = 2131231442;
    public static int tab_friends_dark = 2131231443;
    public static int tab_notification_indicator = 2131231444;
    public static int tab_rooms = 2131231445;
    public static int tab_rooms_dark = 2131231446;
    public static int tab_selector_dark = 2131231447;
    public static int tab_selector_light = 2131231448;
    /**
     * The four thumb states (disabled, focused, normal and pressed) are consecutive from
     * 2131231450 to 2131231453, with no theme suffix.
     */
    public static int thumb_disabled = 2131231450;
    public static int thumb_focused = 2131231451;
    public static int thumb_normal = 2131231452;
    public static int thumb_pressed = 2131231453;
    /**
     * title_bar_icon_dark_padded sits between the dark id (2131231454) and the light id
     * (2131231456), so here the light id is the dark id plus two.
     */
    public static int title_bar_icon_dark = 2131231454;
    public static int title_bar_icon_dark_padded = 2131231455;
    public static int title_bar_icon_light = 2131231456;
    public static int tree_tall = 2131231459;
    public static int tree_wide = 2131231460;
    /**
     * These four ids form two dark and light pairs, one for the button and one for its text,
     * running from 2131231461 to 2131231464.
     */
    public static int twogo_button_dark = 2131231461;
    public static int twogo_button_light = 2131231462;
    public static int twogo_button_text_dark = 2131231463;
    public static int twogo_button_text_light = 2131231464;
    /**
     * The unread badge is a dark and light pair, while unread_divider_bg is a single id.
     */
    public static int unread_count_badge_dark = 2131231465;
    public static int unread_count_badge_light = 2131231466;
    public static int unread_divider_bg = 2131231467;
    /**
     * Each validator icon has a dark and a light id, dark first and one lower. There are nine
     * pairs in all: avatar through relationship here, and work after the disabled ids.
     */
    public static int validator_avatar_dark = 2131231468;
    public static int validator_avatar_light = 2131231469;
    public static int validator_birthday_dark = 2131231470;
    public static int validator_birthday_light = 2131231471;
    public static int validator_country_dark = 2131231472;
    public static int validator_country_light = 2131231473;
    public static int validator_location_dark = 2131231474;
    public static int validator_location_light = 2131231475;
    public static int validator_looking_for_dark = 2131231476;
    public static int validator_looking_for_light = 2131231477;
    public static int validator_mobile_dark = 2131231478;
    public static int validator_mobile_light = 2131231479;
    public static int validator_password_dark = 2131231480;
    public static int validator_password_light = 2131231481;
    public static int validator_relationship_dark = 2131231482;
    public static int validator_relationship_light = 2131231483;
    /**
     * The three validator_view_disabled ids interrupt the pairs. As a result, validator_work_dark
     * is 2131231487 rather than directly following validator_relationship_light at 2131231483.
     */
    public static int validator_view_disabled_image_resource = 2131231484;
    public static int validator_view_disabled_pressed = 2131231485;
    public static int validator_view_disabled_unpressed = 2131231486;
    public static int validator_work_dark = 2131231487;
    public static int validator_work_light = 2131231488;
    public static int video_play_button_bg = 2131231489;
    /**
     * voice_note_pause and voice_note_play have a bare form and a _light form with no _dark one.
     * This is the reverse of the bubble and tab ids, so here the bare name is the partner of
     * _light.
     */
    public static int voice_note_download = 2131231490;
    public static int voice_note_mic = 2131231491;
    public static int voice_note_pause = 2131231492;
    public static int voice_note_pause_light = 2131231493;
    public static int voice_note_play = 2131231494;
    public static int voice_note_play_light = 2131231495;
    /**
     * This is the highest id in the class, 2131231496. Measured from 2131230839 at the top, the
     * range holds 658 values for 521 fields, so the gaps between neighbouring ids add up to 137.
     */
    public static int voice_note_speed_background = 2131231496;
}
