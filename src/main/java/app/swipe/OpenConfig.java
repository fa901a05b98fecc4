/*
 * Immutable settings for a swipe-open animation, returned through SwipeConfig. OpenConfigBuilder
 * has no setters; callers change its public fields directly before calling build. The defaults are
 * Bottom, the Normal speed's duration of 200 and a DecelerateInterpolator.
 */
package app.swipe;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import app.swipe.config.SwipeConfig;

public class OpenConfig implements SwipeConfig {

    public final SwipeDirection direction;
    public final int duration;
    public final Interpolator interpolator;

    public static class OpenConfigBuilder {
        public SwipeDirection direction = SwipeDirection.Bottom;
        public int duration = SwipeSpeed.Normal.duration;
        public Interpolator interpolator = new DecelerateInterpolator();

        /**
         * Copies the builder's current fields; a config already built does not change when the
         * fields are changed later.
         */
        public OpenConfig build() {
            return new OpenConfig(
                direction,
                duration,
                interpolator
            );
        }
    }

    @Override
    public SwipeDirection getDirection() {
        return direction;
    }

    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public Interpolator getInterpolator() {
        return interpolator;
    }

    public OpenConfig(SwipeDirection direction, int duration, Interpolator interpolator) {
        this.direction = direction;
        this.duration = duration;
        this.interpolator = interpolator;
    }

}
