/*
 * Crop view for sharing an image. It fits the bitmap inside the view, centred with its aspect
 * ratio kept. It then starts the crop rectangle at 86% of the fitted image, centred on it, with a
 * free aspect ratio. Every layout pass recomputes these inherited fields from the measured size,
 * so any earlier rectangle is replaced.
 */
package views;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import app.db.ViewUtils;

public class ShareImageCropperView extends ImageCropperView {
    private static final String LOG_TAG = "ShareImageCropper";
    private static final float INITIAL_RECTANGLE_SCALE = 0.86f;

    public ShareImageCropperView(Context context) {
        this(context, null);
    }

    public ShareImageCropperView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Runs toggleCroppingSquare from the base class once, at construction.
        toggleCroppingSquare();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recomputes the image placement and resets the crop rectangle on every layout pass.
        updateRectangleSize();
    }


    @Override
    public void updateRectangleSize() {
        float viewHeight = (float) this.getMeasuredHeight();
        float viewWidth = (float) this.getMeasuredWidth();
        // Before measurement, or without a live bitmap, the method returns and leaves the previous
        // values untouched.
        if (viewWidth == 0.0f || viewHeight == 0.0f) return;
        if (drawable == null || drawable.getBitmap() == null || drawable.getBitmap().isRecycled()) {
            return;
        }

        float bitmapHeight = drawable.getBitmap().getHeight();
        float bitmapWidth = drawable.getBitmap().getWidth();

        float heightRatio = viewHeight / bitmapHeight;
        float widthRatio = viewWidth / bitmapWidth;

        // The smaller ratio wins so the whole bitmap fits. For a 1000x800 view and a 2000x1000
        // bitmap the ratios are 0.5 and 0.8, giving a 1000x500 image at offset (0, 150).
        if (widthRatio >= heightRatio) {
            scaledImageHeight = (int) viewHeight;
            scaledImageWidth = (int) (bitmapWidth * heightRatio);
        } else {
            scaledImageWidth = (int) viewWidth;
            scaledImageHeight = (int) (bitmapHeight * widthRatio);
        }
        int offsetY = (int) (viewHeight - (float) scaledImageHeight) / 2;
        int offsetX = (int) (viewWidth - (float) scaledImageWidth) / 2;
        scaledImageX = offsetX;
        scaledImageY = offsetY;

        // calculate the initial rectangle dimensions
        rectangleWidth = (float) scaledImageWidth * INITIAL_RECTANGLE_SCALE;
        rectangleHeight = (float) scaledImageHeight * INITIAL_RECTANGLE_SCALE;
        // Continuing that example, the rectangle is 860x430 and starts at (70, 185), which keeps
        // equal margins around it.
        rectangleX = offsetX + (scaledImageWidth - rectangleWidth) / 2.0f;
        rectangleY = offsetY + (scaledImageHeight - rectangleHeight) / 2.0f;

        maxRectangleWidth = (float) scaledImageWidth;
        maxRectangleHeight = (float) scaledImageHeight;
        // The minimum is the larger of one fifth of the image and 72dp, capped at the image size,
        // so a very small image gets a minimum equal to its maximum.
        minRectangleWidth = Math.min(maxRectangleWidth, Math.max(maxRectangleWidth / 5.0f, ViewUtils.dipToPixelsLegacy(72.0f)));
        minRectangleHeight = Math.min(maxRectangleHeight, Math.max(maxRectangleHeight / 5.0f, ViewUtils.dipToPixelsLegacy(72.0f)));

        invalidate();
    }

    /**
     * Returning false lets width and height be resized independently.
     */
    @Override
    public boolean usesFixedAspectRatio() { return false; }
}
