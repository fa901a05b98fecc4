/*
 * Renders one pending friend request as a full profile page inside a single inflated layout, and
 * forwards the user's taps to a FriendProfileActionListener. A caller binds an item with bind,
 * which either resets every section through clear or runs bindInvitation's fixed sequence of setup
 * steps: toolbar, photo, overlay, about card, album, message and the accept and decline buttons.
 * Album images arrive later: setupAlbum registers the view with the shared ImageCacheManager, and
 * the album callbacks post their work to the view's thread, where they compare the incoming id
 * with localAlbumId before touching any view. The invitation, listener, album and localAlbumId
 * fields are the state shared between binding and those callbacks, and clear, setupAlbum and
 * onDetachedFromWindow reset them.
 */
package im.twogo.godroid.friends.invitations;

import app.contacts.EmoticonModel;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import ui.ViewVisibility;

import app.badge.VipStatusDrawable;

import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;

import app.invitations.FriendProfile;
import app.invitations.ProfileDetails;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.model.vip.VipStatus;

import app.profile.album.ProfileAlbum;

import friendrequest.FriendRequestItem;

import im.twogo.godroid.friends.invitations.FriendRequestsAdapter.FriendProfileActionListener;

import kotlin.ranges.RangesKt;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.db.Jid;
import app.db.StarLevel;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import views.EmoticonUpdatingTextView;
import views.ImageLoaderView;

/**
 * Displays friend request details in a scrollable layout resembling the profile view.
 */
public final class InvitationProfileView extends FrameLayout implements ProfileAlbumListener {

    /**
     * Each child view is resolved on its first getValue through findLazyView, so these
     * initializers run before the constructor has inflated anything without touching the view
     * tree; none of them may be read before the constructor has added the layout as child 0.
     */
    public final @NotNull Lazy<Toolbar> toolbar = findLazyView(ViewIds.profile_tool_bar);
    public final @NotNull Lazy<CardView> profileCard = findLazyView(ViewIds.profile_card);
    public final @NotNull Lazy<NestedScrollView> profileScrollView = findLazyView(ViewIds.profile_scroll_view);
    public final @NotNull Lazy<FrameLayout> profileImageSection = findLazyView(ViewIds.profile_image_section);
    public final @NotNull Lazy<ImageLoaderView> profileImage = findLazyView(ViewIds.profile_image);
    public final @NotNull Lazy<LinearLayout> overlayInfoContainer = findLazyView(ViewIds.overlay_info_container);
    public final @NotNull Lazy<View> onlineIndicator = findLazyView(ViewIds.online_indicator);
    public final @NotNull Lazy<TextView> overlayName = findLazyView(ViewIds.overlay_name);
    public final @NotNull Lazy<ImageView> overlayVerified = findLazyView(ViewIds.overlay_verified);
    public final @NotNull Lazy<ImageView> overlayStar = findLazyView(ViewIds.overlay_star);
    public final @NotNull Lazy<TextView> overlayGender = findLazyView(ViewIds.overlay_gender);
    public final @NotNull Lazy<LinearLayout> overlayLocationContainer = findLazyView(ViewIds.overlay_location_container);
    public final @NotNull Lazy<TextView> overlayLocation = findLazyView(ViewIds.overlay_location);
    public final @NotNull Lazy<LinearLayout> aboutSection = findLazyView(ViewIds.about_section);
    public final @NotNull Lazy<TextView> aboutHeader = findLazyView(ViewIds.about_header);
    public final @NotNull Lazy<CardView> infoCard = findLazyView(ViewIds.info_card);
    public final @NotNull Lazy<LinearLayout> infoCardContent = findLazyView(ViewIds.info_card_content);
    public final @NotNull Lazy<LinearLayout> starLevelSection = findLazyView(ViewIds.star_level_section);
    public final @NotNull Lazy<ImageView> starLevelIcon = findLazyView(ViewIds.star_level_icon);
    public final @NotNull Lazy<TextView> starLevelName = findLazyView(ViewIds.star_level_name);
    public final @NotNull Lazy<LinearLayout> albumSection = findLazyView(ViewIds.album_section);
    public final @NotNull Lazy<LinearLayout> albumImagesContainer = findLazyView(ViewIds.album_images_container);
    public final @NotNull Lazy<LinearLayout> messageSection = findLazyView(ViewIds.message_section);
    public final @NotNull Lazy<EmoticonUpdatingTextView> invitationMessage = findLazyView(ViewIds.profile_invitation_message);

