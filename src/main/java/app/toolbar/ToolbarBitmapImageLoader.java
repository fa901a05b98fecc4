/*
 * Shows loaded bitmaps on a toolbar, cropped to a target width and height. If an image arrives
 * before both dimensions are positive, it waits in pendingImage and is drawn once setSize supplies
 * a positive size. A newer image that arrives while one is waiting replaces it.
 */
package app.toolbar;

import android.content.res.Resources;

import androidx.appcompat.widget.Toolbar;

import app.image2.CroppedBitmapDrawable;
import app.image2.RecyclingBitmapDrawable;

import kotlin.jvm.internal.Intrinsics;

public abstract class ToolbarBitmapImageLoader extends ToolbarImageLoader
{

    public int height;
    /**
     * Holds at most one image still waiting for a usable size; null when nothing is waiting.
     */
    public RecyclingBitmapDrawable pendingImage;
    public int width;

    public ToolbarBitmapImageLoader(Toolbar toolbar) {
        super(toolbar);
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
    }

    @Override
    public final void applyImage(Toolbar toolbar, RecyclingBitmapDrawable newImage) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        Intrinsics.checkNotNullParameter(newImage, "newImage");
        final Resources resources = toolbar.getResources();
        // Both dimensions must be positive. Example: after setSize(120, 0) an incoming image stays
        // pending until a later call gives a positive height.
        if (width > 0 && height > 0) {
            pendingImage = null;
            showDrawable(new CroppedBitmapDrawable(resources, newImage.getBitmap(), width, height));
        } else {
            pendingImage = newImage;
        }
    }

    public final void release() {
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        // Setting a zero or negative size only records it; nothing already shown is redrawn.
        if (width > 0) {
            if (height > 0) {
                final RecyclingBitmapDrawable image = pendingImage;
                if (image != null) {
                    final CroppedBitmapDrawable drawable = new CroppedBitmapDrawable(getToolbar().getResources(), image.getBitmap(), width, height);
                    // pendingImage is cleared before drawing, so a later setSize does not show the
                    // same image again.
                    pendingImage = null;
                    showDrawable(drawable);
                }
            }
        }
    }
}
