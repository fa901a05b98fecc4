package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;

import app.db.AppPrefs;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The dialogs the app opens itself: the terms on a first start, and the text input the friends
 * list asks for. Each test runs in a sandbox of its own (see LaunchRoutingTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class LocalDialogsTest {

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.terms")
    public void termsAreAcceptedOnFirstStart() {
        Host host = new Host();
        host.launch();
        assertEquals(List.of("SignupCountryNumberActivity", "TermsOfServiceDialogActivity"), host.screens());
        host.click("go_alert_positive_button");
        assertEquals(List.of("SignupCountryNumberActivity"), host.screens());
        assertTrue(AppPrefs.getBooleanPref("terms_policy_accepted", false));
    }

    @Test
    @Config(instrumentedPackages = "fresh.dialogs.input")
    public void textInputReturnsTheEnteredText() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        Host host = new Host();
        host.launch();
        BasicInputDialogActivity.startBasicInputDialogActivity(host.current(), "New group", "Name the group",
                "OK", "Cancel", InputType.TYPE_CLASS_TEXT, 20, "", GoActivity.ENTER_NEW_GROUP_TO_MOVE_CONTACT, null);
        host.settle();
        Activity dialog = host.current();
        assertEquals("BasicInputDialogActivity", dialog.getClass().getSimpleName());
        host.type("input_edit", "Family");
        host.click("go_alert_positive_button");
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("Family", shadowOf(dialog).getResultIntent().getStringExtra(BasicInputDialogActivity.RESULT_ENTERED_TEXT));
    }
}
