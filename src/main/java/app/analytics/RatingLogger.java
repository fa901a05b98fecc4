package app.analytics;

import app.resources.AppStateMonitor;

/**
 * Records the steps of the rate-us prompt (shown, rating chosen, feedback, store review, dismissal)
 * in the app's log, one line per step under the tag "RateUs".
 */
public final class RatingLogger {
    private static final String TAG = "RateUs";

    private RatingLogger() {
    }

    private static void log(String event) {
        AppStateMonitor.getInstance().log(TAG, event);
    }

    public static void logRateUsShown() {
        log("rate_us_shown");
    }

    public static void logLowRatingSelected() {
        log("low_rating_selected");
    }

    public static void logHighRatingSelected() {
        log("high_rating_selected");
    }

    public static void logExtraFeedbackShown() {
        log("extra_feedback_shown");
    }

    public static void logStoreConfirmShown() {
        log("store_confirm_shown");
    }

    public static void logReviewSucceeded() {
        log("review_succeeded");
    }

    public static void logReviewFailed() {
        log("review_failed");
    }

    public static void logNeverAskAgain() {
        log("never_ask_again");
    }

    public static void logDismissed() {
        log("dismissed");
    }
}