    /**
     * The two floating buttons get the decline and accept handlers in setupActions, and the two
     * overlay images are shown by the constructor and set invisible by clear.
     */
    public final @NotNull Lazy<LinearLayout> footerLayout = findLazyView(ViewIds.footer_layout);
    public final @NotNull Lazy<FlexboxLayout> actionsContainer = findLazyView(ViewIds.profile_actions_container);
    public final @NotNull Lazy<FloatingActionButton> swipeLeftActionFab = findLazyView(ViewIds.swipe_left_action_fab);
    public final @NotNull Lazy<FloatingActionButton> swipeRightActionFab = findLazyView(ViewIds.swipe_right_action_fab);
    public final @NotNull Lazy<AppCompatImageView> leftOverlay = findLazyView(ViewIds.left_overlay);
    public final @NotNull Lazy<AppCompatImageView> rightOverlay = findLazyView(ViewIds.right_overlay);

    /**
     * State of the current binding, read later by addAlbumImage to build click handlers;
     * setupAlbum keeps invitation, listener and album only when the album is ready, and clear,
     * setupAlbum and onDetachedFromWindow set them to null.
     */
    public @Nullable FriendProfile invitation;
    public @Nullable FriendRequestsAdapter.FriendProfileActionListener listener;
    public @Nullable Jid album;
    /**
     * Id of the album whose images this view accepts; null means every album callback is ignored.
     * It is volatile so a write by setLocalAlbumId from another thread is visible to the posted
     * callbacks that read it.
     */
    public volatile @Nullable Integer localAlbumId;

    /**
     * The layout is inflated with attachToRoot false and then added explicitly, which makes it
     * child 0, the root that findLazyView searches. Both swipe overlays start shown here, while
     * clear later makes them invisible.
     */
    public InvitationProfileView(@NotNull Context context, @Nullable AttributeSet attrs, int styleRes) {
        super(context, attrs, styleRes);

        LayoutInflater inflater = LayoutInflater.from(context);
        View layoutView = inflater.inflate(
            LayoutIds.roster_friend_request_item_view,
            this,
            false
        );

        addView(layoutView);

        ViewVisibility.show(getLeftOverlayView());
        ViewVisibility.show(getRightOverlayView());
    }

    /**
     * A null item resets the view through clear instead of binding it, so a reused view never
     * keeps an earlier request's content.
     */
    public void bind(@Nullable FriendRequestItem item, @NotNull FriendProfileActionListener listener, int identityId) {
        if (item == null) {
            clear();
            return;
        }
        bindInvitation(item, listener, identityId);
    }

    /**
     * Returns every section to an empty state so a reused view shows nothing from a previous
     * request: texts and images are blanked, info rows and album images removed, the message
     * disabled, and the footer and actions hidden.
     */
    public void clear() {
        ViewVisibility.hide(getToolbar());
        getToolbar().setTitle(null);
        getToolbar().getMenu().clear();

        getProfileImageView().setImageResource(DrawableIds.genderless_avatar_large);

        ViewVisibility.hide(getOnlineIndicator());
        getOverlayNameView().setText(null);
        ViewVisibility.hide(getOverlayVerifiedView());
        getOverlayStarView().setImageDrawable(null);
        getOverlayGenderView().setText(null);
        ViewVisibility.hide(getOverlayLocationContainer());
        getOverlayLocationView().setText(null);

        getAboutHeaderView().setText(null);
        getInfoCardContent().removeAllViews();

        ViewVisibility.hide(getStarLevelSection());

        // Detach from album updates and drop the references from the previous binding.
        ImageCacheManager.getInstance().removeAlbumListener(this);
        album = null;
        invitation = null;
        listener = null;
        // With localAlbumId null, any album callback still queued for the previous binding returns
        // without changing the views.
        localAlbumId = null;

        ViewVisibility.hide(getAlbumSection());
        getAlbumImagesContainer().removeAllViews();

        ViewVisibility.hide(getMessageSection());
        getInvitationMessageView().setText(null);
        getInvitationMessageView().setEnabled(false);

        ViewVisibility.hide(getFooterView());
        ViewVisibility.hide(getActionsContainer());
        ViewVisibility.invisible(getLeftOverlayView());
        ViewVisibility.invisible(getRightOverlayView());
    }

