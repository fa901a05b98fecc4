/*
 * Computes display dimensions for an image from its pixel size and the screen density, returning
 * {width, height} in pixels.
 */
package app.db;

public abstract class ImageSizes {
    public static int[] computeScaledSize(int originalWidth, int originalHeight, float density) {
        int scaledWidth;
        int scaledHeight;
        // A zero or negative dimension means the size is unknown, so a 200 dp square is used.
        if (originalWidth <= 0 || originalHeight <= 0) {
            scaledWidth = (int) (200.0f * density);
            scaledHeight = scaledWidth;
        } else {
            int maxLongDp = (int) (270.0f * density);
            int maxShortDp = (int) (360.0f * density);
            int minDp = (int) (100.0f * density);
            float ratio = (float) originalWidth / originalHeight;
            // Landscape or square: the width is fixed at the 270 dp cap and the height follows the
            // ratio, never below 100 dp. For example, 400×200 at density 1 gives ratio 2 and a
            // result of 270×135.
            if (ratio >= 1.0f) {
                int rawWidth = maxLongDp;
                int rawHeight = (int) (maxLongDp / ratio);
                scaledWidth = Math.max(minDp, Math.min(maxLongDp, rawWidth));
                scaledHeight = Math.max(minDp, Math.min(maxShortDp, rawHeight));
            } else {
                // Portrait: the height is 360 dp and the width follows the ratio, so 200×400 at
                // density 1 gives 180×360.
                int rawWidth2 = (int) (maxShortDp * ratio);
                int rawHeight2 = maxShortDp;
                scaledWidth = Math.max(minDp, Math.min(maxLongDp, rawWidth2));
                scaledHeight = Math.max(minDp, Math.min(maxShortDp, rawHeight2));
            }
        }
        return new int[]{scaledWidth, scaledHeight};
    }
}
