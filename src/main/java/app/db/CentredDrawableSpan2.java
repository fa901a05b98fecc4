/*
 * Replaces spanned text with a drawable that subclasses supply through loadDrawable, holding it
 * only weakly so it can be reloaded after collection. getSize reports the drawable's right bound
 * as the width and draw centres it vertically. Both fall back to measuring or drawing the plain
 * text when no drawable exists or an OutOfMemoryError occurs, and that error is recorded with the
 * app state monitor.
 */
package app.db;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

import java.lang.ref.WeakReference;

import app.resources.AppStateMonitor;

/**
 * Draws a lazily loaded drawable in place of the spanned text, vertically centred against the font metrics. Falls back to
 * drawing the text itself when no drawable is available.
 */
public abstract class CentredDrawableSpan2 extends ReplacementSpan {

    /**
     * Weak so the span does not keep a drawable alive; getDrawable calls loadDrawable again once
     * it has been collected.
     */
    private WeakReference<Drawable> cachedDrawable;

    public abstract Drawable loadDrawable();

    public Drawable getDrawable() {
        Drawable d = null;
        if (cachedDrawable != null) {
            d = cachedDrawable.get();
        }
        if (d == null) {
            // A null result is not cached, so the next call tries loading again.
            d = loadDrawable();
            if (d != null) {
                cachedDrawable = new WeakReference<>(d);
            }
        }
        return d;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        try {
            Drawable d = getDrawable();
            if (d == null) {
                // The fallback draws the spanned text between start and end.
                canvas.drawText(text, start, end, x, y, paint);
            } else {
                // Saved so that restore undoes the translate below and later drawing on the canvas
                // is not shifted.
                canvas.save();
                int halfDrawableHeight = d.getIntrinsicHeight() / 2;
                int textHeight = (paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top) / 2;
                // Example: bottom 100, bounds bottom 40, half the font's top-to-bottom height 15
                // and half the drawable height 20 give 100 − 40 − (15 − 20) = 65 as the y offset.
                int yOffset = bottom - d.getBounds().bottom - (textHeight - halfDrawableHeight);
                canvas.translate(x, yOffset);
                d.draw(canvas);
                canvas.restore();
            }
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "CentredDrawableSpan, draw().");
            canvas.drawText(text, start, end, x, y, paint);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        try {
            Drawable d = getDrawable();
            if (d == null) {
                return (int) paint.measureText(text, start, end);
            }
            Rect drawableBounds = d.getBounds();
            if (fm != null) {
                Paint.FontMetricsInt pdfm = paint.getFontMetricsInt();
                fm.ascent = pdfm.ascent;
                fm.descent = pdfm.descent;
                fm.top = pdfm.top;
                fm.bottom = pdfm.bottom;
            }
            return drawableBounds.right;
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e, "CentredDrawableSpan, getSize().");
            return (int) paint.measureText(text, start, end);
        }
    }
}
