package app.db;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

/** Provides a way of constructing notification builders for different API levels. */
@SuppressLint("NewApi")
public abstract class NotificationBuilderFactory {
    /**
     * Uses appropriate creator function to build a notification builder, specific to API level.
     *
     * @param context Provides appropriate context to construct the notification builder
     * @param channelId A channel ID for the notification (only used from API 26)
     * @return A usable notification builder
     */
    public static androidx.core.app.NotificationCompat.Builder createBuilder(final Context context, final String channelId) {
        // Channel IDs exist only from API 26 (O). Older releases use the context-only constructor
        // and ignore channelId.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new androidx.core.app.NotificationCompat.Builder(context, channelId);
        }
        return new androidx.core.app.NotificationCompat.Builder(context);
    }
}
