/*
 * Holds array resource IDs as plain int fields, grouped by the prefix at the start of each name.
 */
package app.resources;

/**
 * A resource ID container for array resources
 */
public abstract class ArrayIds {
  public static int star_level_names = 0x7f030009;
  public static int room_feedback_moderator_reasons = 0x7f030008;

  /**
   * The pref_ fields are IDs for preference choices; each is a static int that is not final, so it
   * can be assigned as well as read.
   */
  public static int pref_text_colour_array = 0x7f030002;
  public static int pref_text_colour_code_array = 0x7f030003;
  public static int pref_data_usage_array = 0x7f030001;
  public static int pref_auto_download_array = 0x7f030000;
  public static int pref_theme_array = 0x7f030004;

  public static int profile_relationship_array = 0x7f030007;
  public static int profile_presence_array = 0x7f030006;
  public static int profile_looking_for_array = 0x7f030005;

}
