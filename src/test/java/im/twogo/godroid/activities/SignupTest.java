package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import account.AccountManager2;

import app.db.AppPrefs;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Signing up with a mobile number against the stand-in chat server, from a device with nothing
 * saved, in a sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class SignupTest {

    @Test
    @Config(instrumentedPackages = "fresh.signup.number")
    public void newNumberSignsUpAndGoesOnToLogIn() throws Exception {
        StandInServer.ensureRunning();
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        Host host = new Host();
        host.launch();
        // The country comes from the server (REGCD) once the sign-up session is up.
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("South Africa"), 30000));
        host.type("signup_mobile", "27821234567");
        host.waitFor(2000);
        host.click("signup_country_number_continue");
        assertTrue(host.screen(), host.waitUntil(() -> host.findView("android:button1") != null, 30000));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitForScreen("SignupDetailsActivity", 30000));
        host.type("signup_first_name", "Ivy");
        host.type("signup_last_name", "Irwin");
        host.type("signup_username", "ivy");
        host.click("validation_radio_female");
        host.type("signup_birthday", "1990-05-04");
        host.click("validation_spinner_input");
        ((AlertDialog) host.showingDialog()).getListView().performItemClick(null, 0, 0);
        host.waitFor(2000);
        host.click("signup_details_continue");
        // The stand-in made the account and tells its password; the app goes on to log in as it.
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Welcome Ivy Irwin! Your password is"), 30000));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 30000));
        assertEquals("ivy", AccountManager2.getUsername());
    }
}
