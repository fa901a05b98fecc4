package im.twogo.godroid.activities;

import app.resources.ArrayIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.util.Objects;

import app.contacts.ChatRoomSettings;
import app.contacts.FeatureFlags;
import app.db.AppPrefs;
import app.db.ThemeUtils;
import app.db.ViewUtils;
import app.location.LocationTracker;
import app.push.PushManager;

import im.twogo.godroid.activities.account.deactivate.DeactivateAccountActivity;
import im.twogo.godroid.activities.account.delete.DeleteAccountActivity;

/**
 * The settings screen, opened from the main screen's drawer with request code 96. It lists rows
 * under headers: account screens (password, deactivation and deletion where the server enables
 * them), theme, chat, location, notification and room options. Switch rows write the preferences
 * the app reads. A theme change ends the screen with RESULT_OK, so the main screen restarts under
 * the new theme.
 */
public class SettingsActivity extends GoActivity implements FeatureFlags.FeatureListener {

    /**
     * Told the new state of a switch row after it was toggled.
     */
    private interface OnSwitchChangedListener {
        void onSwitchChanged(boolean isChecked);
    }

    private LinearLayout settingsList;

    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.settings_activity);
        applyTopMarginToProtectActionBar(ViewIds.settings_content_id);

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        settingsList = findViewById(ViewIds.settings_list);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // The rows are rebuilt on every resume, so values changed by the screens opened from here
        // show when the user comes back.
        FeatureFlags.addListener(this);
        populateSettingsList();
    }

    @Override
    public void onPause() {
        super.onPause();
        FeatureFlags.removeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RINGTONE_CODE && resultCode == RESULT_OK && data != null) {
            // "Silent" gives no uri; it is stored as an empty tone, which plays no custom sound.
            Uri toneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            AppPrefs.setStringPref("notification_tone", toneUri == null ? "" : toneUri.toString());
        }
    }

    private void populateSettingsList() {
        settingsList.removeAllViews();

        addHeader(StringResources.pref_account_settings);
        addRow(StringResources.pref_change_password, null,
                v -> startActivity(new Intent(this, ChangePasswordActivity.class)));
        // Deactivation and deletion are offered only while the server's feature flags enable them.
        if (FeatureFlags.isAccountDeactivationEnabled()) {
            addRow(StringResources.pref_deactivate, getString(StringResources.pref_deactivate_summary),
                    v -> DeactivateAccountActivity.startActivity(this));
        }
        if (FeatureFlags.isAccountDeletionEnabled()) {
            addRow(StringResources.pref_delete, getString(StringResources.pref_delete_summary),
                    v -> DeleteAccountActivity.startActivity(this));
        }

        addHeader(StringResources.pref_theme_settings);
        // pref_theme_array holds Dark at index 0 and Light at index 1.
        String[] themes = getResources().getStringArray(ArrayIds.pref_theme_array);
        addRow(StringResources.pref_theme_title, themes[ThemeUtils.isLightTheme() ? 1 : 0],
                v -> showThemeDialog(themes));

        addHeader(StringResources.pref_chat_settings);
        addSwitchRow(StringResources.pref_press_send_to_enter_title,
                getString(StringResources.pref_press_send_to_enter_enabled_summary),
                getString(StringResources.pref_press_send_to_enter_disabled_summary),
                AppPrefs.getBooleanPref("press_enter_to_send", false), true,
                isChecked -> AppPrefs.setBooleanPref("press_enter_to_send", isChecked));
        // Goes to the server with the other room settings; the preference is written once the
        // server accepts it.
        addSwitchRow(StringResources.pref_show_offline_contacts, null, null,
                ChatRoomSettings.getShowOfflineContacts(), true,
                ChatRoomSettings::setShowOfflineContacts);

        addHeader(StringResources.pref_location_settings);
        String locationSummary = getString(StringResources.pref_location_enabled_summary);
        addSwitchRow(StringResources.pref_location_enabled, locationSummary, locationSummary,
                AppPrefs.getBooleanPref("location_enabled", true), true,
                isChecked -> {
                    AppPrefs.setBooleanPref("location_enabled", isChecked);
                    LocationTracker.getInstance().restart();
                });

        addHeader(StringResources.pref_notification_settings);
        PushManager pushManager = PushManager.getInstance();
        // Without a push provider the switch stays off and disabled, and says why.
        String pushSummary = pushManager.isAvailable()
                ? getString(StringResources.pref_push_enabled_summary)
                : pushManager.getUnavailableReason();
        addSwitchRow(StringResources.pref_push_enabled, pushSummary, pushSummary,
                pushManager.isEnabled(), pushManager.isAvailable(),
                isChecked -> {
                    if (isChecked) {
                        pushManager.setPushEnabled(true);
                    } else {
                        pushManager.disablePush();
                    }
                });
        addSwitchRow(StringResources.pref_sounds_enabled, null, null,
                AppPrefs.getBooleanPref("sounds_enabled", true), true,
                isChecked -> AppPrefs.setBooleanPref("sounds_enabled", isChecked));
        addSwitchRow(StringResources.pref_vibrate_enabled, null, null,
                AppPrefs.getBooleanPref("vibrate_enabled", true), true,
                isChecked -> AppPrefs.setBooleanPref("vibrate_enabled", isChecked));
        addRow(StringResources.pref_notification_tone,
                getString(StringResources.pref_notification_tone_summary),
                v -> showTonePicker());

        addHeader(StringResources.pref_rooms_settings);
        addRow(StringResources.pref_rooms_title, null,
                v -> RoomsProfileEditActivity.startActivity(this));
        addRow(StringResources.pref_rooms_ignored_title, null,
                v -> IgnoredRoomUsersActivity.startActivity(this));
    }

    private void addHeader(int titleRes) {
        View header = LayoutInflater.from(this).inflate(LayoutIds.settings_row_header, settingsList, false);
        TextView titleView = header.findViewById(ViewIds.settings_row_header_text);
        titleView.setText(titleRes);
        settingsList.addView(header);
    }

    private void addRow(int titleRes, String summary, View.OnClickListener onClickListener) {
        View row = LayoutInflater.from(this).inflate(LayoutIds.settings_row, settingsList, false);
        TextView titleView = row.findViewById(ViewIds.settings_row_text);
        TextView summaryView = row.findViewById(ViewIds.settings_row_text_summary);
        titleView.setText(titleRes);
        setSummary(summaryView, summary);
        row.setOnClickListener(onClickListener);
        settingsList.addView(row);
    }

    /**
     * The summary shown follows the switch: summaryOn while checked, summaryOff otherwise; a null
     * summary hides the line. A tap anywhere on an enabled row toggles the switch.
     */
    private void addSwitchRow(int titleRes, String summaryOn, String summaryOff, boolean checked,
            boolean enabled, OnSwitchChangedListener listener) {
        View row = LayoutInflater.from(this).inflate(LayoutIds.settings_row_switch, settingsList, false);
        TextView titleView = row.findViewById(ViewIds.settings_row_check_text);
        TextView summaryView = row.findViewById(ViewIds.settings_row_check_text_summary);
        CompoundButton switchView = row.findViewById(ViewIds.settings_row_check_button);

        titleView.setText(titleRes);
        setSummary(summaryView, checked ? summaryOn : summaryOff);
        // The state is set before the listener is attached, so filling the row writes nothing.
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            setSummary(summaryView, isChecked ? summaryOn : summaryOff);
            listener.onSwitchChanged(isChecked);
        });

        row.setEnabled(enabled);
        titleView.setEnabled(enabled);
        summaryView.setEnabled(enabled);
        switchView.setEnabled(enabled);
        if (enabled) {
            row.setOnClickListener(v -> switchView.toggle());
        }
        settingsList.addView(row);
    }

    private static void setSummary(TextView summaryView, String summary) {
        if (ViewUtils.hasLength(summary)) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    /**
     * Picking the other theme asks first, because the app restarts to apply it: the preference is
     * stored and this screen ends with RESULT_OK, on which the main screen restarts itself.
     */
    private void showThemeDialog(String[] themes) {
        int current = ThemeUtils.isLightTheme() ? 1 : 0;
        new AlertDialog.Builder(this)
                .setTitle(StringResources.pref_theme_title)
                .setSingleChoiceItems(themes, current, (dialog, which) -> {
                    dialog.dismiss();
                    if (which != current) {
                        new AlertDialog.Builder(this)
                                .setTitle(StringResources.pref_change_theme_dialog_title)
                                .setMessage(StringResources.pref_change_theme_dialog_message)
                                .setPositiveButton(android.R.string.ok, (confirmDialog, button) -> {
                                    ThemeUtils.setLightTheme(which == 1);
                                    setResult(RESULT_OK, new Intent());
                                    finish();
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showTonePicker() {
        String tone = AppPrefs.getStringPref("notification_tone",
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(StringResources.pref_notification_tone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // An empty stored tone is the silent choice, shown as no selection.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                ViewUtils.hasLength(tone) ? Uri.parse(tone) : null);
        startActivityForResult(intent, RINGTONE_CODE);
    }

    /**
     * Only the account deactivation and deletion flags change the rows; the rebuild runs on the
     * main thread, because the flags are reported from others.
     */
    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean isEnabled) {
        runOnUiThread(this::populateSettingsList);
    }

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean isEnabled) {
        runOnUiThread(this::populateSettingsList);
    }

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean isEnabled) {}

    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onAirtimeFeaturesOneChanged(boolean isEnabled) {}
}
