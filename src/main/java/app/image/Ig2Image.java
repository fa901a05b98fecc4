/*
 * Image source for an id in the IG2 namespace. Files are named "IG2_" + id + "_" + size constant
 * and opened as FileHandle app files. Title points at the thumbnail file, path at the maximised
 * file, and key is the maximised handle's string form with a crop prefix. A blank id is stored as
 * null, and each getter that uses it then returns null. The static helpers do not check the id, so
 * a null id becomes the text "null" inside the name.
 */
package app.image;

import app.contacts.ImageRequestQueue;

import app.db.ViewUtils;

import im.twogo.godroid.GoApp;

import utils.file.FileHandle;

public abstract class Ig2Image extends ImageSourceBase {
    private final String imageId;
    private final String imageTag;

    public Ig2Image(String id, String tag) {
        if (ViewUtils.isBlank(id)) {
            this.imageId = null;
        } else {
            this.imageId = id;
        }
        if (ViewUtils.isBlank(tag)) {
            this.imageTag = null;
        } else {
            this.imageTag = tag;
        }
    }

    /**
     * Resolves the name through FileHandle.forAppFile against the application instance; thumbImage
     * does the same for the thumbnail name.
     */
    public static FileHandle maxImage(String id) {
        return FileHandle.forAppFile(GoApp.getAppInstance(), maxImageName(id));
    }

    public static String maxImageName(String id) {
        return "IG2_" + id + "_" + ImageRequestQueue.ImageSize.MAXIMISED;
    }

    public static FileHandle thumbImage(String id) {
        return FileHandle.forAppFile(GoApp.getAppInstance(), thumbImageName(id));
    }

    public static String thumbImageName(String id) {
        return "IG2_" + id + "_" + ImageRequestQueue.ImageSize.THUMBNAIL;
    }

    @Override
    public String getCaption() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public String getKey() {
        String id = this.imageId;
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        // Concatenates the FileHandle itself, so the key depends on FileHandle's string form, the
        // same text getPath returns, with the prefix in front.
        return "CROPPED_SQUARE_" + maxImage(id);
    }

    @Override
    public String getPath() {
        String id = this.imageId;
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return maxImage(id).toString();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public String getTitle() {
        String id = this.imageId;
        if (ViewUtils.isBlank(id)) {
            return null;
        }
        return thumbImage(id).toString();
    }
}
