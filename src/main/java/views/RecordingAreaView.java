/*
 * Draws a filled, anti-aliased circle anchored at the view's top-left corner, in a colour that can
 * be changed at run time. The radius is fixed in the constructor at a third of the activity's
 * screen width in portrait or undefined orientation, or a third of its height in landscape.
 * onMeasure derives a radius from the measure specs only when the constructor left it at zero. The
 * radius also sets the reported size under AT_MOST. The context is cast to Activity, so it must be
 * one.
 */
package views;

import app.db.ThemeUtils;
import app.db.ViewUtils;
import app.resources.AttrIds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import im.twogo.godroid.GoApp;

/**
 * Draws a filled circle whose colour can be changed, sized to a third of the screen.
 */
public class RecordingAreaView extends View {

    private final RectF circleArc = new RectF();
    private final Paint circlePaint;
    private int circleRadius;
    /**
     * Package-private. Kept so that setCircleColour can skip repeated redraws when the colour does
     * not change.
     */
    int currentColour;

    public RecordingAreaView(Context context) {
        this(context, null);
    }

    private int measureHeight(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // AT_MOST reports the circle's diameter whatever specSize is; UNSPECIFIED reports zero.
        if (specMode == MeasureSpec.AT_MOST) {
            result = circleRadius * 2;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 0;
        }

        return result;
    }

    private int measureWidth(int measureSpec) {
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST) {
            result = circleRadius * 2;
        } else if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 0;
        }

        return result;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Centring at (r, r) makes the circle touch the top and left edges.
        canvas.drawCircle(circleRadius, circleRadius, circleRadius, circlePaint);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW = measureWidth(widthMeasureSpec);
        // Runs only when the constructor left the radius at zero. The radius becomes half the
        // measured width, capped at half the measured height. Example: EXACTLY 600 by 400 gives a
        // radius of 300, then 200 because 400 / 2 is smaller. Under AT_MOST a zero radius measures
        // as zero and stays zero.
        if (circleRadius == 0) {
            circleRadius = minW / 2;

            int h = measureHeight(heightMeasureSpec);
            int minH = h / 2;
            if (minH < circleRadius) {
                circleRadius = minH;
            }
        }

        int minCircle = circleRadius * 2;
        circleArc.set(0, 0, minCircle, minCircle);
        setMeasuredDimension(minW, measureHeight(heightMeasureSpec));
    }

    public void setCircleColour(int colour) {
        // Returns early on an unchanged colour, so no invalidate is issued.
        if (colour == currentColour) {
            return;
        }

        currentColour = colour;
        circlePaint.setColor(colour);
        invalidate();
    }

    public RecordingAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int orientation = GoApp.getInstance().getResources().getConfiguration().orientation;
        // Any orientation value other than these three leaves the radius at zero, for onMeasure to
        // fill in.
        if (orientation == Configuration.ORIENTATION_UNDEFINED || orientation == Configuration.ORIENTATION_PORTRAIT) {
            circleRadius = ViewUtils.getActivityScreenWidth((Activity) context) / 3;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            circleRadius = ViewUtils.getActivityScreenHeight((Activity) getContext()) / 3;
        }

        this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);

        // The starting colour comes from a theme attribute. It is stored in currentColour so that
        // setCircleColour with the same value does nothing.
        int colour = ThemeUtils.resolveAttr(getContext(), AttrIds.chatInputViewRecordAreaDefaultColour);
        currentColour = colour;
        circlePaint.setColor(colour);
    }
}
