/*
 * Image source backed by a single FileHandle. Path is the handle's string form and title is that
 * text prefixed with "THUMB_", so the two never collide. A null handle makes both null. Caption,
 * description, key, subtitle and tag always return null.
 */
package app.image;

import utils.file.FileHandle;

public abstract class ThumbnailImage extends ImageSourceBase {

    private final FileHandle source;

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

    public FileHandle getSource() {
        return this.source;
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
        if (this.source == null) {
            return null;
        }
        return "THUMB_" + this.source;
    }

    @Override
    public String getPath() {
        if (this.source == null) {
            return null;
        }
        return this.source.toString();
    }

    public ThumbnailImage(FileHandle fileHandle) {
        this.source = fileHandle;
    }
}
