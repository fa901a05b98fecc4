/*
 * Shows one contact's profile card: a header overlay with the image, name, age and badges, an
 * about section built from info rows, and a strip of profile album images. Data comes from two
 * cursor loaders, one for the profile row and one for the contact row, which onResume starts. A
 * server profile request is also sent while profileLoaded is false. onLoadFinished copies each
 * cursor into the shared fields and redraws from them. ContactManager change events update
 * presence and last-seen, and ImageCacheManager album callbacks fill the album section, each
 * accepted only when its album id equals localAlbumId. onResume registers the contact and album
 * listeners and onPause removes them.
 */
package im.twogo.godroid.activities;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;

import app.auth.ConnectionManager;

import app.badge.VipStatusDrawable;

import app.command.ServerRequests;

import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.NotificationHelper;

import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import kotlin.collections.ArraysKt;
import kotlin.ranges.RangesKt;

import app.model.vip.VipStatus;

import vip.VipManager;

import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.StyleIds;
import app.resources.ViewIds;

import ui.ViewVisibility;

import app.db.ChatDatabase;
import app.db.Jid;
import app.db.StarLevel;
import app.db.ThemeUtils;
import app.db.TimeFormatter;
import app.db.ViewUtils;

import im.twogo.godroid.GoContentProvider;
import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import views.ImageLoaderView;

/**
 * Loader results, contact change events and album callbacks arrive independently of each other, so
 * each path re-renders from the fields rather than from its own arguments alone.
 */
public final class ContactProfileCardActivity extends GoEdgeToEdgeCompatibilityActivity implements androidx.loader.app.LoaderManager.LoaderCallbacks, ContentChangeListener, ProfileAlbumListener {
    public static final Companion Companion = new Companion();
    /**
     * Intent extra that carries the jid in string form; showContactProfile writes it and onCreate
     * parses it back.
     */
    private static final String EXTRA_JID = "jid";
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on; onCreateLoader throws
     * UnsupportedOperationException for any other id.
     */
    private static final int CONTACT_PROFILE_LOADER_ID = 0;
    private static final int CONTACT_LOADER_ID = 1;
    private NestedScrollView profileScrollView;
    private ImageLoaderView profileImageView;
    private View onlineIndicator;
    private TextView overlayNameView;
    private ImageView overlayVerifiedView;
    private ImageView overlayStarView;
    private TextView overlayGenderView;
    private LinearLayout overlayLocationContainer;
    private TextView overlayLocationView;
    private LinearLayout aboutSection;
    private TextView aboutHeaderView;
    private LinearLayout infoCardContent;
    private LinearLayout albumSection;
    private LinearLayout albumImagesContainer;
    private ProgressBar loadingProgress;
    /**
     * Parsed once in onCreate; every loader URI, listener registration, server request and
     * launched screen uses it.
     */
    private Jid jid;
    private String profileImageId;
    private String displayName;
    private String username;
    private String gender;
    /**
     * -1 means unknown; only values above zero produce the age suffix or the age row.
     */
    private int age;
    private String location;
    private String roomsNick;
    /**
     * Both statuses index string arrays, and only values above zero are looked up, so index 0 is
     * never shown.
     */
    private int relStatus;
    private int lfStatus;
    private String status;
    private String lastSeen;
    private int starLevel;
    private boolean verified;
    private VipStatus vip;
    private ContactItem.Presence presence;
    private ContactItem.ContactType contactType;
    /**
     * -1 accepts no album; the cache sets the real id through setLocalAlbumId, and album callbacks
     * that carry any other id are dropped.
     */
    private int localAlbumId;
    /**
     * Decides whether onResume sends a server profile request; onLoadFinished recomputes it after
     * every delivered cursor.
     */
    private boolean profileLoaded;
    /**
     * Set once the profile cursor has held a row and never cleared, so later deliveries keep
     * rendering the about rows.
     */
    private boolean profileIsCached;
    private boolean contactProfileLoaderFinished;
    private boolean contactDetailsLoaderFinished;

