/*
 * Turns a loaded bitmap into a square toolbar icon sized by the ActionBarIconDimens dimension and
 * passes it to showDrawable. The shape depends on the size field. Values 0 and 1 send the scaled
 * bitmap through ImageUtils.makeCircular, with 3 dp in pixels or iconSize as its second argument;
 * any other value keeps the scaled square. The last result is kept in drawable so recycleDrawable
 * can free its bitmap later. The finally block always lowers the image's cache count, matching the
 * increase made in ToolbarImageLoader.onNewImageLoaded.
 */
package app.toolbar;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.appcompat.widget.Toolbar;

import app.db.ViewUtils;
import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;
import app.resources.AppStateMonitor;
import app.resources.Dimens;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.views.toolbar.GoToolbar;

public abstract class ToolbarIconImageLoader extends ToolbarImageLoader {

    public BitmapDrawable drawable;
    /**
     * Fixed at construction and used only to choose the switch branch in applyImage.
     */
    public final int size;

    public ToolbarIconImageLoader(Toolbar toolbar, int size) {
        super(toolbar);
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        this.size = size;
    }

    @Override
    public final void applyImage(Toolbar toolbar, RecyclingBitmapDrawable newImage) {
        Intrinsics.checkNotNullParameter(toolbar, "toolbar");
        Intrinsics.checkNotNullParameter(newImage, "newImage");
        final Resources resources = toolbar.getResources();
        try {
            // getDimensionPixelSize converts the dimension to a whole number of pixels, which is
            // used as both the icon's width and height.
            final int iconSize = resources.getDimensionPixelSize(Dimens.ActionBarIconDimens);
            // A recycled bitmap cannot be scaled, so nothing is shown; the finally block still
            // lowers the cache count.
            if (newImage.getBitmap().isRecycled()) {
                return;
            }
            // The image is scaled to iconSize by iconSize with filtering, so a non-square source
            // is stretched, not cropped.
            final Bitmap sizedBit = Bitmap.createScaledBitmap(newImage.getBitmap(), iconSize, iconSize, true);
            BitmapDrawable drawable = null;
            switch (size) {
                case 0:
                    final Bitmap circleBit = ImageUtils.makeCircular(sizedBit, ViewUtils.dipToPixelsInt(resources, 3.0f), 0);
                    // The scaled intermediate is recycled once makeCircular has returned, so only
                    // the circular result stays in memory.
                    sizedBit.recycle();
                    // If makeCircular returns null, drawable stays null and nothing is shown.
                    if (circleBit != null) {
                        drawable = new BitmapDrawable(resources, circleBit);
                    }
                    break;
                case 1:
                    final Bitmap circularAvatar = ImageUtils.makeCircular(sizedBit, iconSize, 0);
                    sizedBit.recycle();
                    if (circularAvatar != null) {
                        drawable = new BitmapDrawable(resources, circularAvatar);
                    }
                    break;
                // Case 2 and the default branch do the same thing: they show the scaled square
                // without further shaping.
                case 2:
                    drawable = new BitmapDrawable(resources, sizedBit);
                    break;
                default:
                    drawable = new BitmapDrawable(resources, sizedBit);
                    break;
            }

            // Stored even when null, so recycleDrawable only ever sees the most recent result.
            this.drawable = drawable;

            if (drawable != null) {
                showDrawable(drawable);
            }
        } catch (OutOfMemoryError error) {
            AppStateMonitor.getInstance().recordOutOfMemory(error, GoToolbar.class.getSimpleName() + ", onNewImageLoaded ran out of memory");
        } finally {
            // Runs on every path, including the early return and the out-of-memory case.
            newImage.updateCacheCount(false);
        }
    }

    /**
     * Recycles the bitmap of the last drawable but leaves the field set. A recycled bitmap cannot
     * be drawn, so the drawable must not be shown again afterwards.
     */
    public final void recycleDrawable() {
        final BitmapDrawable bitmapDrawable = drawable;
        if (bitmapDrawable != null) {
            final Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

}
