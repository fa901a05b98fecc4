/*
 * Draws a row of rounded bars whose heights come from amplitude values. Bars left of the progress
 * fraction use the played colour and the rest use the unplayed colour. The user can seek by
 * touching or dragging across the view. amplitudes is always resampled to barCount entries, either
 * from real data through setAmplitudes or from random placeholders, so onDraw can index it by bar.
 * Progress is written by both setProgress and onTouchEvent, and isSeeking makes touch win while a
 * finger is down.
 */
package views;

import app.resources.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

public class WaveformView extends View {

    /**
     * Callbacks from onTouchEvent; each fraction is touch x over content width, clamped to 0..1.
     */
    public interface OnSeekListener {
        void onSeekProgress(float fraction);
        void onSeekStart();
        void onSeekEnd(float fraction);
    }

    private static final int DEFAULT_BAR_COUNT = 40;
    /**
     * The share of each bar slot taken by the bar; the remaining 40% is gap.
     */
    private static final float BAR_WIDTH_RATIO = 0.6f;

    private float[] amplitudes;
    private int barCount = DEFAULT_BAR_COUNT;
    private float progress = 0f;
    /**
     * True from touch down until up or cancel; setProgress is ignored meanwhile.
     */
    private boolean isSeeking = false;

    private Paint playedPaint;
    private Paint unplayedPaint;
    /**
     * Reused for every bar in onDraw rather than allocating one per frame.
     */
    private RectF barRect = new RectF();

    private OnSeekListener seekListener;

    private static final float CORNER_RADIUS = 2f;
    /**
     * The lowest bar height as a fraction of maxBarHeight, applied to placeholders and real data
     * alike.
     */
    private static final float MIN_BAR_HEIGHT_RATIO = 0.15f;

    public WaveformView(Context context) {
        super(context);
        init(context);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        Integer.toHexString(System.identityHashCode(this));
        new Throwable("WV_INIT_TRACE");

        playedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        unplayedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        int playedColor = 0xFFFFFFFF;
        int unplayedColor = 0x80FFFFFF;

        // Reads both colours from the context theme. If the lookup throws, the hard-coded opaque
        // white and half-transparent white stay in effect.
        try {
            int[] attrs = {
                    AttrIds.waveformPlayedColor,
                    AttrIds.waveformUnplayedColor,
            };
            Arrays.sort(attrs);
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs);
            playedColor = ta.getColor(
                    0,
                    0xFFFFFFFF
            );
            unplayedColor = ta.getColor(
                    1,
                    0x80FFFFFF
            );
            // A TypedArray must be recycled once its values have been read.
            ta.recycle();
        } catch (Exception e) {

        }

        Integer.toHexString(playedColor);
        Integer.toHexString(unplayedColor);

        playedPaint.setColor(playedColor);
        playedPaint.setStyle(Paint.Style.FILL);

        unplayedPaint.setColor(unplayedColor);
        unplayedPaint.setStyle(Paint.Style.FILL);

