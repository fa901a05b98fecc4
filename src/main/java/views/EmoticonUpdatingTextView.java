/*
 * Shows text either formatted or, when it is nothing but one or two inline emoticon codes, as
 * those emoticons drawn large from jumbo bitmaps. setTextAndFormat picks the mode and fills
 * emoticonList and a matching list of clamped shaders. onMeasure and onDraw then read these to
 * size the view and paint the emoticons side by side. reformatEmoticons rebuilds that state from
 * the current text on the UI thread. The broadcaster kept from the first setTextAndFormat call is
 * registered again on attach and unregistered on detach.
 */
package views;

import app.contacts.EmoticonBitmap;
import app.contacts.EmoticonModel;

import app.resources.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import androidx.appcompat.widget.AppCompatTextView;

import app.db.BitmapSpan;
import app.db.ViewUtils;

import app.events.EmoticonUpdateBroadcaster;
import app.events.EmoticonUpdatable;

import text.ColorParser;

/**
 * Text view that draws text made up of only one or two emoticons as large emoticons, and
 * reformats its text when asked to update its emoticons.
 */
public class EmoticonUpdatingTextView extends AppCompatTextView implements EmoticonUpdatable {
    private final static String TAG = "EmoticonUpdatingTextView";

    /**
     * Emoticons found in the current large-mode text, in text order; the first entry's bitmap sets
     * the measured size.
     */
    private final List<EmoticonBitmap> emoticonList = new LinkedList<>();
    /**
     * Parallel to emoticonList: entry i is the shader for emoticon i, or null when that bitmap was
     * missing or recycled.
     */
    private final List<BitmapShader> shaders = new LinkedList<>();
    /**
     * Size used for every drawn emoticon, taken from the last non-null bitmap seen while building
     * the shaders.
     */
    private final Rect drawingRect = new Rect();

    /**
     * Set by the first setTextAndFormat call only; later calls keep the first broadcaster.
     */
    private EmoticonUpdateBroadcaster emoticonUpdateBroadcaster;
    /**
     * Stays false unless the layout gives allowEnlargedEmoticons as true, since the constructor
     * loop only visits attributes that were actually set.
     */
    private boolean allowLargeEmoticonRendering;
    /**
     * Created on the first large draw and reused afterwards.
     */
    private Paint paint;
    /**
     * Chooses between drawing the shaders directly and the normal TextView drawing and measuring.
     */
    private boolean renderLargeEmoticonsOnly;
    /**
     * Last signature built by debugLargeEmoticonLayout; cleared when leaving large mode so the
     * next large layout is recorded again.
     */
    private String lastLoggedLargeEmoticonLayoutSignature;
    private String debugBindingLabel;

    public EmoticonUpdatingTextView(Context context) {
        // Passes no attributes, so large emoticon rendering stays off for views built in code.
        super(context, null);
    }

    public EmoticonUpdatingTextView(Context context, AttributeSet attr) {
        super(context, attr);

        TypedArray typedArray = context.obtainStyledAttributes(attr, StyleableIds.EmoticonUpdatingTextView);
        final int attrCount = typedArray.getIndexCount();

        for (int i = 0; i < attrCount; i++) {

            int index = typedArray.getIndex(i);
            if (index == StyleableIds.EmoticonUpdatingTextView_allowEnlargedEmoticons) {
                allowLargeEmoticonRendering = typedArray.getBoolean(index, true);
            }
        }
        // The TypedArray must be recycled once read so the framework can reuse it.
        typedArray.recycle();
    }