    /**
     * Order matters: setupAlbum stores the profile and listener that addAlbumImage later reads for
     * its click handlers, and the scroll reset runs last so a reused view opens at the top after
     * its content has been rebuilt.
     */
    public void bindInvitation(@NotNull FriendRequestItem item, @NotNull FriendProfileActionListener listener, int identityId) {
        FriendProfile profile = item.getProfile();
        ProfileDetails details = profile.getDetails();
        ProfileAlbum albumSummary = profile.getAlbum();

        setupToolbar(details, profile, listener);
        setupProfileImage(details, profile, listener);
        setupOverlayInfo(details);
        setupAboutSection(details);
        setupStarLevelSection(details.getStarLevel());
        setupAlbum(albumSummary, details, profile, listener);
        setupInvitationMessage(details);
        setupActions(profile, listener);

        getProfileScrollView().scrollTo(0, 0);
    }

    public void setupToolbar(@NotNull ProfileDetails details, @NotNull FriendProfile profile, @NotNull FriendProfileActionListener listener) {
        ViewVisibility.show(getToolbar());
        getToolbar().setTitle(details.getName());
        // Clearing before inflating keeps a rebound view from collecting a second copy of the menu
        // items.
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(MenuIds.invite_menu);
        // Only the report item is consumed by returning true; any other item id returns false and
        // is left unhandled here.
        getToolbar().setOnMenuItemClickListener(item -> {
            if (item.getItemId() == ViewIds.action_report) {
                listener.onReportClicked(profile);
                return true;
            }
            return false;
        });
        getToolbar().setNavigationIcon(DrawableIds.ic_arrow_back_24px);
        getToolbar().setNavigationOnClickListener(v -> {
            listener.onClose();
        });
    }

