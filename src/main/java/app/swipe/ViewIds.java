/*
 * Named integer constants, one public static field per name. The fields are not final, so any code
 * can reassign them. Because they are not compile-time constants, they cannot serve as switch case
 * labels. The values rise strictly with the alphabetical order of the names.
 */
package app.swipe;

public abstract class ViewIds {
    /**
     * The values rise strictly through the list, so no two names share a number and == tells them
     * apart.
     */
    public static int action_container = 2131296317;

    public static int action_divider = 2131296320;
    public static int action_image = 2131296322;
    public static int action_text = 2131296332;
    public static int actions = 2131296334;

    public static int async = 2131296370;

    public static int blocking = 2131296404;

    public static int bottom = 2131296408;
    public static int bottom_overlay = 2131296409;

    public static int chronometer = 2131296562;

    public static int end = 2131296773;

    public static int forever = 2131296817;

    public static int icon = 2131296894;
    public static int icon_group = 2131296895;
    public static int info = 2131296954;
    public static int italic = 2131296975;
    public static int item_touch_helper_previous_elevation = 2131296976;

    public static int left = 2131296983;
    public static int left_overlay = 2131296985;
    public static int line1 = 2131296989;
    public static int line3 = 2131296990;

    public static int none = 2131297179;
    public static int normal = 2131297180;

    public static int notification_background = 2131297184;
    public static int notification_main_column = 2131297185;
    public static int notification_main_column_container = 2131297186;

    public static int right = 2131297418;
    public static int right_icon = 2131297420;
    public static int right_overlay = 2131297421;
    public static int right_side = 2131297422;
    public static int start = 2131297603;

    public static int tag_transition_group = 2131297665;
    public static int tag_unhandled_key_event_manager = 2131297666;
    public static int tag_unhandled_key_listeners = 2131297667;
    public static int text = 2131297669;
    public static int text2 = 2131297670;
    public static int time = 2131297686;
    public static int title = 2131297689;
    public static int top = 2131297698;
    public static int top_overlay = 2131297700;

}
