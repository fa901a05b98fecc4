package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Adapter;
import android.widget.ListView;

import reporting.ErrorReporter;

import app.db.ViewUtils;

/**
 * ListView that keeps a requested selection applied across layouts and keeps the last row in view
 * when the list gets shorter. Header and footer views are refused.
 */
public class GoListView extends ListView {

    private String logTag = null;
    /**
     * Constructor for this class
     *
     * @param context Context
     */
    public GoListView(Context context) {
        super(context);
    }

    public GoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GoListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Header and footer views are not supported by this list.
     *
     * @param v the View to add to the list
     */
    @Override
    public void addFooterView(View v) {
        // Throwing here means no header or footer row ever shifts list positions away from adapter
        // positions.
        throw new RuntimeException("No. Don't do this.");
    }

    /**
     * Header and footer views are not supported by this list.
     *
     * @param v the View to add to the list
     */
    @Override
    public void addHeaderView(View v) {
        throw new RuntimeException("No. Don't do this.");
    }

    @Override
    public void onInitializeAccessibilityNodeInfoForItem(
            final View view,
            final int position,
            AccessibilityNodeInfo info) {
        try {
            super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
        } catch (IndexOutOfBoundsException e) {
            // Report the failure together with the list's log tag, then rethrow
            if (ViewUtils.hasLength(logTag)) {
                ErrorReporter.getInstance().log("logTag: " + logTag);
                ErrorReporter.getInstance().recordException(e);
            } else {
                ErrorReporter.getInstance().log("logTag: null");
                ErrorReporter.getInstance().recordException(e);
            }

            // The exception is rethrown, so the crash behaviour is unchanged and reporting only
            // adds the tag as context.
            throw e;
        }
    }

    private int currentListViewHeight = 0;

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        currentListViewHeight = Math.max(currentListViewHeight, 0);

        // Same width and a smaller height: keep the last item in view
        if (w == oldw && h < oldh) {
            scrollToBottom();
        }
    }

    /**
     * Works in two posted passes: first select the last position once pending layout has run, then
     * on the next pass scroll by however much of the last row still hangs below the bottom
     * padding. The count is read again in each pass, so rows added in between become the target.
     */
    public void scrollToBottom() {
        final int count = getCount();

        final int firstPosition = getFirstVisiblePosition();
        final int lastPosition = getLastVisiblePosition();

        post(() -> {
            int latestCount = getCount();
            // An empty adapter leaves nothing to scroll to.
            if (latestCount <= 0) {
                return;
            }

            int targetPosition = latestCount - 1;
            // This goes through the overridden setSelection, so the layout listener keeps applying
            // it until the row is visible.
            setSelection(targetPosition);

            post(() -> {
                int settledCount = getCount();
                int finalTargetPosition = settledCount - 1;

                int firstVisible = getFirstVisiblePosition();
                // Child views cover only the visible window, so the adapter position becomes a
                // child index. For example, last position 40 with first visible 35 gives child 5.
                int indexInWindow = finalTargetPosition - firstVisible;

                if (indexInWindow >= 0 && indexInWindow < getChildCount()) {
                    View lastChild = getChildAt(indexInWindow);

                    int listBottomInset = getHeight() - getPaddingBottom();
                    // Pixels by which the last row extends past the bottom padding edge. For
                    // example, height 800, padding 16 and a row bottom of 830 give 46.
                    int overflow = lastChild.getBottom() - listBottomInset;

                    int delta = getFirstVisiblePosition();
                    if (overflow > 0) {
                        scrollListBy(overflow);
                    }
                } else {
                    // The last row is not in the laid-out window yet, so select it again instead
                    // of measuring it.
                    setSelection(finalTargetPosition);
                }
            });
        });
    }

    public void setLogTag(String tag) {
        logTag = tag;
    }

    @Override
    public void setSelection(int position) {
        // Every selection on this view gets the retry-on-layout behaviour.
        setSelectionOnLayout(position);
    }

    private CustomOnGlobalLayoutListener layoutListener;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Selects the given position and registers a global layout listener that re-applies
     * the selection on each layout until the item is visible, after which the listener
     * removes itself.
     */
    public void setSelectionOnLayout(int position) {
        // Calls the ListView method directly so the call does not recurse into the override above.
        super.setSelection(position);

        if (layoutListener == null) { // Set a listener as none exists
            layoutListener = new CustomOnGlobalLayoutListener(position);
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        } else { // Listener exists, reset if a new position
            // A repeated call for the same position keeps the existing listener, so at most one
            // listener is registered.
            if (layoutListener.listPosition != position) {
                // Remove listener, and reset
                getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                layoutListener = new CustomOnGlobalLayoutListener(position);
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        invalidate();
        // Requests a new layout so the listener gets a pass in which it can check visibility.
        forceLayout();
    }

    /**
     * Holds one position and selects it again on each global layout until that position falls
     * inside the visible range.
     */
    public final class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private final int listPosition;

        /**
         * @param position The list position to keep selected until it is visible
         */
        public CustomOnGlobalLayoutListener(final int position) {
            this.listPosition = position;
        }

        @Override
        public void onGlobalLayout() { // Re-apply the selection until the position is visible
            Adapter listAdapter = getAdapter();
            if (listAdapter != null) {
                int adapterCount = listAdapter.getCount();

                // A position the adapter does not have yet is left alone. The listener stays
                // registered and checks again on a later layout, after the data arrives.
                if (adapterCount > listPosition) {
                    // Position exists - check whether visible
                    if (getLastVisiblePosition() < listPosition || getFirstVisiblePosition() > listPosition) {
                        // Not visible, so select again with the plain ListView behaviour
                        GoListView.super.setSelection(listPosition);
                    } else {
                        // Visible so can remove layoutListener
                        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                        // Clearing the field lets the next setSelectionOnLayout register a fresh
                        // listener.
                        layoutListener = null;
                    }
                }
            }
        }
    }
}
