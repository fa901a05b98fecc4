/*
 * Scroll view that paints a decoded bitmap behind its content. The bitmap is stretched to the
 * view's width and to a screen height chosen from the display rotation, not to the view's own
 * height. onLayout records that size, onDraw uses it, and the bitmap is recycled when the view
 * leaves the window.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.widget.ScrollView;

import app.db.ViewUtils;
import app.resources.AppStateMonitor;

public class NonResizingScrollView extends ScrollView {
    /**
     * Reused draw target, so onDraw allocates no Rect on each frame.
     */
    private final Rect dest;
    private final Display display;
    private Bitmap backgroundBitmap;
    private int currentViewHeight;
    private int currentViewWidth;
    private final int statusBarHeight;

    public NonResizingScrollView(Context context) {
        this(context, null);
    }

    public NonResizingScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.statusBarHeight = 0;
        this.dest = new Rect();
        // ScrollView is a ViewGroup and skips onDraw by default; without this call the background
        // would never be painted.
        this.setWillNotDraw(false);
        this.display = ViewUtils.getContextWindowManager(context).getDefaultDisplay();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.backgroundBitmap != null) {
            this.backgroundBitmap.recycle();
            // Clearing the reference after recycling sends onDraw back to plain drawing.
            this.backgroundBitmap = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.backgroundBitmap != null && !this.backgroundBitmap.isRecycled()) {
            if (this.backgroundBitmap.isRecycled()) {
                super.onDraw(canvas);
                return;
            }
            // Before the first layout both sizes are 0, so the bitmap is skipped and only normal
            // drawing happens.
            if (this.currentViewWidth != 0 && this.currentViewHeight != 0) {
                this.dest.set(0, 0, this.currentViewWidth, this.currentViewHeight);
                canvas.drawBitmap(this.backgroundBitmap, null, this.dest, null);
                super.onDraw(canvas);
                return;
            }
            super.onDraw(canvas);
            return;
        }
        super.onDraw(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.currentViewWidth = right - left;
        // Rotations 0 and 180 use the portrait screen height, and 90 and 270 use the landscape
        // one. The context must be an Activity, or the cast fails.
        switch (this.display.getRotation()) {
            case Surface.ROTATION_180:
                this.currentViewHeight = ViewUtils.getPortraitScreenHeight((Activity) getContext());
                break;
            case Surface.ROTATION_90:
                this.currentViewHeight = ViewUtils.getLandscapeScreenHeight((Activity) getContext());
                break;
            case Surface.ROTATION_0:
                this.currentViewHeight = ViewUtils.getPortraitScreenHeight((Activity) getContext());
                break;
            case Surface.ROTATION_270:
                this.currentViewHeight = ViewUtils.getLandscapeScreenHeight((Activity) getContext());
                break;
        }
        invalidate();
    }

    public void setImageResource(int drawableId) {
        try {
            this.backgroundBitmap = BitmapFactory.decodeResource
                    (this.getResources(), drawableId);
            invalidate();
        } catch (OutOfMemoryError e) {
            AppStateMonitor.getInstance().recordOutOfMemory(e,
                    "unable to set splash background");
        }
    }
}
