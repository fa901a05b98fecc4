/*
 * Draws a strip of video thumbnails with a selected range, given as start and end fractions of the
 * content width. The area outside the range is dimmed, and the view draws two handles and a
 * playhead. Touch input is a small state machine on dragTarget: down picks a handle or starts
 * scrubbing, move updates the range or playhead and notifies the listener, and up or cancel sends
 * the closing callback and resets. startFraction, endFraction and playheadFraction are shared
 * between touch handling, the public setters and onDraw, and all lie in 0..1. Pixel sizes are
 * derived once from the display density during construction.
 */
package views;

import kotlin.collections.CollectionsKt;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

import java.util.List;

public final class VideoTrimTimelineView extends View {

    /**
     * Records what the current gesture is moving; it is NONE between gestures and after a down
     * that hits nothing. onDraw also reads it to hide the playhead while a handle is dragged.
     */
    public enum DragTarget {
        NONE,
        START_HANDLE,
        END_HANDLE,
        SCRUB;

        private static final EnumEntries<DragTarget> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<DragTarget> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Callbacks fired from onTouchEvent: range events bracket a handle drag, and scrub events
     * bracket a drag inside the range. All fractions are relative to the full content width, from
     * 0 to 1.
     */
    public interface OnRangeChangeListener {
        void onRangeChangeStart();
        void onRangeChanged(float startFraction, float endFraction);
        void onRangeChangeEnd(float startFraction, float endFraction);

        void onScrubStart(float fraction);
        void onScrubMove(float fraction);
        void onScrubEnd(float fraction);

        /**
         * Static forwarding helpers that send a listener's scrub calls to the empty defaults in
         * RangeChangeListenerDefaultsKt, so an implementer can delegate to them when it only cares
         * about range changes.
         */
        final class DefaultImpls {
            @Deprecated
            public static void onScrubEnd(OnRangeChangeListener listener, float fraction) {
                RangeChangeListenerDefaultsKt.dispatchScrubEnd(listener, fraction);
            }

            @Deprecated
            public static void onScrubMove(OnRangeChangeListener listener, float fraction) {
                RangeChangeListenerDefaultsKt.dispatchScrubMove(listener, fraction);
            }

            @Deprecated
            public static void onScrubStart(OnRangeChangeListener listener, float fraction) {
                RangeChangeListenerDefaultsKt.dispatchScrubStart(listener, fraction);
            }
        }
    }

    public static final Companion Companion = new Companion(null);
    /**
     * The smallest gap kept between start and end while dragging, as a fraction of content width;
     * with 1000 px of content the two range edges stay at least 20 px apart.
     */
    private static final float MIN_RANGE_FRACTION = 0.02f;
    private static final float HANDLE_WIDTH_DP = 14.0f;
    /**
     * The touch target is compared against the distance from a range edge, so it reaches well
     * beyond the 14 dp drawn handle on both sides.
     */
    private static final float HANDLE_TOUCH_TARGET_DP = 32.0f;
    private static final float BORDER_WIDTH_DP = 3.0f;
    private static final float PLAYHEAD_WIDTH_DP = 2.0f;

    /**
     * May be null; every callback site checks it before calling.
     */
    private OnRangeChangeListener listener;
    private List<Bitmap> thumbnails = CollectionsKt.emptyList();
    /**
     * The selected range as fractions of content width; setRange and handle drags keep both values
     * in 0..1.
     */
    private float startFraction = 0.0f;
    private float endFraction = 1.0f;
    private DragTarget dragTarget;
    private float dragStartX;

    private float handleWidthPx;
    private float handleTouchTargetPx;
    private float borderWidthPx;
    private final Paint dimPaint;
    private final Paint handlePaint;
    private final Paint borderPaint;
    private final Paint playheadPaint;
    private final Paint handleGripPaint;
    /**
     * The playhead position as a fraction of the full content width, not of the selected range.
     * Scrubbing keeps it inside the range, while setPlayheadFraction only clamps it to 0..1.
     */
    private float playheadFraction;
    private float playheadWidthPx;

