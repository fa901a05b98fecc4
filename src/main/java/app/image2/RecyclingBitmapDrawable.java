package app.image2;

import app.resources.AppStateMonitor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Reference-counted bitmap holder. The bitmap is recycled once both display and cache counts are
 * zero, but only after the drawable has been cached at least once.
 */
public class RecyclingBitmapDrawable extends RoundedBitmapDrawable {

    private int displayCount = 0;
    private int cacheCount = 0;

    private boolean loaded;

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap) {
        this(resources, bitmap, 0);
    }

    public RecyclingBitmapDrawable(Resources resources, Bitmap bitmap, int cornerRadius) {
        super(resources, bitmap, cornerRadius);
        AppStateMonitor.getInstance().noteDrawableCreated();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing a recycled bitmap would throw, so a dead drawable draws nothing.
        if (isAlive()) {
            super.draw(canvas);
        }
    }

    public int getByteSize() {
        if (!isAlive()) {
            return 0;
        }

        return getBitmap().getAllocationByteCount();
    }

    public int getBitmapHeight() {
        if (!isAlive()) {
            return 0;
        }

        return getBitmap().getHeight();
    }

    public int getBitmapWidth() {
        if (!isAlive()) {
            return 0;
        }

        return getBitmap().getWidth();
    }

    /**
     * @return <code>true</code> if we can safely draw and some tasks such as image
     * processing, <code>false</code> if we've been recycled and processing
     * is not possible.
     */
    public synchronized boolean isAlive() {
        Bitmap bitmap = getBitmap();
        return (bitmap != null && !bitmap.isRecycled());
    }

    /**
     * Updates the reference count for this object then checks if we're in use
     * and if not, recycle. Using synchronized ensures we don't try to use a
     * recycled {@link Bitmap}.
     */
    public boolean updateDisplayCount(boolean increment) {
        synchronized (this) {
            if (increment) {
                displayCount++;
            } else {
                // Clamped at 0, so an extra release cannot push the count negative and block later
                // recycling.
                displayCount = Math.max(displayCount - 1, 0);
            }
        }
        return recycleIfUnused();
    }

    public boolean updateCacheCount(boolean increment) {
        synchronized (this) {
            if (increment) {
                cacheCount++;
                // Only a cache insertion marks the drawable as loaded. One that is only ever
                // displayed is never recycled here.
                loaded = true;
            } else {
                cacheCount = Math.max(cacheCount - 1, 0);
            }
        }
        return recycleIfUnused();
    }

    /**
     * Checks if both {@link #displayCount} and {@link #cacheCount} have dropped to
     * zero <b>and</b> this Drawable has been loaded before, then recycle.
     * This check that we were actually used prevents a brand new Drawable from
     * being displayed with a recycled {@link #getBitmap()}.
     */
    private synchronized boolean recycleIfUnused() {
        if (displayCount <= 0 && cacheCount <= 0 && loaded && isAlive()) {
            AppStateMonitor.getInstance().noteDrawableRecycled();
            getBitmap().recycle();
            return true;
        }
        return false;
    }
}
