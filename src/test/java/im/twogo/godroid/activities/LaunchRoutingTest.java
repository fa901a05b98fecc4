package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;

import account.AccountManager;

import app.db.AppPrefs;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The launcher routes by what the device has saved. Each test runs in a sandbox of its own
 * (instrumentedPackages names none of the app's): the app keeps process-wide state, and a
 * device would start a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LaunchRoutingTest {

    @Before
    public void termsAccepted() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.signup")
    public void opensSignUpWhenNothingIsSaved() {
        Host host = new Host();
        host.launch();
        assertEquals(List.of("SignupCountryNumberActivity"), host.screens());
    }

    @Test
    @Config(instrumentedPackages = "fresh.routing.login")
    public void opensLoginWhenAUsernameIsSaved() {
        AccountManager.setUsername("alice");
        AppPrefs.setBooleanPref("has_logged_in_before", true);
        Host host = new Host();
        host.launch();
        assertEquals(List.of("LoginActivity"), host.screens());
    }
}
