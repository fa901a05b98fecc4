/*
 * Shows how much mobile data was sent and received for a chosen period, and also holds related
 * settings: chat-room profile photo switches and, for each media kind, whether to auto-download
 * over wifi and mobile. onCreate finds the views, wires their click handlers and fills the
 * auto-download summaries from AppPrefs. onPostResume registers this activity with ProfileSettings
 * and FeatureFlags and asks NetworkUsageTracker for fresh figures, and onPause removes both
 * listeners again. Usage figures arrive through onUpdateNetworkUsage, which shows the pair picked
 * by currentUsage. The photo switches are rebuilt by configureProfileHiddenDependentViews when
 * profile privacy or a related feature flag is reported.
 */
package im.twogo.godroid.activities;

import app.contacts.FeatureFlags;
import app.contacts.ChatRoomSettings;
import app.contacts.ProfileSettings;

import app.resources.ArrayIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import im.twogo.godroid.activities.permissions.GoPermissionsActivity;
import im.twogo.godroid.activities.permissions.PermissionsUseCases;

import java.util.Objects;

import app.db.AlertAction;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.AppPrefs;
import app.db.ViewUtils;

import androidx.core.util.Pair;

import app.network.NetworkUsageTracker;

import views.SwitchValidatorView;

/**
 * Of the callbacks below, only four change the screen: the usage update, the own-profile privacy
 * one and the two chat-room profile photo flag ones. The others have empty bodies.
 */
public class NetworkUsageActivity extends GoActivity implements NetworkUsageTracker.UsageListener, FeatureFlags.FeatureListener, ProfileSettings.ProfileListener {
    private static final String LOG_TAG = "NetworkUsageActivity";
    /**
     * Each auto-download row has three views. The container is the click target that opens its
     * choice dialog, the title is set in onCreate, and the summary is derived from the row's wifi
     * and mobile prefs.
     */
    private ViewGroup autoDownloadGifsContainer;
    private TextView autoDownloadGifsSummary;
    private TextView autoDownloadGifsTitle;
    private ViewGroup autoDownloadPhotosContainer;
    private TextView autoDownloadPhotosSummary;
    private TextView autoDownloadPhotosTitle;
    private ViewGroup autoDownloadVideosContainer;
    private TextView autoDownloadVideosSummary;
    private TextView autoDownloadVideosTitle;
    private ViewGroup autoDownloadVoiceNotesContainer;
    private TextView autoDownloadVoiceNotesSummary;
    private TextView autoDownloadVoiceNotesTitle;
    /**
     * Tapping this label opens the period picker, and the label shows the period picked. It starts
     * as whatever the layout holds until a choice is made.
     */
    private TextView chosenDayCategoryView;
    /**
     * The container views are hidden with GONE when their feature flag is off. The switch views
     * show their state as the text "1" or "0".
     */
    private ViewGroup joinPartPhotosContainerView;
    private SwitchValidatorView joinPartPhotosView;
    private ViewGroup listingPhotosContainerView;
    private SwitchValidatorView listingPhotosView;
    private ViewGroup messagePhotosContainerView;
    private SwitchValidatorView messagePhotosView;
    /**
     * These two views show the sent and received figures for the period in currentUsage, formatted
     * by formatBytes.
     */
    private TextView receivedView;
    private Button resetButton;
    private TextView sentView;
    private TextView summaryView;
    /**
     * Holds the selected period: 0 is today, 1 is yesterday and 2 is the last seven days, matching
     * the CODE_USAGE constants. It is written by the period dialog, read by onUpdateNetworkUsage
     * and used to preselect the dialog's item.
     */
    private int currentUsage = 0;

