package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.backTo;
import static im.twogo.godroid.activities.DrawerScreensTest.logOut;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.db.GoCreditsRedirectAction;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.linkopen.LinkOpenInfoMessage;
import im.twogo.godroid.ui.rating.RateUsDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The dialogs the server's prompts open over the main screen (through the actions the app makes
 * of them), and the screens those dialogs lead to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ServerPromptScreensTest {

    @Test
    @Config(instrumentedPackages = "fresh.screens.prompts")
    public void promptsOpenTheirDialogs() throws Exception {
        Host host = loggedIn();

        new LinkOpenInfoMessage("news", "News", "Read the news", "Open", Uri.parse("https://news.messenger.example/"))
                .perform(host.current());
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("LinkOpenDialogActivity", 10000));
        assertTrue(host.screen(), shows(host, "Read the news"));
        host.click("linkOpen_button");
        assertTrue(host.screen(), host.waitForScreen("WebViewActivity", 10000));
        backTo(host, "MainActivity");

        new GoCreditsRedirectAction("Get credits").perform(host.current());
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("GoCreditsRedirectDialogActivity", 10000));
        backTo(host, "MainActivity");

        RateUsDialogActivity.launcher.start(host.current(), "rate", "Rate us", "Do you like the app?", 4);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("RateUsDialogActivity", 10000));
        assertTrue(host.screen(), shows(host, "Do you like the app?"));
        logOut(host);
    }
}
