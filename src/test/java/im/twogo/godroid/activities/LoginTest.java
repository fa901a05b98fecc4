package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Logging in and out against the stand-in chat server, each test in a sandbox of its own (see
 * LaunchRoutingTest) and with an account of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LoginTest {

    @Test
    @Config(instrumentedPackages = "fresh.login.main")
    public void seededAccountReachesMainWithItsThreeTabs() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        assertEquals(3, ((ViewPager) host.findView("pager")).getAdapter().getCount());
    }

    @Test
    @Config(instrumentedPackages = "fresh.login.wrong")
    public void wrongPasswordShowsTheAuthError() throws Exception {
        Host host = AppStart.loggingIn("bob", "0000");
        assertTrue(host.screen(), host.waitForScreen("GoAuthErrorDialogActivity", 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.login.logout")
    public void logoutReturnsToLogin() throws Exception {
        Host host = AppStart.loggingIn("carol", "secret7");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.selectMenuItem("menu_logout");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 30000));
    }
}
