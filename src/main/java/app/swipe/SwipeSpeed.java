/*
 * Three swipe speeds, each with a duration. fromDuration picks a speed by threshold: for example,
 * 300 gives Slow, 2000 gives Normal and 6000 gives Fast.
 */
package app.swipe;

public enum SwipeSpeed {

    Fast(100),
    Normal(200),
    Slow(500);

    public static SwipeSpeed fromDuration(int ms) {
        if (ms < 1000) {
            return Slow;
        } else if (ms < 5000) {
            return Normal;
        } else {
            return Fast;
        }
    }

    public final int duration;

    SwipeSpeed(int duration) {
        this.duration = duration;
    }

}
