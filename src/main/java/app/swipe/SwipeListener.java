/*
 * Callbacks for the stages of a swipe: opening, progress updates, hand release and closing. EMPTY
 * is a shared implementation whose methods all do nothing, for callers that need a listener but
 * want no reactions.
 */
package app.swipe;

import android.view.View;

public interface SwipeListener {

    void onOpened(View parent, int position);

    void onStartClose();

    void onUpdate(SwipeDirection direction, float progress);

    void onStartOpen(SwipeDirection direction);

    void onHandRelease(View parent, int d);

    void onClose();

    /**
     * Can be used in place of null, so code that fires events never needs a null check.
     */
    SwipeListener EMPTY = new SwipeListener() {

        @Override
        public void onUpdate(SwipeDirection direction, float progress) {
        }

        @Override
        public void onStartOpen(SwipeDirection direction) {
        }

        @Override
        public void onOpened(View parent, int position) {
        }

        @Override
        public void onStartClose() {
        }

        @Override
        public void onHandRelease(View parent, int d) {
        }

        @Override
        public void onClose() {
        }
    };
}