    /**
     * A photo URL with text is handed to the image cache for loading; otherwise the large
     * genderless avatar is shown. Tapping the photo reports the bound profile to the listener.
     */
    public void setupProfileImage(@NotNull ProfileDetails details, @NotNull FriendProfile profile, @NotNull FriendProfileActionListener listener) {
        if (ViewUtils.hasText(details.getPhotoUrl())) {
            String photoUrl = details.getPhotoUrl();
            // hasText already guards this branch; the check narrows the nullable getter result and
            // throws IllegalArgumentException if it is null anyway.
            if (photoUrl == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            ImageCacheManager.getInstance().setProfileImage(photoUrl, getProfileImageView(), 1);
        } else {
            getProfileImageView().setImageResource(DrawableIds.genderless_avatar_large);
        }

        getProfileImageView().setOnClickListener(v -> {
            listener.onProfileClicked(profile);
        });
    }

    /**
     * Fills the text laid over the photo; the online indicator is shown for every bound profile,
     * whatever the details say.
     */
    private void setupOverlayInfo(@NotNull ProfileDetails details) {
        // Online indicator
        ViewVisibility.show(getOnlineIndicator());

        // Name with age
        final String nameText;
        // An age of zero or below is left out: a name with age 25 becomes "name, 25", while age 0
        // shows the name alone.
        if (details.getAge() > 0) {
            nameText = details.getName() + ", " + details.getAge();
        } else {
            nameText = details.getName();
        }
        getOverlayNameView().setText(nameText);

        // Verified / Star status
        setupOverlayVerified(
            details.getVipStatus(),
            details.getStarLevel(),
            details.isVerified()
        );

        // Star level icon
        Drawable starDrawable = androidx.core.content.ContextCompat.getDrawable(getContext(), details.getStarLevel().getIconResId());
        getOverlayStarView().setImageDrawable(starDrawable);

        // Gender
        if (ViewUtils.hasText(details.getGender())) {
            getOverlayGenderView().setText(details.getGender());
            ViewVisibility.show(getOverlayGenderView());
        } else {
            ViewVisibility.hide(getOverlayGenderView());
        }

        // Location
        if (ViewUtils.hasText(details.getLocation())) {
            // Only the location container is toggled; the text view inside it is simply refilled.
            getOverlayLocationView().setText(details.getLocation());
            ViewVisibility.show(getOverlayLocationContainer());
        } else {
            ViewVisibility.hide(getOverlayLocationContainer());
        }
    }

    /**
     * Builds the info card as a sequence of optional rows followed by the star row. hasAny records
     * whether a row is already present, so a divider goes only between rows: with gender and
     * location set but no age, relationship or looking-for, the card holds gender, divider,
     * location, divider, star level.
     */
    private void setupAboutSection(@NotNull ProfileDetails details) {
        // About header
        getAboutHeaderView().setText(getContext().getString(StringResources.profile_about_header, details.getName()));

        // Clear existing rows
        getInfoCardContent().removeAllViews();

        // Build info rows
        boolean hasAny = false;

        // Gender
        if (ViewUtils.hasText(details.getGender())) {
            addInfoRow(
                AttrIds.validatorAvatar,
                getContext().getString(StringResources.profile_gender_headline),
                Objects.requireNonNull(details.getGender())
            );
            hasAny = true;
        }

        // Age
        if (details.getAge() > 0) {
            if (hasAny) addInfoDivider();
            addInfoRow(
                AttrIds.validatorBirthday,
                getContext().getString(StringResources.profile_age_headline),
                details.getAge() + " " + getContext().getString(StringResources.profile_years_old)
            );
            hasAny = true;
        }

        // Location
        if (ViewUtils.hasText(details.getLocation())) {
            if (hasAny) addInfoDivider();
            addInfoRow(
                AttrIds.validatorLocation,
                getContext().getString(StringResources.profile_location_headline),
                Objects.requireNonNull(details.getLocation())
            );
            hasAny = true;
        }

        // Relationship status
        final String relationshipText = getRelationshipText(details.getRelationshipStatus());
        // The row appears only for a status that maps to text and is not zero.
        if (relationshipText != null && details.getRelationshipStatus() != 0) {
            if (hasAny) addInfoDivider();
            addInfoRow(
                AttrIds.validatorRelationship,
                getContext().getString(StringResources.profile_relationship_status_headline),
                relationshipText
            );
            hasAny = true;
        }

        // Looking for
        final String lookingForText = getLookingForText(details.getLookingFor());
        if (lookingForText != null && details.getLookingFor() != 0) {
            if (hasAny) addInfoDivider();
            addInfoRow(
                AttrIds.validatorLookingFor,
                getContext().getString(StringResources.profile_looking_for_status_headline),
                lookingForText
            );
            hasAny = true;
        }

        // Star level row at the end
        if (hasAny) addInfoDivider();
        // The star row is added whether or not any other row exists, so the card is never empty
        // and the about section is shown on every bind.
        addStarLevelRow(details.getStarLevel());

        ViewVisibility.show(getAboutSection());
    }

    /**
     * Inflates one label and value row and appends it to the info card; attrIcon is a theme
     * attribute resolved through ThemeUtils, and the icon is tinted with the theme's colorPrimary.
     */
    public void addInfoRow(int attrIcon, @NotNull String label, @NotNull String value) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = inflater.inflate(LayoutIds.profile_card_info_row, getInfoCardContent(), false);

        ImageView icon = (ImageView) row.findViewById(ViewIds.info_row_icon);
        TextView labelView = (TextView) row.findViewById(ViewIds.info_row_label);
        TextView valueView = (TextView) row.findViewById(ViewIds.info_row_value);

        icon.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), attrIcon));
        icon.setColorFilter(ThemeUtils.resolveAttr(getContext(), AttrIds.colorPrimary));
        labelView.setText(label);
        valueView.setText(value);

        getInfoCardContent().addView(row);
    }

    /**
     * The divider is appended at the current end of the card, so the call order alone decides
     * where it sits.
     */
    public void addInfoDivider() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View divider = inflater.inflate(LayoutIds.profile_card_info_row_divider, getInfoCardContent(), false);
        getInfoCardContent().addView(divider);
    }

    /**
     * Uses the same row layout as addInfoRow, but the icon comes from the star level's own
     * drawable resource and is not tinted.
     */
    public void addStarLevelRow(@NotNull StarLevel starLevel) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View row = inflater.inflate(LayoutIds.profile_card_info_row, getInfoCardContent(), false);

        ImageView icon = (ImageView) row.findViewById(ViewIds.info_row_icon);
        TextView labelView = (TextView) row.findViewById(ViewIds.info_row_label);
        TextView valueView = (TextView) row.findViewById(ViewIds.info_row_value);

        icon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(getContext(), starLevel.getIconResId()));
        labelView.setText(getContext().getString(StringResources.profile_star_headline));

        String[] starLevelNames = getResources().getStringArray(ArrayIds.star_level_names);
        // The level value is clamped into the bounds of the names array: with five names, a value
        // of 7 shows the fifth name and -1 shows the first.
        int starValue = RangesKt.coerceIn(starLevel.getValue(), 0, starLevelNames.length - 1);
        valueView.setText(starLevelNames[starValue]);

        getInfoCardContent().addView(row);
    }

    /**
     * Values 1 to 3 index the resource array directly, so entry 0 is never returned here;
     * getOrNull yields null if the array is shorter than the value. Value 2 gives the third entry,
     * while 0 or 4 gives null.
     */
    public @Nullable String getLookingForText(int value) {
        switch (value) {
            case 1:
            case 2:
            case 3:
                String[] lookingForArray = getResources().getStringArray(ArrayIds.profile_looking_for_array);
                return ArraysKt.getOrNull(lookingForArray, value);
            default:
                return null;
        }
    }

    /**
     * Same mapping for values 1 to 5: value 5 reads index 5, the sixth entry, or null if the array
     * has fewer entries.
     */
    public @Nullable String getRelationshipText(int value) {
        switch (value) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                String[] relationshipArray = getResources().getStringArray(ArrayIds.profile_relationship_array);
                return ArraysKt.getOrNull(relationshipArray, value);
            default:
                return null;
        }
    }

    /**
     * The separate star section stays hidden whatever the level; the level appears as the last
     * info row and as the overlay star instead.
     */
    private void setupStarLevelSection(@NotNull StarLevel starLevel) {
        ViewVisibility.hide(getStarLevelSection());
    }

    /**
     * The section is shown only when the profile has an album summary and the cache reports the
     * album for this jid as ready; then the profile, listener and jid are kept and the view
     * registers for album updates. In the other two cases the stored state is nulled and the
     * section hidden.
     */
    public void setupAlbum(@Nullable ProfileAlbum albumSummary, @NotNull ProfileDetails details, @NotNull FriendProfile profile, @NotNull FriendProfileActionListener listener) {
        // Detach any previous album listener.
        ImageCacheManager.getInstance().removeAlbumListener(this);

        getAlbumImagesContainer().removeAllViews();
        // Reset so that results for a previous album are ignored until setLocalAlbumId supplies
        // the new id.
        localAlbumId = null;

        if (albumSummary == null) {
            album = null;
            invitation = null;
            this.listener = null;
            ViewVisibility.hide(getAlbumSection());
            return;
        }

        Jid jid = details.getJid();

        if (ImageCacheManager.getInstance().isAlbumReady(jid)) {
            album = jid;
            invitation = profile;
            this.listener = listener;
            ViewVisibility.show(getAlbumSection());
            ImageCacheManager.getInstance().registerAlbumListener(jid, this);
        } else {
            album = null;
            invitation = null;
            this.listener = null;
            ViewVisibility.hide(getAlbumSection());
        }
    }

    /**
     * index is 1-based and shown against totalCount in the badge; showProfileAlbum passes 1
     * through the number of selected images.
     */
    public void addAlbumImage(@NotNull ProfileAlbumImageState image, int index, int totalCount) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View itemView = inflater.inflate(LayoutIds.profile_album_image_full_item, getAlbumImagesContainer(), false);

        ImageLoaderView imageView = (ImageLoaderView) itemView.findViewById(ViewIds.album_image);
        TextView indexBadge = (TextView) itemView.findViewById(ViewIds.album_index_badge);

        // Set index badge (e.g. "1/4")
        indexBadge.setText(index + "/" + totalCount);

        // Set 4:3 aspect ratio
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer arithmetic: a screen 1080 pixels wide gives an image 810 pixels high.
        int imageHeight = screenWidth * 3 / 4; // 4:3 aspect ratio

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = imageHeight;
        imageView.setLayoutParams(params);

        // Load the image
        if (image.isSelected) {
            // Only images marked selected are loaded into the view.
            ImageCacheManager.getInstance().setAlbumImage(image, imageView, 1);
        }

        // The fields are copied into locals so the handler keeps this binding's profile and
        // listener even after clear or detach nulls the fields; if either is null, the image gets
        // no click handler.
        FriendProfile profileSnapshot = invitation;
        FriendProfileActionListener listenerSnapshot = listener;
        if (profileSnapshot != null && listenerSnapshot != null) {
            imageView.setOnClickListener(v -> {
                listenerSnapshot.onAlbumImageClicked(profileSnapshot, image);
            });
        }

        getAlbumImagesContainer().addView(itemView);
    }

    @Override
    public void onImageDeletionFailed(int albumId, int imageId) {
        // Currently not handling deletion in the invitation view
    }

    @Override
    public void onImageSavedToPublicStorage(int albumId, int imageId, boolean alreadyExists) {
        // Currently not handling save to storage in the invitation view
    }

    @Override
    public void hideProfileAlbum(int albumId) {
        // The work is posted to the view's thread; a null localAlbumId or an id that differs from
        // it means the callback does not belong to the current binding, and it is ignored.
        post(() -> {
            final Integer localId = localAlbumId;
            if (localId == null || albumId != localId) {
                return;
            }

            getAlbumImagesContainer().removeAllViews();
            ViewVisibility.hide(getAlbumSection());
        });
    }

    @Override
    public void setLocalAlbumId(int albumId) {
        // This is the id both posted album callbacks compare against before changing any view.
        localAlbumId = albumId;
    }

    @Override
    public void showProfileAlbum(int albumId, int maxSize, @NotNull List<ProfileAlbumImageState> images) {
        // Keeps only selected images and numbers them from 1 in list order: of five images with
        // the second, third and fifth selected, the badges read 1/3, 2/3 and 3/3. With no selected
        // image the section is hidden.
        post(() -> {
            final Integer localId = localAlbumId;
            if (localId == null || albumId != localId) {
                return;
            }
            // Existing images are removed first so a repeated callback replaces the set rather
            // than appending to it.
            getAlbumImagesContainer().removeAllViews();

            Collection<ProfileAlbumImageState> selectedImages = new ArrayList<>();
            for (ProfileAlbumImageState image : images) {
                if (image.isSelected) {
                    selectedImages.add(image);
                }
            }
            List<? extends ProfileAlbumImageState> imageStateList = CollectionsKt.toList(selectedImages);

            // Check if we have any selected images to show
            if (imageStateList.isEmpty()) {
                ViewVisibility.hide(getAlbumSection());
                return;
            }

            ViewVisibility.show(getAlbumSection());

            // Add all selected images
            int indexCounter = 0;
            int count = imageStateList.size();
            for (ProfileAlbumImageState image : imageStateList) {
                indexCounter++;
                addAlbumImage(image, indexCounter, count);
            }
        });
    }

    /**
     * The left button declines and the right button accepts; each handler captures this binding's
     * profile and listener.
     */
    public void setupActions(@NotNull FriendProfile profile, @NotNull FriendProfileActionListener listener) {
        ViewVisibility.show(getFooterView());
        ViewVisibility.show(getActionsContainer());

        getLeftActionButton().setOnClickListener(view -> {
            listener.onDeclineClicked(profile);
        });
        getRightActionButton().setOnClickListener(view -> {
            listener.onAcceptClicked(profile);
        });
    }

    /**
     * VIP status takes precedence: any VIP level shows a VipStatusDrawable built from the star
     * level and status; otherwise the plain verified badge appears only for verified profiles, and
     * with neither the icon is hidden.
     */
    public void setupOverlayVerified(@NotNull VipStatus status, @NotNull StarLevel starLevel, boolean verified) {
        if (status.isAnyVip()) {
            getOverlayVerifiedView().setImageDrawable(
                new VipStatusDrawable(getContext(), starLevel, status, false, true, 22f, 4f).getDrawable()
            );
            ViewVisibility.show(getOverlayVerifiedView());
        } else if (verified) {
            getOverlayVerifiedView().setImageResource(DrawableIds.profile_verified);
            ViewVisibility.show(getOverlayVerifiedView());
        } else {
            ViewVisibility.hide(getOverlayVerifiedView());
        }
    }

    /**
     * A message with text is formatted with the shared emoticon model; without text, the view is
     * blanked and both it and its section hidden, so an earlier message cannot remain.
     */
    private void setupInvitationMessage(@NotNull ProfileDetails details) {
        if (ViewUtils.hasText(details.getMessage())) {
            getInvitationMessageView().setTextAndFormat(
                details.getMessage(),
                true,
                false,
                false,
                false,
                EmoticonModel.getInstance()
            );

            ViewVisibility.show(getInvitationMessageView());
            ViewVisibility.show(getMessageSection());
        } else {
            getInvitationMessageView().setText(null);
            ViewVisibility.hide(getInvitationMessageView());
            ViewVisibility.hide(getMessageSection());
        }
    }

    /**
     * Unregisters from album updates and drops the binding state, as clear does, so callbacks
     * already posted for this view find a null localAlbumId and return.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ImageCacheManager.getInstance().removeAlbumListener(this);
        album = null;
        invitation = null;
        listener = null;
        localAlbumId = null;
    }


    /**
     * Each accessor triggers the lazy lookup of its view on the first call and returns the cached
     * instance after that.
     */
    private @NotNull TextView getAboutHeaderView() {
        return aboutHeader.getValue();
    }

    private @NotNull LinearLayout getAboutSection() {
        return aboutSection.getValue();
    }

    private @NotNull FlexboxLayout getActionsContainer() {
        return actionsContainer.getValue();
    }

    private @NotNull LinearLayout getAlbumImagesContainer() {
        return albumImagesContainer.getValue();
    }

    private @NotNull LinearLayout getAlbumSection() {
        return albumSection.getValue();
    }

    private @NotNull LinearLayout getFooterView() {
        return footerLayout.getValue();
    }

    private @NotNull CardView getInfoCard() {
        return infoCard.getValue();
    }

    private @NotNull LinearLayout getInfoCardContent() {
        return infoCardContent.getValue();
    }

    private @NotNull EmoticonUpdatingTextView getInvitationMessageView() {
        return invitationMessage.getValue();
    }

    private @NotNull FloatingActionButton getLeftActionButton() {
        return swipeLeftActionFab.getValue();
    }

    private @NotNull AppCompatImageView getLeftOverlayView() {
        return leftOverlay.getValue();
    }

    private @NotNull LinearLayout getMessageSection() {
        return messageSection.getValue();
    }

    private @NotNull View getOnlineIndicator() {
        return onlineIndicator.getValue();
    }

    private @NotNull TextView getOverlayGenderView() {
        return overlayGender.getValue();
    }

    private @NotNull LinearLayout getOverlayInfoContainer() {
        return overlayInfoContainer.getValue();
    }

    private @NotNull LinearLayout getOverlayLocationContainer() {
        return overlayLocationContainer.getValue();
    }

    private @NotNull TextView getOverlayLocationView() {
        return overlayLocation.getValue();
    }

    private @NotNull TextView getOverlayNameView() {
        return overlayName.getValue();
    }

    private @NotNull ImageView getOverlayStarView() {
        return overlayStar.getValue();
    }

    private @NotNull ImageView getOverlayVerifiedView() {
        return overlayVerified.getValue();
    }

    private @NotNull CardView getProfileCard() {
        return profileCard.getValue();
    }

    private @NotNull FrameLayout getProfileImageSection() {
        return profileImageSection.getValue();
    }

    /**
     * Target of the image cache in setupProfileImage, and of the avatar fallback used there and in
     * clear.
     */
    private @NotNull ImageLoaderView getProfileImageView() {
        return profileImage.getValue();
    }

    private @NotNull NestedScrollView getProfileScrollView() {
        return profileScrollView.getValue();
    }

    private @NotNull FloatingActionButton getRightActionButton() {
        return swipeRightActionFab.getValue();
    }

    private @NotNull AppCompatImageView getRightOverlayView() {
        return rightOverlay.getValue();
    }

    private @NotNull ImageView getStarLevelIcon() {
        return starLevelIcon.getValue();
    }

    private @NotNull TextView getStarLevelName() {
        return starLevelName.getValue();
    }

    private @NotNull LinearLayout getStarLevelSection() {
        return starLevelSection.getValue();
    }

    /**
     * Shown with a title and menu only while a request is bound; clear hides it and empties the
     * menu.
     */
    private @NotNull Toolbar getToolbar() {
        return toolbar.getValue();
    }

    // Views are looked up lazily inside the inflated layout, the first child of this view.
    private @NotNull <T extends View> Lazy<T> findLazyView(int viewId) {
        // LazyKt.lazy defaults to synchronized initialization, so each lookup runs once and its
        // result is cached for later reads.
        return LazyKt.lazy(() -> getChildAt(0).findViewById(viewId));
    }

}
