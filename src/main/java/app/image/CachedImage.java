/*
 * Derives the on-disk cache file names and absolute paths for one image id, in several sizes and
 * variants, and exposes them through the ImageSourceBase getters. Each name is the id, an
 * underscore, the string form of an ImageRequestQueue.ImageSize constant and sometimes a fixed
 * suffix. Each path helper builds that name and resolves it under the app's files directory. A
 * blank id gives null from every helper, and the constructor stores null in that case, so every
 * path getter then returns null.
 */
package app.image;

import app.contacts.ImageRequestQueue;

import app.db.ViewUtils;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.File;

public abstract class CachedImage extends ImageSourceBase {

    /**
     * Null when the constructor received a blank id; the path getters pass it straight to the
     * static helpers, which treat null as blank.
     */
    private final String uniqueId;

    /**
     * Getters map to variants as follows: caption is the tiny thumbnail, description the blurred
     * square crop of the maximised image, subtitle the 120dp thumbnail, tag the blurred square
     * crop of the thumbnail, and title the plain thumbnail.
     */
    @Override
    public String getCaption() {
        return tinyThumbnailPath(this.uniqueId);
    }

    @Override
    public String getDescription() {
        return croppedBlurredPath(this.uniqueId);
    }

    @Override
    public String getKey() {
        // Prefixes the maximised path so that a square-cropped variant gets a cache key distinct
        // from the uncropped image at the same path.
        return "CROPPED_SQUARE_" + maximisedPath(this.uniqueId);
    }

    @Override
    public String getPath() {
        return maximisedPath(this.uniqueId);
    }

    @Override
    public String getSubtitle() {
        return path120Dp(this.uniqueId);
    }

    @Override
    public String getTag() {
        return croppedThumbBlurredPath(this.uniqueId);
    }

    @Override
    public String getTitle() {
        return thumbnailPath(this.uniqueId);
    }

    public String getUniqueId() {
        return this.uniqueId;
    }

    public CachedImage(String id) {
        if (ViewUtils.isBlank(id)) {
            this.uniqueId = null;
            return;
        }
        this.uniqueId = id;
    }

    public static String thumbnailName(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        // For id "abc" this gives "abc_" followed by the THUMBNAIL constant's string form; the
        // other name helpers add suffixes such as "_TINY" to the same base.
        return id + '_' + ImageRequestQueue.ImageSize.THUMBNAIL;
    }

    public static String thumbnailPath(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = thumbnailName(id);
        // The blank check above ensures the name helper returns non-null here, so this check never
        // throws for a non-blank id.
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String tinyThumbnailName(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return id + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_TINY";
    }

    public static String tinyThumbnailPath(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = tinyThumbnailName(id);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String name120Dp(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return id + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_120DPx120DP";
    }

    public static String path120Dp(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = name120Dp(id);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String croppedBlurredName(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        // Same suffix as croppedThumbBlurredName, but built on MAXIMISED instead of THUMBNAIL, so
        // the two blurred crops never share a file name.
        return id + '_' + ImageRequestQueue.ImageSize.MAXIMISED + "_CROPPED_SQUARE_BLURRED";
    }

    public static String croppedBlurredPath(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = croppedBlurredName(id);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String maximisedName(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return id + '_' + ImageRequestQueue.ImageSize.MAXIMISED;
    }

    public static String maximisedPath(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = maximisedName(id);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String croppedThumbBlurredName(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return id + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_CROPPED_SQUARE_BLURRED";
    }

    public static String croppedThumbBlurredPath(String id) {
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = croppedThumbBlurredName(id);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }
}
