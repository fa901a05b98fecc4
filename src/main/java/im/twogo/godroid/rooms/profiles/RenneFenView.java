/*
 * Renders one room member's profile card inside a FrameLayout whose only child is an inflated
 * layout, and finds each subview lazily the first time it is used. bindProfile checks which side
 * of the item's profile is set. The left side runs bindRenneFen, which fills the toolbar, image,
 * overlay, about card, album, invitation message and actions in that order. The right side shows
 * an unavailable state, and a null item or an empty profile resets every view. Album content
 * arrives asynchronously: setupAlbum registers this view with the ImageCacheManager singleton, and
 * its callbacks are posted to the UI thread and drawn only when their album id matches
 * localAlbumId. The four fields albumKey, localAlbumId, renneFen and actionListener are cleared
 * together by reset, bindUnavailableProfile, onDetachedFromWindow and the no-album paths of
 * setupAlbum.
 */
package im.twogo.godroid.rooms.profiles;

import room.profile.RoomMemberProfileAndAlbum;
import room.profile.RoomMemberProfileUnavailable;
import room.profile.RoomMemberProfile;

import app.contacts.EmoticonModel;

import androidx.core.view.ViewGroupKt;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import ui.ViewVisibility;

import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.chat.room.RoomUserKey;
import app.chat.room.DisplayNick;

import app.rennefen.RenneFenAlbum;

import app.badge.VipStatusDrawable;

import app.model.vip.VipStatus;

import vip.VipManager;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.db.StarLevel;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import rooms.profiles.RoomMemberProfileItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import views.EmoticonUpdatingTextView;
import views.ImageLoaderView;

/**
 * Acts as a ProfileAlbumListener, so the image cache can push the album id and the album image
 * lists to this view; the save and deletion callbacks are left empty.
 */
final public class RenneFenView extends FrameLayout implements ProfileAlbumListener {
  /**
   * Field initializers run before the constructor body adds the layout child, which works only
   * because each Lazy does its findViewById on the first getValue call and then caches the view it
   * found.
   */
  public final Lazy toolbar = bindProfileView(ViewIds.profile_tool_bar);
  public final Lazy profileCard = bindProfileView(ViewIds.profile_card);
  public final Lazy profileScrollView = bindProfileView(ViewIds.profile_scroll_view);
  public final Lazy profileImageSection = bindProfileView(ViewIds.profile_image_section);
  public final Lazy profileImage = bindProfileView(ViewIds.profile_image);
  public final Lazy overlayInfoContainer = bindProfileView(ViewIds.overlay_info_container);
  public final Lazy onlineIndicator = bindProfileView(ViewIds.online_indicator);
  public final Lazy overlayName = bindProfileView(ViewIds.overlay_name);
  public final Lazy overlayVerified = bindProfileView(ViewIds.overlay_verified);
  public final Lazy overlayStar = bindProfileView(ViewIds.overlay_star);
  public final Lazy overlayGender = bindProfileView(ViewIds.overlay_gender);
  public final Lazy overlayLocationContainer = bindProfileView(ViewIds.overlay_location_container);
  public final Lazy overlayLocation = bindProfileView(ViewIds.overlay_location);
  public final Lazy aboutSection = bindProfileView(ViewIds.about_section);
  public final Lazy aboutHeaderView = bindProfileView(ViewIds.about_header);
  public final Lazy infoCard = bindProfileView(ViewIds.info_card);
  public final Lazy infoCardContent = bindProfileView(ViewIds.info_card_content);
  public final Lazy starLevelSection = bindProfileView(ViewIds.star_level_section);
  public final Lazy starLevelIcon = bindProfileView(ViewIds.star_level_icon);
  public final Lazy starLevelName = bindProfileView(ViewIds.star_level_name);
  public final Lazy albumSection = bindProfileView(ViewIds.album_section);
  public final Lazy albumImagesContainer = bindProfileView(ViewIds.album_images_container);
  public final Lazy messageSection = bindProfileView(ViewIds.message_section);
  public final Lazy invitationMessageView = bindProfileView(ViewIds.profile_invitation_message);
  public final Lazy footerLayout = bindProfileView(ViewIds.footer_layout);
  public final Lazy profileUnavailableView = bindProfileView(ViewIds.profile_error_message);
  public final Lazy actionsContainer = bindProfileView(ViewIds.profile_actions_container);
  public final Lazy swipeLeftActionFab = bindProfileView(ViewIds.swipe_left_action_fab);
  public final Lazy swipeRightActionFab = bindProfileView(ViewIds.swipe_right_action_fab);
  public final Lazy leftOverlayView = bindProfileView(ViewIds.left_overlay);
  public final Lazy rightOverlayView = bindProfileView(ViewIds.right_overlay);
  public final Lazy previewProfileFab = bindProfileView(ViewIds.preview_profile_fab);

