package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.backTo;
import static im.twogo.godroid.activities.DrawerScreensTest.clickText;
import static im.twogo.godroid.activities.DrawerScreensTest.logOut;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.open;
import static im.twogo.godroid.activities.DrawerScreensTest.shows;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.db.AppPrefs;

import im.twogo.godroid.activities.account.deactivate.DeactivateAccountActivity;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The screens a logged-in user reaches from the own profile's menu and from the settings' rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class AccountScreensTest {

    @Test
    @Config(instrumentedPackages = "fresh.screens.profile")
    public void myProfileMenuOpensItsScreens() throws Exception {
        Host host = loggedIn();
        open(host, "menu_my_profile", "UserProfileActivity");

        open(host, "menu_profile_edit_profile", "ProfileEditActivity");
        backTo(host, "UserProfileActivity");
        open(host, "menu_profile_star_information", "StarLevelInfoActivity");
        backTo(host, "UserProfileActivity");
        // The stand-in has no SMS codes: the verify dialog asks for the privacy view and closes.
        host.click("menu_profile_verify");
        backTo(host, "UserProfileActivity");
        open(host, "preview_profile_fab", "UserProfilePreviewActivity");
        backTo(host, "UserProfileActivity");
        open(host, "image_edit_overlay", "ProfileImageSelectorActivity");
        logOut(host);
    }

    @Test
    @Config(instrumentedPackages = "fresh.screens.settings")
    public void settingsRowsOpenTheAccountScreens() throws Exception {
        Host host = loggedIn();
        open(host, "menu_settings", "SettingsActivity");
        assertTrue(host.screen(), shows(host, "settings_row_text_summary: 6.0.35"));

        clickText(host, "Ignored members");
        assertTrue(host.screen(), host.waitForScreen("IgnoredRoomUsersActivity", 10000));
        // alice ignores no one: the list says so, under what a tap on a member does.
        assertTrue(host.screen(), shows(host, "empty_text: You are not ignoring anyone."));
        assertTrue(host.screen(), shows(host, "description_view: Tap someone to stop ignoring them."));
        backTo(host, "SettingsActivity");
        clickText(host, "Change password");
        assertTrue(host.screen(), host.waitForScreen("ChangePasswordActivity", 10000));
        backTo(host, "SettingsActivity");
        clickText(host, "Deactivate account");
        assertTrue(host.screen(), host.waitForScreen("DeactivateAccountActivity", 10000));
        backTo(host, "SettingsActivity");
        clickText(host, "Delete account");
        assertTrue(host.screen(), host.waitForScreen("DeleteAccountActivity", 10000));
        logOut(host);
    }

    /** The deactivate form turned (recreated) before a reason is picked stays open, with no reason. */
    @Test
    public void deactivateFormSurvivesARotationBeforeAReasonIsPicked() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        DeactivateAccountActivity form = Robolectric.buildActivity(DeactivateAccountActivity.class).setup().recreate().get();
        assertFalse(form.isFinishing());
        assertFalse(form.findViewById(new Host().idOf("deactivate_ok_button")).isEnabled());
    }
}
