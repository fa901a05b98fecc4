/*
 * Answers storage and location permission questions against the application instance. Any
 * RuntimeException from a check is wrapped in the checked PermissionCheckException, so callers
 * must handle a failed check separately from a denied one. resetAutoDownloadPreferences uses the
 * write check to switch off automatic downloads, and openAppSettings sends the user to the app's
 * system settings page.
 */
package app.db;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import logging.ErrorLogger;
import im.twogo.godroid.GoApp;

public abstract class StoragePermissions {

    /**
     * Thrown in place of a RuntimeException raised while checking a permission. It carries only
     * that exception's message.
     */
    public static final class PermissionCheckException extends Exception {
        public PermissionCheckException(final String message) {
            super(message);
        }
    }

    public static final class PermissionDeniedException extends Exception {
        public PermissionDeniedException(final String message) {
            super(message);
        }
    }

    public static boolean hasReadStoragePermission() throws PermissionCheckException {
        try {
            // True only for PERMISSION_GRANTED. A denial returns false rather than throwing.
            return ContextCompat.checkSelfPermission(
                            GoApp.getInstance(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (final RuntimeException ex) {
            throw new PermissionCheckException(ex.getMessage());
        }
    }

    @TargetApi(29)
    public static boolean hasWriteStoragePermission() throws PermissionCheckException {
        // From API 30 upward the method returns true without checking, so the catch below applies
        // only on older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With scoped storage, Android 11 (R) and above no longer
            // use android.permission.WRITE_EXTERNAL_STORAGE to control
            // writes to external media
            return true;
        }
        try {
            return ContextCompat.checkSelfPermission(
                            GoApp.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (final RuntimeException ex) {
            throw new PermissionCheckException(ex.getMessage());
        }
    }

    public static boolean hasLocationPermission() throws PermissionCheckException {
        boolean fineLocationPermissionGranted = false;
        boolean coarseLocationPermissionGranted = false;
        try {
            fineLocationPermissionGranted =
                    ContextCompat.checkSelfPermission(
                                    GoApp.getInstance(),
                                    Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
            coarseLocationPermissionGranted =
                    ContextCompat.checkSelfPermission(
                                    GoApp.getInstance(),
                                    Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED;
        } catch (final RuntimeException ex) {
            throw new PermissionCheckException(ex.getMessage());
        }
        // Either location grant is enough. Both are checked first, and a failure in either throws
        // before any result is returned.
        return fineLocationPermissionGranted || coarseLocationPermissionGranted;
    }

    public static void reportPermissionError(final PermissionCheckException ex) {
        // Hands the exception to the shared error logger without rethrowing it.
        ErrorLogger.logException(ex);
    }

    public static void resetAutoDownloadPreferences() {
        // A failed permission check counts as missing permission
        boolean hasPermission = false;
        try {
            hasPermission = hasWriteStoragePermission();
        } catch (final PermissionCheckException ignored) {
        }
        // Runs only when write permission is missing or could not be checked, so from API 30 it
        // never changes anything. It turns off voice note, share, video and GIF auto-download on
        // both Wi-Fi and mobile, and otherwise leaves them untouched.
        if (!hasPermission) {
            AppPrefs.setBooleanPref("auto_download_voice_notes_wifi", false);
            AppPrefs.setBooleanPref("auto_download_voice_notes_mobile", false);
            AppPrefs.setBooleanPref("auto_download_shares_wifi", false);
            AppPrefs.setBooleanPref("auto_download_shares_mobile", false);
            AppPrefs.setBooleanPref("auto_download_videos_wifi", false);
            AppPrefs.setBooleanPref("auto_download_videos_mobile", false);
            AppPrefs.setBooleanPref("auto_download_gifs_wifi", false);
            AppPrefs.setBooleanPref("auto_download_gifs_mobile", false);
        }
    }

    public static void openAppSettings(final Activity activity) {
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's details page.
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        // NEW_TASK starts settings in its own task. NO_HISTORY and EXCLUDE_FROM_RECENTS keep it
        // off the back stack and the recents list once the user leaves.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }
}
