package image.blur;

import android.graphics.Bitmap;

/**
 * One step of image processing: takes a bitmap and gives the processed bitmap, or null when it
 * cannot process it.
 */
public interface ImageFilter {
    Bitmap apply(Bitmap original);
}
