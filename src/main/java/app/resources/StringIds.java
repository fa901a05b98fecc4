/*
 * Gives each named string a fixed int value through public static, non-final fields, read as
 * StringIds.name; the 15 values rise from 2131689472 to 2131689487.
 */
package app.resources;

public abstract class StringIds {
    public static int chat_room_friend_request = 2131689472;

    public static int chat_share_credit_offer_count = 2131689473;

    public static int chat_share_credit_sent_count = 2131689474;

    public static int chat_voice_note_not_long_enough = 2131689475;

    /**
     * Skips 2131689476 after the field above (2131689475). This is the one gap in this table, so a
     * value cannot be found by counting from the first field.
     */
    public static int news_notification = 2131689477;

    public static int notification_friend_request_title = 2131689478;

    public static int notification_message_title_single_contact = 2131689479;

    public static int notification_private_room_invite_title = 2131689480;

    public static int notification_share_subtext_credit = 2131689481;

    public static int reportMessages_feedbackConfirmation = 2131689482;

    public static int reportMessages_message = 2131689483;

    public static int reportMessages_title = 2131689484;

    public static int room_add_cost_message_first_segment_paid = 2131689485;

    public static int room_add_cost_message_second_segment_paid = 2131689486;

    public static int scroll_to_bottom_new_messages = 2131689487;
}
