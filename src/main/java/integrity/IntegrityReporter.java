/*
 * Collects a device description and reports an integrity status for an action to the server
 * through ServerRequests.sendPinInteraction, saving the time of each completed send in AppPrefs.
 * check is the entry point. It skips logged-out users and rate-limits non-login actions with
 * isCheckDue. It then either reports a fixed status at once or asks IntegrityTokenFetcher for a
 * token, whose asynchronous callback reaches report through sendReport. Each report rebuilds the
 * pipe-joined device string from Build fields and the four collector methods.
 */
package integrity;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import kotlin.jvm.internal.Intrinsics;

import app.auth.ConnectionManager;
import app.command.ServerRequests;
import app.db.AppPrefs;
import app.playservices.PlayServicesChecker;

import im.twogo.godroid.GoApp;

import java.util.List;

public final class IntegrityReporter {

    public static final IntegrityReporter INSTANCE = new IntegrityReporter();

    /**
     * Serves as the token callback. Note the argument order: the token, or a "FAILED:" message,
     * becomes report's status, and the nonce becomes its token argument.
     */
    public static Unit sendReport(String action, String token, String nonce) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(nonce, "nonce");
        IntegrityReporter.INSTANCE.report(token, nonce, action);
        return Unit.INSTANCE;
    }

    /**
     * Runs synchronously only up to the token request. The report and the saved check time come
     * later, when the fetcher's callback fires. Any exception thrown here is itself reported as
     * "ERROR:" plus the exception's simple class name.
     */
    public static void check(String action) {
        Intrinsics.checkNotNullParameter(action, "action");

        try {
            ConnectionManager cm = ConnectionManager.getInstance();
            if (!cm.isLoggedIn()) {
                return;
            }

            // Outside of login, check at most once per day
            if (!Intrinsics.areEqual("login", action) && !INSTANCE.isCheckDue()) {
                return;
            }

            Context context = GoApp.getInstance().getApplicationContext();

            // Without usable Play services no token can be requested, so a fixed status with token
            // "none" is sent instead. This still counts as a check and updates the saved time.
            if (PlayServicesChecker.instance.isUnsupported() || !PlayServicesChecker.instance.isAvailable(context)) {
                INSTANCE.report("NO_PLAY_SERVICES", "none", action);
                return;
            }

            IntegrityTokenFetcher.INSTANCE.requestToken(context,
                (token, nonce) -> sendReport(action, (String) token, (String) nonce));

        } catch (Exception e) {
            INSTANCE.report("ERROR:" + e.getClass().getSimpleName(), "none", action);
        }
    }

    /**
     * Joins 13 values with "|" in a fixed order, with no prefix or suffix and no truncation (limit
     * -1). For example, the last two fields could read "1080x2400@420|no_sim".
     */
    public String deviceInfo() {
        Context context = GoApp.getInstance().getApplicationContext();

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String sdk = String.valueOf(Build.VERSION.SDK_INT);
        String release = Build.VERSION.RELEASE;
        String board = Build.BOARD;
        String hardware = Build.HARDWARE;
        String fingerprint = Build.FINGERPRINT;
        String androidId = getAndroidId(context);
        String sensorCount = getSensorCount(context);
        String screenInfo = getScreenInfo(context);
        String simInfo = getSimInfo(context);

        return CollectionsKt.joinToString(CollectionsKt.listOf(
                manufacturer, model, device, product, sdk, release,
                board, hardware, fingerprint,
                androidId, sensorCount, screenInfo, simInfo), "|", "", "", -1, "...", null);
    }

    /**
     * Falls back to "unknown" when the setting is absent or the lookup throws, so this field is
     * never null.
     */
    public String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            return id != null ? id : "unknown";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Counts sensors of every type. A missing SensorManager gives "0", while an exception gives
     * "unknown".
     */
    public String getSensorCount(Context context) {
        try {
            Object systemService = context.getSystemService("sensor");
            SensorManager sm = systemService instanceof SensorManager ? (SensorManager) systemService : null;
            int count;
            if (sm != null) {
                List<Sensor> sensorList = sm.getSensorList(Sensor.TYPE_ALL);
                count = sensorList != null ? sensorList.size() : 0;
            } else {
                count = 0;
            }
            return String.valueOf(count);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Formats width "x" height "@" density, so 1080 by 2400 pixels at 420 dpi gives
     * "1080x2400@420".
     */
    public String getScreenInfo(Context context) {
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            return metrics.widthPixels + "x" + metrics.heightPixels + "@" + metrics.densityDpi;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Null values are treated as empty. The result is "no_sim" only when both the operator name
     * and the country ISO are empty; otherwise it is "name/iso", so an empty name with ISO "us"
     * yields "/us".
     */
    public String getSimInfo(Context context) {
        try {
            Object systemService = context.getSystemService("phone");
            TelephonyManager tm = systemService instanceof TelephonyManager ? (TelephonyManager) systemService : null;
            String operatorName = tm != null ? tm.getSimOperatorName() : null;
            if (operatorName == null) operatorName = "";
            String iso = tm != null ? tm.getSimCountryIso() : null;
            if (iso == null) iso = "";

            if (operatorName.length() == 0 && iso.length() == 0) {
                return "no_sim";
            }

            return operatorName + "/" + iso;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * The check time is saved only after sendPinInteraction returns normally. If building or
     * sending throws, nothing is saved and the next check is due again.
     */
    public void report(String status, String token, String action) {
        try {
            String deviceInfo = deviceInfo();
            ServerRequests.sendPinInteraction(status, token, action, deviceInfo);
            saveCheckTime();
        } catch (Exception e) {
            // never crash
        }
    }

    /**
     * A missing preference reads as 0, which makes the first check due. The window is 86,400,000
     * ms, so a check 23 hours ago (82,800,000 ms) is not due. Because the comparison is strict, a
     * check exactly 24 hours ago is not due either.
     */
    public boolean isCheckDue() {
        long lastCheck = AppPrefs.getLongPref("play_integrity_last_check", 0L);
        long maxAge = 24 * 60 * 60 * 1000;
        return System.currentTimeMillis() - lastCheck > maxAge;
    }

    public void saveCheckTime() {
        AppPrefs.setLongPref("play_integrity_last_check", System.currentTimeMillis());
    }
}
