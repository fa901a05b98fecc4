/*
 * Shows a read-only profile preview for one room member, identified by a room path and a control
 * nickname passed through fragment arguments. newInstance stores the three values as strings,
 * onCreate rebuilds them, and onViewCreated looks up the views and then starts subscribeProfile.
 * The profile request runs on an IO thread and its result is delivered on the main thread to
 * bindProfile, which fills the header overlay, the about card and the album strip. The
 * subscription is held in disposables, which onDestroyView clears, so a result that arrives after
 * the view is gone is not delivered.
 */
package im.twogo.godroid.rooms.profiles;

import app.badge.VipStatusDrawable;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.chat.room.RoomUserKey;
import app.chat.room.VersionedRoomId;

import app.command.CommandQueue;

import app.db.ViewUtils;
import app.db.ThemeUtils;

import app.image.ImageCacheManager;

import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import room.profile.ProfileResult;
import room.profile.RoomMemberProfile;
import room.profile.RenneFenRequests;

import ui.ViewVisibility;

import im.twogo.godroid.images.album.views.thumbnail.ProfileAlbumImageThumbnailsView;

import views.ImageLoaderView;

public final class ProfilePreviewFragment extends Fragment {
  /**
   * Argument keys shared by newInstance and onCreate; both must use the same key for each value.
   */
  private static final String ARG_ROOM_PATH = "room_path";
  private static final String ARG_CONTROL_NICKNAME = "control_nickname";
  private static final String ARG_DISPLAY_NICKNAME = "display_nickname";

  public RoomPath roomPath;
  public ControlNick controlNickname;
  public DisplayNick displayNickname;

  /**
   * Holds the profile subscription. It is cleared in onDestroyView and filled again by each
   * onViewCreated.
   */
  public final io.reactivex.rxjava3.disposables.CompositeDisposable disposables = new io.reactivex.rxjava3.disposables.CompositeDisposable();

  /**
   * View references assigned in onViewCreated; bindProfile and its helpers read them, so they may
   * only run after that lookup.
   */
  public NestedScrollView scrollView;
  public ImageLoaderView profileImageView;
  public View onlineIndicator;
  public TextView overlayNameView;
  public ImageView overlayVerifiedView;
  public ImageView overlayStarView;
  public TextView overlayGenderView;
  public LinearLayout overlayLocationContainer;
  public TextView overlayLocationView;
  public LinearLayout aboutSection;
  public TextView aboutHeaderView;
  public LinearLayout infoCardContent;
  public LinearLayout albumSection;
  public ProfileAlbumImageThumbnailsView albumImagesView;

  public static final Companion Companion = new Companion();

  public static final class Companion {
    public Companion() {}

