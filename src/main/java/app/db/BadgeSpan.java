/*
 * Renders a short text label as a rounded, filled badge inside a line of text. createDrawable
 * paints the badge once into a bitmap, which is kept behind a weak reference and rebuilt when that
 * reference is cleared. getSize and draw both get the badge through getCachedDrawable.
 * createDrawable also sets the ascent and descent fields that getSize reports, and getSize fetches
 * the drawable first, so those values are filled in before they are read. A contact Jid can be
 * attached to the span and read back later.
 */
package app.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import java.lang.ref.WeakReference;

public class BadgeSpan extends ReplacementSpan {
    /**
     * Held weakly so the bitmap can be reclaimed under memory pressure; getCachedDrawable repaints
     * it when needed.
     */
    private WeakReference<Drawable> cachedDrawable;
    private TextPaint paint;
    /**
     * Set by createDrawable; stays 0 until the badge has been built once.
     */
    private float ascent;
    private float descent;
    private Jid contact;
    private String description;
    private final int backgroundColor;
    private final int cornerRadius;
    private final Context context;
    private final String text;
    private final int textColor;

    /**
     * textColor and backgroundColor are color resource ids that are resolved to ARGB values here;
     * textSize is passed straight to TextPaint in pixels.
     */
    public BadgeSpan(Context context, String text, float textSize, int textColor, int backgroundColor) {
        this.paint = new TextPaint();
        this.ascent = 0.0F;
        this.descent = 0.0F;
        this.context = context;
        this.text = text;
        this.textColor = context.getResources().getColor(textColor);
        this.backgroundColor = context.getResources().getColor(backgroundColor);
        this.cornerRadius = ViewUtils.dipToPixelsLegacy(4.4F);
        this.paint = new TextPaint();
        this.paint.setAntiAlias(true);
        this.paint.density = context.getResources().getDisplayMetrics().density;
        this.paint.setTextSize(textSize);
    }

    private Drawable createDrawable() {
        Rect bounds = new Rect();
        this.paint.getTextBounds(this.text, 0, this.text.length(), bounds);
        // Vertical padding is 20% of the measured text height, and horizontal padding is twice
        // that. For text 20 px tall, paddingY is 4 and paddingX is 8.
        float paddingY = (float)bounds.height() * 0.4F / 2.0F;
        float paddingX = paddingY * 2.0F;
        float maxWidth = (float)bounds.width() + paddingX + 25.0F;
        StaticLayout staticLayout = new StaticLayout(this.text, this.paint, (int)maxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        // Adding paddingX, which is 2 × paddingY, leaves paddingY on each side once the canvas is
        // translated by paddingY below.
        float height = (float)staticLayout.getHeight() + paddingX;
        float width = staticLayout.getLineMax(0) + paddingX;
        RectF rect = new RectF(0.0F, 0.0F, width, height);
        Bitmap bitmap = Bitmap.createBitmap((int)width, (int)height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        this.paint.setColor(this.backgroundColor);
        // The rounded background is inset by 1 px on every side of the bitmap.
        RectF insetRect = new RectF(rect.left + 1.0F, rect.top + 1.0F, rect.right - 1.0F, rect.bottom - 1.0F);
        canvas.drawRoundRect(insetRect, (float)this.cornerRadius, (float)this.cornerRadius, this.paint);
        this.paint.setColor(this.textColor);
        canvas.save();
        canvas.translate(paddingY, paddingY);
        staticLayout.draw(canvas);
        canvas.restore();
        // The line metrics are widened by the padding so that the line box getSize reports covers
        // the whole badge, not just the glyphs.
        this.ascent = (float)staticLayout.getLineAscent(0) - paddingY;
        this.descent = (float)staticLayout.getLineDescent(0) + paddingY;
        Drawable drawable = new BitmapDrawable(this.context.getResources(), bitmap);
        drawable.setBounds(new Rect(0, 0, (int)width, (int)height));
        return drawable;
    }

    private Drawable getCachedDrawable() {
        Drawable d = this.cachedDrawable != null ? this.cachedDrawable.get() : null;
        if (d == null) {
            d = this.createDrawable();
            this.cachedDrawable = new WeakReference(d);
        }
        return d;
    }

    public void setContact(Jid contact) {
        this.contact = contact;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Jid getContact() {
        return this.contact;
    }

    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = this.getCachedDrawable();
        canvas.save();
        // Lines up the badge's bottom edge with the line's bottom, not with the baseline.
        canvas.translate(x, (float)(bottom - b.getBounds().bottom));
        b.draw(canvas);
        canvas.restore();
    }

    /**
     * Returns the badge width in pixels. When font metrics are requested, it replaces them with
     * the padded ascent and descent worked out in createDrawable.
     */
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Rect rect = this.getCachedDrawable().getBounds();
        if (fm != null) {
            fm.ascent = (int)Math.ceil((double)this.ascent);
            fm.descent = (int)Math.ceil((double)this.descent);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return rect.right;
    }
}
