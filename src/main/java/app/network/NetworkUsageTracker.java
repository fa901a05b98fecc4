package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.core.util.Pair;

import app.db.AppPrefs;

import im.twogo.godroid.GoApp;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the bytes the chat connection sends and receives over mobile data (WiFi is not
 * counted), per day, and reports today's, yesterday's and the last seven days' totals. The
 * counts are kept in {@link AppPrefs} under the day's number.
 */
public final class NetworkUsageTracker {

    /**
     * Receives the usage totals, each a pair of (bytes sent, bytes received).
     */
    public interface UsageListener {
        void onUpdateNetworkUsage(Pair today, Pair yesterday, Pair lastSevenDays);
    }

    private static final String KEY_SENT = "network_usage_sent_";
    private static final String KEY_RECEIVED = "network_usage_received_";
    private static final int DAYS_KEPT = 7;

    private static final AtomicLong pendingSent = new AtomicLong();
    private static final AtomicLong pendingReceived = new AtomicLong();
    // Unknown (null) until the first count or network change.
    private static volatile Boolean onMobileData;
    // The listener of the last refresh (null once its screen has left); a reset tells it.
    private static volatile UsageListener usageListener;

    private NetworkUsageTracker() {
    }

    private static boolean countsNow() {
        if (onMobileData == null) {
            onMobileData = isMobileData(GoApp.getInstance());
        }
        return onMobileData;
    }

    public static void recordBytesSent(long bytes) {
        if (countsNow()) {
            pendingSent.addAndGet(bytes);
        }
    }

    public static void recordBytesReceived(long bytes) {
        if (countsNow()) {
            pendingReceived.addAndGet(bytes);
        }
    }

    /**
     * Called when the network changes: stores the bytes counted so far and notes whether the
     * new network is mobile data.
     */
    public static void report() {
        flush();
        onMobileData = isMobileData(GoApp.getInstance());
    }

    /**
     * Stores the counted bytes and tells the listener (if any) the totals; a later reset tells it
     * too.
     */
    public static void refreshUsage(UsageListener listener) {
        usageListener = listener;
        flush();
        if (listener == null) {
            return;
        }
        long today = currentDay();
        Pair<Long, Long> week = Pair.create(0L, 0L);
        for (long day = today - DAYS_KEPT + 1; day <= today; day++) {
            week = Pair.create(week.first + sent(day), week.second + received(day));
        }
        listener.onUpdateNetworkUsage(Pair.create(sent(today), received(today)),
                Pair.create(sent(today - 1), received(today - 1)), week);
    }

    public static synchronized void resetUsage() {
        pendingSent.set(0);
        pendingReceived.set(0);
        long today = currentDay();
        for (long day = today - DAYS_KEPT + 1; day <= today; day++) {
            AppPrefs.removePref(KEY_SENT + day);
            AppPrefs.removePref(KEY_RECEIVED + day);
        }
        refreshUsage(usageListener);
    }

    private static synchronized void flush() {
        long today = currentDay();
        long sent = pendingSent.getAndSet(0);
        long received = pendingReceived.getAndSet(0);
        if (sent != 0) {
            AppPrefs.setLongPref(KEY_SENT + today, sent(today) + sent);
        }
        if (received != 0) {
            AppPrefs.setLongPref(KEY_RECEIVED + today, received(today) + received);
        }
        // The day that falls out of the kept range is dropped.
        AppPrefs.removePref(KEY_SENT + (today - DAYS_KEPT));
        AppPrefs.removePref(KEY_RECEIVED + (today - DAYS_KEPT));
    }

    private static long sent(long day) {
        return AppPrefs.getLongPref(KEY_SENT + day, 0L);
    }

    private static long received(long day) {
        return AppPrefs.getLongPref(KEY_RECEIVED + day, 0L);
    }

    private static long currentDay() {
        long now = System.currentTimeMillis();
        return TimeUnit.MILLISECONDS.toDays(now + java.util.TimeZone.getDefault().getOffset(now));
    }

    private static boolean isMobileData(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkCapabilities capabilities =
                manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null
                && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