    /**
     * True only when the text, after an optional two-character prefix starting with a backtick, is
     * filled end to end by one or two back-to-back emoticon matches.
     */
    private boolean containsOnlyOneOrTwoEmoticons (final String text) {
        Matcher m = ViewUtils.inlineEmoticonPattern.matcher(text);
        int numEmoticons = 0;
        int currentStart = 0;

        if (text.startsWith("`"))
        {
            currentStart = 2;
        }

        // A backtick string of length one or two has nothing after the prefix, so it is rejected
        // before find is called with an index that could lie past its end.
        if ( currentStart == 2 && text.length() <= 2)
        {
            return false;
        }

        // Each match must begin exactly where the previous one ended; any gap stops the loop short
        // of the end, so two codes separated by a space give false.
        while  (m.find(currentStart) && (m.start() == currentStart)) {
            currentStart = m.end();
            numEmoticons += 1;
        }

        // Three or more contiguous codes are counted but then rejected by the limit of two.
        return (
                (numEmoticons != 0) &&
                        ( numEmoticons <= 2) &&
                        (currentStart == text.length()));
    }

    private void debugLargeEmoticonLayout(final String source)
    {
        // Records only in large mode with at least one emoticon, because the signature reads the
        // first bitmap.
        if (!renderLargeEmoticonsOnly || emoticonList.isEmpty()) {
            return;
        }

        android.graphics.Bitmap emoticonBitmap = emoticonList.get(0).getBitmap();
        CharSequence text = super.getText();
        String textValue = text != null ? text.toString() : "";
        if (textValue.length() > 48) {
            textValue = textValue.substring(0, 48) + "...";
        }
        // A missing bitmap is recorded as -1 by -1.
        int bitmapWidth = emoticonBitmap != null ? emoticonBitmap.getWidth() : -1;
        int bitmapHeight = emoticonBitmap != null ? emoticonBitmap.getHeight() : -1;

        String signature = source + "|" +
                debugBindingLabel + "|" +
                textValue + "|" +
                bitmapWidth + "|" +
                bitmapHeight + "|" +
                getMeasuredWidth() + "|" +
                getMeasuredHeight() + "|" +
                getWidth() + "|" +
                getHeight() + "|" +
                getPaddingTop() + "|" +
                getPaddingBottom() + "|" +
                emoticonList.size();

        // Unchanged state, such as a repeated layout pass with the same sizes, is not recorded
        // twice.
        if (signature.equals(lastLoggedLargeEmoticonLayoutSignature)) {
            return;
        }
        lastLoggedLargeEmoticonLayoutSignature = signature;

    }

    private void debugLargeEmoticonPendingMeasure(final String source) {
        CharSequence text = super.getText();
        String textValue = text != null ? text.toString() : "";
        if (textValue.length() > 48) {
            textValue = textValue.substring(0, 48) + "...";
        }
    }

    /**
     * Unlike containsOnlyOneOrTwoEmoticons, this collects every match anywhere in the input, gaps
     * allowed.
     */
    private List<EmoticonBitmap> getAllEmoticons (final String input) {
        List<EmoticonBitmap> results = new LinkedList<>();

        Matcher m = ViewUtils.inlineEmoticonPattern.matcher(input);
        int currentStart = 0;

        while  (m.find(currentStart)) {
            int thisStart = m.start();
            currentStart = m.end();

            // Drops the match's first character and splits the rest with the dot splitter; the
            // first two parts must parse as integers, otherwise the array access or parseInt
            // throws.
            CharSequence galOnly = input.subSequence(thisStart + 1, currentStart);
            String[] pair = ViewUtils.dotSplitter.split(galOnly);
            String catIndex = pair[0];
            String imageIndex = pair[1];

            EmoticonModel emoticonModel = EmoticonModel.getInstance();
            // The bitmap may be null or recycled; the shader builders check both.
            Bitmap bitmap = emoticonModel.getBitmap(catIndex, imageIndex, EmoticonModel.EmoticonType.JUMBO_EMO);
            EmoticonBitmap emoticon = new EmoticonBitmap(Integer.parseInt(
                    catIndex), Integer.parseInt(imageIndex), bitmap);
            results.add(emoticon);
        }
        return results;
    }

    /**
     * Uses the luminance of the text color, so light text is taken as a dark background: white
     * gives 1.0 and true, black gives 0 and false, pure green gives 0.7152 and true.
     */
    private boolean isDarkBackground() {
        int textColor = this.getCurrentTextColor();
        return (0.2126 * (Color.red(textColor) / 255.0)) + // red
                (0.7152 * (Color.green(textColor) / 255.0)) + // green
                (0.0722 * (Color.blue(textColor) / 255.0)) > // blue
                (1.0 / 2);
    }

