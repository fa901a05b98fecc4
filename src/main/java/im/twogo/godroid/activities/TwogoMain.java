/*
 * A launch screen that stores the screen resolution, then routes to the next screen based on
 * stored credentials and signup progress, finishing itself afterwards.
 */
package im.twogo.godroid.activities;

import app.contacts.InfoMessageQueue;

import app.resources.LayoutIds;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import account.AccountManager;

import app.db.AppPrefs;
import app.db.ScreenResolution;
import app.db.ScreenResolutionStore;
import app.db.ThemeUtils;
import app.db.ViewUtils;

public class TwogoMain extends FragmentActivity {

    private void startNextActivity() {
        // A username and password open the main screen. A username alone opens login: regular if
        // the account has logged in before, first-time otherwise. Without a username, an empty or
        // "CountryNumberActivity" last screen opens number entry, and "SignupDetailsActivity"
        // opens details. Any other value starts nothing, but the activity still finishes.
        final String username = AccountManager.getUsername();
        final String password = AccountManager.getPassword();
        final String lastSignupScreen = AppPrefs.getStringPref("last_signup_screen_shown", "");
        final boolean loggedInBefore = AppPrefs.getBooleanPref("has_logged_in_before", false);

        if (ViewUtils.hasLength(username)) {
            if (ViewUtils.hasLength(password)) {
                MainActivityBuildFlavourBase.startActivity(this, getIntent());
            } else if (loggedInBefore) {
                LoginActivity.startLoginActivity(this /*context*/, LoginActivity.LoginType.REGULAR_LOGIN);
            } else {
                LoginActivity.startLoginActivity(this /*context*/, LoginActivity.LoginType.FIRST_TIME_LOGIN);
            }
        } else {
            if (!ViewUtils.hasLength(lastSignupScreen) || lastSignupScreen.equals("CountryNumberActivity")) {
                SignupCountryNumberActivity.startCountryNumberActivity(this);
            } else if (lastSignupScreen.equals("SignupDetailsActivity")) {
                SignupDetailsActivity.startDetailsActivity(this);
            }
        }

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applySplashTheme(this);
        super.onCreate(savedInstanceState);
        final int width = ViewUtils.getActivityScreenWidth(this);
        final int height = ViewUtils.getActivityScreenHeight(this);

        ScreenResolutionStore.setResolution(new ScreenResolution(width, height));

        setContentView(LayoutIds.start_activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launch target is cleared before routing, and routing runs on every resume rather
        // than once in onCreate.
        InfoMessageQueue.getInstance().setLaunchTarget(null);

        startNextActivity();
    }
}
