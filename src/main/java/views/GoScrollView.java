package views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll position change to one listener, so a screen can fade its
 * header as the content scrolls under it.
 */
public class GoScrollView extends ScrollView {

    /**
     * Told of each change of the scroll position, with the new and the previous offsets.
     */
    public interface OnScrollChangedListener {
        void onScrollChanged(ScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private OnScrollChangedListener onScrollChangedListener;

    public GoScrollView(Context context) {
        super(context);
    }

    public GoScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GoScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Replaces the listener; null stops the reports.
     */
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