    /**
     * Builds the five paints and then the pixel sizes; the other two constructors repeat the same
     * setup. Paint(1) turns on anti-aliasing; only the dim paint is created without it.
     */
    public VideoTrimTimelineView(Context context) {
        super(context);

        this.dragTarget = DragTarget.NONE;
        Paint dim = new Paint();
        // Translucent black (alpha 160 of 255), laid over the thumbnails outside the selected
        // range.
        dim.setColor(Color.argb(160, 0, 0, 0));
        dim.setStyle(Paint.Style.FILL);
        this.dimPaint = dim;
        Paint handle = new Paint(1);
        handle.setColor(Color.WHITE);
        handle.setStyle(Paint.Style.FILL);
        this.handlePaint = handle;
        Paint border = new Paint(1);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.FILL);
        this.borderPaint = border;
        Paint playhead = new Paint(1);
        playhead.setColor(Color.WHITE);
        playhead.setStyle(Paint.Style.FILL);
        this.playheadPaint = playhead;
        Paint grip = new Paint(1);
        grip.setColor(Color.DKGRAY);
        grip.setStyle(Paint.Style.FILL);
        // The stroke width matters because the grip is drawn with drawLine.
        grip.setStrokeWidth(1.5f);
        this.handleGripPaint = grip;
        init(context);
    }

    public VideoTrimTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Intrinsics.checkNotNullParameter(context, "context");

