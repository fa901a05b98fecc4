/*
 * Extends ViewPager so that swiping is off unless enabled, touch and measure errors are reported,
 * and a requested page is applied again after layouts. Every setCurrentItem call goes through
 * setCurrentItemOnLayout, which records the item, asks the base pager for it and keeps one
 * CustomOnGlobalLayoutListener registered for that item and scroll mode. On each global layout
 * that listener requests the page again until the pager reports it as current. It then unregisters
 * itself and clears the shared layoutListener field.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.db.CompatUtils;
import app.db.ViewUtils;

import reporting.ErrorReporter;

@Deprecated
public class GoViewPager extends ViewPager {

    public final class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final int listPosition;
        private final boolean smoothScroll;

        public CustomOnGlobalLayoutListener(int listPosition, boolean smoothScroll) {
            this.listPosition = listPosition;
            this.smoothScroll = smoothScroll;
        }

        @Override
        public void onGlobalLayout() {

            PagerAdapter adapter = getAdapter();
            // With no adapter or too few pages the listener returns and stays registered, so it
            // tries again on later layouts; for example position 3 with 3 pages waits until a
            // fourth page exists.
            if (adapter == null || adapter.getCount() <= listPosition) {
                return;
            }

            if (getCurrentItem() != listPosition) {
                // Calls the base implementation directly, because this class's setCurrentItem
                // would re-enter setCurrentItemOnLayout from inside the layout pass.
                GoViewPager.super.setCurrentItem(listPosition, smoothScroll);
            } else {
                // Removal happens only once the target page is current, which ends the retries;
                // the field is cleared so the next request registers a fresh listener.
                CompatUtils.removeGlobalLayoutListener(getViewTreeObserver(), layoutListener);
                layoutListener = null;
            }
        }
    }

    /**
     * Defaults to false, so both touch handlers refuse every event until setAllowViewSwiping(true)
     * is called.
     */
    private boolean allowViewSwiping;

    /**
     * Last item requested, -1 before the first request; it is read only by the onMeasure log.
     */
    private int currentItem = -1;
    private CustomOnGlobalLayoutListener layoutListener;
    private String logTag = null;

    public GoViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public GoViewPager(Context context) {
        super(context);
    }

    public boolean isAllowViewSwiping() {
        return this.allowViewSwiping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        try {
            // Returning false without calling super keeps the pager from taking gestures from its
            // children while swiping is off.
            if (!allowViewSwiping) {
                return false;
            }
            return super.onInterceptTouchEvent(motionEvent);
        } catch (IllegalArgumentException e) {
            ErrorReporter.getInstance().recordException(e);
            return false;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {

            // Both branches log the same counts and record the exception; they differ only in
            // whether the tag is printed. The exception is then rethrown, so the report adds
            // context without swallowing the failure.
            if (ViewUtils.hasLength(logTag)) {
                ErrorReporter.getInstance().log(
                        "logTag: " + logTag
                                + ", getChildCount(): " + getChildCount()
                                + ", getCurrentItem(): " + getCurrentItem()
                                + ", currentItem: " + currentItem);
                ErrorReporter.getInstance().recordException(e);
            } else {
                ErrorReporter.getInstance().log(
                        "logTag: null"
                                + ", getChildCount(): " + getChildCount()
                                + ", getCurrentItem(): " + getCurrentItem()
                                + ", currentItem: " + currentItem);
                ErrorReporter.getInstance().recordException(e);
            }
            throw e;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            if (!allowViewSwiping) {
                return false;
            }
            return super.onTouchEvent(motionEvent);
        } catch (IndexOutOfBoundsException e) {
            ErrorReporter.getInstance().recordException(e);
            return false;
        } catch (NullPointerException e) {
            ErrorReporter.getInstance().recordException(e);
            return false;
        }
    }

    public void setAllowViewSwiping(boolean allowViewSwiping) {
        this.allowViewSwiping = allowViewSwiping;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        // Routes every page change, including ones made by ViewPager callers, through the
        // layout-retry logic.
        setCurrentItemOnLayout(item, smoothScroll);
    }

    public void setCurrentItemOnLayout(int item, boolean smoothScroll) {
        currentItem = item;

        super.setCurrentItem(item, smoothScroll);

        // The listener is replaced only when the item or the scroll mode differs; for example (2,
        // true) followed by (2, true) keeps the registered one, while (2, true) followed by (2,
        // false) swaps it.
        if (layoutListener == null) {
            layoutListener = new CustomOnGlobalLayoutListener(item, smoothScroll);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else if (layoutListener.listPosition != item || layoutListener.smoothScroll != smoothScroll) {
            CompatUtils.removeGlobalLayoutListener(
                    getViewTreeObserver(),
                    layoutListener);
            layoutListener = new CustomOnGlobalLayoutListener(item, smoothScroll);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }

        // Marks the view for redraw and for a new layout on the next pass.
        invalidate();
        forceLayout();
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }
}
