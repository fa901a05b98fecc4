/*
 * Subclasses get their handlers called just by being constructed with a view, whose touch listener
 * is replaced by one feeding a GestureDetector.
 */
package app.chat.room;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Routes single taps and long presses on a view to the abstract handlers.
 */

abstract class TapGestureBase {

	@SuppressLint("ClickableViewAccessibility")
	public TapGestureBase(View memberView) {
		GestureDetector gestureDetector = new GestureDetector(memberView.getContext(),
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onDown(MotionEvent e) {
						// Claiming the down event makes the detector receive the rest of the
						// gesture.
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						onItemLongPress(memberView, e);
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Runs only after a double tap is ruled out; performClick keeps the view's
						// accessibility click handling.
						memberView.performClick();
						onItemClick(memberView, e);
						return true;
					}
				});
		memberView.setOnTouchListener((v, event) -> {
			return gestureDetector.onTouchEvent(event);
		});
	}

	public abstract void onItemLongPress(View memberView, MotionEvent e);

	public abstract void onItemClick(View memberView, MotionEvent e);
	
}
