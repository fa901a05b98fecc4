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
 * Each dialog the server opens comes up when its command arrives: the stand-in sends it at login
 * to an account whose state calls for it (stubs/chat-server/data.txt). Each test runs in a sandbox
 * of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ServerDialogsTest {

    private static void assertOpensAfterLogin(String username, String password, String dialog) throws Exception {
        Host host = AppStart.loggingIn(username, password);
        assertTrue(host.screen(), host.waitUntil(() -> host.screens().contains(dialog), 30000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.name")
    public void accountWithoutDisplayNameIsAskedForOne() throws Exception {
        assertOpensAfterLogin("dave", "2222", "FirstTimeDisplayNameEditActivity");
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.notice")
    public void noticeOpensAnAlert() throws Exception {
        assertOpensAfterLogin("erin", "3333", "GoAlertDialogActivity");
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.question")
    public void questionOpensTheAnswerDialog() throws Exception {
        assertOpensAfterLogin("frank", "4444", "InfoCustomDialogActivity");
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.sms")
    public void pendingSmsInviteIsConfirmed() throws Exception {
        assertOpensAfterLogin("gina", "5555", "SmsCustomDialogActivity");
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.phonebook")
    public void phonebookUploadIsOffered() throws Exception {
        assertOpensAfterLogin("hank", "6666", "PhonebookAddDialogActivity");
    }
}