    /**
     * Each value is stored as its toString form. onCreate rebuilds it with the type's String
     * constructor, so the restored value is whatever that constructor makes of the stored string.
     */
    public final ProfilePreviewFragment newInstance(
        RoomPath roomPath, ControlNick controlNickname, DisplayNick displayNickname) {
      ProfilePreviewFragment fragment = new ProfilePreviewFragment();
      Bundle args = new Bundle();
      args.putString(ProfilePreviewFragment.ARG_ROOM_PATH, roomPath.toString());
      args.putString(ProfilePreviewFragment.ARG_CONTROL_NICKNAME, controlNickname.toString());
      args.putString(ProfilePreviewFragment.ARG_DISPLAY_NICKNAME, displayNickname.toString());
      fragment.setArguments(args);
      return fragment;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fragment arguments survive re-creation, so these values are rebuilt after a configuration
    // change. A missing string becomes an empty string; with no arguments at all, the three fields
    // stay null.
    Bundle args = getArguments();
    if (args != null) {
      String pathStr = args.getString(ARG_ROOM_PATH);
      roomPath = new RoomPath(pathStr != null ? pathStr : "");
      String nickStr = args.getString(ARG_CONTROL_NICKNAME);
      controlNickname = new ControlNick(nickStr != null ? nickStr : "");
      String displayStr = args.getString(ARG_DISPLAY_NICKNAME);
      displayNickname = new DisplayNick(displayStr != null ? displayStr : "");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(LayoutIds.fragment_profile_preview, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // clear disposes the pending subscription but, unlike dispose, leaves the container usable for
    // the next onViewCreated.
    disposables.clear();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    scrollView = (NestedScrollView) view.findViewById(ViewIds.profile_scroll_view);
    profileImageView = (ImageLoaderView) view.findViewById(ViewIds.profile_image);
    onlineIndicator = view.findViewById(ViewIds.online_indicator);
    overlayNameView = (TextView) view.findViewById(ViewIds.overlay_name);
    overlayVerifiedView = (ImageView) view.findViewById(ViewIds.overlay_verified);
    overlayStarView = (ImageView) view.findViewById(ViewIds.overlay_star);
    overlayGenderView = (TextView) view.findViewById(ViewIds.overlay_gender);
    overlayLocationContainer = (LinearLayout) view.findViewById(ViewIds.overlay_location_container);
    overlayLocationView = (TextView) view.findViewById(ViewIds.overlay_location);
    aboutSection = (LinearLayout) view.findViewById(ViewIds.about_section);
    aboutHeaderView = (TextView) view.findViewById(ViewIds.about_header);
    infoCardContent = (LinearLayout) view.findViewById(ViewIds.info_card_content);
    albumSection = (LinearLayout) view.findViewById(ViewIds.album_section);
    albumImagesView = (ProfileAlbumImageThumbnailsView) view.findViewById(ViewIds.album_image_list_view);

    // Started last, so every view field is set before a result can reach bindProfile.
    subscribeProfile();
  }

  /**
   * Fills every profile view from one fetched profile and is called on the main thread. Optional
   * fields hide their views instead of keeping old text, so the views stay consistent when a
   * profile is bound again.
   */
  public final void bindProfile(RoomMemberProfile profile) {
    String profileImageId = profile.getProfileImageId();

    // A null or blank image id falls back to the large genderless avatar.
    if (profileImageId != null && !kotlin.text.StringsKt.isBlank(profileImageId)) {
      ImageCacheManager.getInstance()
          .setProfileImage(profileImageId, profileImageView, 1);
    } else {
      profileImageView.setImageResource(DrawableIds.genderless_avatar_large);
    }

    // The online indicator is shown for every bound profile, whatever the profile data says.
    ViewVisibility.show(onlineIndicator);

    String name;
    // With age 24 and nickname Sam the overlay reads "Sam, 24"; without an age it shows only the
    // nickname.
    if (profile.getAge() != null) {
      name = profile.getDisplayNickname() + ", " + profile.getAge();
    } else {
      name = profile.getDisplayNickname().toString();
    }
    overlayNameView.setText(name);

    updateVerifiedOverlay(profile);

    Drawable starDrawable = androidx.core.content.ContextCompat.getDrawable(
        requireContext(), profile.getStar().getIconResId());
    overlayStarView.setImageDrawable(starDrawable);

    if (ViewUtils.hasText(profile.getGender())) {
      overlayGenderView.setText(profile.getGender());
      ViewVisibility.show(overlayGenderView);
    } else {
      ViewVisibility.hide(overlayGenderView);
    }

    if (ViewUtils.hasText(profile.getLocation())) {
      overlayLocationView.setText(profile.getLocation());
      ViewVisibility.show(overlayLocationContainer);
    } else {
      ViewVisibility.hide(overlayLocationContainer);
    }

    bindAboutSection(profile);
    bindAlbumSection();
  }

  /**
   * A VIP badge takes precedence over the verified tick. A profile that is both VIP and verified
   * shows only the VIP drawable, and a profile that is neither hides the view.
   */
  public final void updateVerifiedOverlay(RoomMemberProfile profile) {
    if (profile.getVip().isAnyVip()) {
      VipStatusDrawable vipDrawable = new VipStatusDrawable(
          requireContext(),
          profile.getStar(),
          profile.getVip(),
          false,
          true,
          22.0f,
          4.0f);
      overlayVerifiedView.setImageDrawable(vipDrawable.getDrawable());
      ViewVisibility.show(overlayVerifiedView);
      return;
    }

    if (profile.getVerified()) {
      overlayVerifiedView.setImageResource(DrawableIds.profile_verified);
      ViewVisibility.show(overlayVerifiedView);
      return;
    }

    ViewVisibility.hide(overlayVerifiedView);
  }

  public final void subscribeProfile() {
    VersionedRoomId roomId = new VersionedRoomId(roomPath.toString());
    // The request runs on the IO scheduler and its result is observed on the Android main thread,
    // because bindProfile touches views.
    io.reactivex.rxjava3.disposables.Disposable profileSubscription = RenneFenRequests.fetchRenneFen(
            CommandQueue.getInstance().defaultHandler, roomId, controlNickname)
        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(
            new io.reactivex.rxjava3.functions.Consumer() {
              public final void handleResult(ProfileResult profileResult) {
                // An unavailable profile binds nothing, leaving the views as inflated. Errors go to
                // ProfileErrorHandler.
                if (profileResult.getResult().isLeft()) {
                  ProfilePreviewFragment.this.bindProfile(profileResult.getResult().getLeft());
                }
              }

              @Override
              public void accept(Object obj) {
                handleResult((ProfileResult) obj);
              }
            },
            ProfileErrorHandler.INSTANCE);
    // Registered so that onDestroyView can dispose it.
    disposables.add(profileSubscription);
  }

  /**
   * Rebuilds the info card from scratch. It adds rows in a fixed order (gender, age, location,
   * relationship, looking for) and puts a divider only between rows, never before the first one.
   */
  public final void bindAboutSection(RoomMemberProfile profile) {
    int i = StringResources.profile_about_header;
    DisplayNick displayNickname = profile.getDisplayNickname();
    // The header string is formatted with the member's display nickname.
    aboutHeaderView.setText(getString(i, displayNickname));

    // Removing the old rows first keeps a second bind from stacking duplicate rows.
    infoCardContent.removeAllViews();
    // Counts the rows already added and decides whether a divider is needed. For example, with no
    // gender but an age and a location, the age row goes in with no divider, then a divider, then
    // the location row.
    int infoRows = 0;

    if (ViewUtils.hasText(profile.getGender())) {
      String genderHeadline = getString(StringResources.profile_gender_headline);
      String gender = profile.getGender();
      addInfoRow(AttrIds.validatorAvatar, genderHeadline, gender);
      infoRows++;
    }

    if (profile.getAge() != null) {
      if (infoRows > 0) {
        addInfoDivider();
      }
      String ageHeadline = getString(StringResources.profile_age_headline);
      Integer age = profile.getAge();
      String yearsOld = getString(StringResources.profile_years_old);
      // The value text is the number, a space and the localized suffix, such as "24" followed by
      // the profile_years_old string.
      addInfoRow(AttrIds.validatorBirthday, ageHeadline, age + " " + yearsOld);
      infoRows++;
    }

    if (ViewUtils.hasText(profile.getLocation())) {
      if (infoRows > 0) {
        addInfoDivider();
      }
      String locationHeadline = getString(StringResources.profile_location_headline);
      String location = profile.getLocation();
      addInfoRow(AttrIds.validatorLocation, locationHeadline, location);
      infoRows++;
    }

    // Non-null only for values 1 to 5 that fall inside the label array, so null and 0 add no row.
    String relationshipLabel = getRelationshipLabel(profile.getRelationship());
    if (relationshipLabel != null) {
      Integer relationship = profile.getRelationship();
      if (relationship == null || relationship.intValue() != 0) {
        if (infoRows > 0) {
          addInfoDivider();
        }
        String relationshipHeadline = getString(StringResources.profile_relationship_status_headline);
        addInfoRow(AttrIds.validatorRelationship, relationshipHeadline, relationshipLabel);
        infoRows++;
      }
    }

    // Looking for is the last row, so the counter is not incremented after it.
    String lookingForLabel = getLookingForLabel(profile.getLookingFor());
    if (lookingForLabel != null) {
      Integer lookingFor = profile.getLookingFor();
      if (lookingFor == null || lookingFor.intValue() != 0) {
        if (infoRows > 0) {
          addInfoDivider();
        }
        String lookingForHeadline = getString(StringResources.profile_looking_for_status_headline);
        addInfoRow(AttrIds.validatorLookingFor, lookingForHeadline, lookingForLabel);
      }
    }

    // The section is shown even when no rows were added, so the header alone can appear.
    ViewVisibility.show(aboutSection);
  }

  /**
   * Shows the album strip only when the image cache reports this room user's album as ready.
   * Otherwise it resets the thumbnails view and hides the section.
   */
  public final void bindAlbumSection() {
    // Built from the fragment's own room path and control nickname, not from the fetched profile.
    RoomUserKey roomUserKey = new RoomUserKey(roomPath, controlNickname);
    if (!ImageCacheManager.getInstance().isRoomAlbumReady(roomUserKey)) {
      albumImagesView.reset();
      ViewVisibility.hide(albumSection);
    } else {
      ViewVisibility.show(albumSection);
      // Mask 2 leaves the second argument at its default value.
      ProfileAlbumImageThumbnailsView.setOwnerWithDefaults(
          albumImagesView,
          roomUserKey,
          null,
          false,
          new AlbumThumbnailListener(),
          2,
          null);
    }
  }

  private void addInfoRow(int iconAttrId, String label, String value) {
    LayoutInflater inflater = LayoutInflater.from(requireContext());
    // Inflating against infoCardContent with attachToRoot false gives the row that parent's layout
    // params; addView below attaches it.
    View viewInflate = inflater.inflate(LayoutIds.profile_card_info_row, infoCardContent, false);
    ImageView iconView = (ImageView) viewInflate.findViewById(ViewIds.info_row_icon);
    TextView labelView = (TextView) viewInflate.findViewById(ViewIds.info_row_label);
    TextView valueView = (TextView) viewInflate.findViewById(ViewIds.info_row_value);
    iconView.setImageDrawable(ThemeUtils.resolveDrawable(requireContext(), iconAttrId));
    // The icon is tinted with the theme's colorPrimary, so icons follow the current theme.
    iconView.setColorFilter(ThemeUtils.resolveAttr(requireContext(), AttrIds.colorPrimary));
    labelView.setText(label);
    valueView.setText(value);
    infoCardContent.addView(viewInflate);
  }

  /**
   * Adds one divider view to the end of the info card.
   */
  private void addInfoDivider() {
    LayoutInflater inflater = LayoutInflater.from(requireContext());
    View viewInflate = inflater.inflate(LayoutIds.profile_card_info_row_divider, infoCardContent, false);
    infoCardContent.addView(viewInflate);
  }

  /**
   * Only values 1, 2 and 3 get a label; null, 0 and any other value return null. For a value of 2
   * the result is labels[2], and getOrNull returns null if the array is shorter than that.
   */
  private String getLookingForLabel(Integer lookingFor) {
    if ((lookingFor == null || lookingFor.intValue() != 1) &&
        ((lookingFor == null || lookingFor.intValue() != 2) &&
            ((lookingFor == null || lookingFor.intValue() != 3)))) {
      return null;
    }
    String[] labels = getResources().getStringArray(ArrayIds.profile_looking_for_array);
    // The value itself is the index into the label array.
    return kotlin.collections.ArraysKt.getOrNull(labels, lookingFor);
  }

  /**
   * Only values 1 to 5 get a label; null, 0 and any other value return null. For a value of 4 the
   * result is labels[4], or null if the array has no such index.
   */
  private String getRelationshipLabel(Integer relationship) {
    if ((relationship == null || relationship.intValue() != 1) &&
        ((relationship == null || relationship.intValue() != 2) &&
            ((relationship == null || relationship.intValue() != 3) &&
                ((relationship == null || relationship.intValue() != 4) &&
                    (relationship == null || relationship.intValue() != 5))))) {
      return null;
    }
    String[] labels = getResources().getStringArray(ArrayIds.profile_relationship_array);
    // The value itself is the index into the label array.
    return kotlin.collections.ArraysKt.getOrNull(labels, relationship);
  }
}
