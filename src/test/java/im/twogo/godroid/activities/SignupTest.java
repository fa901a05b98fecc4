package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import account.AccountManager;

import app.db.AppPrefs;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.time.LocalDate;
import java.time.Period;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing up with a mobile number against the stand-in chat server, from a device with nothing
 * saved, then logging in with the password it gives, or logging in through the number of an
 * existing account; each in a sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class SignupTest {

    @Test
    @Config(instrumentedPackages = "fresh.signup.number")
    public void newNumberSignsUpAndItsProfileShowsWhatItGave() throws Exception {
        Host host = continueWithNumber("27821234567");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("android:button1") != null, 30000));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitForScreen("SignupDetailsActivity", 30000));
        host.type("signup_first_name", "Ivy");
        host.type("signup_last_name", "Irwin");
        host.type("signup_username", "ivy");
        host.click("validation_radio_female");
        host.type("signup_birthday", "1990-05-04");
        host.click("validation_spinner_input");
        ((AlertDialog) host.showingDialog()).getListView().performItemClick(null, 1, 1);
        host.waitFor(2000);
        host.click("signup_details_continue");
        // The stand-in made the account and tells its password; the app goes on to log in as it.
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Welcome Ivy Irwin! Your password is"), 30000));
        Matcher password = Pattern.compile("Your password is ([0-9]+)").matcher(host.screen());
        assertTrue(password.find());
        host.click("android:button1");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 30000));
        assertEquals("ivy", AccountManager.getUsername());

        // The new account logs in at once with the password that an SMS would bring (this host has
        // none) and is logged out again, and again each time the login screen comes back (each return
        // empties the field). Its user types the password the dialog gave and taps Log in straight
        // away, which stores it for the next of those attempts; and taps again (after the error's OK)
        // when the tap met one of them.
        for (int attempt = 0; attempt < 5 && !(host.current() instanceof MainActivity); attempt++) {
            if (host.findView("go_alert_neutral_button") != null) {
                host.click("go_alert_neutral_button");
            }
            if (host.showingDialog() != null) {
                host.click("android:button1");
            }
            if (host.waitUntil(() -> host.current() instanceof LoginActivity && host.findView("login_password").isShown(), 15000)) {
                ((TextView) host.findView("login_password")).setText(password.group(1));
                host.findView("login_login_button").performClick();
                host.settle();
            }
            host.waitForScreen("MainActivity", 15000);
        }
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 1000));
        DrawerScreensTest.open(host, "menu_my_profile", "UserProfileActivity");
        int age = Period.between(LocalDate.of(1990, 5, 4), LocalDate.now()).getYears();
        assertTrue(host.screen(), DrawerScreensTest.shows(host, "profile_view_field_detail: Female"));
        assertTrue(host.screen(), DrawerScreensTest.shows(host, "profile_view_field_detail: " + age));
        assertTrue(host.screen(), DrawerScreensTest.shows(host, "profile_view_field_detail: Western Cape"));
        DrawerScreensTest.logOutIfLoggedIn(host);
    }

    @Test
    @Config(instrumentedPackages = "fresh.signup.known")
    public void knownNumberLogsInWithItsPasswordOnly() throws Exception {
        Host host = continueWithNumber("27821500001");
        // The number is ruby's: the login screen asks only for her password.
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 30000));
        host.type("login_password", "9999");
        host.click("login_login_button");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Wrong username or password."), 30000));
        host.click("go_alert_neutral_button");
        host.type("login_password", "2301");
        host.click("login_login_button");
        assertTrue(host.screens() + host.screen(), host.waitUntil(() -> host.screens().contains("MainActivity"), 30000));
        DrawerScreensTest.logOutIfLoggedIn(host);
    }

    /** From a device with nothing saved, the number is entered and sent on (Continue). */
    private static Host continueWithNumber(String number) throws Exception {
        StandInServer.ensureRunning();
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        Host host = new Host();
        host.launch();
        // The country comes from the server (REGCD) once the sign-up session is up.
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("South Africa"), 30000));
        host.type("signup_mobile", number);
        host.waitFor(2000);
        host.click("signup_country_number_continue");
        return host;
    }
}
