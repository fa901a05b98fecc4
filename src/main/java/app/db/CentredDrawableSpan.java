package app.db;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import app.resources.AppStateMonitor;

import java.lang.ref.WeakReference;

/**
 * Draws a drawable in place of the spanned text and grows the line's font metrics so a tall
 * drawable fits.
 */
public abstract class CentredDrawableSpan extends ReplacementSpan {

    private WeakReference<Drawable> cachedDrawable;

    public abstract Drawable createDrawable();

    /**
     * Return the drawable.  This method may reuse existing a cached Drawable
     * or create a new one if necessary.
     */
    public Drawable getDrawable() {
        // Held weakly, so the drawable may be collected and then created again on a later call.
        Drawable d = (cachedDrawable != null) ? cachedDrawable.get() : null;
        if (d == null) {
            d = createDrawable();
            // A null result is not cached, so creation is retried on every call until it succeeds.
            if (d != null) {
                // Only cache the drawable if it was successfully created
                cachedDrawable = new WeakReference<Drawable>(d);
            }
        }
        return d;
    }


    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
                     float x, int top, int y, int bottom, Paint paint) {
        try {
            Drawable b = getDrawable();
            if (b == null) {
                // It could not be created; use the default draw
                canvas.drawText(text, start, end,  x, y, paint);
            }
            else {
                canvas.save();

                // Move into position
                int fm_top = paint.getFontMetricsInt().top;
                // The drawable is drawn from its own origin, so its top lines up with the font's
                // top line on this baseline.
                canvas.translate(x, y + fm_top);

                // Now draw the drawable:
                b.draw(canvas);
                canvas.restore();
            }
        }
        catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "CentredDrawableSpan, draw().");
            canvas.drawText(text, start, end,  x, y, paint);
        }

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fi) {
        try {
            // Get the drawable used for layout
            Drawable b = getDrawable();
            if (b == null) {
                // Use the default text size
                return (int)paint.measureText(text, start, end);
            }
            else {
                // The size is the gap the drawable wants to take up for layout
                Rect bounds = b.getBounds();

                // fi is null when only the width is needed. In that case the metrics are left
                // untouched.
                if (fi != null) {
                    // Get the extremes of the text height
                    Paint.FontMetricsInt srcF = paint.getFontMetricsInt();
                    int text_height = srcF.descent - srcF.ascent;

                    // Get the extremes of the drawable
                    int drawable_height = bounds.bottom - bounds.top;

                    int above;
                    int below;

                    // If the drawable is no taller than the text,
                    // keep the text's font metrics unchanged
                    if (drawable_height <= text_height) {
                        above = srcF.ascent;
                        below = srcF.descent;
                        fi.ascent = above;
                        fi.top = srcF.top;
                        fi.descent = below;
                        fi.bottom = srcF.bottom;
                    }
                    else {
                        // Drawable is taller than normal text.

                        // Split the extra height between above and below the text
                        int extra = drawable_height - text_height;
                        // The odd pixel goes above. Example: text ascent -20 and descent 5 give a
                        // height of 25. A drawable 32 tall gives extra 7, above 4 and below 3, so
                        // ascent becomes -24 and descent 8.
                        above = (extra + 1) / 2;
                        below = extra - above;

                        fi.ascent = srcF.ascent - above;
                        fi.top = srcF.top - above;
                        fi.descent = srcF.descent + below;
                        fi.bottom = srcF.bottom + below;
                    }
                }
                // The width is taken as bounds.right, which assumes the bounds start at x 0.
                return bounds.right;
            }
        }
        catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "CentredDrawableSpan, getSize().");
            return (int)paint.measureText(text, start, end);
        }

    }

}
