// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView, which no registry serves): an image view that
// reports taps and takes a scale; pinch zoom and panning are not offered.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/** An ImageView with a scale and a tap listener. */
public class PhotoView extends AppCompatImageView {
    private OnViewTapListener onViewTapListener;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        this.onViewTapListener = listener;
    }

    /** Scales the image about its centre; animate is ignored. */
    public void setScale(float scale, boolean animate) {
        setScaleX(scale);
        setScaleY(scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && onViewTapListener != null) {
            onViewTapListener.onViewTap(this, event.getX(), event.getY());
            performClick();
            return true;
        }
        return onViewTapListener != null || super.onTouchEvent(event);
    }
}
