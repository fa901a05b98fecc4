package logging;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's error log: messages, non-fatal exceptions and the custom keys that describe the
 * state of the app (device, memory, foreground) when an exception is logged. Everything goes to
 * the system log; each logged exception carries the keys set so far.
 */
public final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    // Insertion order, so the keys print in the order the app first set them.
    private static final Map<String, String> keys = new LinkedHashMap<>();

    private ErrorLogger() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void log(String tag, String message) {
        Log.i(TAG, tag + ": " + message);
    }

    public static void log(Throwable throwable) {
        logException(throwable);
    }

    public static void logWarning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    /**
     * Logs an error: a throwable as a non-fatal exception, anything else as a message.
     */
    public static void logError(Object error) {
        if (error instanceof Throwable) {
            logException((Throwable) error);
        } else {
            Log.e(TAG, String.valueOf(error));
        }
    }

    public static void report(Throwable throwable) {
        logException(throwable);
    }

    /**
     * Logs a non-fatal exception together with the custom keys set so far.
     */
    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception " + describeKeys(), throwable);
    }

    public static void setString(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
    }

    public static void setBoolean(String key, boolean value) {
        setString(key, String.valueOf(value));
    }

    public static void setInt(String key, int value) {
        setString(key, String.valueOf(value));
    }

    public static void setTag(String key, String value) {
        setString(key, value);
    }

    /**
     * The custom keys as "{key=value, ...}".
     */
    public static String describeKeys() {
        synchronized (keys) {
            return keys.toString();
        }
    }
}
