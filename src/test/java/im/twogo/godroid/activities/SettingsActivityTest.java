package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.db.AppPrefs;
import app.db.ThemeUtils;
import app.resources.StringResources;
import app.resources.ViewIds;

import im.twogo.godroid.host.SeededSettingsShadowApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen: a row opens its screen, a switch writes the preference the app reads, and a
 * theme change ends the screen with RESULT_OK (on which the main screen restarts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class SettingsActivityTest {

    /** The row of the settings list whose title is the given string. */
    private static View row(SettingsActivity activity, int titleRes) {
        ViewGroup list = activity.findViewById(ViewIds.settings_list);
        String title = activity.getString(titleRes);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(ViewIds.settings_row_text);
            TextView checkText = row.findViewById(ViewIds.settings_row_check_text);
            if ((text != null && title.contentEquals(text.getText()))
                    || (checkText != null && title.contentEquals(checkText.getText()))) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Opens settings as a user who accepted the terms (else the terms dialog opens first). */
    private static SettingsActivity openSettings() {
        AppPrefs.setBooleanPref("terms_policy_accepted", true);
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void rowsOpenScreensAndSwitchesWritePrefs() {
        SettingsActivity activity = openSettings();

        row(activity, StringResources.pref_rooms_ignored_title).performClick();
        assertEquals(IgnoredRoomUsersActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(AppPrefs.getBooleanPref("sounds_enabled", true));
        row(activity, StringResources.pref_sounds_enabled).performClick();
        assertFalse(AppPrefs.getBooleanPref("sounds_enabled", true));
    }

    @Test
    public void themeChangeEndsWithResultOk() {
        SettingsActivity activity = openSettings();

        row(activity, StringResources.pref_theme_title).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(ThemeUtils.isLightTheme());
        assertTrue(activity.isFinishing());
        assertEquals(SettingsActivity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
