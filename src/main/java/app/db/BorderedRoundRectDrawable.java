/*
 * Draws a rounded rectangle in two passes that share one anti-aliased Paint. The full bounds are
 * painted with fillColor, then a rectangle inset by borderWidth on every side is painted with
 * borderColor on top. Both passes use the same cornerRadius.
 */
package app.db;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BorderedRoundRectDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int fillColor;
    private final int borderColor;
    private final float borderWidth;
    private final float cornerRadius;

    public BorderedRoundRectDrawable(final int fillColor, final int borderColor, final float borderWidth, final float cornerRadius) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.borderWidth = borderWidth;
        this.cornerRadius = cornerRadius;
    }

    @Override
    public void draw(final Canvas canvas) {
        final Rect bounds = getBounds();

        // draw the outer rectangle over the full bounds
        paint.setColor(this.fillColor);
        canvas.drawRoundRect(new RectF(bounds), cornerRadius, cornerRadius, paint);

        // draw the inner rectangle, inset by borderWidth
        paint.setColor(this.borderColor);
        // The second pass covers everything except a band borderWidth wide, so the first color
        // shows only in that band. For example, bounds 0,0,100,40 with a width of 2 paint
        // 2,2,98,38 on top.
        canvas.drawRoundRect(new RectF(bounds.left + borderWidth, bounds.top + borderWidth, bounds.right - borderWidth, bounds.bottom - borderWidth), cornerRadius, cornerRadius, paint);
    }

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
