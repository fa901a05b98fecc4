/*
 * Supplies the default, empty behaviour for the three scrub callbacks of the range listener. Each
 * default method does nothing, and each dispatch method forwards to its default. As a result, the
 * interface's DefaultImpls helpers end in a no-op for any listener passed to them.
 */
package views;

public abstract class RangeChangeListenerDefaultsKt {
    public static void defaultScrubStart(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
    }

    public static void defaultScrubMove(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
    }

    public static void defaultScrubEnd(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
    }

    /**
     * The dispatch methods are the entry points that DefaultImpls calls, so changing a default
     * here changes what every delegating listener does.
     */
    public static void dispatchScrubStart(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
        defaultScrubStart(receiver, fraction);
    }

    public static void dispatchScrubMove(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
        defaultScrubMove(receiver, fraction);
    }

    public static void dispatchScrubEnd(VideoTrimTimelineView.OnRangeChangeListener receiver,
            float fraction) {
        defaultScrubEnd(receiver, fraction);
    }
}
