/*
 * Shows one room member invitation as a scrollable profile card: a toolbar with report and mute
 * actions, the profile image with a name overlay, an about card of info rows, an optional album of
 * selected images, the invitation message and two footer action buttons. The constructor inflates
 * a single layout as this frame's only child, and every field view is found lazily inside that
 * child. bind is the entry point: it fills each section in a fixed order and then scrolls to the
 * top, so a reused view does not keep the previous item's scroll position. Album display happens
 * in two steps. bindAlbum registers this view as a ProfileAlbumListener and stores the key,
 * invitation and listener; setLocalAlbumId records the album id that later showProfileAlbum or
 * hideProfileAlbum calls must match. Detaching from the window unregisters the view and clears all
 * of that shared state.
 */
package im.twogo.godroid.rooms.invitations;

import app.contacts.EmoticonModel;
import app.contacts.RoomInvite;

import androidx.core.view.ViewGroupKt;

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

import kotlin.jvm.internal.DefaultConstructorMarker;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chat.room.RoomUserKey;

import kotlin.ranges.RangesKt;


import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.model.vip.VipStatus;

import app.db.ViewUtils;
import app.db.StarLevel;
import app.db.ThemeUtils;

import androidx.core.content.ContextCompat;

import app.rennefen.RenneFenAlbum;

import chat.invitations.RoomMemberInvitation;

import rooms.invitations.RoomMemberInvitationItem;

import views.EmoticonUpdatingTextView;
import views.ImageLoaderView;

/**
 * Implements ProfileAlbumListener so ImageCacheManager can deliver album callbacks to this card.
 * The callbacks that change views pass their work to post, so those changes run from the view's UI
 * message queue.
 */
public final class RoomMemberInvitationView extends FrameLayout implements ProfileAlbumListener {

    /**
     * Album id that show and hide callbacks must match. Null means no id has been set, so those
     * callbacks are ignored. It is volatile so a write from any thread is visible to the posted
     * runnables that read it.
     */
    public volatile Integer localAlbumId;
    /**
     * Set only when bindAlbum finds the room album ready. It is cleared in every other case and on
     * detach.
     */
    public RoomUserKey albumKey;
    /**
     * Kept only so that album image clicks built later in addAlbumImage can report the invitation.
     * It is null whenever no ready album is bound.
     */
    public RoomMemberInvitation boundInvitation;
    /**
     * Click target for album images, held under the same rules as boundInvitation.
     */
    public RoomMemberInvitationAdapter.ProfileTappedListener listener;

    /**
     * Each Lazy looks up its view on the first getValue call. The lookup searches the inflated
     * child, so none of these may be read before the constructor's addView has run.
     */
    public final Lazy toolbar = lazyFindView(ViewIds.profile_tool_bar);
    public final Lazy profileCard = lazyFindView(ViewIds.profile_card);
    public final Lazy profileScrollView = lazyFindView(ViewIds.profile_scroll_view);
    public final Lazy profileImageSection = lazyFindView(ViewIds.profile_image_section);
    public final Lazy profileImage = lazyFindView(ViewIds.profile_image);
    public final Lazy overlayInfoContainer = lazyFindView(ViewIds.overlay_info_container);
    public final Lazy onlineIndicator = lazyFindView(ViewIds.online_indicator);
    public final Lazy overlayName = lazyFindView(ViewIds.overlay_name);
    public final Lazy overlayVerified = lazyFindView(ViewIds.overlay_verified);
    public final Lazy overlayStar = lazyFindView(ViewIds.overlay_star);
    public final Lazy overlayGender = lazyFindView(ViewIds.overlay_gender);
    public final Lazy overlayLocationContainer = lazyFindView(ViewIds.overlay_location_container);
    public final Lazy overlayLocation = lazyFindView(ViewIds.overlay_location);
    public final Lazy aboutSection = lazyFindView(ViewIds.about_section);
    public final Lazy aboutHeader = lazyFindView(ViewIds.about_header);
    public final Lazy infoCard = lazyFindView(ViewIds.info_card);
    public final Lazy infoCardContent = lazyFindView(ViewIds.info_card_content);
    public final Lazy starLevelSection = lazyFindView(ViewIds.star_level_section);
    public final Lazy starLevelIcon = lazyFindView(ViewIds.star_level_icon);
    public final Lazy starLevelName = lazyFindView(ViewIds.star_level_name);
    public final Lazy albumSection = lazyFindView(ViewIds.album_section);
    public final Lazy albumImagesContainer = lazyFindView(ViewIds.album_images_container);
    public final Lazy messageSection = lazyFindView(ViewIds.message_section);
    public final Lazy invitationMessage = lazyFindView(ViewIds.profile_invitation_message);
    public final Lazy footerLayout = lazyFindView(ViewIds.footer_layout);
    public final Lazy actionsContainer = lazyFindView(ViewIds.profile_actions_container);
    public final Lazy leftActionButton = lazyFindView(ViewIds.swipe_left_action_fab);
    public final Lazy rightActionButton = lazyFindView(ViewIds.swipe_right_action_fab);
    public final Lazy leftOverlay = lazyFindView(ViewIds.left_overlay);
    public final Lazy rightOverlay = lazyFindView(ViewIds.right_overlay);

