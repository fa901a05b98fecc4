/*
 * Holds room limit values as mutable public static ints, with a separate moderator variant per
 * limit.
 */
package app.resources;

public abstract class Integers {
    // Room limits
    public static int rooms_listing_limit = 2131361859;
    public static int rooms_listing_limit_moderator = 2131361860;
    public static int rooms_max_active = 2131361861;
    public static int rooms_max_active_moderator = 2131361862;
}
