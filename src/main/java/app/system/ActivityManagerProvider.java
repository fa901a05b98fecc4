package app.system;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.LayoutInflater;

import androidx.annotation.RequiresApi;

import java.util.Objects;

/**
 * Looks up the system services the app uses from a context.
 */
public final class ActivityManagerProvider {

    private ActivityManagerProvider() {
    }

    public static ActivityManager getActivityManager(Context context) {
        return (ActivityManager) Objects.requireNonNull(
                context.getSystemService(Context.ACTIVITY_SERVICE));
    }

    public static LayoutInflater getLayoutInflater(Context context) {
        return (LayoutInflater) Objects.requireNonNull(
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) Objects.requireNonNull(
                context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    public static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static PowerManager getPowerManager(Context context) {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static Vibrator getVibrator(Context context) {
        return (Vibrator) Objects.requireNonNull(
                context.getSystemService(Context.VIBRATOR_SERVICE));
    }

    @RequiresApi(Build.VERSION_CODES.S)
    public static VibratorManager getVibratorManager(Context context) {
        return (VibratorManager) Objects.requireNonNull(
                context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE));
    }
}
