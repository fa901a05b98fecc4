/*
 * Shows another user's profile: a header, a presence badge, a table of personal and rooms details,
 * and an album thumbnail strip. On each resume it registers as a contact and album listener and
 * starts two cursor loaders, one for the cached profile row and one for the contact row.
 * onLoadFinished copies the cursor columns into fields and redraws once data arrives. If no
 * profile has been fetched yet, it asks the server for one. Contact change events and login state
 * changes redraw the presence, last-seen and header. Redraw methods post their work through
 * runOnUiThread, so listener threads may call them.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactItem;
import app.contacts.ContactItem.ContactType;
import app.contacts.ContactItem.Presence;
import app.contacts.ContactManager;
import app.contacts.NotificationHelper;

import app.resources.AppStateMonitor;
import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import adapters.AlbumAdapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;

import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;

import im.twogo.godroid.GoContentProvider;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;
import im.twogo.godroid.images.album.views.thumbnail.ProfileAlbumImageThumbnailsView;

import java.util.Objects;

import java.util.List;

import app.db.ChatDatabase;
import app.db.Jid;
import app.db.MessageSlot;
import app.db.StarLevel;
import app.db.TextKey;
import app.db.ThemeUtils;
import app.db.TimeFormatter;
import app.db.ViewUtils;

import app.model.vip.VipStatus;

import app.command.ServerRequests;

public class ContactProfileActivity extends GoProfile implements ContentChangeListener,
        ProfileAlbumListener {
    private static final String LOG_TAG = "ContactProfileActivity";
    /**
     * Loader ids, matched in onCreateLoader to pick the content Uri and in onLoadFinished to pick
     * which cursor handler runs.
     */
    private static final int CONTACT_PROFILE_LOADER_ID = 0;
    private static final int CONTACT_LOADER_ID = 1;
    /**
     * Position handed to updateFieldText when the last-seen row is shown.
     */
    private static final int LAST_SEEN_INDEX = 2;
    private static final String REBUILD_TABLE = "rebuildTable";
    /**
     * Set when the contact type changes, which makes setViewValues clear the table before adding
     * rows. Nothing in this class sets it back to false, so later redraws keep clearing the table
     * first; it survives recreation through REBUILD_TABLE.
     */
    private boolean rebuildTable;
    /**
     * True once the profile cursor has held a row; only then are the table and verified badge
     * drawn.
     */
    private boolean profileIsCached;
    /**
     * Each loader flag is set when that loader delivers a non-null cursor, even an empty one;
     * together with profileIsCached these flags decide profileLoaded.
     */
    private boolean contactProfileLoaderFinished = false;
    private boolean contactDetailsLoaderFinished = false;
    /**
     * The values -1 and the empty string mean unknown. setViewValues drops the matching row for
     * them, except relationship and looking-for, which show the empty-field text instead.
     */
    private String gender = "";
    private int age = -1;
    private String location = "";
    private String roomsNick = "";
    private int relStatus = -1;
    private int lfStatus = -1;
    private String lastSeen = "";
    private ContactType contactType = ContactType.FULL;
    private ColorDrawable actionBarBackground; // Should correspond to the primary colour of the theme
    protected ImageView verifiedStatusView;
    protected ProfileAlbumImageThumbnailsView albumImagesView;
    /**
     * Compared inside withResumed to drop save results for other albums. It is set by
     * setLocalAlbumId and reset to -1 in onPause.
     */
    private volatile int localAlbumId = -1;

    // Extras
    protected static final String EXTRA_JID = "jid";

    /**
     * Passes FLAG_ACTIVITY_CLEAR_TOP to the overload, which opens ContactProfileCardActivity for
     * the jid.
     */
    public static void showContactProfile(final Context context, final Jid jid) {
        showContactProfile(context, jid, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Runs the base header load, then sets the action bar title to displayName on the UI thread;
     * requireNonNull throws if there is no action bar.
     */
    @Override
    public void loadHeaderValues(final boolean playAnimation) {
        super.loadHeaderValues(playAnimation);
        runOnUiThread(() -> {
            final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
            Objects.requireNonNull(ab);
            ab.setTitle(displayName);
        });
    }

    /**
     * Only sends a profile request for jid. Nothing here waits for the reply; the loaders redraw
     * when their data changes.
     */
    @Override
    public void loadProfileData() {
        AppStateMonitor.getInstance().logEntry(LOG_TAG,
                "Load profile data.");

        ServerRequests.sendProfileGet(jid);

        AppStateMonitor.getInstance().logExit(LOG_TAG,
                "Load profile data.");
    }

    /**
     * Logging in fetches the profile once, guarded by profileLoaded. Auto-login or logout clears
     * the flag so the next login fetches again, and redraws from the current fields meanwhile. All
     * of this runs on the UI thread, like the flag's other users.
     */
    @Override
    public void onApplicationStateChange(final ConnectionState newConnectionState,
                                         final LoginState newLoginState) {
        super.onApplicationStateChange(newConnectionState, newLoginState);
        runOnUiThread(() -> {
            switch (newLoginState) {
                case LOGGED_IN:
                    if (!profileLoaded) {
                        loadProfileData();
                        profileLoaded = true;
                    }
                    break;
                case AUTO_LOGIN:
                case LOGGED_OUT:
                    profileLoaded = false;
                    updateProfile();
                    break;
            }
        });
    }

    /**
     * Only CONTACT events count, and only for this jid; the value "*" is mapped to this profile's
     * jid, so it always matches. The contact lookup runs on the caller's thread, and the fields
     * are written on the UI thread.
     */
    @Override
    public void onContentChanged(final ContentChangeEvent<?> event) {
        switch (event.getType()) {
            case CONTACT: {
                final String jidString = (String) event.getValue();
                final Jid jid;
                if ("*".equals(jidString)) {
                    jid = this.jid;
                } else {
                    jid = Jid.parse(jidString);
                }
                if (jid != null && jid.equals(this.jid)) {
                    final ContactItem contactItem = ContactManager.getInstance().loadContact(jid);
                    final String lastSeenPre;
                    final Presence p;
                    // A contact the manager doesn't have is shown as offline with no last-seen
                    // text.
                    if (contactItem == null) {
                        p = Presence.OFFLINE;
                        lastSeenPre = "";
                    } else {
                        lastSeenPre = TimeFormatter.formatRelativeOrNull(contactItem.getTimestamp());
                        p = contactItem.getPresence();
                    }
                    // Fields are written before the redraw so setViewValues and the badge see the
                    // new values; updateViewsWithPresence ignores its timestamp argument.
                    runOnUiThread(() -> {
                        lastSeen = lastSeenPre;
                        presence = p;
                        setViewValues(false);
                        updateViewsWithPresence(presence, "");
                    });
                }
            }
            break;
        }
    }

    /**
     * Builds the views, sets up an action bar whose background alpha follows scrolling, restores
     * flags and wires click handlers. Profile data isn't fetched here; that waits for
     * onResumeFragments.
     */
    @Override
    public void onCreate(final Bundle state) {
        AppStateMonitor.getInstance().logEntry(LOG_TAG,
                "On create.");
        super.onCreate(state);

        setContentView(LayoutIds.contact_profile_view);
        initialiseViews();
        final androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        Objects.requireNonNull(ab);
        ab.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setElevation(0.0F);

        final int primaryThemeColour = ThemeUtils.resolveAttrData(this, AttrIds.colorPrimary,
                true);
        actionBarBackground = new ColorDrawable(primaryThemeColour);
        getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        // Starts fully transparent; onScrollChanged raises the alpha as the header scrolls away.
        actionBarBackground.setAlpha(0);

        // A fresh start has nothing loaded. After recreation the saved flag is used, and a missing
        // key defaults to true, which skips a new fetch.
        if (state == null) {
            profileLoaded = false;
        } else {
            profileLoaded = state.getBoolean("profileLoaded", true);
        }

        // The jid always comes from the intent, even after recreation, and a missing extra throws.
        jid = Jid.parse(Objects.requireNonNull(getIntent().getStringExtra(EXTRA_JID)));
        if (state != null) {
            rebuildTable = state.getBoolean(REBUILD_TABLE, false);
        } else {
            rebuildTable = false;
        }

        // When the album is ready, a tap opens the album pager at the profile image. Otherwise it
        // opens the single-image viewer if an image id exists, and with neither it does nothing.
        profilePic.setOnClickListener(v -> {
            if (ImageCacheManager.getInstance().isAlbumReady(jid)) {
                ProfileAlbumImagesPagerActivity.startActivity(ContactProfileActivity.this, jid,
                        profileImageId, -1);
            } else if (ViewUtils.hasLength(profileImageId)) {
                ImageViewerActivity.viewProfileImage(ContactProfileActivity.this, displayName,
                        profileImageId, false);
            }
        });

        // Each tap runs status through convertText again, stores it back, and shows the formatted
        // text in a title-less dialog that closes on an outside touch.
        statusView.setOnClickListener(v -> {
            status = ViewUtils.convertText(status, false);
            final View dialogView = getLayoutInflater().inflate(LayoutIds.status_text_dialog, null);
            final TextView dialogText = dialogView.findViewById(ViewIds.contact_status);
            dialogText.setText(ViewUtils.formatText(status));
            final Dialog statusToastDialog = new Dialog(ContactProfileActivity.this);
            statusToastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            statusToastDialog.setContentView(dialogView);
            statusToastDialog.setCanceledOnTouchOutside(true);
            statusToastDialog.show();
        });

        verifiedStatusView = findViewById(ViewIds.verified_status);
        // Stays unclickable until the contact loader finishes, when onLoadFinished attaches
        // onVerifiedStatusClicked.
        verifiedStatusView.setClickable(false);

        albumImagesView = findViewById(ViewIds.album_image_list_view);
        // Tapping a thumbnail opens the pager at that image's index; the add-image callback does
        // nothing here.
        albumImagesView.setOwner(null, jid, false, new AlbumAdapter.OnImageActionListener() {
            @Override
            public void onImageTapped(final ProfileAlbumImageState image) {
                // Open the album pager at the tapped image
                ProfileAlbumImagesPagerActivity.startActivity(ContactProfileActivity.this, jid,
                        profileImageId, image.imageIndex);
            }

            @Override
            public void onAddNewImageTapped(final int albumId) {
            }
        });

        AppStateMonitor.getInstance().logExit(LOG_TAG,
                "On create.");
    }

    /**
     * Shows the spinner and maps each loader id to its content provider Uri; any other id throws.
     * swapViews in onLoadFinished replaces the spinner with the table once a cached profile
     * arrives.
     */
    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        runOnUiThread(() -> loadingProgress.setVisibility(View.VISIBLE));
        final Uri uri;
        switch (id) {
            case (CONTACT_PROFILE_LOADER_ID):
                uri = GoContentProvider.getContactProfileUri(jid.toString());
                break;
            case (CONTACT_LOADER_ID):
                uri = GoContentProvider.getContactUri(jid.toString());
                break;
            default:
                throw new UnsupportedOperationException("Invalid loader id - " + id);
        }
        return new androidx.loader.content.CursorLoader(this, uri, null, null, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.contact_profile_menu, menu);
        return true;
    }

    @Override
    public void onImageDeletionFailed(final int albumId,
                                      final int imageIndex) {
        // We don't care
    }

    /**
     * Runs through withResumed, so the toast only appears while the activity is resumed, and only
     * for the album id given to setLocalAlbumId; results for other ids are dropped.
     */
    @Override
    public void onImageSavedToPublicStorage(final int albumId, final int imageIndex,
                                            final boolean success) {
        withResumed(() -> {
            if (albumId != localAlbumId) {
                return;
            }

            if (success) {
                Toast.makeText(this, StringResources.image_viewer_save,
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, StringResources.image_viewer_unable_to_save_image,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onLoaderReset(final androidx.loader.content.Loader<Cursor> loader) {

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The chat item opens a private chat with this contact, passing its name and image id;
        // other items go to the base class.
        if (item.getItemId() == ViewIds.menu_chat) {
            PrivateChatActivity.startActivity(this, jid.toString(), displayName,
                    profileImageId);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the same two listeners that onResumeFragments registers, and clears localAlbumId
     * until setLocalAlbumId supplies it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        ContactManager.getInstance().removeListener(this);
        ImageCacheManager.getInstance().removeAlbumListener(this);

        localAlbumId = -1;
    }

    /**
     * Runs on every resume. initLoader reuses an existing loader with the same id, so repeated
     * resumes redeliver data rather than start duplicates. The profile fetch happens only while
     * profileLoaded is false, and friend notifications are cleared on each resume.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        ContactManager.getInstance().addListener(this);
        getSupportLoaderManager().initLoader(CONTACT_PROFILE_LOADER_ID, null, this);
        getSupportLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);
        ImageCacheManager.getInstance().registerAlbumListener(jid, this);
        if (!profileLoaded) {
            loadProfileData();
            profileLoaded = true;
        }
        NotificationHelper.getInstance().clearFriendNotifications(this);
    }

    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        // The jid is saved, but onCreate reads it from the intent; only rebuildTable is restored
        // from here.
        state.putString(EXTRA_JID, jid.toString());
        state.putBoolean(REBUILD_TABLE, rebuildTable);
    }

    /**
     * With a header height of 400, y = 100 gives 100 / 400 * 255 = 63.75, which becomes alpha 63.
     * A negative y gives 0, and any y at or past 400 gives 255.
     */
    @Override
    public void onScrollChanged(final ScrollView scrollView, final int x, final int y,
                                final int oldX, final int oldY) {
        /*
         Clamp the y to ensure we don't go over a valid alpha value. The header height is the
         max value for scaling. Whenever we get a y value beyond that, we clamp it. We then
         scale the alpha between 0.0 and 1.0 on the clamped value.
        */
        final int clampedY = Math.min(Math.max(y, 0), profileHeaderHeight);
        // Then multiply 255 by the normalised clampedY
        final int alpha = (int) ((float) clampedY / profileHeaderHeight * 255.0F);
        actionBarBackground.setAlpha(alpha);
    }

    public void registerObservers() {
    }

    @Override
    public void hideProfileAlbum(final int localAlbumId) {
    }

    @Override
    public void setLocalAlbumId(final int localAlbumId) {
        this.localAlbumId = localAlbumId;
    }

    /**
     * Fills the info table on the UI thread, and only for FULL contacts; other types add no rows.
     * Each optional row is either updated or removed depending on whether its value is known.
     */
    @Override
    public void setViewValues(final boolean animEnabled) {
        runOnUiThread(() -> {
                AppStateMonitor.getInstance().logEntry(LOG_TAG,
                        "Set view values.");
                if (rebuildTable) {
                    infoTable.removeAllViews();
                }
                switch (contactType) {
                    case FULL:
                        final String personalInfoHeadline = getString(StringResources.general_personal_information);
                        final String roomsInfoHeadline = getString(StringResources.general_rooms_information);
                        infoTable.addCategory(new TextKey(personalInfoHeadline));
                        final MessageSlot contactUsernameMessageSlot = new MessageSlot(getString(StringResources.profile_username_headline),
                                jid.getLocalPart(), personalInfoHeadline);
                        infoTable.updateFieldText(contactUsernameMessageSlot);
                        final MessageSlot lastSeenMessageSlot = new MessageSlot(getString(StringResources.profile_last_seen_headline),
                                lastSeen, personalInfoHeadline);
                        // The last-seen row appears only when logged in, when a last-seen text
                        // exists and when the presence is invisible, offline or reachable; the
                        // other presences remove it.
                        if (ConnectionManager.getInstance().getLoginState() == LoginState.LOGGED_IN &&
                                ViewUtils.hasLength(lastSeen)) {
                            switch (presence) {
                                case AUTO_AWAY:
                                case AWAY:
                                case DENIED:
                                case INACTIVE:
                                case ONLINE:
                                    infoTable.removeField(lastSeenMessageSlot);
                                    break;
                                case INVISIBLE:
                                case OFFLINE:
                                case REACHABLE:
                                    infoTable.updateFieldText(lastSeenMessageSlot, LAST_SEEN_INDEX);
                                    break;
                            }
                        } else {
                            infoTable.removeField(lastSeenMessageSlot);
                        }

                        final MessageSlot ageMessageSlot = new MessageSlot(getString(StringResources.profile_age_headline), age,
                                personalInfoHeadline);
                        if (age > -1) {
                            infoTable.updateFieldText(ageMessageSlot);
                        } else {
                            infoTable.removeField(ageMessageSlot);
                        }

                        final MessageSlot genderMessageSlot = new MessageSlot(getString(StringResources.profile_gender_headline), gender,
                                personalInfoHeadline);
                        if (ViewUtils.hasLength(gender)) {
                            infoTable.updateFieldText(genderMessageSlot);
                        } else {
                            infoTable.removeField(genderMessageSlot);
                        }
                        final MessageSlot locationMessageSlotSlot = new MessageSlot(getString(StringResources.profile_location_headline), location,
                                personalInfoHeadline);
                        if (ViewUtils.hasLength(location)) {
                            infoTable.updateFieldText(locationMessageSlotSlot);
                        } else {
                            infoTable.removeField(locationMessageSlotSlot);
                        }
                        // Both 0 and the unknown -1 fall back to the empty-field text; for
                        // example, relStatus 2 shows entry 2 of the relationship array.
                        String selectedRelStatus = getResources().getString(StringResources.profile_empty_field);
                        if (relStatus > 0)
                            selectedRelStatus = getResources().getStringArray(ArrayIds.profile_relationship_array)[relStatus];
                        String selectedLfStatus = getResources().getString(StringResources.profile_empty_field);
                        if (lfStatus > 0)
                            selectedLfStatus = getResources().getStringArray(ArrayIds.profile_looking_for_array)[lfStatus];
                        final MessageSlot relationshipStatusMessageSlot = new MessageSlot(getString(StringResources.profile_relationship_status_headline),
                                selectedRelStatus, personalInfoHeadline);
                        infoTable.updateFieldText(relationshipStatusMessageSlot);

                        final MessageSlot lookingForMessageSlot = new MessageSlot(getString(StringResources.profile_looking_for_status_headline),
                                selectedLfStatus, personalInfoHeadline);
                        infoTable.updateFieldText(lookingForMessageSlot);

                        // The star level row is always written; starLevel was clamped to 0 or more
                        // when loaded.
                        infoTable.addCategory(new TextKey(roomsInfoHeadline));
                        final MessageSlot starLevelMessageSlot = new MessageSlot(getString(StringResources.profile_star_headline), starLevel,
                                roomsInfoHeadline);
                        infoTable.updateFieldStarLevel(starLevelMessageSlot);

                        final MessageSlot roomsNickMessageSlot = new MessageSlot(getString(StringResources.profile_rooms_nick_headline), roomsNick,
                                roomsInfoHeadline);
                        if (ViewUtils.hasLength(roomsNick)) {
                            infoTable.updateFieldText(roomsNickMessageSlot);
                        } else {
                            infoTable.removeField(roomsNickMessageSlot);
                        }
                        break;
                }
                AppStateMonitor.getInstance().logExit(LOG_TAG,
                        "Set view values.");
        });
    }

    /**
     * Asks ContactManager to refresh the contact, then redraws the header (animated), the presence
     * badge and the table from the current fields.
     */
    @Override
    public void updateProfile() {
        AppStateMonitor.getInstance().logEntry(LOG_TAG,
                "Update profile.");
        ContactManager.getInstance().refreshContact(jid);
        loadHeaderValues(true);
        updateViewsWithPresence(presence, "");
        setViewValues(false);
        AppStateMonitor.getInstance().logExit(LOG_TAG,
                "Update profile.");
    }

    /**
     * Maps the presence to the badge background and label. AUTO_AWAY matches no case and leaves
     * the badge as it was, and the timestamp argument isn't read.
     */
    @Override
    public void updateViewsWithPresence(final Presence presence, final String timestamp) {
        runOnUiThread(() -> {
            AppStateMonitor.getInstance().logEntry(LOG_TAG,
                    "Update views with presence.");
            switch (presence) {
                case AWAY:
                    presenceView.setBackgroundResource(DrawableIds.profile_presence_away_view_background);
                    presenceView.setText(StringResources.presence_away);
                    break;
                case INVISIBLE:
                case OFFLINE:
                case DENIED:
                    presenceView.setBackgroundResource(DrawableIds.profile_presence_offline_view_background);
                    presenceView.setText(StringResources.presence_offline);
                    break;
                case INACTIVE:
                case ONLINE:
                    presenceView.setBackgroundResource(DrawableIds.profile_presence_online_view_background);
                    presenceView.setText(StringResources.presence_online);
                    break;
                case REACHABLE:
                    presenceView.setBackgroundResource(DrawableIds.profile_presence_reachable_view_background);
                    presenceView.setText(StringResources.presence_reachable);
                    break;
            }
            AppStateMonitor.getInstance().logExit(LOG_TAG,
                    "Update views with presence.");
        });
    }

    /**
     * Logs the launch and forwards the context and jid to
     * ContactProfileCardActivity.showContactProfile.
     */
    public static void showContactProfile(final Context context,
                                          final Jid jid, final int flags) {
        AppStateMonitor.getInstance().log(LOG_TAG,
                "About to launch ContactProfileCardActivity for: " + jid);
        ContactProfileCardActivity.showContactProfile(context, jid);
    }

    /**
     * Null cursors are ignored. profileLoaded ends true only when both loaders have finished and a
     * profile row was seen; for example, a contact row with an empty profile cursor leaves it
     * false, so the next resume fetches from the server.
     */
    @Override
    public void onLoadFinished(final androidx.loader.content.Loader<Cursor> loader, final Cursor data) {
        if (data != null) {
            if (loader.getId() == CONTACT_PROFILE_LOADER_ID) {
                contactProfileLoaderFinished = true;
                if (data.moveToFirst()) {
                    profileIsCached = true;
                    onContactProfileCursorLoaded(data);
                }
            }
            if (loader.getId() == CONTACT_LOADER_ID) {
                contactDetailsLoaderFinished = true;
                if (data.moveToFirst()) {
                    onContactDetailsCursorLoaded(data);
                }
            }
            profileLoaded = contactProfileLoaderFinished && contactDetailsLoaderFinished && profileIsCached;
            // Once a cached profile exists, each later delivery redraws the table and the verified
            // badge and swaps the spinner for the table.
            if (profileIsCached) {
                ContactManager.getInstance().refreshContact(jid);
                setViewValues(false);
                updateVerifiedState(vip, StarLevel.Companion.of(starLevel), vip.isAnyVip(), verified);
                ViewUtils.swapViews(infoTable, loadingProgress);
            }

            // The header, the presence and the verified badge's click handler need only the
            // contact row, so they wait just for that loader.
            if (contactDetailsLoaderFinished) {
                loadHeaderValues(true);
                updateViewsWithPresence(presence, "");
                verifiedStatusView.setClickable(true);
                verifiedStatusView.setOnClickListener(v -> onVerifiedStatusClicked());
            }

        }
    }

    @Override
    public void showProfileAlbum(final int localAlbumId, final int numImages,
                                 final List<ProfileAlbumImageState> images) {
    }

    /**
     * A changed contact type sets rebuildTable. displayName falls back to the jid's local part,
     * and the image id and status fall back to their current values. Presence comes from
     * ContactManager for FULL contacts, and a missing contact counts as offline.
     */
    private void onContactDetailsCursorLoaded(final Cursor c) {
        final ContactType newContactType = ContactType.valueOf(
                ChatDatabase.getStringColumn(c, "contactType", ContactType.FULL.toString())
        );
        if (newContactType != contactType) {
            rebuildTable = true;
            contactType = newContactType;
        }

        username = jid.getLocalPart();
        displayName = ChatDatabase.getStringColumn(c, "displayName", username);

        final long timestamp;
        switch (contactType) {
            case FULL:
                profileImageId = ChatDatabase.getStringColumn(c, "imageId", profileImageId);
                status = ChatDatabase.getStringColumn(c, "statusMessage", status);
                status = ViewUtils.convertText(status, false);
                ContactItem contactItem = ContactManager.getInstance().getContact(jid);
                if (contactItem == null) {
                    timestamp = 0;
                    presence = Presence.OFFLINE;
                } else {
                    timestamp = contactItem.getTimestamp();
                    presence = contactItem.getPresence();
                }
                break;
            default:
                timestamp = 0;
                break;
        }

        // A positive timestamp gives a last-seen text and ends here. Otherwise a refresh is sent
        // only for offline, away or reachable presence; non-FULL contacts get timestamp 0 and so
        // reach this check with whatever presence was already set.
        if (timestamp > 0) {
            lastSeen = TimeFormatter.formatRelativeOrNull(timestamp);
            return;
        } else if (presence != Presence.OFFLINE && presence != Presence.AWAY &&
                presence != Presence.REACHABLE) {
            return;
        }

        ServerRequests.sendPresenceRefresh(jid);
    }

    /**
     * Copies the profile columns, with -1 or an empty string marking unknown values. A missing or
     * negative star level becomes 0. An empty vip column means not VIP, and any other text must
     * name a VipStatus constant or valueOf throws.
     */
    private void onContactProfileCursorLoaded(final Cursor c) {
        age = ChatDatabase.getIntColumn(c, "age", -1);
        gender = ChatDatabase.getStringColumn(c, "gender", "");
        age = ChatDatabase.getIntColumn(c, "age", -1);
        location = ChatDatabase.getStringColumn(c, "location", "");
        roomsNick = ChatDatabase.getStringColumn(c, "roomNick", "");
        relStatus = ChatDatabase.getIntColumn(c, "relationshipStatus", -1);
        lfStatus = ChatDatabase.getIntColumn(c, "lookingForStatus", -1);
        starLevel = Math.max(0, ChatDatabase.getIntColumn(c, "starLevel", -1));
        verified = ChatDatabase.getBooleanColumn(c, "verified", false);
        final String vip = ChatDatabase.getStringColumn(c, "vip", "");
        this.vip = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
    }
}
