/*
 * Shows a one-button alert about a clock mismatch that sends the user to the device's date
 * settings. Creating the activity records a preference that suppresses later time dialogs. The
 * button falls back from date settings to general settings before closing through the base
 * handler.
 */
package im.twogo.godroid.activities;

import app.resources.StringResources;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import im.twogo.godroid.GoApp;

import app.db.AppPrefs;
import app.db.ViewUtils;

import logging.ErrorLogger;

public class TimeSyncDialogActivity extends GoAlertDialogActivity {

    public static void startTimeSyncDialogActivity(Context context) {
        final String title = context.getString(StringResources.time_check_title);
        final String message = context.getString(StringResources.time_check_message);
        final String posBtnLabel = GoApp.getInstance().getString(StringResources.time_check_button);
        final Intent intent = new Intent(context, TimeSyncDialogActivity.class);
        // Only a positive button is set; the negative label is null.
        setGoAlertDialogIntentExtras(intent, title, message, posBtnLabel, null, null, false);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //don't show any further time / date dialogs
        AppPrefs.setBooleanPref("dont_show_time_descrepancy", true);
    }

    @Override
    public void onPositiveButtonClicked(View v) {
        Intent settingsActivityIntent = new Intent(Settings.ACTION_DATE_SETTINGS);

        // Each intent is started only if something resolves it, and a SecurityException is
        // reported before the next option is tried. Every path calls the base positive handler
        // exactly once.
        if (ViewUtils.canResolveIntent(settingsActivityIntent)) {
            try {
                startActivity(settingsActivityIntent);
                super.onPositiveButtonClicked(v);
                return;
            } catch (SecurityException e) {
                ErrorLogger.report(e);
            }
        }

        settingsActivityIntent = new Intent(Settings.ACTION_SETTINGS);
        if (ViewUtils.canResolveIntent((settingsActivityIntent))) {
            try {
                startActivity(settingsActivityIntent);
                super.onPositiveButtonClicked(v);
                return;
            } catch (SecurityException e) {
                ErrorLogger.report(e);
            }
        }

        super.onPositiveButtonClicked(v);
    }
}
