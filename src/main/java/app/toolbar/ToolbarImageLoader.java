/*
 * Base class for loaders that put images on a Toolbar. onNewImageLoaded raises the image's cache
 * count and posts to the toolbar, so the image is handled on the UI thread. There, if the toolbar
 * is attached to a window, the subclass's applyImage takes over. Otherwise the count is lowered
 * again at once.
 */
package app.toolbar;

import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.widget.Toolbar;

import app.image2.RecyclingBitmapDrawable;

import kotlin.jvm.internal.Intrinsics;

import views.BasicImageLoader;

public abstract class ToolbarImageLoader extends BasicImageLoader {

    public final Toolbar toolbar;

    public ToolbarImageLoader(Toolbar toolbar) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        this.toolbar = toolbar;
    }

    /**
     * Performs the same attached check as onNewImageLoaded, but runs directly on the caller's
     * thread instead of posting.
     */
    public static final void applyIfAttached(ToolbarImageLoader loader, RecyclingBitmapDrawable newImage) {
        if (loader.getToolbar().isAttachedToWindow()) {
            loader.applyImage(loader.getToolbar(), newImage);
        } else {
            newImage.updateCacheCount(false);
        }
    }

    /**
     * Called only while the toolbar is attached. The image's cache count has already been raised
     * when this runs.
     */
    public abstract void applyImage(Toolbar toolbar, RecyclingBitmapDrawable newImage);

    public final Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public final void onNewImageLoaded(final RecyclingBitmapDrawable newImage) {
        Intrinsics.checkNotNullParameter(newImage, "newImage");
        // The count goes up before posting, and every path through the posted runnable that skips
        // applyImage lowers it again.
        newImage.updateCacheCount(true);
        toolbar.post(() -> {
            // The check runs when the posted runnable executes, not when the image arrives,
            // because the toolbar may be detached in between.
            if (ToolbarImageLoader.this.getToolbar().isAttachedToWindow()) {
                ToolbarImageLoader.this.applyImage(ToolbarImageLoader.this.getToolbar(), newImage);
            } else {
                newImage.updateCacheCount(false);
            }
            return;
        });
    }

    public abstract void showDrawable(BitmapDrawable bitmapDrawable);

}
