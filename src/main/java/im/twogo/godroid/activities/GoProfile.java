/*
 * Abstract base for profile screens: it binds the shared header views and the scrolling info
 * table, then pushes the protected profile fields into them. Subclasses supply the cursor loader
 * callbacks and the abstract load and update methods, which fill fields such as starLevel,
 * displayName, status, profileImageId, presence and vip. initialiseViews must run after the
 * subclass sets its layout and before loadHeaderValues, toggleSpecialStatusView or
 * updateVerifiedState, because those dereference the view fields it assigns. Whether the profile
 * was loaded survives recreation through the saved instance state, and the animate flag is true
 * only on a fresh start.
 */
package im.twogo.godroid.activities;

import app.contacts.ContactItem;
import app.contacts.EmoticonModel;

import app.resources.AppStateMonitor;
import app.resources.DrawableIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import android.database.Cursor;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.image.ImageCacheManager;

import app.model.vip.VipInformation;
import app.model.vip.VipStatus;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.Jid;
import app.db.StarLevel;
import app.db.ThemeUtils;

import app.badge.VipStatusDrawable;

import vip.VipManager;

import views.EmoticonUpdatingTextView;
import views.GoProfileTable;
import views.GoScrollView;
import views.ImageLoaderView;
import views.SystemViewsKt;

public abstract class GoProfile extends GoActivity implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                  GoScrollView.OnScrollChangedListener {
    /**
     * Bundle key under which profileLoaded is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    protected static final String EXTRA_PROFILE_LOADED = "profileLoaded";
    private static final String LOG_TAG = "GoProfile";
    protected ImageLoaderView backgroundProfilePicView;
    protected Rect rect;
    protected String username;
    protected String status;
    protected String displayName;
    protected String profileImageId;
    /**
     * Stays -1 until a subclass sets a real level; loadHeaderValues reads it to pick the name icon
     * and the special status label.
     */
    protected int starLevel = -1;
    protected VipStatus vip;
    protected VipInformation vipInformation;
    protected boolean verified;
    protected RelativeLayout profileHeader;
    /**
     * Header height in pixels, set in initialiseViews to the action bar height plus 150 dip.
     */
    protected int profileHeaderHeight;
    protected Jid jid;
    protected ImageLoaderView profilePic;
    protected TextView nameView;
    protected ImageView statusTextIcon;
    protected EmoticonUpdatingTextView statusView;
    protected TextView presenceView;
    protected ImageView verifiedImage;
    protected TextView specialStatusView;
    protected ContactItem.Presence presence = ContactItem.Presence.OFFLINE;
    protected GoProfileTable infoTable;
    /**
     * Volatile, so a write made on one thread is seen by reads on another, such as the UI thread
     * running loadHeaderValues.
     */
    protected volatile boolean profileLoaded;
    protected LinearLayout loadingProgress;
    protected GoScrollView scrollView;
    protected boolean ignored;
    protected ImageView ignoredView;
    /**
     * Volatile for the same reason as profileLoaded; onCreate sets it true only when there is no
     * saved state.
     */
    protected volatile boolean animate;

    /**
     * Looks up every shared header and content view and sizes the header; the other methods assume
     * this has already run.
     */
    public void initialiseViews() {
        AppStateMonitor.getInstance().logEntry(LOG_TAG, "Initialise views.");
        rect = new Rect();
        infoTable = findViewById(ViewIds.info_table);
        specialStatusView = findViewById(ViewIds.special_status_view);
        backgroundProfilePicView = findViewById(ViewIds.background_profile_pic);
        backgroundProfilePicView.setIsDarkened(true);
        profileHeader = findViewById(ViewIds.profile_header_view);
        // With a 56 px action bar and 150 dip at 2x density (300 px), the header is 356 px tall.
        profileHeaderHeight = ViewUtils.getActionBarHeight(this) + ViewUtils.dipToPixelsLegacy(
                150);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, profileHeaderHeight);
        profileHeader.setLayoutParams(headerParams);
        scrollView = findViewById(ViewIds.profile_scroll_view);
        scrollView.setOnScrollChangedListener(this);

