package app.swipe.config;

import android.view.animation.Interpolator;

import app.swipe.SwipeDirection;

/**
 * The animation of one card swipe (open or close): its direction, its duration in milliseconds and
 * its interpolator.
 */
public interface SwipeConfig {
    SwipeDirection getDirection();

    int getDuration();

    Interpolator getInterpolator();
}
