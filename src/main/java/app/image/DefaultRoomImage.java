/*
 * Fixed image source for a room with no image of its own. Path, subtitle and title return constant
 * strings rather than file paths. Caption, description, key and tag return null.
 */
package app.image;

public abstract class DefaultRoomImage extends ImageSourceBase {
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
        return null;
    }

    @Override
    public String getPath() {
        return "DEFAULT_ROOM_IMAGE_FULL_SIZE";
    }

    @Override
    public String getSubtitle() {
        return "DEFAULT_ROOM_IMAGE_120DPx120DP";
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public String getTitle() {
        return "DEFAULT_ROOM_IMAGE_THUMBNAIL";
    }
}
