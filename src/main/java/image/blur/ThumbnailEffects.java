package image.blur;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns a bitmap into a small, blurred and more saturated version of itself.
 * <p>
 * The source is first scaled down to at most {@value #MAX_DIM} px on its
 * largest side and then scaled back up to 50 px on its largest side. The
 * result is blurred and its saturation is boosted.
 * <p>
 * The blur is a two-pass separable blur that maintains running sums instead
 * of re-computing the full kernel per pixel.
 */
public abstract class ThumbnailEffects {

    /**
     * Maximum pixel dimension used for the intermediate scale-down.
     */
    private static final int MAX_DIM = 10;

    /** Default blur radius that is input to the blur algorithm. */
    private static final int DEFAULT_BLUR_RADIUS = 3;

    /** Default saturation multiplier. */
    private static final float DEFAULT_SATURATION = 1.3f;

    /**
     * Applies a blur and saturation boost and returns the result.
     * <p>
     * Pipeline:
     * <ol>
     *   <li>Scale source to at most {@value #MAX_DIM} px on the largest side.</li>
     *   <li>Scale that result up to 50 px on the largest side.</li>
     *   <li>Blur the upscaled bitmap.</li>
     *   <li>Apply a saturation boost via HSV.</li>
     * </ol>
     *
     * @param source the source bitmap to blur; not modified.
     * @return a new blurred-and-saturated {@link Bitmap}, or {@code source}
     *         itself if its width or height is not positive.
     */
    public static Bitmap enhance(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        if (width <= 0 || height <= 0) {
            return source;
        }

        // Step 1: scale to at most MAX_DIM on the largest side.
        float scaleIn = Math.min((float) MAX_DIM / (float) Math.max(width, height), 1.0f);
        // Example: 400x300 gives scaleIn 0.025 and a 10x8 bitmap (7.5 rounds up). Sources already
        // within 10 px keep their size because scaleIn is capped at 1. The max(1, …) stops a thin
        // side from rounding to 0, which createScaledBitmap rejects.
        int sw = Math.max(1, Math.round((float) width * scaleIn));
        int sh = Math.max(1, Math.round((float) height * scaleIn));
        Bitmap small = Bitmap.createScaledBitmap(source, sw, sh, true);

        // Scale up again (never down) so the blur input is 50 px on the largest side.
        float scale = Math.max(50.0f / (float) Math.max(sw, sh), 1.0f);
        // Example: 10x8 is scaled by 5 to 50x40, and a 6x4 source becomes 50x33.
        int dw = Math.max(1, Math.round((float) sw * scale));
        int dh = Math.max(1, Math.round((float) sh * scale));
        Bitmap small2 = Bitmap.createScaledBitmap(small, dw, dh, true);
        // createScaledBitmap can return its input when no resize is needed. Recycling it then
        // would free the caller's source.
        if (small != source) {
            small.recycle();
        }

        // Step 2: blur the small bitmap (cheap at this scale).
        Bitmap blurred = boxBlur(small2, DEFAULT_BLUR_RADIUS);
        // boxBlur returns its input when that bitmap is mutable or the copy fails. That bitmap is
        // then the result, so it must stay alive.
        if (blurred != small2) {
            small2.recycle();
        }

        // Runs after the blur, so the output is always fully opaque whatever alpha the blur kept.
        saturate(blurred, DEFAULT_SATURATION);

        return blurred;
    }

    /**
     * Scales all saturation values in a bitmap in-place by the given factor.
     *
     * @param bitmap     the bitmap to saturate; modified in place.
     * @param saturation multiplier (1.0 = no change, 1.5 = more vivid, 0.0 = grayscale).
     */
    private static void saturate(Bitmap bitmap, float saturation) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        float[] hsv = new float[3];
        for (int i = 0; i < pixels.length; i++) {
            // Force full alpha before and after the HSV round trip.
            Color.colorToHSV(pixels[i] | 0xFF000000, hsv);
            // Saturation is clamped to 1, the top of the HSV range.
            hsv[1] = Math.min(1.0f, hsv[1] * saturation);
            pixels[i] = Color.HSVToColor(hsv) | 0xFF000000;
        }

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    // -------------------------------------------------------------------------
    // Two-pass separable blur with triangular weights — O(1) per pixel
    // regardless of radius (running sums).
    // -------------------------------------------------------------------------

    private static Bitmap boxBlur(Bitmap src, int radius) {
        // A radius below 1 means no blur, and the input is returned unchanged.
        if (radius < 1) {
            return src;
        }

        // Work on a mutable ARGB_8888 copy if the source is immutable.
        Bitmap bmp = src.isMutable() ? src : src.copy(Bitmap.Config.ARGB_8888, true);
        // If the copy can't be made, the unblurred input is returned.
        if (bmp == null) {
            return src;
        }

        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int wm = w - 1;
        int hm = h - 1;
        // Window width: radius 3 gives 7 taps.
        int div = radius + radius + 1;

        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] r = new int[w * h];
        int[] g = new int[w * h];
        int[] b = new int[w * h];

        // vmin caches the clamped index of the pixel entering the kernel.
        int[] vmin = new int[Math.max(w, h)];

        // Look-up table for the weighted average: lut[i] = i / divsum.
        int divsum = (div + 1) >> 1;
        // divsum becomes (radius+1)^2, the total of the triangular weights. Radius 3 gives
        // 1+2+3+4+3+2+1 = 16. The largest weighted sum is 255*16 = 4080, inside the 4096-entry
        // table, so lut[sum] is the weighted mean.
        divsum *= divsum;
        int[] lut = new int[256 * divsum];
        for (int i = 0; i < lut.length; i++) {
            lut[i] = i / divsum;
        }

        int[][] kernel = new int[div][3]; // ring buffer for the current window
        int kernelIdx;

        int rsum, gsum, bsum;
        int rinsum, ginsum, binsum;
        int routsum, goutsum, boutsum;

        int yi, yw;

        yw = yi = 0;

        int kIdx;
        int p;

        // --- Horizontal pass ---
        for (int y = 0; y < h; y++) {
            rinsum = ginsum = binsum = 0;
            routsum = goutsum = boutsum = 0;
            rsum = gsum = bsum = 0;

            // Prime the window for pixel 0. Taps left of the edge repeat pixel 0, and taps past
            // the right edge repeat the last pixel. Taps at or left of center go to the out sums,
            // and taps right of center to the in sums.
            for (int i = -radius; i <= radius; i++) {
                p = pixels[yi + Math.min(wm, Math.max(i, 0))];
                kIdx = i + radius;
                kernel[kIdx][0] = (p >> 16) & 0xFF;
                kernel[kIdx][1] = (p >> 8) & 0xFF;
                kernel[kIdx][2] = p & 0xFF;
                // Triangular weight, largest at the center: radius 3 gives 1,2,3,4,3,2,1.
                int rbs = radius + 1 - Math.abs(i);
                rsum += kernel[kIdx][0] * rbs;
                gsum += kernel[kIdx][1] * rbs;
                bsum += kernel[kIdx][2] * rbs;
                if (i > 0) {
                    rinsum += kernel[kIdx][0];
                    ginsum += kernel[kIdx][1];
                    binsum += kernel[kIdx][2];
                } else {
                    routsum += kernel[kIdx][0];
                    goutsum += kernel[kIdx][1];
                    boutsum += kernel[kIdx][2];
                }
            }
            kernelIdx = radius;

            for (int x = 0; x < w; x++) {
                r[yi] = lut[rsum];
                g[yi] = lut[gsum];
                b[yi] = lut[bsum];

                // Sliding right lowers the weight of every tap at or left of center by one, which
                // subtracting the out sums does.
                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                // Remove the contribution of the pixel leaving the left edge.
                int[] stripeLeft = kernel[(kernelIdx - radius + div) % div];
                routsum -= stripeLeft[0];
                goutsum -= stripeLeft[1];
                boutsum -= stripeLeft[2];

                // Add the new right-edge pixel.
                if (y == 0) {
                    // The clamped right-edge index depends only on x, so it is computed on the
                    // first row and reused.
                    vmin[x] = Math.min(x + radius + 1, wm);
                }
                p = pixels[yw + vmin[x]];
                stripeLeft[0] = (p >> 16) & 0xFF;
                stripeLeft[1] = (p >> 8) & 0xFF;
                stripeLeft[2] = p & 0xFF;

                rinsum += stripeLeft[0];
                ginsum += stripeLeft[1];
                binsum += stripeLeft[2];

                // Every tap right of center, including the new one, gains one weight step.
                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                // kernelIdx tracks the ring slot of the center tap.
                kernelIdx = (kernelIdx + 1) % div;
                // Move the element now at the kernel center from the incoming to the outgoing sums.
                int[] rotated = kernel[kernelIdx % div];
                routsum += rotated[0];
                goutsum += rotated[1];
                boutsum += rotated[2];

                rinsum -= rotated[0];
                ginsum -= rotated[1];
                binsum -= rotated[2];

                yi++;
            }
            yw += w;
        }

        // --- Vertical pass ---
        for (int x = 0; x < w; x++) {
            rinsum = ginsum = binsum = 0;
            routsum = goutsum = boutsum = 0;
            rsum = gsum = bsum = 0;
            // Start radius rows above the top; max(0, yi) clamps those taps to row 0.
            yi = -radius * w;

            for (int i = -radius; i <= radius; i++) {
                yw = Math.max(0, yi) + x;
                kIdx = i + radius;
                kernel[kIdx][0] = r[yw];
                kernel[kIdx][1] = g[yw];
                kernel[kIdx][2] = b[yw];
                int rbs = radius + 1 - Math.abs(i);
                rsum += r[yw] * rbs;
                gsum += g[yw] * rbs;
                bsum += b[yw] * rbs;
                if (i > 0) {
                    rinsum += kernel[kIdx][0];
                    ginsum += kernel[kIdx][1];
                    binsum += kernel[kIdx][2];
                } else {
                    routsum += kernel[kIdx][0];
                    goutsum += kernel[kIdx][1];
                    boutsum += kernel[kIdx][2];
                }
                // Stop advancing at the last row so images shorter than the window repeat it. For
                // example, h=2 with radius 3 reads rows 0,0,0,0,1,1,1.
                if (i < hm) {
                    yi += w;
                }
            }
            kernelIdx = radius;
            // The vertical pass reads the horizontal results from r, g and b and writes pixels, so
            // the two passes must run in this order.
            yi = x;

            for (int y = 0; y < h; y++) {
                // Preserve the original alpha channel while updating RGB.
                pixels[yi] = (pixels[yi] & 0xFF000000)
                        | (lut[rsum] << 16)
                        | (lut[gsum] << 8)
                        | lut[bsum];

                rsum -= routsum;
                gsum -= goutsum;
                bsum -= boutsum;

                int[] stripeLeft = kernel[(kernelIdx - radius + div) % div];
                routsum -= stripeLeft[0];
                goutsum -= stripeLeft[1];
                boutsum -= stripeLeft[2];

                if (x == 0) {
                    // vmin still holds horizontal-pass values but is rewritten here, on column 0,
                    // as a row offset (index times w).
                    vmin[y] = Math.min(y + radius + 1, hm) * w;
                }
                p = x + vmin[y];

                stripeLeft[0] = r[p];
                stripeLeft[1] = g[p];
                stripeLeft[2] = b[p];

                rinsum += stripeLeft[0];
                ginsum += stripeLeft[1];
                binsum += stripeLeft[2];

                rsum += rinsum;
                gsum += ginsum;
                bsum += binsum;

                kernelIdx = (kernelIdx + 1) % div;
                int[] rotated = kernel[kernelIdx % div];
                routsum += rotated[0];
                goutsum += rotated[1];
                boutsum += rotated[2];

                rinsum -= rotated[0];
                ginsum -= rotated[1];
                binsum -= rotated[2];

                yi += w;
            }
        }

        // bmp is src when src was mutable, so a mutable input is blurred in place.
        bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        return bmp;
    }
}
