package im.twogo.godroid.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screens the main screen's drawer and options menu open for a logged-in user (alice of the
 * stand-in server's seed), each showing what it is for. One login serves the class: each test
 * class runs in a sandbox of its own, as a device starts one process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class DrawerScreensTest {

    /** Logs in as alice; the main screen is on top. */
    static Host loggedIn() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        return host;
    }

    /** Goes back to the main screen and logs out, so the account's session ends with the test. */
    static void logOut(Host host) {
        backTo(host, "MainActivity");
        host.selectMenuItem("menu_logout");
        assertTrue(host.screen(), host.waitForScreen("LoginActivity", 10000));
    }

    /**
     * Goes back to the main screen and logs out, if the app is logged in, so the test's app does not
     * log in again while the next test's app runs.
     */
    static void logOutIfLoggedIn(Host host) {
        for (int i = 0; i < 4 && host != null && host.current() != null && !host.waitForScreen("MainActivity", 500); i++) {
            host.back();
        }
        if (host != null && host.waitForScreen("MainActivity", 5000)) {
            host.selectMenuItem("menu_logout");
            host.waitForScreen("LoginActivity", 10000);
        }
    }

    /** Picks the drawer or menu item (or clicks the view) and waits for the screen it opens. */
    static void open(Host host, String item, String screen) {
        host.click(item);
        assertTrue(host.screen(), host.waitForScreen(screen, 10000));
    }

    /** Goes back until the named screen is on top. */
    static void backTo(Host host, String screen) {
        for (int i = 0; i < 3 && !host.waitForScreen(screen, 500); i++) {
            host.back();
        }
        assertTrue(host.screen(), host.waitForScreen(screen, 5000));
    }

    /** Clicks the row (the nearest clickable parent) of the view showing the text. */
    static void clickText(Host host, String text) {
        View view = find(host.current().getWindow().getDecorView(), text);
        assertNotNull(host.screen(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        host.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static boolean shows(Host host, String text) {
        return host.waitUntil(() -> host.screen().contains(text), 10000);
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.drawer")
    public void drawerItemsOpenTheirScreens() throws Exception {
        Host host = loggedIn();

        // My profile: the account as the server gives it.
        open(host, "menu_my_profile", "UserProfileActivity");
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: alice"));
        assertTrue(host.screen(), shows(host, "profile_view_field_detail: 27820000001"));
        backTo(host, "MainActivity");

        // Search: the rooms the server lists.
        open(host, "menu_search", "SearchActivity");
        assertTrue(host.screen(), shows(host, "title_view: Lobby"));
        // A search that matches nothing says so.
        host.type("search_src_text", "zzz");
        assertTrue(host.screen(), shows(host, "search_no_results: No results"));
        backTo(host, "MainActivity");

        // Network usage: today's traffic is counted (the login itself); Reset zeroes it.
        open(host, "menu_network_usage", "NetworkUsageActivity");
        // The period shown first is today's, named before any tap.
        assertTrue(host.screen(), shows(host, "category_today: Today"));
        assertTrue(host.screen(), shows(host, "usage_today_received: "));
        assertFalse(host.screen(), host.screen().contains("usage_today_received: 0 B"));
        host.click("reset_button");
        assertTrue(host.screen(), shows(host, "usage_today_sent: 0 B"));
        assertTrue(host.screen(), shows(host, "usage_today_received: 0 B"));
        backTo(host, "MainActivity");

        open(host, "menu_help", "HelpActivity");
        assertTrue(host.screen(), shows(host, "help_screen_version_number: v"));
        backTo(host, "MainActivity");

        open(host, "menu_news", "NewsActivity");
        backTo(host, "MainActivity");

        open(host, "menu_settings", "SettingsActivity");
        assertTrue(host.screen(), shows(host, "settings_row_text: Change password"));
        // Titled with its own name, not the app's.
        assertTrue(host.screen(), host.screen().startsWith("screen: SettingsActivity\n  Settings\n"));
        backTo(host, "MainActivity");

        open(host, "menu_get_credits", "StoreActivity");
        logOut(host);
    }
}
