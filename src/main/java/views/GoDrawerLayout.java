package views;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Drawer layout that leaves touches inside a rect, supplied by a callback, to its children instead
 * of intercepting them.
 */
public class GoDrawerLayout extends DrawerLayout {

    ///////<editor-fold desc="Child callback methods">
    public interface DisableTouchEventInterceptsInRectCallback {
        public Rect getViewRectToDisableTouchEventIntercepts();
    }

    private DisableTouchEventInterceptsInRectCallback listener;

    public GoDrawerLayout(Context context) {
        super(context);
    }

    public GoDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Coordinates are relative to this layout, so the callback's rect must use the same space.
        final float x = ev.getX();
        final float y = ev.getY();

        // With no callback or a null rect, the normal drawer interception applies.
        if(listener != null) {
            final Rect disableScrollingRect = listener.getViewRectToDisableTouchEventIntercepts();

            // Left and top are inclusive, right and bottom exclusive. For a rect of 0,0,100,50, x
            // 99.5 is inside and x 100 is outside.
            if (disableScrollingRect != null &&
                    x >= disableScrollingRect.left && x < disableScrollingRect.right &&
                    y >= disableScrollingRect.top && y < disableScrollingRect.bottom) {
                // The touch is inside the rect where intercepts are disabled, just return false
                return false;
            }
        }

        // call super if the touch is outside that rect
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * By using this callback, you can tell the GoDrawerLayout to disable touch event intercepting for
     * your view's rect
     */
    public void setCallback(DisableTouchEventInterceptsInRectCallback listener){
        // Only one callback is kept. Setting another replaces it, and null restores default
        // behaviour.
        this.listener = listener;
    }
    ///////</editor-fold>
}
