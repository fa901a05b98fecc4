// Stand-in for com.yuyakaido.android.cardstackview.CardStackLayoutManager (card-stack-view, which no registry serves).
// It shows the cards as a stack (the top card on top, filling the view) and swipes the top card away on request;
// dragging by touch is not offered.
package com.yuyakaido.android.cardstackview;

import android.content.Context;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.recyclerview.widget.RecyclerView;

import app.swipe.CloseConfig;
import app.swipe.SwipeDirection;
import app.swipe.SwipeListener;

import java.util.ArrayList;
import java.util.List;

/** Lays out a stack of cards, the top one (topPosition) drawn last, and moves past it when it is swiped. */
public class CardStackLayoutManager extends RecyclerView.LayoutManager {
    private static final int VISIBLE_COUNT = 3;

    private final SwipeListener listener;
    private final List<SwipeDirection> directions = new ArrayList<>(SwipeDirection.allDirections);
    private Interpolator overlayInterpolator;
    private boolean canScrollVertical = true;
    private CloseConfig swipeAnimationSetting = new CloseConfig.CloseConfigBuilder().build();
    private int topPosition;

    public CardStackLayoutManager(Context context, SwipeListener listener) {
        this.listener = listener != null ? listener : SwipeListener.EMPTY;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int last = Math.min(state.getItemCount(), topPosition + VISIBLE_COUNT) - 1;
        // Cards under the top one are added first, so the top card is drawn over them.
        for (int position = last; position >= topPosition; position--) {
            View card = recycler.getViewForPosition(position);
            addView(card);
            measureChildWithMargins(card, 0, 0);
            layoutDecoratedWithMargins(card, getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return directions.contains(SwipeDirection.Left) || directions.contains(SwipeDirection.Right);
    }

    @Override
    public boolean canScrollVertically() {
        return canScrollVertical
                && (directions.contains(SwipeDirection.Top) || directions.contains(SwipeDirection.Bottom));
    }

    public void setDirections(List<SwipeDirection> directions) {
        this.directions.clear();
        this.directions.addAll(directions);
    }

    public void setOverlayInterpolator(Interpolator interpolator) {
        this.overlayInterpolator = interpolator;
    }

    public void setCanScrollVertical(boolean canScrollVertical) {
        this.canScrollVertical = canScrollVertical;
    }

    public void setSwipeAnimationSetting(CloseConfig setting) {
        this.swipeAnimationSetting = setting;
    }

    public int getTopPosition() {
        return topPosition;
    }

    /** Swipes the top card away in the direction of the swipe animation setting. */
    void swipe() {
        if (topPosition >= getItemCount()) {
            return;
        }
        SwipeDirection direction = swipeAnimationSetting.getDirection();
        View top = findViewByPosition(topPosition);
        listener.onUpdate(direction, 1f);
        listener.onStartOpen(direction);
        if (top != null) {
            listener.onHandRelease(top, topPosition);
        }
        topPosition++;
        requestLayout();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        View top = findViewByPosition(topPosition);
        if (top != null) {
            listener.onOpened(top, topPosition);
        }
    }
}