    /**
     * Empty strings and -1 make the hasLength and greater-than-zero checks hide every optional row
     * until a cursor fills them.
     */
    public ContactProfileCardActivity() {
        this.displayName = "";
        this.username = "";
        this.gender = "";
        this.age = -1;
        this.location = "";
        this.roomsNick = "";
        this.relStatus = -1;
        this.lfStatus = -1;
        this.lastSeen = "";
        this.vip = VipStatus.IS_NOT_VIP;
        this.presence = ContactItem.Presence.OFFLINE;
        this.contactType = ContactItem.ContactType.FULL;
        this.localAlbumId = -1;
    }

    /**
     * Static entry point that forwards to Companion.showContactProfile.
     */
    public static final void showContactProfile(Context context, Jid jid) {
        ContactProfileCardActivity.Companion.showContactProfile(context, jid);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView inflate views, or those
        // views keep the previous theme.
        if (ThemeUtils.isLightTheme()) {
            this.setTheme(StyleIds.LightTheme_NoActionBar);
        } else {
            this.setTheme(StyleIds.DarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        this.setContentView(LayoutIds.contact_profile_card_view);
        String string = this.getIntent().getStringExtra(EXTRA_JID);
        // Throws NullPointerException when the activity is started without the jid extra.
        Objects.requireNonNull(string);
        this.jid = Jid.Companion.parseJid(string);
        // findViews must run before setupClickListeners, which attaches listeners to the views it
        // finds.
        this.setupActionBar();
        this.findViews();
        this.setupClickListeners();
        // Clears the flag on a fresh start so that the first onResume sends the profile request.
        if (savedInstanceState == null) {
            this.profileLoaded = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so contact events only arrive while the screen is
        // resumed.
        ContactManager.getInstance().addListener(this);
        androidx.loader.app.LoaderManager loaderManager = this.getSupportLoaderManager();
        // initLoader reuses an existing loader with the same id on later resumes, so its last
        // cursor is delivered again instead of a new query starting.
        loaderManager.initLoader(CONTACT_PROFILE_LOADER_ID, null, this);
        this.getSupportLoaderManager().initLoader(CONTACT_LOADER_ID, null, this);
        ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
        // Paired with removeAlbumListener in onPause; the cache reports the album id through
        // setLocalAlbumId and then calls showProfileAlbum or hideProfileAlbum.
        imageCacheManager.registerAlbumListener(this.jid, this);
        // The flag is set right after the request, so further resumes skip it unless
        // onLoadFinished has since reset the flag to false.
        if (!this.profileLoaded) {
            this.loadProfileData();
            this.profileLoaded = true;
        }
        NotificationHelper.getInstance().clearFriendNotifications(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ContactManager.getInstance().removeListener(this);
        ImageCacheManager.getInstance().removeAlbumListener(this);
        // Resetting the id makes album callbacks that arrive after pausing fail the id check and
        // change no views.
        this.localAlbumId = -1;
    }

    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(MenuIds.contact_profile_menu, menu);
        return true;
    }

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        } else if (itemId == ViewIds.menu_chat) {
            // Opens the private chat with the jid, name and image id known at this moment.
            PrivateChatActivity.startActivity(this, this.jid.toString(), this.displayName, this.profileImageId, null);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onLoadFinished(androidx.loader.content.Loader loader, Object object) {
        // Raw LoaderCallbacks overload that casts the result to the typed overload; a non-Cursor
        // result throws ClassCastException.
        this.onLoadFinished(loader, (Cursor) object);
    }

    public void onLoadFinished(androidx.loader.content.Loader loader, Cursor cursor) {
        // A null cursor is ignored completely, leaving the finished flags and views unchanged.
        if (cursor != null) {
            switch (loader.getId()) {
                case CONTACT_PROFILE_LOADER_ID: {
                    // The finished flag is set even for an empty cursor, so a missing profile row
                    // still counts as finished but leaves profileIsCached false.
                    this.contactProfileLoaderFinished = true;
                    if (cursor.moveToFirst()) {
                        this.profileIsCached = true;
                        this.onContactProfileCursorLoaded(cursor);
                    }
                    break;
                }
                case CONTACT_LOADER_ID: {
                    this.contactDetailsLoaderFinished = true;
                    if (cursor.moveToFirst()) {
                        this.onContactDetailsCursorLoaded(cursor);
                    }
                    break;
                }
            }
            // The profile only counts as loaded once both loaders are done and a cached profile exists.
            boolean bl = this.contactProfileLoaderFinished && this.contactDetailsLoaderFinished && this.profileIsCached;
            // Example: the details loader has finished but the profile cursor was empty, so this
            // is false and the next onResume sends the server request again.
            this.profileLoaded = bl;
            // About rows render and the progress bar hides only once a profile row has been seen;
            // after that every delivery from either loader also asks ContactManager to refresh
            // this contact.
            if (this.profileIsCached) {
                ContactManager contactManager = ContactManager.getInstance();
                contactManager.refreshContact(this.jid);
                this.setViewValues();
                ViewVisibility.hide(this.loadingProgress);
            }
            // The header reads the image id and display name from the contact row, so it waits for
            // that loader; the age, gender and location shown in it may still be defaults if the
            // profile row has not arrived.
            if (this.contactDetailsLoaderFinished) {
                this.loadHeaderValues();
                this.updateViewsWithPresence();
            }
        }
    }

    @Override 
    public void onLoaderReset(androidx.loader.content.Loader loader) {
    }

    @Override
    public androidx.loader.content.Loader onCreateLoader(int id, Bundle bundle) {
        // Runs for each loader created; the bar is hidden only in onLoadFinished once a cached
        // profile exists.
        ViewVisibility.show(this.loadingProgress);
        Uri uri;
        switch (id) {
            case CONTACT_PROFILE_LOADER_ID: {
                uri = GoContentProvider.getContactProfileUri(this.jid.toString());
                break;
            }
            case CONTACT_LOADER_ID: {
                uri = GoContentProvider.getContactUri(this.jid.toString());
                break;
            }
            default: {
                throw new UnsupportedOperationException("Invalid loader id - " + id);
            }
        }
        // Null projection, selection and sort order query every column of the single URI.
        return new androidx.loader.content.CursorLoader(this, uri, null, null, null, null);
    }

    @Override 
    public void onContentChanged(ContentChangeEvent<?> contentChangeEvent) {
        ContentChangeEvent.Type type = contentChangeEvent.getType();
        // Only CONTACT events are handled; every other type is ignored.
        if (type == ContentChangeEvent.Type.CONTACT) {
            Object value = contentChangeEvent.getValue();
            // A payload that is not a String is treated like no payload and matches nothing.
            String changedValue = value instanceof String ? (String) value : null;
            Jid changedJid;
            // "*" always matches the contact shown here.
            if ("*".equals(changedValue)) {
                changedJid = this.jid;
            } else if (changedValue != null) {
                changedJid = Jid.Companion.parseJidOrNull(changedValue);
            } else {
                changedJid = null;
            }
            if (changedJid != null && changedJid.equals(this.jid)) {
                ContactItem contact = ContactManager.getInstance().getContact(changedJid);
                // A contact missing from the manager reads as offline with no last-seen text,
                // which removes the last-seen row.
                if (contact == null) {
                    this.lastSeen = "";
                    this.presence = ContactItem.Presence.OFFLINE;
                } else {
                    // When the formatter returns null, lastSeen becomes empty and setViewValues
                    // leaves out the last-seen row.
                    String formatted = TimeFormatter.formatRelativeOrNull(contact.getTimestamp());
                    this.lastSeen = formatted != null ? formatted : "";
                    this.presence = contact.getPresence();
                }
                // Events can arrive off the main thread, so the views are only updated inside
                // runOnUiThread.
                this.runOnUiThread(() -> {
                    this.setViewValues();
                    this.updateViewsWithPresence();
                });
            }
        }
    }

    public void registerObservers() {
    }

    private final void findViews() {
        this.profileScrollView = (NestedScrollView) this.findViewById(ViewIds.profile_scroll_view);
        this.profileImageView = (ImageLoaderView) this.findViewById(ViewIds.profile_image);
        this.onlineIndicator = this.findViewById(ViewIds.online_indicator);
        this.overlayNameView = (TextView) this.findViewById(ViewIds.overlay_name);
        this.overlayVerifiedView = (ImageView) this.findViewById(ViewIds.overlay_verified);
        this.overlayStarView = (ImageView) this.findViewById(ViewIds.overlay_star);
        this.overlayGenderView = (TextView) this.findViewById(ViewIds.overlay_gender);
        this.overlayLocationContainer = (LinearLayout) this.findViewById(ViewIds.overlay_location_container);
        this.overlayLocationView = (TextView) this.findViewById(ViewIds.overlay_location);
        this.aboutSection = (LinearLayout) this.findViewById(ViewIds.about_section);
        this.aboutHeaderView = (TextView) this.findViewById(ViewIds.about_header);
        this.infoCardContent = (LinearLayout) this.findViewById(ViewIds.info_card_content);
        this.albumSection = (LinearLayout) this.findViewById(ViewIds.album_section);
        this.albumImagesContainer = (LinearLayout) this.findViewById(ViewIds.album_images_container);
        this.loadingProgress = (ProgressBar) this.findViewById(ViewIds.loading_progress);
    }

    private final void setupClickListeners() {
        // When the album is ready the pager opens with index -1. Otherwise a non-empty image id
        // opens the single image viewer. With neither, the tap does nothing.
        this.profileImageView.setOnClickListener(imageView -> {
            if (ImageCacheManager.getInstance().isAlbumReady(this.jid)) {
                ProfileAlbumImagesPagerActivity.Companion companion = ProfileAlbumImagesPagerActivity.companion;
                companion.startForJid(this, this.jid, this.profileImageId, -1);
            } else if (ViewUtils.hasLength(this.profileImageId)) {
                ImageViewerActivity.viewProfileImage(this, this.displayName, this.profileImageId, false);
            }
        });
        this.overlayVerifiedView.setOnClickListener(imageView -> this.onVerifiedStatusClicked());
    }

    private final void onVerifiedStatusClicked() {
        // Non-VIP users get the VIP promotion with the "vipOnProfileRef" tag; VIP users get the
        // verify dialog for this username and its verified flag.
        if (this.vip.isNotVip()) {
            VipManager.showPromotion(this, "vipOnProfileRef");
        } else {
            VerifyProfileActivityDialog.startVerifyProfileActivityDialog(this, this.username, null, this.verified, false, true, 0);
        }
    }

    private final void setupActionBar() {
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setElevation(0.0f);
        }
    }

    private final void loadHeaderValues() {
        String string = this.profileImageId;
        // With an image id the cache loads it into the header view; without one the large
        // genderless placeholder is shown.
        if (ViewUtils.hasLength(string) && string != null) {
            ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
            imageCacheManager.setProfileImage(string, this.profileImageView, 1);
        } else {
            this.profileImageView.setImageResource(DrawableIds.genderless_avatar_large);
        }
        // Example: displayName "Ann" and age 24 give "Ann, 24"; an age of -1 gives just "Ann".
        String nameText = this.age > 0 ? this.displayName + ", " + this.age : this.displayName;
        this.overlayNameView.setText(nameText);
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(this.displayName);
        }
        this.setupVerifiedBadge();
        // StarLevel maps the stored level to its icon resource.
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(this, StarLevel.Companion.of(this.starLevel).getIconResId());
        this.overlayStarView.setImageDrawable(drawable);
        if (ViewUtils.hasLength(this.gender)) {
            this.overlayGenderView.setText(this.gender);
            ViewVisibility.show(this.overlayGenderView);
        } else {
            ViewVisibility.hide(this.overlayGenderView);
        }
        if (ViewUtils.hasLength(this.location)) {
            this.overlayLocationView.setText(this.location);
            ViewVisibility.show(this.overlayLocationContainer);
        } else {
            ViewVisibility.hide(this.overlayLocationContainer);
        }
    }

    private final void setupVerifiedBadge() {
        StarLevel starLevel = StarLevel.Companion.of(this.starLevel);
        // A VIP status takes precedence over the verified tick; with neither the badge view is
        // hidden.
        if (this.vip.isAnyVip()) {
            VipStatusDrawable vipStatusDrawable = new VipStatusDrawable(this, starLevel, this.vip, false, true, 22.0f, 4.0f);
            this.overlayVerifiedView.setImageDrawable(vipStatusDrawable.getDrawable());
            ViewVisibility.show(this.overlayVerifiedView);
        } else if (this.verified) {
            this.overlayVerifiedView.setImageResource(DrawableIds.profile_verified);
            ViewVisibility.show(this.overlayVerifiedView);
        } else {
            ViewVisibility.hide(this.overlayVerifiedView);
        }
    }

    private final void loadProfileData() {
        ViewVisibility.show(this.loadingProgress);
        // The reply is not read here; the progress bar stays visible until a loader delivers a
        // profile row.
        ServerRequests.sendProfileGet(this.jid);
    }

    private final void setViewValues() {
        // Contacts that are not FULL get no about rows and no album setup, and whatever is already
        // on screen stays as it is.
        if (this.contactType != ContactItem.ContactType.FULL) {
            return;
        }
        this.aboutHeaderView.setText(this.getString(StringResources.profile_about_header, this.displayName));
        // Rows are rebuilt from scratch on every call, so repeated calls from loaders and events
        // never duplicate them.
        this.infoCardContent.removeAllViews();
        this.addInfoRow(AttrIds.validatorAvatar, this.getString(StringResources.profile_username_headline), this.jid.getLocalPart());
        // The last-seen row needs a logged-in session, non-empty text and a presence of OFFLINE,
        // REACHABLE or INVISIBLE; other presences show the online indicator instead.
        if (ConnectionManager.getInstance().getLoginState() == ConnectionManager.LoginState.LOGGED_IN && ViewUtils.hasLength(this.lastSeen)) {
            switch (this.presence) {
                case OFFLINE:
                case REACHABLE:
                case INVISIBLE: {
                    // The username row always comes first, so each later row adds a divider before
                    // itself and dividers only ever sit between rows.
                    this.addInfoRowDivider();
                    this.addInfoRow(AttrIds.validatorBirthday, this.getString(StringResources.profile_last_seen_headline), this.lastSeen);
                    break;
                }
                default:
                    break;
            }
        }
        if (ViewUtils.hasLength(this.gender)) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorAvatar, this.getString(StringResources.profile_gender_headline), this.gender);
        }
        if (this.age > 0) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorBirthday, this.getString(StringResources.profile_age_headline), this.age + " " + this.getString(StringResources.profile_years_old));
        }
        if (ViewUtils.hasLength(this.location)) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorLocation, this.getString(StringResources.profile_location_headline), this.location);
        }
        // Example: relStatus 2 picks the third entry of the array; 0, -1 or an index past the end
        // gives null and no row.
        String relationshipLabel = this.relStatus > 0 ? ArraysKt.getOrNull(this.getResources().getStringArray(ArrayIds.profile_relationship_array), this.relStatus) : null;
        if (relationshipLabel != null) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorRelationship, this.getString(StringResources.profile_relationship_status_headline), relationshipLabel);
        }
        String lookingForLabel = this.lfStatus > 0 ? ArraysKt.getOrNull(this.getResources().getStringArray(ArrayIds.profile_looking_for_array), this.lfStatus) : null;
        if (lookingForLabel != null) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorLookingFor, this.getString(StringResources.profile_looking_for_status_headline), lookingForLabel);
        }
        if (ViewUtils.hasLength(this.roomsNick)) {
            this.addInfoRowDivider();
            this.addInfoRow(AttrIds.validatorAvatar, this.getString(StringResources.profile_rooms_nick_headline), this.roomsNick);
        }
        // The star level row is always last, even when every optional row is missing.
        this.addInfoRowDivider();
        this.addStarLevelRow(StarLevel.Companion.of(this.starLevel));
        ViewVisibility.show(this.aboutSection);
        // The album section is re-checked each time the rows are redrawn.
        this.setupAlbumSection();
    }

    private final void addInfoRow(int iconAttr, String label, String value) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // Inflating with the parent but without attaching gives the row that parent's layout
        // params; addView attaches it afterwards.
        View view = layoutInflater.inflate(LayoutIds.profile_card_info_row, this.infoCardContent, false);
        ImageView imageView = (ImageView) view.findViewById(ViewIds.info_row_icon);
        TextView textView = (TextView) view.findViewById(ViewIds.info_row_label);
        TextView textView2 = (TextView) view.findViewById(ViewIds.info_row_value);
        // The icon comes from a theme attribute and is tinted with the theme's primary colour.
        imageView.setImageDrawable(ThemeUtils.resolveDrawable(this, iconAttr));
        imageView.setColorFilter(ThemeUtils.resolveAttr(this, AttrIds.colorPrimary));
        textView.setText(label);
        textView2.setText(value);
        this.infoCardContent.addView(view);
    }

    private final void addStarLevelRow(StarLevel starLevel) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(LayoutIds.profile_card_info_row, this.infoCardContent, false);
        ImageView imageView = (ImageView) view.findViewById(ViewIds.info_row_icon);
        TextView textView = (TextView) view.findViewById(ViewIds.info_row_label);
        TextView textView2 = (TextView) view.findViewById(ViewIds.info_row_value);
        imageView.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, starLevel.getIconResId()));
        textView.setText(this.getString(StringResources.profile_star_headline));
        String[] stringArray = this.getResources().getStringArray(ArrayIds.star_level_names);
        // The level is clamped to the name array. Example: a value of 7 with 5 names shows index
        // 4, and a negative value shows index 0.
        textView2.setText(stringArray[RangesKt.coerceIn(starLevel.getValue(), 0, stringArray.length - 1)]);
        this.infoCardContent.addView(view);
    }

    private final void addInfoRowDivider() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(LayoutIds.profile_card_info_row_divider, this.infoCardContent, false);
        this.infoCardContent.addView(view);
    }

    /**
     * Refreshes the contact in ContactManager, then redraws the header, the presence indicator and
     * the about rows in that order.
     */
    private final void updateProfile() {
        ContactManager contactManager = ContactManager.getInstance();
        contactManager.refreshContact(this.jid);
        this.loadHeaderValues();
        this.updateViewsWithPresence();
        this.setViewValues();
    }

    private final void updateViewsWithPresence() {
        // ONLINE and INACTIVE share the online dot and AWAY and AUTO_AWAY share the away dot;
        // every other presence hides the indicator.
        switch (this.presence) {
            case ONLINE:
            case INACTIVE: {
                this.onlineIndicator.setBackgroundResource(DrawableIds.profile_presence_online_dot);
                ViewVisibility.show(this.onlineIndicator);
                return;
            }
            case AWAY:
            case AUTO_AWAY: {
                this.onlineIndicator.setBackgroundResource(DrawableIds.profile_presence_away_dot);
                ViewVisibility.show(this.onlineIndicator);
                return;
            }
            default: {
                ViewVisibility.hide(this.onlineIndicator);
                return;
            }
        }
    }

    private final void onContactProfileCursorLoaded(Cursor cursor) {
        String string;
        // Missing columns fall back to -1 for numbers and empty strings for text, and null strings
        // are turned into empty ones.
        this.age = ChatDatabase.getIntColumn(cursor, "age", -1);
        string = ChatDatabase.getStringColumn(cursor, "gender", "");
        this.gender = string == null ? "" : string;
        string = ChatDatabase.getStringColumn(cursor, "location", "");
        this.location = string == null ? "" : string;
        string = ChatDatabase.getStringColumn(cursor, "roomNick", "");
        this.roomsNick = string == null ? "" : string;
        this.relStatus = ChatDatabase.getIntColumn(cursor, "relationshipStatus", -1);
        this.lfStatus = ChatDatabase.getIntColumn(cursor, "lookingForStatus", -1);
        // The default of -1 is clamped to zero. Example: a missing column stores 0, and a stored 3
        // stays 3.
        this.starLevel = Math.max(0, this.starLevel = ChatDatabase.getIntColumn(cursor, "starLevel", -1));
        this.verified = ChatDatabase.getBooleanColumn(cursor, "verified", false);
        string = ChatDatabase.getStringColumn(cursor, "vip", "");
        if (string == null) {
            string = "";
        }
        // A non-blank value must match a VipStatus constant name, or valueOf throws
        // IllegalArgumentException; a blank value means IS_NOT_VIP.
        this.vip = ViewUtils.hasText(string) ? VipStatus.valueOf(string) : VipStatus.IS_NOT_VIP;
    }

    private final void onContactDetailsCursorLoaded(Cursor cursor) {
        ContactItem.ContactType fullType = ContactItem.ContactType.FULL;
        String contactTypeValue = ChatDatabase.getStringColumn(cursor, "contactType", fullType.toString());
        // A missing or null column defaults to FULL; any other value must match a ContactType
        // constant name, or valueOf throws.
        this.contactType = ContactItem.ContactType.valueOf(contactTypeValue == null ? fullType.toString() : contactTypeValue);
        // username is set to the jid's local part as a side effect, and it doubles as the display
        // name when the column is missing or null.
        String displayNameValue = ChatDatabase.getStringColumn(cursor, "displayName", this.username = this.jid.getLocalPart());
        this.displayName = displayNameValue == null ? this.username : displayNameValue;
        switch (this.contactType) {
            case FULL: {
                // The image id and status message keep their previous values when their columns
                // are missing.
                this.profileImageId = ChatDatabase.getStringColumn(cursor, "imageId", this.profileImageId);
                this.status = ViewUtils.convertText(this.status = ChatDatabase.getStringColumn(cursor, "statusMessage", this.status), false);
                ContactItem contact = ContactManager.getInstance().getContact(this.jid);
                // With no contact in the manager the method returns early: presence becomes
                // offline and lastSeen keeps its old value.
                if (contact == null) {
                    this.presence = ContactItem.Presence.OFFLINE;
                    return;
                }
                long lastSeenTimestamp = contact.getTimestamp();
                // A timestamp of zero or less leaves lastSeen unchanged; a formatter null clears
                // it to empty.
                if (lastSeenTimestamp > 0L) {
                    String string = TimeFormatter.formatRelativeOrNull(lastSeenTimestamp);
                    this.lastSeen = string == null ? "" : string;
                }
                this.presence = contact.getPresence();
                break;
            }
            default:
                break;
        }
    }

    @Override 
    public void showProfileAlbum(int albumId, int imageCount, List<ProfileAlbumImageState> albumImages) {
        // Runs on the UI thread, and albums whose id is not localAlbumId are ignored there.
        this.runOnUiThread(() -> {
            if (albumId != this.localAlbumId) {
                return;
            }
            this.albumImagesContainer.removeAllViews();
            List<ProfileAlbumImageState> selectedImages = new ArrayList<>();
            // Only selected images are shown, sorted by their natural ordering.
            for (ProfileAlbumImageState image : albumImages) {
                if (image.isSelected) {
                    selectedImages.add(image);
                }
            }
            List<ProfileAlbumImageState> shownImages = CollectionsKt.sorted(selectedImages);
            // With no selected images the whole section is hidden instead of showing an empty
            // strip.
            if (shownImages.isEmpty()) {
                ViewVisibility.hide(this.albumSection);
                return;
            }
            ViewVisibility.show(this.albumSection);
            int size = shownImages.size();
            // Badge positions are 1-based.
            int position = 0;
            // Example: three selected images get the badges 1/3, 2/3 and 3/3.
            for (ProfileAlbumImageState image : shownImages) {
                position++;
                this.addAlbumImageView(image, position, size);
            }
        });
    }

    private final void setupAlbumSection() {
        // Old images are cleared before the readiness check, so a section that is not ready never
        // keeps stale thumbnails.
        this.albumImagesContainer.removeAllViews();
        ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
        // The section is shown only once an album is loaded. Its images arrive later through
        // showProfileAlbum (registering again hands the loaded album on), so it is briefly empty.
        if (!imageCacheManager.isAlbumReady(this.jid)) {
            ViewVisibility.hide(this.albumSection);
            return;
        }
        ViewVisibility.show(this.albumSection);
        // Registering while the album is ready leads to a showProfileAlbum call that fills the
        // empty container.
        imageCacheManager.registerAlbumListener(this.jid, this);
    }

    private final void addAlbumImageView(ProfileAlbumImageState profileAlbumImageState, int position, int count) {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(LayoutIds.profile_album_image_full_item, this.albumImagesContainer, false);
        ImageLoaderView albumImage = (ImageLoaderView) view.findViewById(ViewIds.album_image);
        TextView textView = (TextView) view.findViewById(ViewIds.album_index_badge);
        // The badge shows the image's 1-based position out of the number of selected images.
        textView.setText(position + "/" + count);
        // The height is three quarters of the screen width, giving a 4:3 frame. Example: a 1080 px
        // wide screen gives 810 px.
        int height = this.getResources().getDisplayMetrics().widthPixels * 3 / 4;
        ViewGroup.LayoutParams layoutParams = albumImage.getLayoutParams();
        layoutParams.height = height;
        albumImage.setLayoutParams(layoutParams);
        // Only selected images are loaded into the view; showProfileAlbum only ever passes
        // selected ones.
        if (profileAlbumImageState.isSelected) {
            ImageCacheManager.getInstance().setAlbumImage(profileAlbumImageState, albumImage, 1);
        }
        albumImage.setOnClickListener(clickedView -> {
            ProfileAlbumImagesPagerActivity.Companion companion = ProfileAlbumImagesPagerActivity.companion;
            // Opens the pager at this image's own imageIndex, unlike the header tap, which passes
            // -1.
            companion.startForJid(this, this.jid, this.profileImageId, profileAlbumImageState.imageIndex);
        });
        this.albumImagesContainer.addView(view);
    }

    @Override
    public void onImageDeletionFailed(int albumId, int imageId) {
    }

    @Override 
    public void onImageSavedToPublicStorage(int albumId, int imageId, boolean saved) {
        // The id is checked on the calling thread before the toast is posted to the UI thread.
        if (albumId != this.localAlbumId) {
            return;
        }
        // The saved flag picks between the success and failure messages.
        this.runOnUiThread(() -> Toast.makeText(this, saved ? StringResources.image_viewer_save : StringResources.image_viewer_unable_to_save_image, Toast.LENGTH_LONG).show());
    }

    @Override 
    public void hideProfileAlbum(int albumId) {
        // Hides and empties the section only when the album id matches the one this screen
        // accepts.
        this.runOnUiThread(() -> {
            if (albumId != this.localAlbumId) {
                return;
            }
            this.albumImagesContainer.removeAllViews();
            ViewVisibility.hide(this.albumSection);
        });
    }

    @Override 
    public void setLocalAlbumId(int localAlbumId) {
        // Called by the album cache to choose which album's callbacks this screen accepts; onPause
        // sets it back to -1.
        this.localAlbumId = localAlbumId;
    }

    public static final class Companion {
        /**
         * The private constructor leaves the static Companion field as the only instance.
         */
        private Companion() {
        }

        public final void showContactProfile(Context context, Jid jid) {
            Intent intent = new Intent(context, ContactProfileCardActivity.class);
            // The jid travels as a string and onCreate parses it back with Jid.Companion.parseJid.
            intent.putExtra(EXTRA_JID, jid.toString());
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
