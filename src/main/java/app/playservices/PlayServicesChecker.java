package app.playservices;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import im.twogo.godroid.GoApp;

/**
 * Tells whether Google Play services are on the device: available (ready to use), supported
 * (available, or can be made so by the user, for example by an update) or in need of an update.
 */
public final class PlayServicesChecker {

    public static final PlayServicesChecker instance = new PlayServicesChecker();

    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    private PlayServicesChecker() {
    }

    private static int check(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    public boolean isAvailable(Context context) {
        return check(context) == ConnectionResult.SUCCESS;
    }

    public boolean isAvailable() {
        return isAvailable(GoApp.getInstance());
    }

    public boolean isSupported(Context context) {
        int result = check(context);
        return result == ConnectionResult.SUCCESS
                || GoogleApiAvailability.getInstance().isUserResolvableError(result);
    }

    public boolean isUnsupported() {
        return !isSupported(GoApp.getInstance());
    }

    public boolean isUpdateNeeded(Context context) {
        int result = check(context);
        return result == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || result == ConnectionResult.SERVICE_UPDATING;
    }

    /**
     * In-app billing needs Play services and the Play Store app.
     */
    public static boolean hasBillingSupport(Context context) {
        if (!instance.isAvailable(context)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