    /**
     * These three constants are the only values currentUsage takes in this class. They also serve
     * as indexes into the period dialog's choice array.
     */
    private static final int CODE_USAGE_TODAY = 0;
    private static final int CODE_USAGE_YESTERDAY = 1;
    private static final int CODE_USAGE_LAST_SEVEN_DAYS = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // from the layout pick it up.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_network_usage);
        // The toolbar becomes the support action bar first, so the getSupportActionBar calls after
        // it have a bar to configure for up navigation.
        setSupportActionBar(findViewById(ViewIds.tool_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.summaryView = (TextView) findViewById(ViewIds.summary_view);
        // This view is looked up by the category_today id but serves as the label for any of the
        // three periods.
        this.chosenDayCategoryView = (TextView) findViewById(ViewIds.category_today);
        this.chosenDayCategoryView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        NetworkUsageActivity.this);
                builder.setTitle("See data usage for:");
                // The preselected item mirrors currentUsage for 0, 1 and 2. Any other value leaves
                // i at 0, so "Today" would be preselected.
                int i = 0;
                if (currentUsage != 0) {
                    if (currentUsage == 1) {
                        i = 1;
                    } else if (currentUsage == 2) {
                        i = 2;
                    }
                }
                // The choice index maps directly to the period. For example, picking index 1 sets
                // currentUsage to 1, sets the label to "Yesterday" and requests a refresh;
                // onUpdateNetworkUsage then reads currentUsage and shows the yesterday pair.
                // currentUsage is set before refreshUsage is called so the callback sees the new
                // period.
                builder.setSingleChoiceItems(ArrayIds.pref_data_usage_array, i,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    currentUsage = CODE_USAGE_TODAY;
                                    chosenDayCategoryView.setText("Today");
                                    // Unlike onPostResume, this refresh is called directly from
                                    // the dialog click rather than through
                                    // ThreadUtils.runOffMainThread.
                                    NetworkUsageTracker.refreshUsage(NetworkUsageActivity.this);
                                } else if (which == 1) {
                                    currentUsage = 1;
                                    chosenDayCategoryView.setText("Yesterday");
                                    NetworkUsageTracker.refreshUsage(NetworkUsageActivity.this);
                                } else if (which == 2) {
                                    currentUsage = 2;
                                    chosenDayCategoryView.setText("Last 7 days");
                                    NetworkUsageTracker.refreshUsage(NetworkUsageActivity.this);
                                }
                                // The dialog is dismissed after any pick, including the item that
                                // was already selected, which still triggers a refresh.
                                dialog.dismiss();
                            }
                        });
                
                // Cancel only closes the dialog; currentUsage and the label keep their previous
                // values.
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        this.sentView = (TextView) findViewById(ViewIds.usage_today_sent);
        this.receivedView = (TextView) findViewById(ViewIds.usage_today_received);

        this.resetButton = (Button) findViewById(ViewIds.reset_button);
        this.resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // resetUsage is handed to ThreadUtils.runOffMainThread, so the click handler
                // returns without waiting for the reset.
                ThreadUtils.runOffMainThread(NetworkUsageTracker::resetUsage);
            }
        });

        // The note text is passed through ViewUtils.formatText before display.
        summaryView.setText(ViewUtils.formatText("2go only shows data usage for *mobile data*. WiFi data usage is not recorded."));

        // The three containers let a whole switch row be hidden, while the switch views themselves
        // are what get enabled, disabled and set to "1" or "0".
        listingPhotosContainerView = findViewById(ViewIds.edit_chat_room_listing_photos_divider_container);
        messagePhotosContainerView = findViewById(ViewIds.edit_chat_room_message_photos_container);
        joinPartPhotosContainerView = findViewById(ViewIds.edit_chat_room_joinPart_photos_container);
        listingPhotosView = findViewById(ViewIds.edit_chat_room_listing_photos);
        messagePhotosView = findViewById(ViewIds.edit_chat_room_message_photos_photos);
        joinPartPhotosView = findViewById(ViewIds.edit_chat_room_joinPart_photos_photos);

        // Each auto-download kind contributes three views, and the four kinds are wired the same
        // way in the block below.
        autoDownloadPhotosContainer = findViewById(ViewIds.auto_download_photos_container);
        autoDownloadPhotosTitle = findViewById(ViewIds.auto_download_photos_settings_row_text);
        autoDownloadPhotosSummary = findViewById(ViewIds.auto_download_photos_settings_row_text_summary);
        autoDownloadVideosContainer = findViewById(ViewIds.auto_download_videos_container);
        autoDownloadVideosTitle = findViewById(ViewIds.auto_download_videos_settings_row_text);
        autoDownloadVideosSummary = findViewById(ViewIds.auto_download_videos_settings_row_text_summary);
        autoDownloadVoiceNotesContainer = findViewById(ViewIds.auto_download_voice_notes_container);
        autoDownloadVoiceNotesTitle = findViewById(ViewIds.auto_download_voice_notes_settings_row_text);
        autoDownloadVoiceNotesSummary = findViewById(ViewIds.auto_download_voice_notes_settings_row_text_summary);
        autoDownloadGifsContainer = findViewById(ViewIds.auto_download_gifs_container);
        autoDownloadGifsTitle = findViewById(ViewIds.auto_download_gifs_settings_row_text);
        autoDownloadGifsSummary = findViewById(ViewIds.auto_download_gifs_settings_row_text_summary);

        // The call is asynchronous: it reads privacy on a background thread, so the switch values
        // and visibility are applied only after onCreate has returned.
        configureProfileHiddenDependentViews();
        // Each toggle writes its new value straight to ChatRoomSettings; nothing else on the
        // screen changes in response.
        listingPhotosView.setOnSwitchToggledListener(new SwitchValidatorView.OnSwitchToggledListener() {
            @Override
            public void onSwitchToggled(boolean isChecked) {
                ChatRoomSettings.setShowListingPhotos(isChecked);
            }
        });
        messagePhotosView.setOnSwitchToggledListener(new SwitchValidatorView.OnSwitchToggledListener() {
            @Override
            public void onSwitchToggled(boolean isChecked) {
                ChatRoomSettings.setShowMessagePhotos(isChecked);
            }
        });
        joinPartPhotosView.setOnSwitchToggledListener(new SwitchValidatorView.OnSwitchToggledListener() {
            @Override
            public void onSwitchToggled(boolean isChecked) {
                ChatRoomSettings.setShowJoinPartPhotos(isChecked);
            }
        });

        {
            // Each of the four sections reads a wifi pref and a mobile pref, both defaulting to
            // false, and picks one of four summaries. Wifi only gives wifi_only, mobile only gives
            // mobile_only, both give wifi_or_mobile, and neither gives disabled. For example, if
            // wifi is false and mobile is true, the summary is the mobile_only text.
            autoDownloadPhotosTitle.setText(StringResources.pref_auto_download_photos);
            autoDownloadPhotosSummary.setVisibility(View.VISIBLE);
            // The photo row reads and writes the auto_download_shares keys; the other three rows
            // use keys named after their own kind.
            boolean wifi = AppPrefs.getBooleanPref("auto_download_shares_wifi", false);
            boolean mobile = AppPrefs.getBooleanPref("auto_download_shares_mobile", false);
            if (wifi && !mobile) {
                autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
            } else if (mobile && !wifi) {
                autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
            } else if (mobile && wifi) {
                autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
            } else {
                autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_disabled);
            }

            autoDownloadVideosTitle.setText(StringResources.pref_auto_download_videos);
            autoDownloadVideosSummary.setVisibility(View.VISIBLE);
            // The wifi and mobile locals are reused for each following kind; they are reassigned
            // before every use.
            wifi = AppPrefs.getBooleanPref("auto_download_videos_wifi", false);
            mobile = AppPrefs.getBooleanPref("auto_download_videos_mobile", false);
            if (wifi && !mobile) {
                autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
            } else if (mobile && !wifi) {
                autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
            } else if (mobile && wifi) {
                autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
            } else {
                autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_disabled);
            }

            autoDownloadVoiceNotesTitle.setText(StringResources.pref_auto_download_voice_notes);
            autoDownloadVoiceNotesSummary.setVisibility(View.VISIBLE);
            wifi = AppPrefs.getBooleanPref("auto_download_voice_notes_wifi", false);
            mobile = AppPrefs.getBooleanPref("auto_download_voice_notes_mobile", false);
            if (wifi && !mobile) {
                autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
            } else if (mobile && !wifi) {
                autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
            } else if (mobile && wifi) {
                autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
            } else {
                autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_disabled);
            }

            // The GIF row is the only one of the four whose click opens its dialog without going
            // through a permission request first.
            autoDownloadGifsTitle.setText(StringResources.pref_auto_download_gifs);
            autoDownloadGifsSummary.setVisibility(View.VISIBLE);
            wifi = AppPrefs.getBooleanPref("auto_download_gifs_wifi", false);
            mobile = AppPrefs.getBooleanPref("auto_download_gifs_mobile", false);
            if (wifi && !mobile) {
                autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
            } else if (mobile && !wifi) {
                autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
            } else if (mobile && wifi) {
                autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
            } else {
                autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_disabled);
            }
            // The dialog starts from a snapshot of the two prefs in items. Ticking a box only
            // changes the array, and OK writes both values and then refreshes the summary. Cancel
            // discards the edits. For example, if wifi was true and the user ticks mobile and
            // presses OK, both prefs become true and the summary shows the wifi_or_mobile text.
            autoDownloadGifsContainer.setOnClickListener(v -> {
                boolean[] items = new boolean[2];
                if (AppPrefs.getBooleanPref("auto_download_gifs_wifi", false)) {
                    items[0] = true;
                }
                if (AppPrefs.getBooleanPref("auto_download_gifs_mobile", false)) {
                    items[1] = true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(StringResources.pref_auto_download_gifs);
                // items serves as both the initial checked state and the live record of the user's
                // edits. Index 0 is saved to the wifi key and index 1 to the mobile key.
                builder.setMultiChoiceItems(ArrayIds.pref_auto_download_array, items, (dialog, which, isChecked) -> items[which] = isChecked)
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> {
                                    AppPrefs.setBooleanPref("auto_download_gifs_wifi", items[0]);
                                    AppPrefs.setBooleanPref("auto_download_gifs_mobile", items[1]);
                                    // The summary is chosen from the values read back out of
                                    // AppPrefs rather than from items, using the same four-way
                                    // rule as in onCreate.
                                    boolean wifiEnabled = AppPrefs.getBooleanPref("auto_download_gifs_wifi", false);
                                    boolean mobileEnabled = AppPrefs.getBooleanPref("auto_download_gifs_mobile", false);
                                    if (wifiEnabled && !mobileEnabled) {
                                        autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
                                    } else if (mobileEnabled && !wifiEnabled) {
                                        autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
                                    } else if (mobileEnabled && wifiEnabled) {
                                        autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
                                    } else {
                                        autoDownloadGifsSummary.setText(StringResources.pref_auto_download_summary_disabled);
                                    }
                                    dialog.dismiss();
                                })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                builder.show();
            });
            // The photo dialog is built inside the callback passed to
            // requestExternalStoragePermission, so it appears only when the permission flow
            // invokes that callback. The three string resources after the callback are the texts
            // handed to that flow.
            autoDownloadPhotosContainer.setOnClickListener(v -> {
                requestExternalStoragePermission(new GoPermissionsActivity.DefaultPermissionsRequestFlowCallbacks(() -> {
                    boolean[] items = new boolean[2];
                    if (AppPrefs.getBooleanPref("auto_download_shares_wifi", false)) {
                        items[0] = true;
                    }
                    if (AppPrefs.getBooleanPref("auto_download_shares_mobile", false)) {
                        items[1] = true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(StringResources.pref_auto_download_photos);
                    builder.setMultiChoiceItems(ArrayIds.pref_auto_download_array, items, (dialog, which, isChecked) -> items[which] = isChecked)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        // The dialog's edits reach the auto_download_shares keys
                                        // only here, on OK, with index 0 going to wifi and index 1
                                        // to mobile.
                                        AppPrefs.setBooleanPref("auto_download_shares_wifi", items[0]);
                                        AppPrefs.setBooleanPref("auto_download_shares_mobile", items[1]);
                                        boolean wifiEnabled = AppPrefs.getBooleanPref("auto_download_shares_wifi", false);
                                        boolean mobileEnabled = AppPrefs.getBooleanPref("auto_download_shares_mobile", false);
                                        if (wifiEnabled && !mobileEnabled) {
                                            autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
                                        } else if (mobileEnabled && !wifiEnabled) {
                                            autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
                                        } else if (mobileEnabled && wifiEnabled) {
                                            autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
                                        } else {
                                            autoDownloadPhotosSummary.setText(StringResources.pref_auto_download_summary_disabled);
                                        }
                                        dialog.dismiss();
                                    })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    builder.show();
                },
                        StringResources.permission_autoFileShare_preExplainer,
                        StringResources.permission_autoFileShare_postExplainer,
                        StringResources.permission_snackbar_autoFileShare));
            });
            // The video row follows the same storage-permission path and dialog as the photo row,
            // but with the auto_download_videos keys and the video summary view.
            autoDownloadVideosContainer.setOnClickListener(v -> {
                requestExternalStoragePermission(new GoPermissionsActivity.DefaultPermissionsRequestFlowCallbacks(() -> {
                    boolean[] items = new boolean[2];
                    if (AppPrefs.getBooleanPref("auto_download_videos_wifi", false)) {
                        items[0] = true;
                    }
                    if (AppPrefs.getBooleanPref("auto_download_videos_mobile", false)) {
                        items[1] = true;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(StringResources.pref_auto_download_videos);
                    builder.setMultiChoiceItems(ArrayIds.pref_auto_download_array, items, (dialog, which, isChecked) -> items[which] = isChecked)
                            .setPositiveButton(android.R.string.ok,
                                    (dialog, which) -> {
                                        // Both video prefs are written only on OK and are then
                                        // read back to choose the summary.
                                        AppPrefs.setBooleanPref("auto_download_videos_wifi", items[0]);
                                        AppPrefs.setBooleanPref("auto_download_videos_mobile", items[1]);
                                        boolean wifiEnabled = AppPrefs.getBooleanPref("auto_download_videos_wifi", false);
                                        boolean mobileEnabled = AppPrefs.getBooleanPref("auto_download_videos_mobile", false);
                                        if (wifiEnabled && !mobileEnabled) {
                                            autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
                                        } else if (mobileEnabled && !wifiEnabled) {
                                            autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
                                        } else if (mobileEnabled && wifiEnabled) {
                                            autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
                                        } else {
                                            autoDownloadVideosSummary.setText(StringResources.pref_auto_download_summary_disabled);
                                        }
                                        dialog.dismiss();
                                    })
                            .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                    builder.show();
                },
                        StringResources.permission_autoFileShare_preExplainer,
                        StringResources.permission_autoFileShare_postExplainer,
                        StringResources.permission_snackbar_autoFileShare));
            });
            // The voice note row goes through
            // PermissionsUseCases.requestVoiceNoteRecordingPermissions rather than the storage
            // request. Its dialog is built inside the callback and uses the
            // auto_download_voice_notes keys.
            autoDownloadVoiceNotesContainer.setOnClickListener(v -> {
                PermissionsUseCases.requestVoiceNoteRecordingPermissions(NetworkUsageActivity.this,
                        new GoPermissionsActivity.DefaultPermissionsRequestFlowCallbacks(() -> {
                            boolean[] items = new boolean[2];
                            if (AppPrefs.getBooleanPref("auto_download_voice_notes_wifi", false)) {
                                items[0] = true;
                            }
                            if (AppPrefs.getBooleanPref("auto_download_voice_notes_mobile", false)) {
                                items[1] = true;
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle(StringResources.pref_auto_download_voice_notes);
                            builder.setMultiChoiceItems(ArrayIds.pref_auto_download_array, items, (dialog, which, isChecked) -> items[which] = isChecked)
                                    .setPositiveButton(android.R.string.ok,
                                            (dialog, which) -> {
                                                // As in the other rows, index 0 goes to the wifi key
                                                // and index 1 to the mobile key, and the summary is
                                                // then chosen from the stored values.
                                                AppPrefs.setBooleanPref("auto_download_voice_notes_wifi", items[0]);
                                                AppPrefs.setBooleanPref("auto_download_voice_notes_mobile", items[1]);
                                                boolean wifiEnabled = AppPrefs.getBooleanPref("auto_download_voice_notes_wifi", false);
                                                boolean mobileEnabled = AppPrefs.getBooleanPref("auto_download_voice_notes_mobile", false);
                                                if (wifiEnabled && !mobileEnabled) {
                                                    autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_wifi_only);
                                                } else if (mobileEnabled && !wifiEnabled) {
                                                    autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_mobile_only);
                                                } else if (mobileEnabled && wifiEnabled) {
                                                    autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_wifi_or_mobile);
                                                } else {
                                                    autoDownloadVoiceNotesSummary.setText(StringResources.pref_auto_download_summary_disabled);
                                                }
                                                dialog.dismiss();
                                            })
                                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
                            builder.show();
                        },
                                StringResources.permission_autoVoiceNote_preExplainer,
                                StringResources.permission_autoVoiceNote_postExplainer,
                                StringResources.permission_snackbar_autoVoiceNote));
            });
        }

    }
    /**
     * The isPrivate argument is not used; configureProfileHiddenDependentViews reads privacy again
     * itself through ProfileSettings.
     */
    @Override
    public void onOwnProfilePrivateConfirmed(final boolean isPrivate) {
        configureProfileHiddenDependentViews();
    }

    // Reads the profile privacy off the main thread, then updates the photo switches on it.
    private void configureProfileHiddenDependentViews() {
        ThreadUtils.runOffMainThread(() -> {
            // The final local carries the value read on the background thread into the main-thread
            // block that follows.
            final boolean privateProfile = ProfileSettings.isOwnProfilePrivate();
            ThreadUtils.runOnMainThread(() -> {
                // When the listing photos flag is off, the row is hidden and its stored setting is
                // not read.
                if (FeatureFlags.isChatRoomListingUserProfilePhotosEnabled()) {
                    boolean show = ChatRoomSettings.getShowListingPhotos();
                    // A private profile disables the switch and forces the displayed value to "0".
                    // Tapping the switch's result image then shows an alert explaining why it
                    // can't be edited. The stored ChatRoomSettings value is not changed here; only
                    // what is displayed.
                    if (privateProfile) {
                        listingPhotosView.setEnabled(false);
                        final String title = getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_title);
                        final String body = getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_notEditable_summary);
                        listingPhotosView.setResultImageOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertAction(title, body).perform(NetworkUsageActivity.this);
                            }
                        });
                        show = false;
                    } else {
                        listingPhotosView.setEnabled(true);
                    }
                    // The switch state is passed as the text "1" for shown and "0" for hidden.
                    listingPhotosView.setText(show ? "1" : "0");
                    listingPhotosView.setMessageText(getString(StringResources.edit_profile_chatRoomListing_userProfilePhotos_summary));
                    listingPhotosContainerView.setVisibility(View.VISIBLE);
                } else {
                    listingPhotosContainerView.setVisibility(View.GONE);
                }

                // One flag controls two rows, message photos and join/part photos, so both are
                // shown or both are hidden together.
                if (FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
                    boolean show = ChatRoomSettings.getShowMessagePhotos();
                    boolean joinPartShow = ChatRoomSettings.getShowJoinPartPhotos();
                    if (privateProfile) {
                        messagePhotosView.setEnabled(false);
                        final String title = getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_title);
                        final String body = getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_notEditable_summary);
                        messagePhotosView.setResultImageOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertAction(title, body).perform(NetworkUsageActivity.this);
                            }
                        });
                        // The join/part switch gets the same private-profile treatment as the
                        // message switch, with its own alert title and body.
                        joinPartPhotosView.setEnabled(false);
                        final String joinPartTitle = getString(StringResources.edit_profile_chatRoomJoinPart_userProfilePhotos_title);
                        final String joinPartBody = getString(StringResources.edit_profile_chatRoomJoinPart_userProfilePhotos_notEditable_summary);
                        joinPartPhotosView.setResultImageOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertAction(joinPartTitle, joinPartBody).perform(NetworkUsageActivity.this);
                            }
                        });
                        // Both displayed values are forced to "0" while the profile is private,
                        // whatever ChatRoomSettings holds.
                        show = false;
                        joinPartShow = false;
                    } else {
                        messagePhotosView.setEnabled(true);
                        joinPartPhotosView.setEnabled(true);
                    }
                    messagePhotosView.setText(show ? "1" : "0");
                    messagePhotosView.setMessageText(getString(StringResources.edit_profile_chatRoomMessage_userProfilePhotos_summary));
                    messagePhotosContainerView.setVisibility(View.VISIBLE);
                    joinPartPhotosView.setText(joinPartShow ? "1" : "0");
                    joinPartPhotosView.setMessageText(getString(StringResources.edit_profile_chatRoomJoinPart_userProfilePhotos_summary));
                    joinPartPhotosContainerView.setVisibility(View.VISIBLE);
                } else {
                    messagePhotosContainerView.setVisibility(View.GONE);
                    joinPartPhotosContainerView.setVisibility(View.GONE);
                }
            });
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // In onPause the refresh is requested with null in place of this activity, again on a
        // background thread.
        ThreadUtils.runOffMainThread(() -> {
            NetworkUsageTracker.refreshUsage(null);
        });
        // These removals pair with the additions in onPostResume, so the activity is registered
        // only between resume and pause.
        ProfileSettings.removeListener(this);
        FeatureFlags.removeListener(this);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // A usage refresh is requested on every resume, passing this activity, and both listeners
        // are added again.
        ThreadUtils.runOffMainThread(() -> NetworkUsageTracker.refreshUsage(NetworkUsageActivity.this));
        ProfileSettings.addListener(this);
        FeatureFlags.addListener(this);
    }

    @Override
    public void onUpdateNetworkUsage(Pair today, Pair yesterday, Pair lastSevenDays) {
        // runOnUiThread lets this callback arrive on any thread; when it is already on the UI
        // thread, Activity.runOnUiThread runs the block at once.
        runOnUiThread(() -> {
            Objects.toString(today.first);
            Objects.toString(today.second);
            Objects.toString(yesterday.first);
            Objects.toString(yesterday.second);
            Objects.toString(lastSevenDays.first);
            Objects.toString(lastSevenDays.second);
            // Each Pair holds sent bytes in first and received bytes in second. Both are cast to
            // Long and unboxed, so they must be non-null Long values. If currentUsage is outside 0
            // to 2, neither view is changed.
            int i = currentUsage;
            if (i == 0) {
                sentView.setText(formatBytes((Long) today.first));
                receivedView.setText(formatBytes((Long) today.second));
            } else if (i == 1) {
                sentView.setText(formatBytes((Long) yesterday.first));
                receivedView.setText(formatBytes((Long) yesterday.second));
            } else if (i == 2) {
                sentView.setText(formatBytes((Long) lastSevenDays.first));
                receivedView.setText(formatBytes((Long) lastSevenDays.second));
            }
        });
    }

    /**
     * Uses binary steps of 1024 and two decimals for every unit above bytes. For example, 512
     * gives "512 B", exactly 1024 gives "1.00 KB", 1536 gives "1.50 KB" and 3,145,728 gives "3.00
     * MB". 1024 * 1024 * 1024 is 1,073,741,824, which still fits in an int. String.format uses the
     * default locale, so the decimal mark can be a comma.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < (1024 * 1024)) {
            return String.format("%.2f KB", bytes / 1024.0f);
        } else if (bytes < (1024 * 1024 * 1024)) {
            // The division is done in float, so very large byte counts are shown to float
            // precision only.
            return String.format("%.2f MB", bytes / 1024.0f / 1024.0f);
        } else {
            return String.format("%.2f GB", bytes / 1024.0f / 1024.0f / 1024.0f);
        }
    }

    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean isEnabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnabled) {
                    boolean show = ChatRoomSettings.getShowListingPhotos();
                    listingPhotosContainerView.setVisibility(View.VISIBLE);
                    listingPhotosView.setText(show ? "1" : "0");
                    configureProfileHiddenDependentViews();
                } else {
                    listingPhotosContainerView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean isEnabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isEnabled) {
                    boolean show = ChatRoomSettings.getShowMessagePhotos();
                    messagePhotosContainerView.setVisibility(View.VISIBLE);
                    messagePhotosView.setText(show ? "1" : "0");
                    boolean joinPartShow = ChatRoomSettings.getShowJoinPartPhotos();
                    joinPartPhotosContainerView.setVisibility(View.VISIBLE);
                    joinPartPhotosView.setText(joinPartShow ? "1" : "0");
                    configureProfileHiddenDependentViews();
                } else {
                    messagePhotosContainerView.setVisibility(View.GONE);
                    joinPartPhotosContainerView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The remaining callbacks have empty bodies: the flags and profile states they report do not
     * affect anything on this screen.
     */
    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onAirtimeFeaturesOneChanged(boolean isEnabled) {}

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean isEnabled) {}

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean isEnabled) {}

    @Override
    public void onModeratorStatusConfirmed(boolean isModerator) {}

    @Override
    public void onShowOfflineProfileConfirmed(boolean isPrivate) {}

    /**
     * Starts this activity from the given one with an explicit intent; no extras are passed.
     */
    public static void startActivity(Activity a) {
        a.startActivity(new Intent(a, NetworkUsageActivity.class));
    }
}