    /**
     * While enlarged emoticons are shown, returns the raw text parsed and formatted again
     * instead of the plain stored text.
     */
    @Override
    public CharSequence getText() {
        // reformatEmoticons reads this override, so in large mode it scans the parsed and
        // formatted text rather than the stored raw text.
        if (allowLargeEmoticonRendering && renderLargeEmoticonsOnly) {
            CharSequence rawText = super.getText();
            CharSequence parsedText = ColorParser.parseString(rawText.toString());
            return ViewUtils.formatTextWithOptions(parsedText, true, true, false, true);
        }

        return super.getText();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Null until setTextAndFormat has run, so a view attached before any text is set registers
        // nowhere here.
        if (emoticonUpdateBroadcaster != null) {
            emoticonUpdateBroadcaster.register(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (emoticonUpdateBroadcaster != null) {
            emoticonUpdateBroadcaster.unregister(this);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (renderLargeEmoticonsOnly) {
            if (emoticonList.size() == 0) {
                // Large mode with no emoticons draws nothing, not even the normal text.
                return;
            }
            canvas.save();
            // Drawing starts inside the padding, matching the padding added in onMeasure.
            canvas.translate(getPaddingLeft(), getPaddingTop());

            if (paint == null) {
                paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setDither(true);
                paint.setAntiAlias(true);
            }

            for (BitmapShader bitmapShader : shaders) {
                // A null shader is skipped without moving the canvas, so the next emoticon is
                // drawn in its slot.
                if (bitmapShader == null) {
                    continue;
                }
                paint.setShader(bitmapShader);
                canvas.drawRect(drawingRect, paint);
                // A BitmapShader samples from the canvas origin, so this translate moves both the
                // next rectangle and its bitmap one emoticon width to the right.
                canvas.translate(drawingRect.width(), 0);
            }
            // Undoes the padding offset and every per-emoticon translation.
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed && renderLargeEmoticonsOnly) {
            debugLargeEmoticonLayout("onLayout_large");
        }
    }

    @Override // android.widget.TextView, android.view.View
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Large mode ignores the measure specs and sizes the view from the emoticons alone.
        if (renderLargeEmoticonsOnly && !emoticonList.isEmpty()) {
            android.graphics.Bitmap emoticonBitmap = emoticonList.get(0).getBitmap();
            // Without a usable first bitmap a 34.6dp square is reserved per emoticon: two
            // emoticons of R pixels with 8 pixels of padding on every side give 2R + 16 by R + 16.
            if (emoticonBitmap == null || emoticonBitmap.isRecycled()) {
                int horizontalPadding = getPaddingLeft() + getPaddingRight();
                int verticalPadding = getPaddingTop() + getPaddingBottom();
                int reservedEmoticonSize = ViewUtils.dipToPixelsLegacy(34.6F);
                setMeasuredDimension(emoticonList.size() * reservedEmoticonSize + horizontalPadding,
                        reservedEmoticonSize + verticalPadding);
                debugLargeEmoticonPendingMeasure("onMeasure_large_bitmap_null_reserved");
                return;
            }

            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            // The first bitmap's height serves as width and height of every slot: two emoticons of
            // height 96 with no padding measure 192 by 96.
            int bitmapHeight = emoticonBitmap.getHeight();
            setMeasuredDimension(emoticonList.size() * bitmapHeight + horizontalPadding, bitmapHeight + verticalPadding);
            debugLargeEmoticonLayout("onMeasure_large");
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Re-applies the emoticon formatting of the current text on the UI thread.
     */
    @Override
    public void reformatEmoticons() {
        // Posted so the rebuild runs on the UI thread whichever thread calls this.
        post(() -> {
            CharSequence text = getText();
            if (ViewUtils.isBlank(text)) return;

            if (renderLargeEmoticonsOnly) {
                emoticonList.clear();
                emoticonList.addAll(getAllEmoticons(text.toString()));
                // Shaders are rebuilt in the same order so each index stays matched to
                // emoticonList.
                shaders.clear();

                for (EmoticonBitmap emoticon : emoticonList) {
                    Bitmap bitmap = emoticon.getBitmap();
                    if (bitmap == null || bitmap.isRecycled()) {
                        shaders.add(null);
                    } else {
                        BitmapShader bitmapShader = new BitmapShader(bitmap,
                                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                        shaders.add(bitmapShader);
                        drawingRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    }
                }
                // The bitmaps may now have another size, so a new measure is requested before the
                // redraw.
                requestLayout();
                invalidate();
                debugLargeEmoticonLayout("reformat_large");
            } else {
                SpannableStringBuilder spannable = new SpannableStringBuilder(text);
                // Existing BitmapSpans are stripped from a copy so the text reaches
                // applyInlineEmoticons without its earlier emoticon spans.
                BitmapSpan[] spans = spannable.getSpans(0, spannable.length(), BitmapSpan.class);
                for (BitmapSpan span : spans) {
                    spannable.removeSpan(span);
                }
                setText(ViewUtils.applyInlineEmoticons(spannable));
            }
        });
    }

    public void setDebugBindingLabel(final String debugBindingLabel) {
        this.debugBindingLabel = debugBindingLabel;
    }

    /**
     * Shortcut with jumbo and emoticon off, color parsing skipped and date wrapping on.
     */
    public void setTextAndFormat(final CharSequence text, final EmoticonUpdateBroadcaster emoticonUpdateBroadcaster) {
        setTextAndFormat(text, false, false, true, true, emoticonUpdateBroadcaster);
    }


    public void setTextAndFormat(final CharSequence text,
                                 final boolean jumbo, final boolean emoticon,
                                 final boolean skip_color_parsing, final boolean date_tod_wrap,
                                 final EmoticonUpdateBroadcaster emoticonUpdateBroadcaster) {
        // The first call must pass a non-null broadcaster, since it is registered right away.
        if (this.emoticonUpdateBroadcaster == null) {
            this.emoticonUpdateBroadcaster = emoticonUpdateBroadcaster;
            emoticonUpdateBroadcaster.register(this);
        }

        if (ViewUtils.isBlank(text)) {
            super.setText("");
            return;
        }

        // Text made up of only one or two emoticons is drawn as large emoticons.
        if (allowLargeEmoticonRendering && containsOnlyOneOrTwoEmoticons(text.toString())) {
            renderLargeEmoticonsOnly = true;
            // The raw text is stored so getText can format it again and reformatEmoticons can find
            // the codes.
            super.setText(text);

            emoticonList.clear();
            emoticonList.addAll(getAllEmoticons(text.toString()));
            shaders.clear();
            // Same shader build as in reformatEmoticons, keeping shaders index-aligned with
            // emoticonList.
            for (EmoticonBitmap emoticonBitmap : emoticonList) {
                Bitmap bitmap = emoticonBitmap.getBitmap();
                if (bitmap == null || bitmap.isRecycled()) {
                    shaders.add(null);
                    continue;
                }
                BitmapShader bitmapShader = new BitmapShader(bitmap,
                        Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shaders.add(bitmapShader);
                drawingRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }

            invalidate();
            debugLargeEmoticonLayout("setTextAndFormat_large");
        } else {
            renderLargeEmoticonsOnly = false;
            lastLoggedLargeEmoticonLayoutSignature = null;
            // With skip_color_parsing the text goes straight to formatTextFull, otherwise through
            // ColorParser.parse first; the dark flag comes from the current text color.
            if (skip_color_parsing) {
                super.setText(ViewUtils.formatTextFull(text, jumbo, emoticon, false, date_tod_wrap, isDarkBackground()));
                return;
            }
            super.setText(ViewUtils.formatTextFull(ColorParser.parse(text), jumbo, emoticon, false, date_tod_wrap, isDarkBackground()));
        }
    }
}
