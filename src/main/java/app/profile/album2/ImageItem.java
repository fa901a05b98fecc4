package app.profile.album2;

import loading.Identifiable;

/**
 * One album page. Subclasses may override isBusy; getPositionText is what the diff callback
 * tells pages apart by.
 */
public abstract class ImageItem {
    public final int position;
    public final boolean busy;

    public ImageItem(int position, boolean busy) {
        this.position = position;
        this.busy = busy;
    }

    public abstract void load(Identifiable identifiable);

    public abstract int getPosition();

    public final String getPositionText() {
        return String.valueOf(getPosition());
    }

    public boolean isBusy() {
        return this.busy;
    }
}
