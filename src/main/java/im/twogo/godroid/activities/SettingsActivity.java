package im.twogo.godroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.db.AppPrefs;
import app.db.ThemeUtils;
import app.push.PushManager;
import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import im.twogo.godroid.activities.account.deactivate.DeactivateAccountActivity;
import im.twogo.godroid.activities.account.delete.DeleteAccountActivity;

/**
 * The settings the main screen's drawer opens: theme, notifications, chats, location, rooms and
 * the account. Each switch writes the preference the app reads; a theme change ends the screen
 * with RESULT_OK, so the caller restarts in the new theme.
 */
public class SettingsActivity extends GoActivity {

    private LinearLayout list;

    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.settings_activity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        applyTopMarginToProtectActionBar(ViewIds.settings_content_id);
        list = findViewById(ViewIds.settings_list);

        addHeader(StringResources.pref_theme_settings);
        addRow(getString(StringResources.pref_theme_title), null, view -> chooseTheme());

        addHeader(StringResources.pref_notification_settings);
        addSwitch(StringResources.pref_push_enabled, getString(StringResources.pref_push_enabled_summary), "push_enabled", true);
        addSwitch(StringResources.pref_sounds_enabled, null, "sounds_enabled", true);
        addSwitch(StringResources.pref_vibrate_enabled, null, "vibrate_enabled", true);
        addRow(getString(StringResources.pref_notification_tone), getString(StringResources.pref_notification_tone_summary),
                view -> pickNotificationTone());

        addHeader(StringResources.pref_chat_settings);
        boolean enterSends = AppPrefs.getBooleanPref("press_enter_to_send", false);
        addSwitch(StringResources.pref_press_send_to_enter_title, getString(enterSends
                ? StringResources.pref_press_send_to_enter_enabled_summary
                : StringResources.pref_press_send_to_enter_disabled_summary), "press_enter_to_send", false);

        addHeader(StringResources.pref_location_settings);
        addSwitch(StringResources.pref_location_enabled, getString(StringResources.pref_location_enabled_summary), "location_enabled", true);

        addHeader(StringResources.pref_rooms_settings);
        addRow(getString(StringResources.pref_rooms_ignored_title), null, view -> IgnoredRoomUsersActivity.startActivity(this));

        addHeader(StringResources.pref_account_settings);
        addRow(getString(StringResources.pref_change_password), null,
                view -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        addRow(getString(StringResources.pref_deactivate), getString(StringResources.pref_deactivate_summary),
                view -> DeactivateAccountActivity.startActivity(this));
        addRow(getString(StringResources.pref_delete), getString(StringResources.pref_delete_summary),
                view -> DeleteAccountActivity.startActivity(this));
        addRow(getString(StringResources.pref_version_info), versionName(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RINGTONE_CODE && resultCode == RESULT_OK && data != null) {
            Uri tone = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (tone != null) {
                AppPrefs.setStringPref("notification_tone", tone.toString());
            }
        }
    }

    /** Offers the themes (dark, light); picking the other one asks before the screen restarts. */
    private void chooseTheme() {
        int current = ThemeUtils.isLightTheme() ? 1 : 0;
        new AlertDialog.Builder(this)
                .setTitle(StringResources.pref_theme_title)
                .setSingleChoiceItems(ArrayIds.pref_theme_array, current, (dialog, which) -> {
                    dialog.dismiss();
                    if (which != current) {
                        confirmThemeChange(which == 1);
                    }
                })
                .show();
    }

    private void confirmThemeChange(boolean light) {
        new AlertDialog.Builder(this)
                .setTitle(StringResources.pref_change_theme_dialog_title)
                .setMessage(StringResources.pref_change_theme_dialog_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    ThemeUtils.setLightTheme(light);
                    setResult(RESULT_OK, new Intent());
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void pickNotificationTone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        String current = AppPrefs.getStringPref("notification_tone", null);
        if (current != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
        }
        startActivityForResult(intent, RINGTONE_CODE);
    }

    private String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return getString(StringResources.pref_version_unavailable);
        }
    }

    private void addHeader(int title) {
        View header = LayoutInflater.from(this).inflate(LayoutIds.settings_row_header, list, false);
        ((TextView) header.findViewById(ViewIds.settings_row_header_text)).setText(title);
        list.addView(header);
    }

    private void addRow(String title, String summary, View.OnClickListener onClick) {
        View row = LayoutInflater.from(this).inflate(LayoutIds.settings_row, list, false);
        ((TextView) row.findViewById(ViewIds.settings_row_text)).setText(title);
        TextView summaryView = row.findViewById(ViewIds.settings_row_text_summary);
        summaryView.setText(summary);
        summaryView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
        if (onClick != null) {
            row.setOnClickListener(onClick);
        }
        list.addView(row);
    }

    private void addSwitch(int title, String summary, String pref, boolean defaultValue) {
        View row = LayoutInflater.from(this).inflate(LayoutIds.settings_row_switch, list, false);
        ((TextView) row.findViewById(ViewIds.settings_row_check_text)).setText(title);
        TextView summaryView = row.findViewById(ViewIds.settings_row_check_text_summary);
        summaryView.setText(summary);
        summaryView.setVisibility(summary != null ? View.VISIBLE : View.GONE);
        CompoundButton button = row.findViewById(ViewIds.settings_row_check_button);
        button.setChecked(AppPrefs.getBooleanPref(pref, defaultValue));
        button.setOnCheckedChangeListener((view, checked) -> {
            AppPrefs.setBooleanPref(pref, checked);
            if (pref.equals("press_enter_to_send")) {
                summaryView.setText(checked
                        ? StringResources.pref_press_send_to_enter_enabled_summary
                        : StringResources.pref_press_send_to_enter_disabled_summary);
            }
            // The push switch tells the server too, through the push manager.
            if (pref.equals("push_enabled")) {
                if (checked) {
                    PushManager.getInstance().setPushEnabled(true);
                } else {
                    PushManager.getInstance().disablePush();
                }
            }
        });
        row.setOnClickListener(view -> button.toggle());
        list.addView(row);
    }
}
