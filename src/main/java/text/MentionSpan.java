package text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

/**
 * Draws a mentioned nick as a chip: the nick in textColor on a rounded backgroundColor rectangle,
 * in place of the spanned text ("@nick"), so the mention reads and deletes as one unit. Both
 * colours are colour values, not resource ids.
 */
public final class MentionSpan extends ReplacementSpan {
    private final String text;
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int textColor;
    private final int backgroundColor;
    private final float padding;
    private final float cornerRadius;

    /**
     * @throws ColorParser.SpanFailure when there is no nick to draw or no size to draw it at
     */
    public MentionSpan(Context context, String text, float textSize, int textColor, int backgroundColor) {
        if (text == null || text.isEmpty()) {
            throw new ColorParser.SpanFailure("No nick to mention");
        }
        if (!(textSize > 0f)) {
            throw new ColorParser.SpanFailure("No text size for mention of " + text);
        }
        float density = context.getResources().getDisplayMetrics().density;
        this.text = text;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.paint.density = density;
        this.paint.setTextSize(textSize);
        // A fifth of the text size on each side: 40 px text gets 8 px of padding.
        this.padding = textSize / 5f;
        this.cornerRadius = 4.4f * density;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            // The line keeps the metrics of the surrounding text.
            Paint.FontMetricsInt lineMetrics = paint.getFontMetricsInt();
            fm.ascent = lineMetrics.ascent;
            fm.descent = lineMetrics.descent;
            fm.top = lineMetrics.top;
            fm.bottom = lineMetrics.bottom;
        }
        return Math.round(this.paint.measureText(this.text) + 2 * padding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Paint.FontMetrics metrics = this.paint.getFontMetrics();
        float width = this.paint.measureText(this.text) + 2 * padding;
        RectF chip = new RectF(x, y + metrics.ascent - padding / 2, x + width, y + metrics.descent + padding / 2);

        this.paint.setColor(backgroundColor);
        canvas.drawRoundRect(chip, cornerRadius, cornerRadius, this.paint);
        this.paint.setColor(textColor);
        canvas.drawText(this.text, x + padding, y, this.paint);
    }
}
