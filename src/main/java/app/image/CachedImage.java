package app.image;

import app.contacts.ImageRequestQueue;

import app.db.ViewUtils;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.File;

/**
 * Every path comes from uniqueId inside the app's files directory. Caption is the tiny thumbnail,
 * Title the thumbnail, Subtitle the 120dp copy, Tag the blurred thumbnail and Description the
 * blurred maximised image.
 */
public abstract class CachedImage extends ImageSourceBase {

    private final String uniqueId;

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
        // The key is the maximised path with a "CROPPED_SQUARE_" prefix, so it never equals
        // getPath for the same id.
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

    /**
     * A blank id is stored as null, so every getter then returns null.
     */
    public CachedImage(String str) {
        if (ViewUtils.isBlank(str)) {
            this.uniqueId = null;
            return;
        }
        this.uniqueId = str;
    }

    public static String thumbnailName(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        // For id "abc" this gives "abc_" followed by the string form of THUMBNAIL. The other name
        // methods append their own suffix to this same pattern.
        return str + '_' + ImageRequestQueue.ImageSize.THUMBNAIL;
    }

    public static String thumbnailPath(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = thumbnailName(str);
        // This cannot fail: the name method returns null only for a blank id, and blank ids were
        // rejected above.
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String tinyThumbnailName(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        return str + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_TINY";
    }

    public static String tinyThumbnailPath(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = tinyThumbnailName(str);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String name120Dp(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        return str + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_120DPx120DP";
    }

    public static String path120Dp(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = name120Dp(str);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String croppedBlurredName(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        // This blurred variant is built from MAXIMISED, while croppedThumbBlurredName uses
        // THUMBNAIL.
        return str + '_' + ImageRequestQueue.ImageSize.MAXIMISED + "_CROPPED_SQUARE_BLURRED";
    }

    public static String croppedBlurredPath(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = croppedBlurredName(str);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String maximisedName(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        return str + '_' + ImageRequestQueue.ImageSize.MAXIMISED;
    }

    public static String maximisedPath(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = maximisedName(str);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }

    public static String croppedThumbBlurredName(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        return str + '_' + ImageRequestQueue.ImageSize.THUMBNAIL + "_CROPPED_SQUARE_BLURRED";
    }

    public static String croppedThumbBlurredPath(String str) {
        if (ViewUtils.isBlank(str)) {
            return null;
        }
        File filesDir = GoApp.getInstance().getFilesDir();
        String name = croppedThumbBlurredName(str);
        Objects.requireNonNull(name);
        return new File(filesDir, name).getAbsolutePath();
    }
}
