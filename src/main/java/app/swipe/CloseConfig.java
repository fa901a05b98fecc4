/*
 * Immutable settings for a swipe-close animation: a direction, a duration and an interpolator,
 * exposed through SwipeConfig. CloseConfigBuilder starts from defaults that setters can override
 * and chain. The defaults are Right, the Normal speed's duration of 200 and an
 * AccelerateInterpolator.
 */
package app.swipe;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import app.swipe.config.SwipeConfig;

public class CloseConfig implements SwipeConfig {

    public final SwipeDirection direction;
    public final int duration;
    public final Interpolator interpolator;

    /**
     * The builder's fields are public and each setter returns the builder, so callers can either
     * assign fields or chain calls before build.
     */
    public static class CloseConfigBuilder {

        public SwipeDirection direction = SwipeDirection.Right;
        public int duration = SwipeSpeed.Normal.duration;
        /**
         * Each builder creates its own interpolator, and every config built from that builder
         * shares that same instance.
         */
        public Interpolator interpolator = new AccelerateInterpolator();

        public CloseConfigBuilder setDirection(SwipeDirection direction) {
            this.direction = direction;
            return this;
        }

        public CloseConfigBuilder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public CloseConfigBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        /**
         * Copies the current field values without validation; the builder stays usable, so later
         * changes do not affect configs already built.
         */
        public CloseConfig build() {
            return new CloseConfig(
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

    public CloseConfig(SwipeDirection direction, int duration, Interpolator interpolator) {
        this.direction = direction;
        this.duration = duration;
        this.interpolator = interpolator;
    }

}