    // Default-argument entry point: bit 2 defaults attrs to null, bit 4 defaults defStyleAttr to 0.
    public RoomMemberInvitationView(
            Context context,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            DefaultConstructorMarker marker
    ) {
        // Each flag bit picks a default. For example, defStyleRes 6 has both bits set and leads to
        // this(context, null, 0), while 0 passes attrs and defStyleAttr through unchanged. The
        // marker argument is not used.
        this(
                context,
                (defStyleRes & 2) != 0 ? null : attrs,
                (defStyleRes & 4) != 0 ? 0 : defStyleAttr
        );
    }

    public RoomMemberInvitationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The layout is inflated without attaching and then added explicitly, which makes it child
        // index 0, the child that lazyFindView searches.
        addView(LayoutInflater.from(context)
                .inflate(LayoutIds.room_member_invitation_item_view, this, false));
        // Both swipe overlays are shown once here, and bind never changes them.
        ViewVisibility.show(getLeftOverlayView());
        ViewVisibility.show(getRightOverlayView());
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering stops the cache from calling into a detached view. Clearing localAlbumId
        // also makes any runnable that is already posted fail its id check and do nothing.
        ImageCacheManager.getInstance().removeAlbumListener(this);
        this.albumKey = null;
        this.boundInvitation = null;
        this.listener = null;
        this.localAlbumId = null;
    }

    /**
     * The sections are filled in this order. bindAlbum unregisters the previous album listener
     * before it registers a new one, so a recycled view does not receive the old item's album
     * callbacks.
     */
    public final void bind(
            RoomMemberInvitationItem item,
            RoomMemberInvitationAdapter.ProfileTappedListener listener,
            final int position
    ) {
        // The item wraps the invitation, and the invitation's RoomInvite holds the display fields
        // used by most of the setup methods.
        RoomMemberInvitation roomMemberInvitation = item.getProfile();
        RoomInvite roomInvite = roomMemberInvitation.getProfile();
        RenneFenAlbum album = roomMemberInvitation.getAlbum();
        this.bindToolbar(roomInvite, roomMemberInvitation, listener, position);
        this.bindProfileImage(roomInvite, roomMemberInvitation, listener);
        this.setupOverlayInfo(roomInvite);
        this.setupAboutSection(roomInvite);
        this.setupStarLevelSection(roomInvite.starLevel);
        this.bindAlbum(album, roomMemberInvitation, listener);
        this.setupInvitationMessage(roomInvite);
        this.bindFooterActions(roomMemberInvitation, listener);
        // Resets the scroll so a recycled card opens at the top.
        this.getProfileScrollView().scrollTo(0, 0);
    }

    /**
     * Badge priority: any VIP status wins and uses a VipStatusDrawable built from the star level
     * and VIP status. Otherwise a verified user gets the fixed verified icon, and everyone else
     * gets no badge.
     */
    private final void setupVerifiedBadge(VipStatus vip, StarLevel starLevel, boolean isVerified) {
        if (vip.isAnyVip()) {
            ImageView verifiedView = this.getOverlayVerifiedView();
            Context context = this.getContext();
            VipStatusDrawable vipDrawable = new VipStatusDrawable(context, starLevel, vip, false, true, 22F, 4F);
            verifiedView.setImageDrawable(vipDrawable.getDrawable());
            ViewVisibility.show(this.getOverlayVerifiedView());
        } else if (isVerified) {
            this.getOverlayVerifiedView().setImageResource(DrawableIds.profile_verified);
            ViewVisibility.show(this.getOverlayVerifiedView());
        } else {
            ViewVisibility.hide(this.getOverlayVerifiedView());
        }

    }

    private final void setupOverlayInfo(RoomInvite profile) {
        // The online indicator is shown for every bound profile, with no condition.
        ViewVisibility.show(this.getOnlineIndicator());
        // The age is appended only when present. For example, nick "abc" with age "25" shows "abc,
        // 25", while an empty age shows "abc".
        String nameText = ViewUtils.isEmpty(profile.age) ? profile.nick.toString() : profile.nick + ", " + profile.age;
        this.getOverlayNameView().setText(nameText);
        this.setupVerifiedBadge(profile.vip, profile.starLevel, profile.isVerified);
        // The overlay star icon always follows the profile's star level icon resource.
        Drawable starDrawable = ContextCompat.getDrawable(this.getContext(), profile.starLevel.getIconResId());
        this.getOverlayStarView().setImageDrawable(starDrawable);
        // Gender text is set only when it has text, and the view is hidden otherwise so a recycled
        // card does not show the previous text.
        if (ViewUtils.hasText(profile.gender)) {
            this.getOverlayGenderView().setText(profile.gender);
            ViewVisibility.show(this.getOverlayGenderView());
        } else {
            ViewVisibility.hide(this.getOverlayGenderView());
        }

        // When there is no location text, the whole location container is hidden, not only the
        // text view.
        if (ViewUtils.hasText(profile.location)) {
            this.getOverlayLocationView().setText(profile.location);
            ViewVisibility.show(this.getOverlayLocationContainer());
        } else {
            ViewVisibility.hide(this.getOverlayLocationContainer());
        }

    }

    /**
     * The separate star section is always hidden. The star level appears instead as the last row
     * of the about card, through addStarLevelRow.
     */
    private final void setupStarLevelSection(StarLevel starLevel) {
        ViewVisibility.hide(this.getStarLevelSection());
    }

    /**
     * Builds the about card from scratch. Optional rows come in a fixed order (gender, age,
     * location, relationship, looking for), each preceded by a divider unless it is the first row.
     * One more divider precedes the star row, which is always added last. For example, a profile
     * with only age and location produces age, divider, location, divider, star. A profile with no
     * optional rows produces the star row alone.
     */
    private final void setupAboutSection(RoomInvite profile) {
        this.getAboutHeaderView().setText(this.getContext().getString(StringResources.profile_about_header, profile.nick));
        // The old rows are removed first so that rebinding does not append to them.
        this.getInfoCardContent().removeAllViews();
        int rowCount = 0;
        if (ViewUtils.hasText(profile.gender)) {
            int iconAttr = AttrIds.validatorAvatar;
            String label = this.getContext().getString(StringResources.profile_gender_headline);
            this.addInfoRow(iconAttr, label, profile.gender);
            ++rowCount;
        }

        if (ViewUtils.hasText(profile.age)) {
            if (rowCount > 0) {
                this.addInfoDivider();
            }

            int iconAttr = AttrIds.validatorBirthday;
            String label = this.getContext().getString(StringResources.profile_age_headline);
            // The value joins the age and the localized years-old suffix with a space.
            this.addInfoRow(iconAttr, label, profile.age + " " + this.getContext().getString(StringResources.profile_years_old));
            ++rowCount;
        }

        if (ViewUtils.hasText(profile.location)) {
            if (rowCount > 0) {
                this.addInfoDivider();
            }

            int iconAttr = AttrIds.validatorLocation;
            String label = this.getContext().getString(StringResources.profile_location_headline);
            this.addInfoRow(iconAttr, label, profile.location);
            ++rowCount;
        }

        String relationship = this.relationshipText(profile.relationShipStatus);
        // The relationship row is added only when relationshipText resolves a label for the
        // status.
        if (relationship != null && profile.relationShipStatus != 0) {
            if (rowCount > 0) {
                this.addInfoDivider();
            }

            int iconAttr = AttrIds.validatorRelationship;
            String label = this.getContext().getString(StringResources.profile_relationship_status_headline);
            this.addInfoRow(iconAttr, label, relationship);
            ++rowCount;
        }

        String lookingFor = this.lookingForText(profile.lookingForStatus);
        // Follows the same rule as the relationship row, using lookingForText.
        if (lookingFor != null && profile.lookingForStatus != 0) {
            if (rowCount > 0) {
                this.addInfoDivider();
            }

            int iconAttr = AttrIds.validatorLookingFor;
            String label = this.getContext().getString(StringResources.profile_looking_for_status_headline);
            this.addInfoRow(iconAttr, label, lookingFor);
            ++rowCount;
        }

        // Separates the last optional row from the star row. With rowCount 0 no divider is added,
        // so the star row sits alone.
        if (rowCount > 0) {
            this.addInfoDivider();
        }

        this.addStarLevelRow(profile.starLevel);
        ViewVisibility.show(this.getAboutSection());
    }

    /**
     * Inflates one row into the info card without attaching it and then appends it. The icon comes
     * from a theme attribute and is tinted with the theme's colorPrimary.
     */
    private final void addInfoRow(int iconAttr, String label, String value) {
        View itemView = LayoutInflater.from(this.getContext())
                .inflate(LayoutIds.profile_card_info_row, this.getInfoCardContent(), false);
        ImageView icon = (ImageView) itemView.findViewById(ViewIds.info_row_icon);
        TextView labelView = (TextView) itemView.findViewById(ViewIds.info_row_label);
        TextView valueView = (TextView) itemView.findViewById(ViewIds.info_row_value);
        Drawable iconDrawable = ThemeUtils.resolveDrawable(this.getContext(), iconAttr);
        icon.setImageDrawable(iconDrawable);
        icon.setColorFilter(ThemeUtils.resolveAttr(this.getContext(), AttrIds.colorPrimary));
        labelView.setText(label);
        valueView.setText(value);
        this.getInfoCardContent().addView(itemView);
    }

    /**
     * A divider is its own inflated row, appended in order between info rows.
     */
    private final void addInfoDivider() {
        View itemView = LayoutInflater.from(this.getContext())
                .inflate(LayoutIds.profile_card_info_row_divider, this.getInfoCardContent(), false);
        this.getInfoCardContent().addView(itemView);
    }

    /**
     * Uses the same row layout as addInfoRow, but the icon comes from the star level's own
     * drawable and gets no tint.
     */
    private final void addStarLevelRow(StarLevel star) {
        View itemView = LayoutInflater.from(this.getContext())
                .inflate(LayoutIds.profile_card_info_row, this.getInfoCardContent(), false);
        ImageView icon = (ImageView) itemView.findViewById(ViewIds.info_row_icon);
        TextView labelView = (TextView) itemView.findViewById(ViewIds.info_row_label);
        TextView valueView = (TextView) itemView.findViewById(ViewIds.info_row_value);
        Drawable iconDrawable = ContextCompat.getDrawable(this.getContext(), star.getIconResId());
        icon.setImageDrawable(iconDrawable);
        labelView.setText(this.getContext().getString(StringResources.profile_star_headline));
        String[] starLabels = this.getResources()
                .getStringArray(ArrayIds.star_level_names);
        // The star value is clamped into the array's bounds. For example, with 5 names a value of
        // 7 reads index 4 and -1 reads index 0. An empty array gives an invalid range, and
        // coerceIn throws.
        String starLabel = starLabels[RangesKt.coerceIn(star.getValue(), 0, starLabels.length - 1)];
        valueView.setText(starLabel);
        this.getInfoCardContent().addView(itemView);
    }

    /**
     * Only statuses 1 to 3 are mapped, and the status is used directly as the array index, so
     * index 0 is never read here. getOrNull returns null if the array is too short, for example
     * status 3 with only 3 entries.
     */
    private final String lookingForText(final int lookingForStatus) {
        if (lookingForStatus != 1 && lookingForStatus != 2 && lookingForStatus != 3) {
            return null;
        }
        String[] options = this.getResources()
                .getStringArray(ArrayIds.profile_looking_for_array);
        return ArraysKt.getOrNull(options, lookingForStatus);
    }

    /**
     * Same scheme as lookingForText, for statuses 1 to 5. Any other value, including 0, returns
     * null without reading resources.
     */
    private final String relationshipText(final int relationshipStatus) {
        if (relationshipStatus != 1 && relationshipStatus != 2 && relationshipStatus != 3 && relationshipStatus != 4 && relationshipStatus != 5) {
            return null;
        }
        String[] options = this.getResources()
                .getStringArray(ArrayIds.profile_relationship_array);
        return ArraysKt.getOrNull(options, relationshipStatus);
    }

    private final void setupInvitationMessage(RoomInvite profile) {
        if (ViewUtils.hasText(profile.inviteMessage)) {
            EmoticonUpdatingTextView messageView = this.getInvitationMessageView();
            EmoticonModel emoticonSettings = EmoticonModel.getInstance();
            // The message is formatted with the shared EmoticonModel settings.
            messageView.setTextAndFormat(profile.inviteMessage, true, false, false, false, emoticonSettings);
            ViewVisibility.show(this.getInvitationMessageView());
            ViewVisibility.show(this.getMessageSection());
        } else {
            // The text is cleared as well as hidden, so a recycled card cannot show an earlier
            // message if the view is made visible again.
            this.getInvitationMessageView().setText(null);
            ViewVisibility.hide(this.getInvitationMessageView());
            ViewVisibility.hide(this.getMessageSection());
        }

    }

    /**
     * With an image id, ImageCacheManager loads the image into the profile view. Without one, the
     * large genderless avatar is shown. The tap listener is replaced on every bind in both cases,
     * and it captures this invitation.
     */
    public final void bindProfileImage(RoomInvite profile, final RoomMemberInvitation invitation, final RoomMemberInvitationAdapter.ProfileTappedListener listener) {
        if (ViewUtils.hasText(profile.profileImageId)) {
            ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
            String profileImageId = profile.profileImageId;
            if (profileImageId == null) {
                throw new IllegalArgumentException("Required value was null.");
            }

            imageCacheManager.setProfileImage(profileImageId, this.getProfileImageView(), 1);
        } else {
            this.getProfileImageView().setImageResource(DrawableIds.genderless_avatar_large);
        }

        this.getProfileImageView().setOnClickListener(view -> listener.onProfileImageTapped(invitation));
    }

    public final void bindToolbar(RoomInvite profile, final RoomMemberInvitation invitation, final RoomMemberInvitationAdapter.ProfileTappedListener listener, final int position) {
        ViewVisibility.show(this.getToolbar());
        this.getToolbar().setTitle(profile.displayName);
        // Clearing the menu before inflating it keeps repeated binds from duplicating items.
        this.getToolbar().getMenu().clear();
        this.getToolbar().inflateMenu(MenuIds.room_invite_menu);
        // Exactly one of mute or unmute is visible: unmute when the profile is ignored, mute
        // otherwise.
        if (!profile.isIgnored) {
            this.getToolbar().getMenu().findItem(ViewIds.action_mute).setVisible(true);
            this.getToolbar().getMenu().findItem(ViewIds.action_un_mute).setVisible(false);
        } else {
            this.getToolbar().getMenu().findItem(ViewIds.action_mute).setVisible(false);
            this.getToolbar().getMenu().findItem(ViewIds.action_un_mute).setVisible(true);
        }

        this.getToolbar().getMenu().findItem(ViewIds.action_report).setVisible(true);
        // The position is captured so the mute and unmute callbacks receive it along with the
        // invitation. Any other item id returns false, so the click is not consumed.
        this.getToolbar().setOnMenuItemClickListener(menuItem -> {
            int itemId = menuItem.getItemId();
            if (itemId == ViewIds.action_report) {
                listener.onReportTapped(invitation);
                return true;
            }
            if (itemId == ViewIds.action_mute) {
                listener.onMuteTapped(invitation, position);
                return true;
            }
            if (itemId == ViewIds.action_un_mute) {
                listener.onUnmuteTapped(invitation, position);
                return true;
            }
            return false;
        });
    }

    /**
     * The previous album listener, images and localAlbumId are always cleared first, so callbacks
     * for an earlier album no longer match. State is stored and the listener registered only when
     * the cache reports this room album ready. The section is then shown but stays empty until
     * showProfileAlbum adds images.
     */
    public final void bindAlbum(RenneFenAlbum album, RoomMemberInvitation invitation, RoomMemberInvitationAdapter.ProfileTappedListener listener) {
        ImageCacheManager.getInstance().removeAlbumListener(this);
        this.getAlbumImagesContainer().removeAllViews();
        this.localAlbumId = null;
        if (album == null) {
            this.albumKey = null;
            this.boundInvitation = null;
            this.listener = null;
            ViewVisibility.hide(this.getAlbumSection());
        } else {
            // The album key combines the album's room path and control nickname.
            RoomUserKey roomUserKey = new RoomUserKey(album.getRoomPath(), album.getControlNickname());
            if (ImageCacheManager.getInstance()
                    .isRoomAlbumReady(roomUserKey)) {
                this.albumKey = roomUserKey;
                this.boundInvitation = invitation;
                this.listener = listener;
                ViewVisibility.show(this.getAlbumSection());
                ImageCacheManager.getInstance()
                        .registerRoomAlbumListener(roomUserKey, this);
            } else {
                this.albumKey = null;
                this.boundInvitation = null;
                this.listener = null;
                ViewVisibility.hide(this.getAlbumSection());
            }
        }

    }

    /**
     * Both footer listeners are replaced on every bind, so each button reports the currently bound
     * invitation.
     */
    public final void bindFooterActions(final RoomMemberInvitation invitation, final RoomMemberInvitationAdapter.ProfileTappedListener listener) {
        ViewVisibility.show(this.getFooterView());
        ViewVisibility.show(this.getActionsContainer());
        this.getLeftActionButton().setOnClickListener(view -> listener.onLeftActionTapped(invitation));
        this.getRightActionButton().setOnClickListener(view -> listener.onRightActionTapped(invitation));
    }

    /**
     * Stores the id that gates the later show and hide callbacks.
     */
    @Override
    public void setLocalAlbumId(final int albumId) {
        this.localAlbumId = albumId;
    }

    @Override
    public void onImageSavedToPublicStorage(int albumId, int imageId, boolean isSavedToAlbum) {
    }

    @Override
    public void onImageDeletionFailed(int albumId, int imageId) {
    }

    @Override
    public void showProfileAlbum(final int albumId, int imageId, final List albumImages) {
        // localAlbumId is read again inside the runnable, so a rebind or detach that happens
        // between the callback and the run makes the work be dropped.
        this.post(() -> {
            Integer localAlbumId = this.localAlbumId;
            if (localAlbumId != null && albumId == localAlbumId) {
                this.getAlbumImagesContainer().removeAllViews();
                // Only images flagged isSelected are shown. If none are selected, the section is
                // hidden.
                Collection selected = new ArrayList<>();
                for (Object image : albumImages) {
                    if (((ProfileAlbumImageState) image).isSelected) {
                        selected.add(image);
                    }
                }
                // A snapshot of the selected images, whose size gives the total count shown in
                // each badge.
                List selectedImages = CollectionsKt.toList(selected);
                if (selectedImages.isEmpty()) {
                    ViewVisibility.hide(this.getAlbumSection());
                } else {
                    ViewVisibility.show(this.getAlbumSection());
                    int totalCount = selectedImages.size();
                    Iterator iterator = selectedImages.iterator();
                    int index = 0;
                    while (iterator.hasNext()) {
                        // The index is incremented before use, so badges count from 1. For
                        // example, three selected images get "1/3", "2/3" and "3/3".
                        index++;
                        this.addAlbumImage((ProfileAlbumImageState) iterator.next(), index, totalCount);
                    }
                }
            }
        });
    }

    @Override
    public void hideProfileAlbum(final int albumId) {
        // Uses the same id check as showProfileAlbum before it clears the images and hides the
        // section.
        this.post(() -> {
            Integer localAlbumId = this.localAlbumId;
            if (localAlbumId != null && albumId == localAlbumId) {
                this.getAlbumImagesContainer().removeAllViews();
                ViewVisibility.hide(this.getAlbumSection());
            }
        });
    }

    /**
     * Inflates one album image item, sets its "index/count" badge and loads the image. Images are
     * appended in call order.
     */
    private final void addAlbumImage(ProfileAlbumImageState image, int index, int count) {
        View itemView = LayoutInflater.from(this.getContext())
                .inflate(LayoutIds.profile_album_image_full_item, this.getAlbumImagesContainer(),
                        false
                );
        ImageLoaderView imageView = (ImageLoaderView) itemView.findViewById(ViewIds.album_image);
        TextView indexBadge = (TextView) itemView.findViewById(ViewIds.album_index_badge);
        indexBadge.setText(index + "/" + count);
        // The height is three quarters of the screen width, multiplied before dividing. For
        // example, a width of 1080 gives 810, and 1081 gives 3243/4 = 810.
        int imageHeight = this.getResources()
                .getDisplayMetrics().widthPixels * 3 / 4;
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.height = imageHeight;
        imageView.setLayoutParams(layoutParams);
        // Loads the image only if it is selected. showProfileAlbum already filters for this, so
        // every image it passes in is loaded.
        if (image.isSelected) {
            ImageCacheManager.getInstance()
                    .setAlbumImage(image, imageView, 1);
        }

        // The fields are copied to locals so the click lambda keeps the invitation and listener as
        // they are now. No click listener is set if either one is null.
        RoomMemberInvitation invitation = this.boundInvitation;
        RoomMemberInvitationAdapter.ProfileTappedListener listenerCopy = this.listener;
        if (invitation != null && listenerCopy != null) {
            imageView.setOnClickListener(view -> listenerCopy.onAlbumImageTapped(invitation, image));
        }

        this.getAlbumImagesContainer().addView(itemView);
    }

    // Views are looked up inside the inflated child at index 0.
    private final Lazy lazyFindView(int id) {
        // Searches inside child 0, the view added by the constructor. ViewGroupKt.get throws
        // IndexOutOfBoundsException if the frame has no child yet.
        return LazyKt.lazy(() -> ViewGroupKt.get(this, 0).findViewById(id));
    }

    /**
     * Each getter casts the lazily found view. A layout view of a different type fails with
     * ClassCastException on first access.
     */
    private final Toolbar getToolbar() {
        return (Toolbar) this.toolbar.getValue();
    }

    private final CardView getProfileCard() {
        return (CardView) this.profileCard.getValue();
    }

    private final NestedScrollView getProfileScrollView() {
        return (NestedScrollView) this.profileScrollView.getValue();
    }

    private final FrameLayout getProfileImageSection() {
        return (FrameLayout) this.profileImageSection.getValue();
    }

    private final ImageLoaderView getProfileImageView() {
        return (ImageLoaderView) this.profileImage.getValue();
    }

    private final LinearLayout getOverlayInfoContainer() {
        return (LinearLayout) this.overlayInfoContainer.getValue();
    }

    private final View getOnlineIndicator() {
        return (View) this.onlineIndicator.getValue();
    }

    private final TextView getOverlayNameView() {
        return (TextView) this.overlayName.getValue();
    }

    private final ImageView getOverlayVerifiedView() {
        return (ImageView) this.overlayVerified.getValue();
    }

    private final ImageView getOverlayStarView() {
        return (ImageView) this.overlayStar.getValue();
    }

    private final TextView getOverlayGenderView() {
        return (TextView) this.overlayGender.getValue();
    }

    private final LinearLayout getOverlayLocationContainer() {
        return (LinearLayout) this.overlayLocationContainer.getValue();
    }

    private final TextView getOverlayLocationView() {
        return (TextView) this.overlayLocation.getValue();
    }

    private final LinearLayout getAboutSection() {
        return (LinearLayout) this.aboutSection.getValue();
    }

    private final TextView getAboutHeaderView() {
        return (TextView) this.aboutHeader.getValue();
    }

    private final CardView getInfoCard() {
        return (CardView) this.infoCard.getValue();
    }

    private final LinearLayout getInfoCardContent() {
        return (LinearLayout) this.infoCardContent.getValue();
    }

    private final LinearLayout getStarLevelSection() {
        return (LinearLayout) this.starLevelSection.getValue();
    }

    private final ImageView getStarLevelIcon() {
        return (ImageView) this.starLevelIcon.getValue();
    }

    private final TextView getStarLevelName() {
        return (TextView) this.starLevelName.getValue();
    }

    private final LinearLayout getAlbumSection() {
        return (LinearLayout) this.albumSection.getValue();
    }

    private final LinearLayout getAlbumImagesContainer() {
        return (LinearLayout) this.albumImagesContainer.getValue();
    }

    private final LinearLayout getMessageSection() {
        return (LinearLayout) this.messageSection.getValue();
    }

    private final EmoticonUpdatingTextView getInvitationMessageView() {
        return (EmoticonUpdatingTextView) this.invitationMessage.getValue();
    }

    private final LinearLayout getFooterView() {
        return (LinearLayout) this.footerLayout.getValue();
    }

    private final FlexboxLayout getActionsContainer() {
        return (FlexboxLayout) this.actionsContainer.getValue();
    }

    private final FloatingActionButton getLeftActionButton() {
        return (FloatingActionButton) this.leftActionButton.getValue();
    }

    private final FloatingActionButton getRightActionButton() {
        return (FloatingActionButton) this.rightActionButton.getValue();
    }

    private final AppCompatImageView getLeftOverlayView() {
        return (AppCompatImageView) this.leftOverlay.getValue();
    }

    private final AppCompatImageView getRightOverlayView() {
        return (AppCompatImageView) this.rightOverlay.getValue();
    }


}
