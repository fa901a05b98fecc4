package app.resources;

/**
 * A resource ID container for Boolean resources
 */
public abstract class BoolIds {
  /**
   * Bool id with type byte 0x05. Its value must match the compiled bool resource.
   */
  public static int is_right_to_left = 0x7f050006;
}
