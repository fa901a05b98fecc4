/*
 * Pairs a cache key with a Rect and provides static builders for IG and IG2 cache keys in max and
 * thumbnail forms. For example, igThumbKey("7") yields "IG_7_THUMB", and a null id gives
 * "IG_null_MAX" from igMaxKey.
 */
package app.image;

import android.graphics.Rect;

public class ImageSpec {
    private final String key;

    private final Rect bounds;

    public ImageSpec(String key, Rect bounds) {
        this.key = key;
        this.bounds = bounds;
    }

    public Rect getBounds() {
        return this.bounds;
    }

    public String getKey() {
        return this.key;
    }

    public static String igMaxKey(String id) {
        return "IG_" + id + "_MAX";
    }

    public static String igThumbKey(String id) {
        return "IG_" + id + "_THUMB";
    }

    public static String ig2MaxKey(String id) {
        return "IG2_" + id + "_MAX";
    }

    public static String ig2ThumbKey(String id) {
        return "IG2_" + id + "_THUMB";
    }
}