        // Moves the scroll view by the status bar inset minus the action bar height. For example,
        // a 24 px top inset and a 56 px action bar give a margin of -32, which pulls the content
        // 32 px up behind the bar. The insets are consumed, so child views do not apply them
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(scrollView, (view, insetsCompat) -> {
            WindowInsets insets = insetsCompat.toWindowInsets();
            // With no platform insets to read, they are consumed and the margin is left unchanged.
            if (insets == null) {
                return WindowInsetsCompat.CONSUMED;
            }

            int top = SystemViewsKt.goSystemWindowInsetTop(insets);
            int offset = ViewUtils.getActionBarHeight(view.getContext());
            int negativeOffset = top - offset;

            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            layoutParams.topMargin = negativeOffset;
            view.setLayoutParams(layoutParams);

            return WindowInsetsCompat.CONSUMED;
        });
        profilePic = findViewById(ViewIds.contact_pic);
        // Opens the full image viewer only when a profile image id is set; with no id the tap does
        // nothing.
        profilePic.setOnClickListener(viewParam -> {
            if (ViewUtils.hasLength(profileImageId)) {
                ImageViewerActivity.viewProfileImage(GoProfile.this, displayName, profileImageId,
                        true);
            }
        });
        nameView = findViewById(ViewIds.contact_name);
        statusTextIcon = findViewById(ViewIds.status_left);
        statusView = findViewById(ViewIds.contact_status);
        presenceView = findViewById(ViewIds.presence_label);
        verifiedImage = findViewById(ViewIds.verified_status);
        ignoredView = findViewById(ViewIds.room_member_ignored_view);
        loadingProgress = findViewById(ViewIds.loading_progress);
        AppStateMonitor.getInstance().logExit(LOG_TAG, "Initialise views.");
    }

    /**
     * Posts the header update to the UI thread, so loader or background code can call it. Pass
     * loadImages as false to refresh only the text and icons and keep the images already shown.
     */
    public void loadHeaderValues(boolean loadImages) {
        runOnUiThread(() -> {
            AppStateMonitor.getInstance()
                    .logEntry(LOG_TAG, "Load header values");
            Drawable indicator =
                    CompatUtils.getDrawableCompat(GoProfile.this,
                            ViewUtils.getStarIconRes(starLevel));

            // Levels 18, 16 and 17 show the staff, moderator and global moderator labels. Every
            // other level, including the default -1, hides the label.
            if (starLevel == 18) {
                toggleSpecialStatusView(true, StringResources.star_staff);
            } else if (starLevel == 16) {
                toggleSpecialStatusView(true, StringResources.star_moderator);
            } else if (starLevel == 17) {
                toggleSpecialStatusView(true, StringResources.star_moderator_global);
            } else {
                toggleSpecialStatusView(false, 0);
            }

            // #profile image + background image.
            if (loadImages && ViewUtils.hasLength(profileImageId)) {
                ImageCacheManager.getInstance()
                        .setProfileImage(profileImageId, profilePic, 6);
                ImageCacheManager.getInstance()
                        .setProfileImage(profileImageId, backgroundProfilePicView, 4);
            }

            nameView.setText(displayName);
            nameView.setCompoundDrawablesWithIntrinsicBounds(indicator, null, null,
                    null);
            nameView.setCompoundDrawablePadding(5);

            statusView.setTextAndFormat(status, true, false, true, true,
                    EmoticonModel.getInstance());

            // Hands the current presence to the subclass with an empty message, so it can redraw
            // the presence label after the header changes.
            updateViewsWithPresence(presence, "");
            AppStateMonitor.getInstance().logExit(LOG_TAG, "Load header values");
        });
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStateMonitor.getInstance().logEntry(LOG_TAG, "On create.");
        // The theme is applied before super.onCreate, because a theme set after the window's views
        // are created would not affect them.
        ThemeUtils.applyTransparentTheme(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setElevation(0.0F);
        }

        // A fresh start animates the profile in and marks it as not loaded. A recreated activity
        // skips the animation and restores the flag, which defaults to true if the key is missing.
        if (savedInstanceState == null) {
            animate = true;
            profileLoaded = false;
        } else {
            animate = false;
            profileLoaded = savedInstanceState.getBoolean(EXTRA_PROFILE_LOADED, true);
        }

        AppStateMonitor.getInstance().logExit(LOG_TAG, "On create.");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_PROFILE_LOADED, profileLoaded);
    }

    @Override
    public abstract Loader<Cursor> onCreateLoader(int id, Bundle args);

    @Override
    public abstract void onLoadFinished(Loader<Cursor> loader, Cursor data);

    @Override
    public abstract void onLoaderReset(Loader<Cursor> loader);

    public abstract void loadProfileData();

    public abstract void updateProfile();

    public abstract void setViewValues(boolean animate);

    public abstract void updateViewsWithPresence(ContactItem.Presence presence, String message);

    /**
     * vip must be set before this is called. A non-VIP user sees the VIP promotion; anyone else
     * gets the verify dialog, opened with the current verified flag.
     */
    public void onVerifiedStatusClicked() {
        if (vip.isNotVip()) {
            VipManager.showPromotion(this, "vipOnProfileRef");
        } else {
            VerifyProfileActivityDialog.startVerifyProfileActivityDialog(this, null, null,
                    verified, false, true,
                    120);
        }
    }

    /**
     * textStringRes is used only when showing the label, so callers that hide it pass 0.
     */
    public void toggleSpecialStatusView(boolean showView, int textStringRes) {
        if (showView) {
            specialStatusView.setText(textStringRes);
            specialStatusView.setBackgroundResource(DrawableIds.profile_special_status_view_background);
            specialStatusView.setVisibility(View.VISIBLE);
        } else {
            specialStatusView.setVisibility(View.GONE);
        }
    }

    /**
     * A remote contact gets a VIP badge built from its star level and VIP status. Otherwise the
     * verified or not-verified icon is chosen from isVerified. In all three cases the image ends
     * up visible.
     */
    public void updateVerifiedState(VipStatus vipStatus, StarLevel starLevel,
                                    boolean initiatedFromRemoteContact, boolean isVerified) {
        if (initiatedFromRemoteContact) {
            Drawable vipBadge =
                    new VipStatusDrawable(this, starLevel, vipStatus, false,
                            true, 24.0F,
                            4.0F).getDrawable();
            verifiedImage.setImageDrawable(vipBadge);
        } else if (isVerified) {
            verifiedImage.setImageResource(DrawableIds.profile_verified);
        } else {
            verifiedImage.setImageResource(DrawableIds.profile_not_verified);
        }

        verifiedImage.setVisibility(View.VISIBLE);
    }
}
