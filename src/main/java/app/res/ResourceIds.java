/*
 * Declares named integer identifiers as static fields of a class that cannot be instantiated;
 * callers read them directly as ResourceIds.name, and nothing here computes or checks them.
 */
package app.res;

public abstract class ResourceIds {
   /**
    * The fields are static but not final, so any code can reassign them at run time and later
    * readers see the new value; they are not compile-time constants, so uses are not inlined.
    */
   public static int common_full_open_on_phone = 2131230977;
   public static int common_google_signin_btn_icon_dark = 2131230978;
   public static int common_google_signin_btn_icon_dark_focused = 2131230979;
   public static int common_google_signin_btn_icon_dark_normal = 2131230980;
   public static int common_google_signin_btn_icon_dark_normal_background = 2131230981;
   public static int common_google_signin_btn_icon_disabled = 2131230982;
   public static int common_google_signin_btn_icon_light = 2131230983;
   public static int common_google_signin_btn_icon_light_focused = 2131230984;
   public static int common_google_signin_btn_icon_light_normal = 2131230985;
   public static int common_google_signin_btn_icon_light_normal_background = 2131230986;
   public static int common_google_signin_btn_text_dark = 2131230987;
   public static int common_google_signin_btn_text_dark_focused = 2131230988;
   public static int common_google_signin_btn_text_dark_normal = 2131230989;
   public static int common_google_signin_btn_text_dark_normal_background = 2131230990;
   public static int common_google_signin_btn_text_disabled = 2131230991;
   public static int common_google_signin_btn_text_light = 2131230992;
   public static int common_google_signin_btn_text_light_focused = 2131230993;
   public static int common_google_signin_btn_text_light_normal = 2131230994;
   public static int common_google_signin_btn_text_light_normal_background = 2131230995;
   /**
    * These two values do not continue the run of the entries above, so one identifier here cannot
    * be derived from another by an offset.
    */
   public static int googleg_disabled_color_18 = 2131231107;
   public static int googleg_standard_color_18 = 2131231108;
}
