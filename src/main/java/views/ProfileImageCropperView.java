/*
 * Image cropper that fits the bitmap inside the view with its aspect ratio kept and centres a
 * square crop area on it. While cropping, it draws four short arcs on the circle inside that
 * square. updateRectangleSize computes every size and position, onLayout reruns it on each layout,
 * and onDraw reads the results.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;

public class ProfileImageCropperView extends ImageCropperView {
    private static final String LOG_TAG = "ProfileImageCropperView";
    private static final float START_ANGLE_INCREMENT_DEGREES = 90.0f;
    private static final float INITIAL_START_ANGLE_DEGREES = 30.0f;
    private static final float SWEEP_ANGLE_DEGREES = 30.0f;
    /**
     * Reused oval bounds, so onDraw allocates nothing on each frame.
     */
    private final RectF rect = new RectF();

    public ProfileImageCropperView(Context context) {
        super(context);
    }

    public ProfileImageCropperView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.currentlyCropping) {
            this.rect.set(this.rectangleX, this.rectangleY, this.rectangleX + this.rectangleWidth,
                    this.rectangleY + this.rectangleHeight);
            this.rectanglePaint.setAntiAlias(true);
            // Four 30-degree arcs start at 30, 120, 210 and 300 degrees, clockwise from the right,
            // leaving 60-degree gaps. With useCenter false, only the curve is drawn.
            canvas.drawArc(this.rect, INITIAL_START_ANGLE_DEGREES, SWEEP_ANGLE_DEGREES,
                    false, this.rectanglePaint);
            canvas.drawArc(this.rect, INITIAL_START_ANGLE_DEGREES + (START_ANGLE_INCREMENT_DEGREES * 1.0f),
                    SWEEP_ANGLE_DEGREES, false, this.rectanglePaint);
            canvas.drawArc(this.rect, INITIAL_START_ANGLE_DEGREES + (START_ANGLE_INCREMENT_DEGREES * 2.0f),
                    SWEEP_ANGLE_DEGREES, false, this.rectanglePaint);
            canvas.drawArc(this.rect, INITIAL_START_ANGLE_DEGREES + (START_ANGLE_INCREMENT_DEGREES * 3.0f),
                    SWEEP_ANGLE_DEGREES, false, this.rectanglePaint);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        updateRectangleSize();
    }

    @Override
    public void updateRectangleSize() {
        float measuredHeight = (float) getMeasuredHeight();
        float measuredWidth = (float) getMeasuredWidth();
        // Does nothing until the view is measured and a usable bitmap is present, so earlier
        // values are kept.
        if (measuredWidth != 0.0f && measuredHeight != 0.0f && this.drawable != null &&
                this.drawable.getBitmap() != null && !this.drawable.getBitmap().isRecycled()) {
            float height = (float) this.drawable.getBitmap().getHeight();
            float width = (float) this.drawable.getBitmap().getWidth();
            float heightRatio = measuredHeight / height;
            float widthRatio = measuredWidth / width;
            // The smaller ratio wins, so the whole image fits. Example: a 1000x800 view and a
            // 2000x1000 bitmap give ratios 0.8 and 0.5, so the image scales to 1000x500 at x 0, y
            // 150.
            if (widthRatio >= heightRatio) {
                this.scaledImageHeight = (int) measuredHeight;
                this.scaledImageWidth = (int) (width * heightRatio);
            } else {
                this.scaledImageWidth = (int) measuredWidth;
                this.scaledImageHeight = (int) (height * widthRatio);
            }
            this.scaledImageY = (((int) measuredHeight) - this.scaledImageHeight) / 2;
            this.scaledImageX = (((int) measuredWidth) - this.scaledImageWidth) / 2;
            // The square's side is the scaled image's shorter side, 500 in the example, and its
            // corner is placed at 250, 150.
            if (this.scaledImageWidth >= this.scaledImageHeight) {
                this.rectangleHeight = (float) this.scaledImageHeight;
                this.rectangleWidth = (float) this.scaledImageHeight;
            } else {
                this.rectangleWidth = (float) this.scaledImageWidth;
                this.rectangleHeight = (float) this.scaledImageWidth;
            }
            this.rectangleX = (measuredWidth - this.rectangleWidth) / 2.0f;
            this.rectangleY = (measuredHeight - this.rectangleHeight) / 2.0f;
            this.maxRectangleWidth = this.rectangleWidth;
            this.maxRectangleHeight = this.rectangleHeight;
            // The limits are the starting size and a third of it, 166.67 in the example.
            this.minRectangleWidth = this.rectangleWidth / 3.0f;
            this.minRectangleHeight = this.rectangleHeight / 3.0f;
            invalidate();
        }
    }
}