        this.dragTarget = DragTarget.NONE;
        Paint dim = new Paint();
        dim.setColor(Color.argb(160, 0, 0, 0));
        dim.setStyle(Paint.Style.FILL);
        this.dimPaint = dim;
        Paint handle = new Paint(1);
        handle.setColor(Color.WHITE);
        handle.setStyle(Paint.Style.FILL);
        this.handlePaint = handle;
        Paint border = new Paint(1);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.FILL);
        this.borderPaint = border;
        Paint playhead = new Paint(1);
        playhead.setColor(Color.WHITE);
        playhead.setStyle(Paint.Style.FILL);
        this.playheadPaint = playhead;
        Paint grip = new Paint(1);
        grip.setColor(Color.DKGRAY);
        grip.setStyle(Paint.Style.FILL);
        grip.setStrokeWidth(1.5f);
        this.handleGripPaint = grip;
        init(context);
    }

    public VideoTrimTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Intrinsics.checkNotNullParameter(context, "context");

        this.dragTarget = DragTarget.NONE;
        Paint dim = new Paint();
        dim.setColor(Color.argb(160, 0, 0, 0));
        dim.setStyle(Paint.Style.FILL);
        this.dimPaint = dim;
        Paint handle = new Paint(1);
        handle.setColor(Color.WHITE);
        handle.setStyle(Paint.Style.FILL);
        this.handlePaint = handle;
        Paint border = new Paint(1);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.FILL);
        this.borderPaint = border;
        Paint playhead = new Paint(1);
        playhead.setColor(Color.WHITE);
        playhead.setStyle(Paint.Style.FILL);
        this.playheadPaint = playhead;
        Paint grip = new Paint(1);
        grip.setColor(Color.DKGRAY);
        grip.setStyle(Paint.Style.FILL);
        grip.setStrokeWidth(1.5f);
        this.handleGripPaint = grip;
        init(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    private final void init(Context context) {
        // density is pixels per dp. For example, 2.0 gives a 28 px handle, a 64 px touch target, a
        // 6 px border and a 4 px playhead.
        float dp = context.getResources().getDisplayMetrics().density;
        float handleWidth = dp * HANDLE_WIDTH_DP;
        this.handleWidthPx = handleWidth;
        this.handleTouchTargetPx = dp * HANDLE_TOUCH_TARGET_DP;
        this.borderWidthPx = dp * BORDER_WIDTH_DP;
        this.playheadWidthPx = dp * PLAYHEAD_WIDTH_DP;
    }

    public final float getEndFraction() {
        return this.endFraction;
    }

    public final float getStartFraction() {
        return this.startFraction;
    }

    @Override
    public void onDetachedFromWindow() {
        // Drops the reference to the caller's bitmap list on detach. The bitmaps are not recycled
        // here, and setThumbnails must be called again after re-attaching to show them.
        super.onDetachedFromWindow();
        this.thumbnails = CollectionsKt.emptyList();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // Nothing is drawn for a zero-size view, nor below when padding leaves no content area.
        if (w <= 0.0f || h <= 0.0f) {
            return;
        }
        float px = getPaddingLeft();
        float py = getPaddingTop();
        float pr = w - getPaddingRight();
        float pb = h - getPaddingBottom();
        float cw = pr - px;
        float ch = pb - py;
        if (cw <= 0.0f || ch <= 0.0f) {
            return;
        }
        // Draw order matters: thumbnails first, then dimming and borders over them, then the
        // handles on top.
        drawThumbnails(canvas, px, py, cw, ch);
        // Fractions map to x within the padded content area; for example, padding 16, content 1000
        // and start 0.25 give startX 266.
        float startX = this.startFraction * cw + px;
        float endX = this.endFraction * cw + px;
        canvas.drawRect(px, py, startX, pb, this.dimPaint);
        canvas.drawRect(endX, py, pr, pb, this.dimPaint);
        // The top and bottom borders span only the selected range, each borderWidthPx thick and
        // inset inside the content box.
        canvas.drawRect(startX, py, endX, py + this.borderWidthPx, this.borderPaint);
        canvas.drawRect(startX, pb - this.borderWidthPx, endX, pb, this.borderPaint);
        RectF handleRect = new RectF();
        // The start handle extends right from startX and the end handle extends left from endX.
        // The two can overlap when the range is narrower than two handle widths.
        handleRect.set(startX, py, this.handleWidthPx + startX, pb);
        // The corner radius of 4 is in raw pixels, not dp.
        canvas.drawRoundRect(handleRect, 4.0f, 4.0f, this.handlePaint);
        drawHandleGrip(canvas, handleRect);
        handleRect.set(endX - this.handleWidthPx, py, endX, pb);
        canvas.drawRoundRect(handleRect, 4.0f, 4.0f, this.handlePaint);
        drawHandleGrip(canvas, handleRect);
        DragTarget dragTarget = this.dragTarget;
        // The playhead is hidden while a handle is being dragged and shown otherwise.
        if (dragTarget == DragTarget.NONE || dragTarget == DragTarget.SCRUB) {
            float fraction = this.playheadFraction;
            // Maps playheadFraction back to x through the range, which works out to px +
            // playheadFraction * cw. Example: cw 1000, px 0, range 0.2..0.6 and playhead 0.4 give
            // 200 + 0.5 * 400 = 400. If start equals end the result is NaN, and the check below
            // skips drawing.
            float playheadX = startX + (((fraction - this.startFraction) / (this.endFraction - this.startFraction)) * (endX - startX));
            // A playhead outside the selected range is not drawn; this can happen after
            // setPlayheadFraction or setRange.
            if (startX <= playheadX && playheadX <= endX) {
                float ph = this.playheadWidthPx;
                // Vertically, the playhead stops at the inner edges of the top and bottom borders.
                canvas.drawRect(playheadX - (ph / 2.0f), py + this.borderWidthPx, playheadX + (ph / 2.0f), pb - this.borderWidthPx, this.playheadPaint);
            }
        }
    }

    /**
     * Splits the content width into equal slots, one per bitmap in list order. Each whole bitmap
     * (null source rect) is stretched to its slot and the full content height; for example, 10
     * thumbnails over 1000 px get 100 px each. An empty list draws nothing.
     */
    private final void drawThumbnails(Canvas canvas, float px, float py, float cw, float ch) {
        if (!this.thumbnails.isEmpty()) {
            int count = this.thumbnails.size();
            float frameWidth = cw / count;
            int index = 0;

            for (Bitmap thumb : this.thumbnails) {

                float left = (index * frameWidth) + px;
                RectF destRect = new RectF(left, py, left + frameWidth, py + ch);
                canvas.drawBitmap(thumb, (Rect) null, destRect, (Paint) null);

                index++;
            }
        }
    }

    private final void drawHandleGrip(Canvas canvas, RectF handleRect) {
        float cx = handleRect.centerX();
        float cy = handleRect.centerY();
        float gripHeight = handleRect.height() * 0.3f;
        float gripTop = cy - gripHeight / 2;
        float gripBottom = cy + gripHeight / 2;
        float gripOffset = 3.0f;
        canvas.drawLine(cx - gripOffset, gripTop, cx - gripOffset, gripBottom, this.handleGripPaint);
        canvas.drawLine(cx + gripOffset, gripTop, cx + gripOffset, gripBottom, this.handleGripPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        if (!isEnabled()) {
            return false;
        }
        float px = getPaddingLeft();
        // Here pr is the content width, not the right edge as it is in onDraw.
        float pr = getWidth() - getPaddingLeft() - getPaddingRight();
        if (pr <= 0.0f) {
            return false;
        }

        boolean handled = false;
        // Action codes: 0 is down, 1 up, 2 move and 3 cancel; other actions fall through to the
        // View default.
        switch (event.getActionMasked()) {
            case 0:
                // A touch near a handle grabs it; otherwise a touch inside the range starts scrubbing.
                float x = event.getX();
                float startX = px + (this.startFraction * pr);
                float endX = px + (this.endFraction * pr);
                float distToStart = Math.abs(x - startX);
                float distToEnd = Math.abs(x - endX);
                float hit = this.handleTouchTargetPx;
                DragTarget target;
                // A handle is chosen when the touch is within the target distance of its edge; if
                // both qualify the closer one wins, and ties go to start. Example: with content
                // 1000 and range 0.20..0.21, a touch at 206 is 6 from start and 4 from end, giving
                // END_HANDLE. At 205 both distances are 5, giving START_HANDLE.
                if (distToStart <= hit && distToStart <= distToEnd) {
                    target = DragTarget.START_HANDLE;
                } else if (distToEnd <= hit) {
                    target = DragTarget.END_HANDLE;
                } else if (distToStart <= hit) {
                    target = DragTarget.START_HANDLE;
                } else {
                    target = DragTarget.NONE;
                }
                this.dragTarget = target;
                if (target != DragTarget.NONE) {
                    this.dragStartX = x;
                    ViewParent viewParent = getParent();
                    if (viewParent != null) {
                        // Stops a scrolling parent from intercepting the rest of this gesture;
                        // this is released again on up or cancel.
                        viewParent.requestDisallowInterceptTouchEvent(true);
                    }
                    OnRangeChangeListener rangeListener = this.listener;
                    if (rangeListener != null) {
                        rangeListener.onRangeChangeStart();
                    }
                    handled = true;
                } else {
                    // Converts touch x to a fraction of content width, clamped to 0..1.
                    float fraction = RangesKt.coerceIn((x - px) / pr, 0.0f, 1.0f);
                    // Touches outside the range and away from the handles return false, so the
                    // view does not get the rest of that gesture.
                    if (!(fraction <= this.endFraction && this.startFraction <= fraction)) {
                        handled = false;
                    } else {
                        this.dragTarget = DragTarget.SCRUB;
                        this.dragStartX = x;
                        // The playhead jumps to the touch point at once, before any move.
                        this.playheadFraction = fraction;
                        ViewParent viewParent = getParent();
                        if (viewParent != null) {
                            viewParent.requestDisallowInterceptTouchEvent(true);
                        }
                        OnRangeChangeListener scrubListener = this.listener;
                        if (scrubListener != null) {
                            scrubListener.onScrubStart(fraction);
                        }
                        handled = true;
                    }
                }
                return handled;
            case 1:
            case 3:
                // An up or cancel for a gesture that never took a target is not consumed.
                if (this.dragTarget == DragTarget.NONE) {
                    return false;
                }
                if (this.dragTarget == DragTarget.SCRUB) {
                    // Scrub end reports the release point clamped into the range, not the stored
                    // playheadFraction.
                    float fraction = RangesKt.coerceIn((event.getX() - px) / pr, 0.0f, 1.0f);
                    OnRangeChangeListener scrubListener = this.listener;
                    if (scrubListener != null) {
                        scrubListener.onScrubEnd(RangesKt.coerceIn(fraction, this.startFraction, this.endFraction));
                    }
                } else {
                    OnRangeChangeListener rangeListener = this.listener;
                    if (rangeListener != null) {
                        // A handle drag ends with the final range reported once, after any number
                        // of onRangeChanged calls.
                        rangeListener.onRangeChangeEnd(this.startFraction, this.endFraction);
                    }
                }
                this.dragTarget = DragTarget.NONE;
                ViewParent viewParent = getParent();
                if (viewParent != null) {
                    viewParent.requestDisallowInterceptTouchEvent(false);
                }
                // Redraws so that the playhead, hidden during a handle drag, appears again.
                invalidate();
                return true;
            case 2:
                if (this.dragTarget != DragTarget.NONE) {
                    float fraction = RangesKt.coerceIn((event.getX() - px) / pr, 0.0f, 1.0f);
                    switch (this.dragTarget) {
                        case START_HANDLE:
                            // Start is capped at end minus the minimum gap, then floored at 0.
                            // Example: end 0.50 with the finger at 0.60 gives start 0.48.
                            this.startFraction = RangesKt.coerceAtLeast(RangesKt.coerceAtMost(fraction, this.endFraction - MIN_RANGE_FRACTION), 0.0f);
                            OnRangeChangeListener startListener = this.listener;
                            if (startListener != null) {
                                startListener.onRangeChanged(this.startFraction, this.endFraction);
                            }
                            break;
                        case END_HANDLE:
                            // Mirror rule: end is at least start plus the minimum gap, then capped
                            // at 1. With start 0.99 this yields 1.0, a gap of only 0.01.
                            this.endFraction = RangesKt.coerceAtMost(RangesKt.coerceAtLeast(fraction, this.startFraction + MIN_RANGE_FRACTION), 1.0f);
                            OnRangeChangeListener endListener = this.listener;
                            if (endListener != null) {
                                endListener.onRangeChanged(this.startFraction, this.endFraction);
                            }
                            break;
                        case SCRUB:
                            // The scrub playhead is held inside the current range.
                            this.playheadFraction = RangesKt.coerceIn(fraction, this.startFraction, this.endFraction);
                            OnRangeChangeListener scrubListener = this.listener;
                            if (scrubListener != null) {
                                scrubListener.onScrubMove(this.playheadFraction);
                            }
                            break;
                        default:
                            break;
                    }
                    invalidate();
                    return true;
                }
                return false;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Replaces any previous listener; null turns the callbacks off.
     */
    public final void setOnRangeChangeListener(OnRangeChangeListener l) {
        this.listener = l;
    }

    public final void setPlayheadFraction(float fraction) {
        // Clamps to the whole timeline rather than the range; values outside the range are stored
        // but not drawn. No listener callback fires.
        this.playheadFraction = RangesKt.coerceIn(fraction, 0.0f, 1.0f);
        invalidate();
    }

    /**
     * Clamps both ends to 0..1, then moves only end to restore the minimum gap, so start 0.99 and
     * end 0.5 become 0.99..1.0. Does not notify the listener.
     */
    public final void setRange(float startFraction, float endFraction) {
        this.startFraction = RangesKt.coerceIn(startFraction, 0.0f, 1.0f);
        this.endFraction = RangesKt.coerceIn(endFraction, 0.0f, 1.0f);
        if (this.endFraction - this.startFraction < MIN_RANGE_FRACTION) {
            this.endFraction = RangesKt.coerceAtMost(this.startFraction + MIN_RANGE_FRACTION, 1.0f);
        }
        invalidate();
    }

    public final void setThumbnails(List<Bitmap> bitmaps) {
        Intrinsics.checkNotNullParameter(bitmaps, "bitmaps");
        // Keeps the caller's list as given and draws it on the next frame; onDetachedFromWindow
        // clears it.
        this.thumbnails = bitmaps;
        invalidate();
    }
}
