/*
 * Rasterises a drawable resource into an ARGB_8888 bitmap of a given dip size and rescales
 * existing bitmaps. When memory runs out, both methods return a fallback (null or the input
 * bitmap) instead of throwing.
 */
package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BitmapUtils {

    public static final BitmapUtils INSTANCE = new BitmapUtils();

    private BitmapUtils() {}

    @Nullable
    public static Bitmap createBitmapFromResource(@NonNull Context context, @DrawableRes int drawableResId,
                                                  float widthInDip, float heightInDip) {
        final Drawable drawable = DrawableUtils.instance.loadDrawable(context, drawableResId);
        if (drawable == null) {
            return null;
        }

        float width = ViewUtils.dipToPixels(context.getResources(), widthInDip);
        float height = ViewUtils.dipToPixels(context.getResources(), heightInDip);
        // Sizes that convert to zero or less cannot back a bitmap, so nothing is drawn.
        if (width <= 0 || height <= 0) {
            return null;
        }

        int dwidth = drawable.getIntrinsicWidth();
        int dheight = drawable.getIntrinsicHeight();

        // Drawables without an intrinsic size report a non-positive value. Using the target size
        // instead makes the scale factor 1 on that axis.
        if (dwidth <= 0) {
            dwidth = (int)width;
        }
        if (dheight <= 0) {
            dheight = (int)height;
        }

        drawable.setBounds(0, 0, dwidth, dheight);

        try {
            final Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_8888);

            Canvas c = new Canvas(bmp);
            int canvasSnapshot = c.save();
            // Stretches the drawable's own bounds to fill the bitmap. For example, a 24x24
            // drawable drawn into 96 px gives a factor of 96 / 24 = 4 on each axis.
            c.scale(width / dwidth, height / dheight, 0.0f, 0.0f);

            try {
                drawable.draw(c);
            } finally {
                c.restoreToCount(canvasSnapshot);
            }
            return bmp;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    @NonNull
    public static Bitmap scaleBitmap(@NonNull Bitmap b, int newHeight, int newWidth) {
        if (newWidth <= 0 || newHeight <= 0) {
            // Invalid sizes, cannot scale. Return.
            return b;
        }

        int width = b.getWidth();
        int height = b.getHeight();
        // For example, a 100x50 bitmap with newWidth 200 and newHeight 100 gives scale factors 2.0
        // and 2.0.
        float scaleWidth = ((float)newWidth) / width;
        float scaleHeight = ((float)newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        try {
            // filter=true smooths the scaled pixels with bilinear filtering. On OutOfMemoryError
            // the unscaled original is returned.
            return Bitmap.createBitmap(b, 0, 0, width,
                    height, matrix, true);
        } catch (OutOfMemoryError e) {
            return b;
        }
    }

}
