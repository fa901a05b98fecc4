package debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import app.auth.ConnectionManager;
import app.db.AppPrefs;

import config.DebugFlags;

/**
 * The hidden debug menu behind the start screens' logo: while debug aids are on, shows the build
 * and the connection state (on the sign-up screens also the sign-up
 * step reached).
 */
public final class DebugMenuLauncher {

    private DebugMenuLauncher() {
    }

    public static void launch(Activity activity, boolean signup) {
        if (!DebugFlags.isEnabled()) {
            return;
        }
        String version;
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        ConnectionManager connection = ConnectionManager.getInstance();
        StringBuilder text = new StringBuilder()
            .append("Version: ").append(version)
            .append("\nState: ").append(connection.getConnectionState())
            .append(' ').append(connection.getLoginState());
        if (signup) {
            text.append("\nSign-up step: ").append(AppPrefs.getStringPref("last_signup_screen_shown", "-"));
        }
        new AlertDialog.Builder(activity)
            .setTitle("Debug")
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