  /**
   * Set only when setupAlbum finds a ready album for the profile, and null in every other binding.
   */
  @Nullable public RoomUserKey albumKey;
  /**
   * Volatile, so a value written by setLocalAlbumId is visible to the runnables posted to the UI
   * thread that compare against it; while it is null, every album show or hide callback is
   * ignored.
   */
  @Nullable public volatile Integer localAlbumId;
  /**
   * Profile that the album tap handlers report back; non-null only while an album is bound.
   */
  @Nullable public RoomMemberProfileAndAlbum renneFen;
  /**
   * Listener kept for album image taps; it is separate from the listener that each setup method
   * captures in its own lambdas.
   */
  @Nullable public RoomMemberProfileAdapter.ProfileTappedListener actionListener;

  public final void bindProfile(
      @Nullable RoomMemberProfileItem item,
      @Nullable RoomMemberProfileAdapter.ProfileTappedListener actionListener,
      int authenticatedVisitorCount
  ) {
    // A null item clears every view and the album registration, so nothing from an earlier binding
    // stays on screen.
    if (item == null) {
      reset();
      return;
    }
    // The left side carries a full profile with an optional album; the right side carries only the
    // data needed for the unavailable message.
    if (item.getProfile().isLeft()) {
      RoomMemberProfileAndAlbum profileAndAlbum = item.getProfile().getLeft();
      VipStatus userVipStatus = item.getCurrentUserVipStatus();
      // The item's canManage flag is passed on as isOwnProfile, which decides the toolbar menu
      // items, whether the invitation message shows and whether the action buttons show.
      boolean canManage = item.getCanManage();
      String nickname = item.getNickname();
      // A listener is required for the full profile; without one the method throws before any view
      // is changed.
      if (actionListener == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      bindRenneFen(
          profileAndAlbum,
          userVipStatus,
          canManage,
          nickname,
          actionListener,
          authenticatedVisitorCount
      );
    } else if (item.getProfile().isRight()) {
      RoomMemberProfileUnavailable unavailable = item.getProfile().getRight();
      // The unavailable branch also requires a listener and throws on null, even though
      // bindUnavailableProfile sets no handlers from it.
      if (actionListener == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      bindUnavailableProfile(
          unavailable,
          actionListener
      );
    } else {
      // Neither side is set, so the card is cleared just as for a null item.
      reset();
    }
  }

  public final void bindRenneFen(
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      @NotNull VipStatus userVipStatus,
      boolean isOwnProfile,
      @Nullable String nickname,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener,
      int authenticatedVisitorCount
  ) {
    RoomMemberProfile renneFen = profileAndAlbum.getProfile();
    RenneFenAlbum roomAlbum = profileAndAlbum.getAlbum();

    // Each step writes its own group of views. setupAlbum also unregisters any earlier album
    // listener before it may register a new one, so running these steps again for a new profile
    // replaces the old content.
    setupToolbar(renneFen, profileAndAlbum, isOwnProfile, actionListener, authenticatedVisitorCount);
    setupProfileImage(renneFen, profileAndAlbum, actionListener);
    setupOverlay(renneFen, actionListener);
    setupAboutSection(renneFen);
    setupStarLevelSection(renneFen);
    setupAlbum(roomAlbum, profileAndAlbum, actionListener);
    setupInvitationMessage(
        renneFen,
        userVipStatus,
        isOwnProfile,
        nickname,
        actionListener,
        authenticatedVisitorCount
    );
    setupActions(profileAndAlbum, isOwnProfile, actionListener);

    // Scrolls back to the top so a newly bound profile does not open at the previous profile's
    // scroll position.
    getProfileScrollView().scrollTo(0, 0);
  }

  public final void setupToolbar(
      @NotNull RoomMemberProfile profile,
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      boolean isOwnProfile,
      final @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener,
      final int authenticatedVisitorCount
  ) {
    ViewVisibility.show(getToolbar());
    getToolbar().setTitle(profile.getDisplayNickname().toString());
    // inflateMenu adds to whatever menu is already there, so the menu is cleared first to keep
    // items from piling up across bindings.
    getToolbar().getMenu().clear();
    getToolbar().inflateMenu(MenuIds.room_profile_menu);

    // On the own profile only settings is visible. On anyone else's, settings is hidden, report is
    // shown, and exactly one of mute or unmute appears, chosen by isIgnored.
    if (isOwnProfile) {
      getToolbar().getMenu().findItem(ViewIds.action_profile_settings).setVisible(true);
      getToolbar().getMenu().findItem(ViewIds.action_mute).setVisible(false);
      getToolbar().getMenu().findItem(ViewIds.action_un_mute).setVisible(false);
      getToolbar().getMenu().findItem(ViewIds.action_report).setVisible(false);
    } else {
      getToolbar().getMenu().findItem(ViewIds.action_profile_settings).setVisible(false);
      getToolbar().getMenu().findItem(ViewIds.action_mute).setVisible(!profile.isIgnored());
      getToolbar().getMenu().findItem(ViewIds.action_un_mute).setVisible(profile.isIgnored());
      getToolbar().getMenu().findItem(ViewIds.action_report).setVisible(true);
    }

    // The lambda captures this binding's listener, profile and visitor count, and setting it
    // replaces the click handler left by any earlier binding.
    getToolbar().setOnMenuItemClickListener(item -> onToolbarMenuItemClicked(
        actionListener,
        profileAndAlbum,
        authenticatedVisitorCount,
        item
    ));
  }

  /**
   * Returns true for the four handled ids after passing the profile to the matching listener
   * method, and false for any other id so the toolbar treats it as unhandled.
   */
  private static boolean onToolbarMenuItemClicked(
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener,
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      int authenticatedVisitorCount,
      @NotNull MenuItem item
  ) {
    int itemId = item.getItemId();
    if (itemId == ViewIds.action_report) {
      actionListener.onReportRequested(profileAndAlbum);
      return true;
    }
    if (itemId == ViewIds.action_profile_settings) {
      actionListener.onProfileSettingsRequested(profileAndAlbum);
      return true;
    }
    if (itemId == ViewIds.action_mute) {
      actionListener.onMuteRequested(profileAndAlbum, authenticatedVisitorCount);
      return true;
    }
    if (itemId == ViewIds.action_un_mute) {
      actionListener.onUnmuteRequested(profileAndAlbum, authenticatedVisitorCount);
      return true;
    }
    return false;
  }

  public final void setupProfileImage(
      @NotNull RoomMemberProfile profile,
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener
  ) {
    // hasText already rules out null, but the explicit check keeps a non-null id for
    // setProfileImage. Without an id, the large genderless avatar is shown.
    if (ViewUtils.hasText(profile.getProfileImageId())) {
      String profileImageId = profile.getProfileImageId();
      if (profileImageId == null) {
        throw new IllegalArgumentException("Required value was null.");
      }
      ImageCacheManager.getInstance().setProfileImage(
          profileImageId,
          getProfileImageView(),
          1
      );
    } else {
      getProfileImageView().setImageResource(DrawableIds.genderless_avatar_large);
    }
    // The avatar tap handler is set in both branches, so tapping the default avatar still reports
    // the profile.
    getProfileImageView().setOnClickListener(v -> actionListener.onAvatarTapped(profileAndAlbum));
  }

  public final void setupOverlay(
      @NotNull RoomMemberProfile profile,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener
  ) {
    CharSequence presenceText = profile.getPresenceText();
    // The online indicator depends only on whether presence text exists; the text itself is not
    // shown in the overlay.
    if (presenceText == null || presenceText.length() == 0) {
      ViewVisibility.hide(getOnlineIndicator());
    } else {
      ViewVisibility.show(getOnlineIndicator());
    }

    CharSequence nameText;
    // A nickname N with age 25 shows as "N, 25", and with no age it shows as just N.
    if (profile.getAge() != null) {
      nameText = profile.getDisplayNickname() + ", " + profile.getAge();
    } else {
      nameText = profile.getDisplayNickname().toString();
    }
    getOverlayNameView().setText(nameText);

    setupVerifiedBadge(profile);

    // The star icon comes from the star level's own drawable resource; if ContextCompat returns
    // null, the image is cleared.
    Drawable starDrawable = ContextCompat.getDrawable(getContext(), profile.getStar().getIconResId());
    getOverlayStarView().setImageDrawable(starDrawable);

    if (ViewUtils.hasText(profile.getGender())) {
      getOverlayGenderView().setText(profile.getGender());
      ViewVisibility.show(getOverlayGenderView());
    } else {
      ViewVisibility.hide(getOverlayGenderView());
    }

    // The whole location container is hidden or shown, not only the text view inside it.
    if (ViewUtils.hasText(profile.getLocation())) {
      getOverlayLocationView().setText(profile.getLocation());
      ViewVisibility.show(getOverlayLocationContainer());
    } else {
      ViewVisibility.hide(getOverlayLocationContainer());
    }
  }

  private void setupVerifiedBadge(@NotNull RoomMemberProfile profile) {
    // Any VIP status takes priority and draws a VipStatusDrawable built from the star level and
    // VIP status. Without VIP, the verified flag shows a fixed badge, and with neither the badge
    // is hidden.
    if (profile.getVip().isAnyVip()) {
      Context context = getContext();
      StarLevel starLevel = profile.getStar();
      VipStatus vipStatus = profile.getVip();
      getOverlayVerifiedView().setImageDrawable(new VipStatusDrawable(
          context,
          starLevel,
          vipStatus,
          false,
          true,
          22.0F,
          4.0F
      ).getDrawable());
      ViewVisibility.show(getOverlayVerifiedView());
    } else if (profile.getVerified()) {
      getOverlayVerifiedView().setImageResource(DrawableIds.profile_verified);
      ViewVisibility.show(getOverlayVerifiedView());
    } else {
      ViewVisibility.hide(getOverlayVerifiedView());
    }
  }

  /**
   * Builds the about card row by row. A divider goes in only when an earlier row exists, so the
   * card never starts with a divider, and the star level row always comes last.
   */
  private void setupAboutSection(@NotNull RoomMemberProfile profile) {
    getAboutHeaderView().setText(getContext().getString(
        StringResources.profile_about_header,
        profile.getDisplayNickname()
    ));

    // Rows are added to the card, so the old ones are removed first or each rebind would append to
    // the card again.
    getInfoCardContent().removeAllViews();

    // Counts the rows added so far, which decides whether each later row needs a divider in front
    // of it.
    int itemCount = 0;

    if (ViewUtils.hasText(profile.getGender())) {
      int icValidatorAvatar = AttrIds.validatorAvatar;
      String genderHeadline = getContext().getString(StringResources.profile_gender_headline);
      // The hasText check guards this row, and requireNonNull turns a null gender into a
      // NullPointerException rather than passing null on.
      addInfoRow(icValidatorAvatar, genderHeadline, Objects.requireNonNull(profile.getGender()));
      itemCount++;
    }

    // The value joins the age and the localized suffix with one space, for example 25 followed by
    // a space and the years-old string.
    if (profile.getAge() != null) {
      if (itemCount > 0) {
        addInfoDivider();
      }
      int icValidatorBirthday = AttrIds.validatorBirthday;
      String ageHeadline = getContext().getString(StringResources.profile_age_headline);
      addInfoRow(
          icValidatorBirthday,
          ageHeadline,
          profile.getAge()
              + " "
              + getContext().getString(StringResources.profile_years_old)
      );
      itemCount++;
    }

    if (ViewUtils.hasText(profile.getLocation())) {
      if (itemCount > 0) {
        addInfoDivider();
      }
      int icValidatorLocation = AttrIds.validatorLocation;
      String locationHeadline = getContext().getString(StringResources.profile_location_headline);
      addInfoRow(icValidatorLocation, locationHeadline, Objects.requireNonNull(profile.getLocation()));
      itemCount++;
    }

    // A relationship row appears only when getRelationshipLabel maps the code to a non-null label.
    String relationshipLabel = getRelationshipLabel(profile.getRelationship());
    if (relationshipLabel != null) {
      Integer relationshipCode = profile.getRelationship();
      if (relationshipCode != null && relationshipCode.intValue() == 0) {
        relationshipLabel = null;
      }
      if (relationshipLabel != null) {
        if (itemCount > 0) {
          addInfoDivider();
        }
        int icValidatorRelationship = AttrIds.validatorRelationship;
        String relationshipHeadline = getContext().getString(StringResources.profile_relationship_status_headline);
        addInfoRow(icValidatorRelationship, relationshipHeadline, relationshipLabel);
        itemCount++;
      }
    }

    // A looking-for row appears under the same rule, using getLookingForLabel.
    String lookingForLabel = getLookingForLabel(profile.getLookingFor());
    if (lookingForLabel != null) {
      Integer lookingCode = profile.getLookingFor();
      if (lookingCode != null && lookingCode.intValue() == 0) {
        lookingForLabel = null;
      }
      if (lookingForLabel != null) {
        if (itemCount > 0) {
          addInfoDivider();
        }
        int icValidatorLookingFor = AttrIds.validatorLookingFor;
        String lookingForHeadline = getContext().getString(StringResources.profile_looking_for_status_headline);
        addInfoRow(icValidatorLookingFor, lookingForHeadline, lookingForLabel);
        itemCount++;
      }
    }

    // Worked case: a profile with only gender and age gives the rows gender, divider, age,
    // divider, star level. A profile with none of the optional fields gives the star level row
    // alone.
    if (itemCount > 0) {
      addInfoDivider();
    }
    addStarLevelRow(profile.getStar());

    ViewVisibility.show(getAboutSection());
  }

  /**
   * iconDrawableRes holds a theme attribute id, which ThemeUtils resolves into a drawable, so the
   * icon follows the current theme.
   */
  private void addInfoRow(final int iconDrawableRes, @NotNull final String label, @NotNull final String value) {
    // The row is inflated against the card to get its layout params but not attached (attachToRoot
    // is false); it is added at the end of the method.
    View row = LayoutInflater.from(getContext()).inflate(LayoutIds.profile_card_info_row, getInfoCardContent(), false);
    ImageView icon = row.findViewById(ViewIds.info_row_icon);
    TextView labelView = row.findViewById(ViewIds.info_row_label);
    TextView valueView = row.findViewById(ViewIds.info_row_value);

    icon.setImageDrawable(ThemeUtils.resolveDrawable(getContext(), iconDrawableRes));
    // Every info icon is tinted with the theme's colorPrimary.
    icon.setColorFilter(ThemeUtils.resolveAttr(getContext(), AttrIds.colorPrimary));
    labelView.setText(label);
    valueView.setText(value);

    getInfoCardContent().addView(row);
  }

  private void addInfoDivider() {
    View divider = LayoutInflater.from(getContext())
        .inflate(LayoutIds.profile_card_info_row_divider, getInfoCardContent(), false);
    getInfoCardContent().addView(divider);
  }

  /**
   * Unlike addInfoRow, this row uses the star level's own drawable resource directly and sets no
   * tint.
   */
  private void addStarLevelRow(@NotNull StarLevel starLevel) {
    View row = LayoutInflater.from(getContext()).inflate(LayoutIds.profile_card_info_row, getInfoCardContent(), false);
    ImageView icon = row.findViewById(ViewIds.info_row_icon);
    TextView labelView = row.findViewById(ViewIds.info_row_label);
    TextView valueView = row.findViewById(ViewIds.info_row_value);

    icon.setImageDrawable(ContextCompat.getDrawable(getContext(), starLevel.getIconResId()));
    labelView.setText(getContext().getString(StringResources.profile_star_headline));
    String[] starLevelNames = getResources().getStringArray(ArrayIds.star_level_names);
    // coerceIn clamps the star value into the array bounds. With five names, a value of 7 picks
    // index 4 and a value of -1 picks index 0.
    valueView.setText(starLevelNames[RangesKt.coerceIn(starLevel.getValue(), 0, starLevelNames.length - 1)]);

    getInfoCardContent().addView(row);
  }

  @Nullable
  public final String getLookingForLabel(@Nullable Integer lookingFor) {
    // Only codes 1 to 3 are accepted, and each code is used directly as the array index, so code 2
    // returns labels[2]. getOrNull returns null when the array has no entry at that index.
    if (lookingFor == null
        || !(lookingFor == 1
        || lookingFor == 2
        || lookingFor == 3)) {
      return null;
    }
    String[] labels = getResources().getStringArray(ArrayIds.profile_looking_for_array);
    return ArraysKt.getOrNull(labels, lookingFor);
  }

  @Nullable
  public final String getRelationshipLabel(@Nullable Integer relationship) {
    // Same lookup for relationship codes 1 to 5, reading the relationship array by the raw code.
    if (relationship == null
        || !(relationship == 1
        || relationship == 2
        || relationship == 3
        || relationship == 4
        || relationship == 5)) {
      return null;
    }
    String[] labels = getResources().getStringArray(ArrayIds.profile_relationship_array);
    return ArraysKt.getOrNull(labels, relationship);
  }

  /**
   * The separate star section is always hidden; the star level is shown as the last row of the
   * about card instead.
   */
  private void setupStarLevelSection(@NotNull RoomMemberProfile profile) {
    ViewVisibility.hide(getStarLevelSection());
  }

  public final void setupAlbum(
      @Nullable RenneFenAlbum roomAlbum,
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener
  ) {
    // Unregisters any earlier album listener, removes its images and nulls localAlbumId first. A
    // late callback for the old album then fails the id check in showAlbumImages or
    // hideAlbumImages.
    ImageCacheManager.getInstance().removeAlbumListener(this);
    getAlbumImagesContainer().removeAllViews();
    localAlbumId = null;

    // With no album, the shared album fields are cleared and the section is hidden, and no
    // listener is registered.
    if (roomAlbum == null) {
      albumKey = null;
      renneFen = null;
      this.actionListener = null;
      ViewVisibility.hide(getAlbumSection());
      return;
    }

    // The cache identifies the album by the room path together with the control nickname.
    RoomUserKey roomUserKey = new RoomUserKey(roomAlbum.getRoomPath(), roomAlbum.getControlNickname());
    // An album that the cache does not report as ready is handled like a missing album for this
    // binding: the section stays hidden and no listener is registered.
    if (!ImageCacheManager.getInstance().isRoomAlbumReady(roomUserKey)) {
      albumKey = null;
      renneFen = null;
      this.actionListener = null;
      ViewVisibility.hide(getAlbumSection());
      return;
    }

    // These three fields are set together. addAlbumImage attaches tap handlers only when
    // renneFen and actionListener are both non-null.
    albumKey = roomUserKey;
    renneFen = profileAndAlbum;
    this.actionListener = actionListener;
    // The section is shown before any image arrives; showAlbumImages hides it again if the album
    // has no selected images.
    ViewVisibility.show(getAlbumSection());
    ImageCacheManager.getInstance().registerRoomAlbumListener(roomUserKey, this);
  }

  @Override
  public void setLocalAlbumId(int albumId) {
    // Records the album id that later show and hide callbacks must match before they change any
    // view.
    localAlbumId = albumId;
  }

  @Override
  public void showProfileAlbum(final int albumId, int imageCount, @NotNull final List<ProfileAlbumImageState> albumImages) {
    // post runs the rendering on the view's UI thread; the received image list is handed to the
    // runnable as it is.
    post(() -> showAlbumImages(albumId, RenneFenView.this, albumImages));
  }

  @Override
  public void hideProfileAlbum(int albumId) {
    // Hiding is posted in the same way, so it keeps its order relative to show callbacks posted by
    // this view.
    post(() -> hideAlbumImages(albumId, RenneFenView.this));
  }

  // Results for an album other than the one currently bound are ignored.
  private static void showAlbumImages(
      int albumId,
      @NotNull RenneFenView view,
      @NotNull List<ProfileAlbumImageState> albumImages
  ) {
    // The volatile field is read once into a local, so the null check and the id comparison use
    // the same value.
    Integer localAlbumId = view.localAlbumId;
    if (localAlbumId != null && albumId == localAlbumId.intValue()) {
      // Existing images are removed before new ones are added, so a repeated callback replaces the
      // album rather than adding to it.
      view.getAlbumImagesContainer().removeAllViews();
      Collection<ProfileAlbumImageState> selectedImages = new ArrayList<>();
      // Only selected images are shown. For example, five images of which two are selected give
      // two items with badges "1/2" and "2/2".
      for (ProfileAlbumImageState albumImage : albumImages) {
        if (albumImage.isSelected) {
          selectedImages.add(albumImage);
        }
      }
      List<ProfileAlbumImageState> images = CollectionsKt.toList(selectedImages);
      // When no image is selected, the section is hidden and the container stays empty.
      if (images.isEmpty()) {
        ViewVisibility.hide(view.getAlbumSection());
        return;
      }
      ViewVisibility.show(view.getAlbumSection());
      int total = images.size();
      Iterator<ProfileAlbumImageState> iterator = images.iterator();
      int index = 0;
      while (iterator.hasNext()) {
        // The index is incremented before use, so the badges count from 1 up to the total.
        index++;
        view.addAlbumImage(iterator.next(), index, total);
      }
    }
  }

  private static void hideAlbumImages(int albumId, @NotNull RenneFenView view) {
    Integer localAlbumId = view.localAlbumId;
    // A callback is ignored when localAlbumId is null or belongs to a different album.
    if (localAlbumId == null || albumId != localAlbumId.intValue()) {
      return;
    }
    view.getAlbumImagesContainer().removeAllViews();
    ViewVisibility.hide(view.getAlbumSection());
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Unregistering on detach stops the cache from calling this view. Nulling localAlbumId makes
    // any runnable that was already posted do nothing when it runs.
    ImageCacheManager.getInstance().removeAlbumListener(this);
    albumKey = null;
    renneFen = null;
    actionListener = null;
    localAlbumId = null;
  }

  @Override
  public void onImageSavedToPublicStorage(int albumId, int imageIndex, boolean success) {
  }

  @Override
  public void onImageDeletionFailed(int albumId, int imageIndex) {
  }

  private void addAlbumImage(@NotNull final ProfileAlbumImageState albumImage, int index, int total) {
    View view = LayoutInflater.from(getContext())
        .inflate(LayoutIds.profile_album_image_full_item, getAlbumImagesContainer(), false);
    ImageLoaderView imageView = view.findViewById(ViewIds.album_image);
    TextView indexBadge = view.findViewById(ViewIds.album_index_badge);

    indexBadge.setText(index + "/" + total);

    // The image height is three quarters of the screen width, multiplied before dividing to keep
    // integer precision; a 1080 px wide screen gives 810 px.
    int viewWidth = (getResources().getDisplayMetrics().widthPixels * 3) / 4;
    ViewGroup.LayoutParams params = imageView.getLayoutParams();
    params.height = viewWidth;
    imageView.setLayoutParams(params);

    // Only selected images start a load; showAlbumImages passes selected images only.
    if (albumImage.isSelected) {
      ImageCacheManager.getInstance().setAlbumImage(albumImage, imageView, 1);
    }

    // The fields are copied into final locals, so each click handler keeps this binding's profile
    // and listener even if the fields are cleared later.
    final RoomMemberProfileAndAlbum renneFen = this.renneFen;
    final RoomMemberProfileAdapter.ProfileTappedListener actionListener = this.actionListener;
    if (renneFen != null && actionListener != null) {
      imageView.setOnClickListener(v -> actionListener.onStatusSelected(renneFen, albumImage));
    }

    getAlbumImagesContainer().addView(view);
  }

  public final void setupInvitationMessage(
      @NotNull RoomMemberProfile profile,
      @NotNull VipStatus userVipStatus,
      boolean isOwnProfile,
      @Nullable String nickname,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener,
      int authenticatedVisitorCount
  ) {
    // On the own profile the message section is hidden and its text cleared.
    if (isOwnProfile) {
      ViewVisibility.hide(getMessageSection());
      getInvitationMessageView().setText(null);
    } else {
      // A non-empty nickname from the item is shown as formatted text with emoticons. Otherwise a
      // composed invitation is built from the profile's display nickname.
      if (ViewUtils.hasText(nickname)) {
        getInvitationMessageView().setTextAndFormat(
            nickname,
            true,
            false,
            true,
            true,
            EmoticonModel.getInstance()
        );
      } else {
        setupInvitationText(getInvitationMessageView(), profile.getDisplayNickname());
      }
      // For a viewer without VIP, a tap opens the VIP promotion dialog. For a VIP viewer, a tap
      // calls onIgnoreRequested with the profile's control nickname, the item's nickname and the
      // visitor count.
      if (userVipStatus.isNotVip()) {
        getInvitationMessageView().setOnClickListener(v -> VipManager.showPromotionDialog("roomInviteMessage"));
      } else {
        getInvitationMessageView().setOnClickListener(v -> actionListener.onIgnoreRequested(
            profile.getControlNickname(),
            nickname,
            authenticatedVisitorCount
        ));
      }
      // reset and bindUnavailableProfile disable this view, so it has to be enabled again on each
      // full binding.
      getInvitationMessageView().setEnabled(true);
      ViewVisibility.show(getMessageSection());
    }
  }

  public final void setupActions(
      @NotNull RoomMemberProfileAndAlbum profileAndAlbum,
      boolean isOwnProfile,
      @NotNull RoomMemberProfileAdapter.ProfileTappedListener actionListener
  ) {
    // The unavailable message view is shared with bindUnavailableProfile, so a full profile always
    // clears and hides it.
    ViewVisibility.hide(getProfileUnavailableView());
    getProfileUnavailableView().setText(null);

    // The own profile hides the footer, the actions and the preview button, and makes the two
    // overlays invisible, so no follow or block handler is set.
    if (isOwnProfile) {
      ViewVisibility.hide(getFooterView());
      ViewVisibility.hide(getActionsContainer());
      ViewVisibility.invisible(getLeftOverlayView());
      ViewVisibility.invisible(getRightOverlayView());
      ViewVisibility.hide(getPreviewProfileFab());
      return;
    }

    ViewVisibility.show(getFooterView());
    ViewVisibility.show(getActionsContainer());
    // The preview button is hidden on every path in this class.
    ViewVisibility.hide(getPreviewProfileFab());

    // The left button reports a follow and the right button reports a block, both for this
    // binding's profile.
    getLeftActionButton().setOnClickListener(v -> actionListener.onFollowTapped(profileAndAlbum));
    getRightActionButton().setOnClickListener(v -> actionListener.onBlockTapped(profileAndAlbum));

    ViewVisibility.show(getLeftOverlayView());
    ViewVisibility.show(getRightOverlayView());
  }

  public final void setupInvitationText(TextView view, DisplayNick nickname) {
    // The display nickname fills the format argument of the localized invitation string.
    String string = getContext().getResources().getString(StringResources.profile_compose_invitation_message, nickname);
    // The leading "* " is a placeholder: its first character is covered by the icon span, and the
    // space separates the icon from the text.
    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder()
        .append("* ")
        .append(string);
    int resolveAttr = ThemeUtils.resolveAttr(getContext(), AttrIds.windowBackgroundTertiaryText);
    Drawable icon = ContextCompat.getDrawable(getContext(), DrawableIds.ic_add_comment_24px);
    // A missing icon resource throws here rather than drawing the message without its icon.
    if (icon == null) {
      throw new IllegalArgumentException("Required value was null.");
    }
    // The icon and the text share the theme's tertiary text color, so the two match.
    DrawableCompat.setTint(icon, resolveAttr);
    // ImageSpan needs explicit bounds; the icon is sized to 20 dp square.
    int dimension = ViewUtils.dipToPixelsInt(getResources(), 20.0F);
    icon.setBounds(0, 0, dimension, dimension);
    ImageSpan imageSpan = new ImageSpan(icon);
    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(resolveAttr);
    spannableStringBuilder.setSpan(imageSpan, 0, 1, 0);
    // The color span starts at index 2, after the icon and the space, and runs to the end of the
    // text.
    spannableStringBuilder.setSpan(foregroundColorSpan, 2, spannableStringBuilder.length(), 0);
    view.setText(spannableStringBuilder);
  }

  /**
   * Returns every part of the card to an empty state and detaches the album listener; it is used
   * for a null item or an empty profile.
   */
  private void reset() {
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

    ViewVisibility.hide(getAboutSection());
    getAboutHeaderView().setText(null);
    getInfoCardContent().removeAllViews();
    ViewVisibility.hide(getStarLevelSection());

    ImageCacheManager.getInstance().removeAlbumListener(this);
    albumKey = null;
    renneFen = null;
    actionListener = null;
    localAlbumId = null;
    ViewVisibility.hide(getAlbumSection());
    getAlbumImagesContainer().removeAllViews();

    ViewVisibility.hide(getMessageSection());
    getInvitationMessageView().setText(null);
    // The invitation view is disabled so it cannot be tapped while empty.
    getInvitationMessageView().setEnabled(false);

    ViewVisibility.hide(getFooterView());
    ViewVisibility.hide(getProfileUnavailableView());
    getProfileUnavailableView().setText(null);
    ViewVisibility.hide(getActionsContainer());

    ViewVisibility.invisible(getLeftOverlayView());
    ViewVisibility.invisible(getRightOverlayView());
    ViewVisibility.hide(getPreviewProfileFab());
  }

  /**
   * Shows a named but empty card. The toolbar title and overlay name use the display nickname, and
   * the menu stays empty, so the toolbar offers no actions.
   */
  public final void bindUnavailableProfile(
      final @NotNull RoomMemberProfileUnavailable unavailable,
      @NotNull final RoomMemberProfileAdapter.ProfileTappedListener actionListener
  ) {
    ViewVisibility.show(getToolbar());
    getToolbar().setTitle(unavailable.getDisplayNickname().toString());
    getToolbar().getMenu().clear();

    getProfileImageView().setImageResource(DrawableIds.genderless_avatar_large);

    ViewVisibility.hide(getOnlineIndicator());
    getOverlayNameView().setText(unavailable.getDisplayNickname().toString());
    ViewVisibility.hide(getOverlayVerifiedView());
    getOverlayStarView().setImageDrawable(null);
    getOverlayGenderView().setText(null);
    ViewVisibility.hide(getOverlayLocationContainer());

    ViewVisibility.hide(getAboutSection());
    getInfoCardContent().removeAllViews();
    ViewVisibility.hide(getStarLevelSection());

    // Clears the album state just as reset does, so callbacks from a previously bound album are
    // ignored.
    ImageCacheManager.getInstance().removeAlbumListener(this);
    albumKey = null;
    renneFen = null;
    this.actionListener = null;
    localAlbumId = null;
    ViewVisibility.hide(getAlbumSection());
    getAlbumImagesContainer().removeAllViews();

    ViewVisibility.hide(getMessageSection());
    getInvitationMessageView().setText(null);
    getInvitationMessageView().setEnabled(false);

    String message = unavailable.getMessage();
    // The reason text appears only when the message is non-null; otherwise the view is hidden and
    // cleared.
    if (message != null) {
      getProfileUnavailableView().setText(message);
      ViewVisibility.show(getProfileUnavailableView());
    } else {
      ViewVisibility.hide(getProfileUnavailableView());
      getProfileUnavailableView().setText(null);
    }
    // The footer is shown so the unavailable message is visible, while the action buttons stay
    // hidden.
    ViewVisibility.show(getFooterView());
    ViewVisibility.hide(getActionsContainer());

    ViewVisibility.invisible(getLeftOverlayView());
    ViewVisibility.invisible(getRightOverlayView());
    ViewVisibility.hide(getPreviewProfileFab());
  }

  private TextView getAboutHeaderView() {
    // Each getter casts the lazily found view; a view of a different type under that id throws
    // ClassCastException on first use.
    return (TextView) aboutHeaderView.getValue();
  }

  private LinearLayout getAboutSection() {
    return (LinearLayout) aboutSection.getValue();
  }

  private FlexboxLayout getActionsContainer() {
    return (FlexboxLayout) actionsContainer.getValue();
  }

  private LinearLayout getAlbumImagesContainer() {
    return (LinearLayout) albumImagesContainer.getValue();
  }

  private LinearLayout getAlbumSection() {
    return (LinearLayout) albumSection.getValue();
  }

  private LinearLayout getFooterView() {
    return (LinearLayout) footerLayout.getValue();
  }

  private CardView getInfoCard() {
    return (CardView) infoCard.getValue();
  }

  private LinearLayout getInfoCardContent() {
    return (LinearLayout) infoCardContent.getValue();
  }

  private EmoticonUpdatingTextView getInvitationMessageView() {
    return (EmoticonUpdatingTextView) invitationMessageView.getValue();
  }

  private FloatingActionButton getLeftActionButton() {
    return (FloatingActionButton) swipeLeftActionFab.getValue();
  }

  private AppCompatImageView getLeftOverlayView() {
    return (AppCompatImageView) leftOverlayView.getValue();
  }

  private LinearLayout getMessageSection() {
    return (LinearLayout) messageSection.getValue();
  }

  private View getOnlineIndicator() {
    return (View) onlineIndicator.getValue();
  }

  private TextView getOverlayGenderView() {
    return (TextView) overlayGender.getValue();
  }

  private LinearLayout getOverlayInfoContainer() {
    return (LinearLayout) overlayInfoContainer.getValue();
  }

  private LinearLayout getOverlayLocationContainer() {
    return (LinearLayout) overlayLocationContainer.getValue();
  }

  private TextView getOverlayLocationView() {
    return (TextView) overlayLocation.getValue();
  }

  private TextView getOverlayNameView() {
    return (TextView) overlayName.getValue();
  }

  private ImageView getOverlayStarView() {
    return (ImageView) overlayStar.getValue();
  }

  private ImageView getOverlayVerifiedView() {
    return (ImageView) overlayVerified.getValue();
  }

  private FloatingActionButton getPreviewProfileFab() {
    return (FloatingActionButton) previewProfileFab.getValue();
  }

  private CardView getProfileCard() {
    return (CardView) profileCard.getValue();
  }

  private FrameLayout getProfileImageSection() {
    return (FrameLayout) profileImageSection.getValue();
  }

  private ImageLoaderView getProfileImageView() {
    return (ImageLoaderView) profileImage.getValue();
  }

  private NestedScrollView getProfileScrollView() {
    return (NestedScrollView) profileScrollView.getValue();
  }

  private TextView getProfileUnavailableView() {
    return (TextView) profileUnavailableView.getValue();
  }

  private FloatingActionButton getRightActionButton() {
    return (FloatingActionButton) swipeRightActionFab.getValue();
  }

  private AppCompatImageView getRightOverlayView() {
    return (AppCompatImageView) rightOverlayView.getValue();
  }

  private ImageView getStarLevelIcon() {
    return (ImageView) starLevelIcon.getValue();
  }

  private TextView getStarLevelName() {
    return (TextView) starLevelName.getValue();
  }

  private LinearLayout getStarLevelSection() {
    return (LinearLayout) starLevelSection.getValue();
  }

  private Toolbar getToolbar() {
    return (Toolbar) toolbar.getValue();
  }

  // Views are looked up inside the inflated layout, which is this view's first child.
  private Lazy<View> bindProfileView(int id) {
    // ViewGroupKt.get throws IndexOutOfBoundsException when the view has no child, so these lazies
    // work only after the constructor has added the layout.
    return LazyKt.lazy(() -> ViewGroupKt.get(RenneFenView.this, 0).findViewById(id));
  }

  public RenneFenView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The layout is inflated against this view for its layout params without being attached, then
    // added with addView, so it becomes child 0, the view bindProfileView searches.
    addView(LayoutInflater.from(context).inflate(
        LayoutIds.room_member_profile_item_view,
        this,
        false
    ));
  }
}
