/*
 * Holds animation resource IDs as plain int fields that code passes wherever an animation resource
 * is expected; no logic runs here.
 */
package app.resources;

/**
 * A resource ID container for Animation resources
 */
public abstract class AnimIds {
  /**
   * Hide and show fields come in pairs, one pair for each size prefix, mini and normal.
   */
  public static int mini_fab_hide = 0x7f010030;
  public static int mini_fab_show = 0x7f010031;
  public static int normal_fab_hide = 0x7f010035;
  public static int normal_fab_show = 0x7f010036;

  public static int fab_transition_plus_to_message = 0x7f010022;

  public static int fab_screen_background_fade_in = 0x7f01001e;
  public static int fab_screen_background_fade_out = 0x7f01001f;
  public static int fab_text_descritption_show = 0x7f010021;
  public static int fab_text_description_hide = 0x7f010020;

  public static int button_chevron_fade_in  = 0x7f010018;
  public static int button_chevron_fade_out = 0x7f010019;

}
