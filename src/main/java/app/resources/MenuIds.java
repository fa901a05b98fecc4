/*
 * Gives each named menu a fixed int value through public static, non-final fields, read as
 * MenuIds.name. The 47 values run without a gap from 2131623936 to 2131623982, each exactly one
 * above the field before it.
 */
package app.resources;

/**
 * Abstract with only static members, so it cannot be instantiated with new; because the fields are
 * not final, they cannot be switch case labels.
 */
public abstract class MenuIds {
    /**
     * Lowest value, 2131623936. It lies above every LayoutIds value (highest 2131493227) and below
     * every StringIds value (lowest 2131689472), so menu values are disjoint from both.
     */
    public static int active_chats_private_menu = 2131623936;

    public static int active_chats_private_room_inactive_menu = 2131623937;

    public static int active_chats_private_room_menu = 2131623938;

    public static int active_chats_robot_menu = 2131623939;

    public static int active_chats_room_inactive_menu = 2131623940;

    public static int active_chats_room_menu = 2131623941;

    public static int activity_test = 2131623942;

    public static int chat_message_menu = 2131623943;

    public static int contact_entry_menu = 2131623944;

    public static int contact_group_menu = 2131623945;

    public static int contact_profile_menu = 2131623946;

    public static int conversation_message_outgoing_menu = 2131623947;

    public static int image_editor_menu = 2131623948;

    public static int image_pager_change_menu = 2131623949;

    public static int image_pager_report_menu = 2131623950;

    public static int image_pager_save_menu = 2131623951;

    public static int image_share_preview_menu = 2131623952;

    public static int image_share_viewer_menu = 2131623953;

    public static int image_viewer_menu = 2131623954;

    public static int invite_menu = 2131623955;

    public static int main_menu = 2131623956;

    public static int menu_navigation_drawer = 2131623957;

    public static int my_profile_menu = 2131623958;

    public static int my_profile_menu_star_info = 2131623959;

    public static int my_profile_menu_verify = 2131623960;

    public static int private_chat_menu = 2131623961;

    public static int private_chat_robot_menu = 2131623962;

    public static int private_room_chat_admin_menu = 2131623963;

    public static int private_room_chat_disconnected_menu = 2131623964;

    public static int private_room_chat_kicked_menu = 2131623965;

    public static int private_room_chat_kicker_menu = 2131623966;

    public static int private_room_chat_menu = 2131623967;

    public static int profile_image_crop_default_menu = 2131623968;

    public static int profile_image_crop_menu = 2131623969;

    public static int profile_image_view_menu = 2131623970;

    public static int profile_image_viewer_menu = 2131623971;

    public static int room_chat_debug_menu = 2131623972;

    public static int room_chat_disconnected_menu = 2131623973;

    public static int room_chat_kicked_menu = 2131623974;

    public static int room_chat_menu = 2131623975;

    public static int room_chat_message_menu = 2131623976;

    public static int room_chat_moderator_menu = 2131623977;

    public static int room_invite_menu = 2131623978;

    public static int room_profile_image_viewer_menu = 2131623979;

    public static int room_profile_menu = 2131623980;

    public static int search_menu = 2131623981;

    /**
     * Highest value, 2131623982, which equals 2131623936 + 46 and matches the 47 fields, because
     * the run has no gaps.
     */
    public static int voice_note_outgoing_error_menu = 2131623982;
}
