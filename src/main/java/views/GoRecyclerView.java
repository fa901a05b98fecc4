/*
 * Adds ListView-style helpers to a RecyclerView: item count, first and last visible positions,
 * selection by scrolling, and keeping the last item in view when the view gets shorter. The
 * position and offset helpers need a LinearLayoutManager; with any other layout manager they
 * return -1 or do nothing. scrollToBottom and setSelection scroll, then check again in posted
 * callbacks after later layout passes. scrollToBottom reads the adapter count again in each
 * callback because the count may change in between.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView with ListView-style scroll and selection helpers.
 */
public class GoRecyclerView extends RecyclerView {
    private static final String TAG = "GoRecyclerView";
    private String logTag;
    private int currentHeight = 0;

    public GoRecyclerView(Context context) {
        super(context);
        init();
    }

    public GoRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GoRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // With no item animator, adapter changes are not animated, so item positions read in the
        // posted checks are not shifted by running animations.
        setItemAnimator(null);
    }

    public int getCount() {
        Adapter adapter = getAdapter();
        // With no adapter the count is 0, which makes scrollToBottom return early.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    public int getFirstVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            // LinearLayoutManager gives -1 when no item is visible, the same value returned here
            // for other layout managers.
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        return -1;
    }

    public int getLastVisiblePosition() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return -1;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        currentHeight = Math.max(h, 0);
        // Only a pure height shrink triggers the scroll, for example 1080x1600 to 1080x900. A
        // rotation that also changes the width, or any growth, leaves the scroll position alone.
        if (w == oldw && h < oldh) {
            scrollToBottom();
        }
    }

    public void scrollToBottom() {
        Adapter adapter = getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            return;
        }

        debugLog("scrollToBottom request count=" + adapter.getItemCount() +
                " first=" + getFirstVisiblePosition() +
                " last=" + getLastVisiblePosition() +
                " height=" + getHeight());
        // The first callback runs after the current layout work and checks the adapter again,
        // because it may have been cleared or emptied since the request.
        post(() -> {
            Adapter latestAdapter = getAdapter();
            if (latestAdapter == null || latestAdapter.getItemCount() == 0) {
                return;
            }
            final int lastPosition = latestAdapter.getItemCount() - 1;
            scrollToPosition(lastPosition);
            // Runs after the layout caused by scrollToPosition, so child views now exist. If the
            // count grew in the meantime, it aims at the new last item.
            post(() -> {
                LayoutManager layoutManager = getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                final int finalPosition = getAdapter() != null ? getAdapter().getItemCount() - 1 : lastPosition;
                if (finalPosition != lastPosition) {
                    scrollToPosition(finalPosition);
                }
                android.view.View lastChild = linearLayoutManager.findViewByPosition(finalPosition);
                if (lastChild != null) {
                    int listBottomInset = getHeight() - getPaddingBottom();
                    // Example: height 1000 and bottom padding 24 give an inset of 976. A last
                    // child ending at 1010 overflows by 34, so the list scrolls 34 pixels further.
                    // A child that fits gives zero or less and no scroll.
                    int overflow = lastChild.getBottom() - listBottomInset;
                    if (overflow > 0) {
                        scrollBy(0, overflow);
                    }
                }
                // A third pass repeats the check after the correction's own layout. If the adapter
                // is gone, the fallback count finalPosition + 1 keeps the same target.
                post(() -> {
                    int settledCount = getAdapter() != null ? getAdapter().getItemCount() : finalPosition + 1;
                    int settledTargetPosition = settledCount - 1;
                    if (settledTargetPosition != finalPosition) {
                        scrollToPosition(settledTargetPosition);
                    }
                    android.view.View settledChild = linearLayoutManager.findViewByPosition(settledTargetPosition);
                    if (settledChild != null) {
                        int listBottomInset = getHeight() - getPaddingBottom();
                        int overflow = settledChild.getBottom() - listBottomInset;
                        if (overflow > 0) {
                            scrollBy(0, overflow);
                        }
                    }
                    // This lookup only feeds the debug message.
                    android.view.View verifiedChild = linearLayoutManager.findViewByPosition(settledTargetPosition);
                    debugLog("scrollToBottom settled lastPos=" + settledTargetPosition +
                            " first=" + getFirstVisiblePosition() +
                            " last=" + getLastVisiblePosition() +
                            " targetVisible=" + (verifiedChild != null) +
                            (verifiedChild != null
                                    ? " targetTop=" + verifiedChild.getTop() + " targetBottom=" + verifiedChild.getBottom()
                                    : ""));
                });
            });
        });
    }

    public void setLogTag(String tag) {
        logTag = tag;
    }

    public void setSelection(int position) {
        debugLog("setSelection request position=" + position +
                " first=" + getFirstVisiblePosition() +
                " last=" + getLastVisiblePosition() +
                " count=" + getCount() +
                " height=" + getHeight());
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
        // The two posted callbacks only gather position and visibility details after the next
        // layout passes to build debugLog messages; they change no scroll state.
        post(() -> {
            LayoutManager postLayoutManager = getLayoutManager();
            android.view.View child = postLayoutManager instanceof LinearLayoutManager
                    ? ((LinearLayoutManager) postLayoutManager).findViewByPosition(position)
                    : null;
            debugLog("setSelection post position=" + position +
                    " first=" + getFirstVisiblePosition() +
                    " last=" + getLastVisiblePosition() +
                    " count=" + getCount() +
                    " targetVisible=" + (child != null) +
                    (child != null
                            ? " targetTop=" + child.getTop() + " targetBottom=" + child.getBottom()
                            : ""));
            post(() -> {
                LayoutManager settledLayoutManager = getLayoutManager();
                android.view.View settledChild = settledLayoutManager instanceof LinearLayoutManager
                        ? ((LinearLayoutManager) settledLayoutManager).findViewByPosition(position)
                        : null;
                debugLog("setSelection settled position=" + position +
                        " first=" + getFirstVisiblePosition() +
                        " last=" + getLastVisiblePosition() +
                        " count=" + getCount() +
                        " targetVisible=" + (settledChild != null) +
                        (settledChild != null
                                ? " targetTop=" + settledChild.getTop() + " targetBottom=" + settledChild.getBottom()
                                : ""));
            });
        });
    }

    public void setSelectionFromTop(int position, int offset) {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
        }
    }

    // Debug output is disabled; messages are discarded.
    private void debugLog(String message) {
    }
}
