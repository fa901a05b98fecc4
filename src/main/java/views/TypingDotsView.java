/*
 * Draws three dots in a row that bob up and down, each driven by its own repeating ValueAnimator.
 * Attaching to a window starts the animators with staggered delays, and detaching cancels them and
 * resets the dots. Each animator's listener writes that dot's lift into dotOffsets and requests a
 * redraw. onDraw centres the row and raises each dot by its offset.
 */
package views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Lightweight typing indicator: three bouncing dots.
 */
public class TypingDotsView extends View {

    private static final int DOT_COUNT = 3;
    private static final int ANIMATION_DURATION_MS = 600;
    /**
     * Each dot starts this much later than the previous one, so the third starts 300 ms after the
     * first.
     */
    private static final int STAGGER_DELAY_MS = 150;

    private static final float DOT_RADIUS_DP = 4f;
    private static final float DOT_GAP_DP = 4f;
    private static final float BOUNCE_HEIGHT_DP = 4f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotGap;
    private final float bounceHeight;

    // Default to a grey; callers can override via setDotColor
    private int dotColor = 0xFF8E8E93;

    /**
     * Current lift of each dot in pixels, between 0 and bounceHeight.
     */
    private final float[] dotOffsets = new float[DOT_COUNT];
    private final ValueAnimator[] animators = new ValueAnimator[DOT_COUNT];

    public TypingDotsView(Context context) {
        this(context, null);
    }

    public TypingDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypingDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        float density = context.getResources().getDisplayMetrics().density;
        dotRadius = DOT_RADIUS_DP * density;
        dotGap = DOT_GAP_DP * density;
        bounceHeight = BOUNCE_HEIGHT_DP * density;
    }

    public void setDotColor(int color) {
        this.dotColor = color;
        paint.setColor(color);
        invalidate();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2 the radius is 8, diameter 16 and gap 8, so width is 16*3 + 8*2 = 64 and
        // height 16 + 8 = 24, plus padding, then fitted to the spec by resolveSize.
        float diameter = dotRadius * 2;
        float totalWidth = diameter * DOT_COUNT + dotGap * (DOT_COUNT - 1);
        int width = (int) Math.ceil(totalWidth) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(diameter + bounceHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        );
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The colour is set again on every draw, so dotColor wins even before setDotColor is
        // called.
        paint.setColor(dotColor);
        paint.setStyle(Paint.Style.FILL);

        float diameter = dotRadius * 2;
        float totalWidth = diameter * DOT_COUNT + dotGap * (DOT_COUNT - 1);
        // Centres the row inside the padded width and moves to the first dot's centre.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f + dotRadius;
        // Leaves bounceHeight above the resting dots so the highest bounce stays inside the view.
        float baseY = getPaddingTop() + bounceHeight + dotRadius;

        for (int i = 0; i < DOT_COUNT; i++) {
            float cx = startX + i * (diameter + dotGap);
            float cy = baseY - dotOffsets[i];
            canvas.drawCircle(cx, cy, dotRadius, paint);
        }
    }

    private void startAnimations() {
        for (int i = 0; i < DOT_COUNT; i++) {
            // Skips a dot whose animator is still running, so a second start does not stack
            // animators.
            if (animators[i] != null && animators[i].isRunning()) continue;

            ValueAnimator anim = ValueAnimator.ofFloat(0f, bounceHeight);
            anim.setDuration(ANIMATION_DURATION_MS);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE makes each rise and fall take 600 ms, a full bounce 1200 ms.
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setStartDelay(i * (long) STAGGER_DELAY_MS);

            final int dotIndex = i;
            anim.addUpdateListener(animation -> {
                dotOffsets[dotIndex] = (float) animation.getAnimatedValue();
                postInvalidateOnAnimation();
            });

            animators[i] = anim;
            anim.start();
        }
    }

    private void stopAnimations() {
        for (int i = 0; i < DOT_COUNT; i++) {
            if (animators[i] != null) {
                animators[i].cancel();
                animators[i] = null;
            }
            // Resetting the offsets draws the dots flat while detached.
            dotOffsets[i] = 0;
        }
    }
}
