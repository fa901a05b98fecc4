package app.db;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

// Filled rounded rectangle with a translucent shadow offset 1 dp right and down
public class ShadowedRoundRectDrawable extends Drawable {
    private int color;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cornerRadius;

    /**
     * Initializes the paint for drawing the shadow
     */
    private void initShadowPaint() {
        // Alpha 25 of 255 gives roughly 10% opaque black.
        shadowPaint.setColor(Color.argb(25, 0, 0, 0));
        shadowPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * @param color Fill color of the rectangle
     */
    public ShadowedRoundRectDrawable(final int color) {
        this.color = color;
        // The default corner radius is 16 dp converted to pixels.
        this.cornerRadius = ViewUtils.dipToPixelsLegacy(16);
        initShadowPaint();
    }

    /**
     * @param color Fill color of the rectangle
     * @param cornerRadius Corner radius for the rectangle and its shadow
     */
    public ShadowedRoundRectDrawable(final int color, final float cornerRadius) {
        this.color = color;
        this.cornerRadius = cornerRadius;
        initShadowPaint();
    }

    public void setColor(final int color) {
        this.color = color;
    }

    /**
     * The shadow is drawn first so the fill covers the overlap. Only a 1 dp strip shows along the
     * right and bottom, and that strip extends 1 dp past getBounds.
     */
    @Override
    public void draw(final Canvas canvas) {
        // Draw the shadow first
        final RectF bounds =
                new RectF(
                        getBounds().left,
                        getBounds().top,
                        getBounds().right,
                        getBounds().bottom);
        final RectF shadowBounds =
                new RectF(
                        bounds.left + ViewUtils.dipToPixelsLegacy(1),
                        bounds.top + ViewUtils.dipToPixelsLegacy(1),
                        bounds.right + ViewUtils.dipToPixelsLegacy(1),
                        bounds.bottom + ViewUtils.dipToPixelsLegacy(1));
        canvas.drawRoundRect(shadowBounds, cornerRadius, cornerRadius, shadowPaint);

        // Draw the rectangle with its fill color
        fillPaint.setColor(this.color);
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
    }

    /**
     * Alpha and color filters are ignored by this drawable.
     */
    @Override
    public void setAlpha(final int alpha) {
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return -2 /* PixelFormat.TRANSPARENT */;
    }
}