        // generate placeholder waveform
        generateDefaultAmplitudes();
    }

    private void generateDefaultAmplitudes() {
        Integer.toHexString(System.identityHashCode(this));
        new Throwable("WV_AMPLITUDES_TRACE");

        // Replaces the array with barCount random heights between 0.15 and 1.0, so the placeholder
        // differs on each call.
        amplitudes = new float[barCount];
        for (int i = 0; i < barCount; i++) {
            amplitudes[i] = MIN_BAR_HEIGHT_RATIO +
                    (float) Math.random() * (1f - MIN_BAR_HEIGHT_RATIO);
        }
    }

    public void setAmplitudes(float[] amplitudes) {
        // A null or empty array falls back to random placeholders.
        if (amplitudes == null || amplitudes.length == 0) {
            generateDefaultAmplitudes();
        } else {

            // Resamples any input length to barCount by taking the nearest lower index. With 100
            // values the ratio is 2.5 and bar 3 reads index 7; with 10 values it is 0.25 and each
            // value fills four bars. Values are floored at MIN_BAR_HEIGHT_RATIO but not capped, so
            // values above 1 draw taller than maxBarHeight.
            this.amplitudes = new float[barCount];
            float ratio = (float) amplitudes.length / barCount;
            for (int i = 0; i < barCount; i++) {
                int srcIndex = Math.min(
                        (int) (i * ratio),
                        amplitudes.length - 1
                );
                this.amplitudes[i] = Math.max(
                        MIN_BAR_HEIGHT_RATIO, amplitudes[srcIndex]);
            }
        }
        invalidate();
    }

    public void setProgress(float progress) {
        // While the user drags, playback updates are dropped so the bar colours follow the finger.
        if (!isSeeking) {
            this.progress = Math.max(0f,
                    Math.min(1f, progress));
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setOnSeekListener(OnSeekListener listener) {
        this.seekListener = listener;
    }

    public void setPlayedColor(int color) {
        playedPaint.setColor(color);
        invalidate();
    }

    public void setUnplayedColor(int color) {
        unplayedPaint.setColor(color);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (amplitudes == null || amplitudes.length == 0) {
            return;
        }

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        if (width <= 0 || height <= 0) return;

        // Each bar gets an equal slot of width / barCount. For example, 400 px and 40 bars give a
        // 10 px slot, holding a 6 px bar and 4 px of gap split evenly on both sides, so bar i
        // starts at paddingLeft + 10i + 2.
        float barWidth = (float) width / barCount * BAR_WIDTH_RATIO;
        float barGap = (float) width / barCount * (1f - BAR_WIDTH_RATIO);
        float barStep = barWidth + barGap;

        float centerY = getPaddingTop() + height / 2f;
        // Bars are centred on the middle line and scale up to 80% of the content height.
        float maxBarHeight = height * 0.8f;

        // Truncates, so a bar becomes played only once progress has passed its whole slot:
        // progress 0.5 with 40 bars colours bars 0 to 19.
        int playedBars = (int) (progress * barCount);

        for (int i = 0; i < barCount; i++) {
            float barHeight = amplitudes[i] * maxBarHeight;
            float left = getPaddingLeft() + i * barStep + barGap / 2f;
            float right = left + barWidth;

            barRect.set(
                    left,
                    centerY - barHeight / 2f,
                    right,
                    centerY + barHeight / 2f
            );

            Paint paint = i < playedBars ? playedPaint : unplayedPaint;
            canvas.drawRoundRect(barRect, CORNER_RADIUS, CORNER_RADIUS, paint);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred height is 48 dp; width takes the parent's size unless unconstrained, in
        // which case it is 200 dp.
        int desiredHeight = (int) (48 * getResources()
                .getDisplayMetrics().density);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSize;
        int height = desiredHeight;

        if (widthMode != MeasureSpec.EXACTLY &&
                widthMode != MeasureSpec.AT_MOST) {
            width = (int) (200 * getResources().getDisplayMetrics().density);
        }

        // An exact height wins, at-most caps the 48 dp preference, and unspecified keeps 48 dp.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;

        float x = event.getX() - getPaddingLeft();
        float totalWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Computed before the switch so that every action uses the same clamped fraction.
        float fraction = Math.max(0f, Math.min(1f, x / totalWidth));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSeeking = true;
                // progress is written directly here, bypassing the isSeeking check in setProgress.
                progress = fraction;
                if (seekListener != null) {
                    seekListener.onSeekStart();
                }
                invalidate();
                // Down always consumes the event, so the view receives the rest of this gesture.
                return true;

            case MotionEvent.ACTION_MOVE:
                if (isSeeking) {
                    progress = fraction;
                    if (seekListener != null) {
                        seekListener.onSeekProgress(fraction);
                    }
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up or cancel ends the seek at the release position and reports it once.
                if (isSeeking) {
                    isSeeking = false;
                    progress = fraction;
                    if (seekListener != null) {
                        seekListener.onSeekEnd(fraction);
                    }
                    invalidate();
                }
                return true;
        }

        return super.onTouchEvent(event);
    }
}
