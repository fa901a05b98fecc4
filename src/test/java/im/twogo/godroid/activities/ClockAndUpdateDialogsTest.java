package im.twogo.godroid.activities;

import static org.junit.Assert.assertTrue;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The seeded accounts whose server time runs 30 minutes ahead (tina) and who are offered a client
 * version newer than the app (ugo): after login the app warns about its clock and offers the
 * update. Each test runs in a sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ClockAndUpdateDialogsTest {

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.clock")
    public void clockOffFromTheServersIsWarnedOf() throws Exception {
        Host host = AppStart.loggingIn("tina", "1919");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Your device clock is wrong."), 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.update")
    public void olderClientIsOfferedTheUpdate() throws Exception {
        Host host = AppStart.loggingIn("ugo", "1818");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("A new version (9.9) is available."), 30000));
    }
}
