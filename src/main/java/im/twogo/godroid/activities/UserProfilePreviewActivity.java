/*
 * Shows a profile preview screen built from the profiles emitted by ProfileRepository's profile
 * stream. onCreate binds every view and then subscribes. Each present profile is passed on the
 * main thread to displayProfile, which fills the header overlay, rebuilds the "about" info card
 * and sets up the album section. When the album is ready, the activity registers itself with
 * ImageCacheManager as an album listener. The cache then reports the album id through
 * setLocalAlbumId and pushes images through showProfileAlbum or hideProfileAlbum, and only
 * callbacks for that id are acted on. onDestroy unregisters the listener and disposes the
 * subscription.
 */
package im.twogo.godroid.activities;

import kotlin.collections.ArraysKt;

import ui.ViewVisibility;

import app.resources.ArrayIds;
import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.StyleIds;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.res2.DrawableResources;

import app.badge.VipStatusDrawable;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import app.image.ProfileAlbumListener;

import app.db.Jid;
import app.db.Nullable;
import app.db.StarLevel;
import app.db.ThemeUtils;

import app.model.vip.ProfileRepository;
import app.model.vip.UserProfile;
import app.model.vip.VipInformation;

import kotlin.ranges.RangesKt;

import androidx.appcompat.app.ActionBar;

import im.twogo.godroid.images.album.views.full.ProfileAlbumImagesPagerActivity;

import app.db.ViewUtils;

import schedulers.AppSchedulers;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import views.ImageLoaderView;

/**
 * Acts both as the screen and as the ProfileAlbumListener that ImageCacheManager calls back with
 * album contents.
 */
public final class UserProfilePreviewActivity extends GoEdgeToEdgeCompatibilityActivity implements ProfileAlbumListener {
   public static final Companion Companion = new Companion();
   /**
    * Holds the profile-stream subscription so that onDestroy can clear it, which stops further
    * displayProfile calls against destroyed views.
    */
   private final CompositeDisposable disposables = new CompositeDisposable();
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
   /**
    * The next two fields are overwritten on every displayProfile call and read by the click
    * listeners only when a click happens, so a click always uses the most recently shown profile.
    */
   private Jid currentJid;
   private String currentProfileImageId;
   /**
    * Stays null until ImageCacheManager calls setLocalAlbumId, and until then every
    * showProfileAlbum and hideProfileAlbum callback is ignored.
    */
   private Integer localAlbumId;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The theme is chosen before super.onCreate and setContentView, so the inflated layout and
      // theme attribute lookups use the light or dark variant.
      if (ThemeUtils.isLightTheme()) {
         this.setTheme(StyleIds.LightTheme_NoActionBar);
      } else {
         this.setTheme(StyleIds.DarkTheme_NoActionBar);
      }

      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.activity_user_profile_preview);
      // Installing the toolbar as the support action bar is what makes the up arrow and title
      // below take effect, and it is also why android.R.id.home reaches onOptionsItemSelected.
      this.setSupportActionBar((Toolbar)this.findViewById(ViewIds.preview_toolbar));
      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
      }

      actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         actionBar.setTitle(this.getString(StringResources.profile_preview));
      }

      this.profileImageView = (ImageLoaderView)this.findViewById(ViewIds.profile_image);
      this.onlineIndicator = this.findViewById(ViewIds.online_indicator);
      this.overlayNameView = (TextView)this.findViewById(ViewIds.overlay_name);
      this.overlayVerifiedView = (ImageView)this.findViewById(ViewIds.overlay_verified);
      this.overlayStarView = (ImageView)this.findViewById(ViewIds.overlay_star);
      this.overlayGenderView = (TextView)this.findViewById(ViewIds.overlay_gender);
      this.overlayLocationContainer = (LinearLayout)this.findViewById(ViewIds.overlay_location_container);
      this.overlayLocationView = (TextView)this.findViewById(ViewIds.overlay_location);
      this.aboutSection = (LinearLayout)this.findViewById(ViewIds.about_section);
      this.aboutHeaderView = (TextView)this.findViewById(ViewIds.about_header);
      this.infoCardContent = (LinearLayout)this.findViewById(ViewIds.info_card_content);
      this.albumSection = (LinearLayout)this.findViewById(ViewIds.album_section);
      this.albumImagesContainer = (LinearLayout)this.findViewById(ViewIds.album_images_container);
      // Runs last because displayProfile writes into the view fields bound above.
      this.loadProfile();
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Unregistering stops the cache from calling showProfileAlbum or hideProfileAlbum on this
      // finished activity.
      ImageCacheManager.getInstance().removeAlbumListener(this);
      this.disposables.clear();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow simply closes this screen instead of navigating to a parent activity.
      if (item.getItemId() == android.R.id.home) {
         this.finish();
         return true;
      } else {
         return super.onOptionsItemSelected(item);
      }
   }

   private final void loadProfile() {
      // The stream is subscribed on the io scheduler and empty Nullable values are dropped. Each
      // present profile is then delivered on the main thread, so every emission re-renders the
      // whole screen. The error consumer does nothing, so a failed stream leaves whatever was last
      // shown.
      Disposable disposable = ((Observable<Nullable<UserProfile>>) ProfileRepository.INSTANCE.getProfileStream())
         .subscribeOn(AppSchedulers.io())
         .filter(result -> result.isPresent())
         .map(result -> result.getValue())
         .observeOn(AppSchedulers.mainThread())
         .subscribe(profile -> UserProfilePreviewActivity.this.displayProfile(profile), error -> {
         });
      this.disposables.add(disposable);
   }

   private final void displayProfile(UserProfile profile) {
      this.currentJid = profile.getJid();
      String imageId = profile.getImageId();
      this.currentProfileImageId = imageId;
      // A null or blank image id falls back to the large genderless avatar, and
      // currentProfileImageId then keeps that blank value, which the click listener below also
      // checks.
      if (imageId != null && !ViewUtils.isBlank(imageId)) {
         ImageCacheManager.getInstance().setProfileImage(imageId, this.profileImageView, 1);
      } else {
         this.profileImageView.setImageResource(DrawableIds.genderless_avatar_large);
      }

      // Opens the album pager when the album is available, otherwise the single profile image
      this.profileImageView.setOnClickListener(view -> {
         // Nothing happens until a profile has set currentJid. With a ready album the pager opens
         // at index -1; otherwise the single-image viewer opens only when a non-blank profile
         // image id exists.
         Jid jid = this.currentJid;
         if (jid != null) {
            if (ImageCacheManager.getInstance().isAlbumReady(jid)) {
               ProfileAlbumImagesPagerActivity.startActivity(this, jid, this.currentProfileImageId, -1);
            } else {
               String profileImageId = this.currentProfileImageId;
               if (profileImageId != null && !ViewUtils.isBlank(profileImageId)) {
                  ImageViewerActivity.viewMyProfileImage(this, this.currentProfileImageId, false);
               }
            }
         }
      });
      ViewVisibility.show(this.onlineIndicator);
      String displayName = profile.getDisplayName();
      Integer age = profile.getAge();
      String nameText;
      // A zero or missing age shows the name alone, for example "Sam" instead of "Sam, 25".
      if (age != null && age > 0) {
         nameText = displayName + ", " + age;
      } else {
         nameText = displayName;
      }

      this.overlayNameView.setText(nameText);
      this.setupVerifiedBadge(profile);
      // The overlay star icon comes from the same StarLevel that addStarLevelRow later uses for
      // the card's last row.
      Drawable starDrawable = androidx.core.content.ContextCompat.getDrawable(this, profile.getLevel().getStarLevel().getIconResId());
      this.overlayStarView.setImageDrawable(starDrawable);
      String gender = profile.getGender();
      if (gender != null && !ViewUtils.isBlank(gender)) {
         this.overlayGenderView.setText(gender);
         ViewVisibility.show(this.overlayGenderView);
      } else {
         ViewVisibility.hide(this.overlayGenderView);
      }

      String location = profile.getLocation();
      if (location != null && !ViewUtils.isBlank(location)) {
         this.overlayLocationView.setText(location);
         ViewVisibility.show(this.overlayLocationContainer);
      } else {
         ViewVisibility.hide(this.overlayLocationContainer);
      }

      this.setupAboutSection(profile, displayName);
      this.setupAlbumSection(profile);
   }

   private final void setupAboutSection(UserProfile profile, String displayName) {
      // The header text is the profile_about_header string formatted with the display name.
      this.aboutHeaderView.setText(this.getString(StringResources.profile_about_header, displayName));
      // Clearing first matters because displayProfile runs on every emission, and without it the
      // rows would pile up.
      this.infoCardContent.removeAllViews();
      // rowCount only decides whether a divider must come before the next row, so dividers sit
      // strictly between rows. For example, with only gender and location the card reads gender,
      // divider, location, divider, star level.
      int rowCount = 0;
      String gender = profile.getGender();
      if (gender != null && !ViewUtils.isBlank(gender)) {
         int genderIcon = AttrIds.validatorAvatar;
         String genderLabel = this.getString(StringResources.profile_gender_headline);
         this.addInfoRow(genderIcon, genderLabel, gender);
         rowCount = 1;
      }

      Integer age = profile.getAge();
      if (age != null && age > 0) {
         if (rowCount > 0) {
            this.addInfoRowDivider();
         }

         int ageIcon = AttrIds.validatorBirthday;
         String ageLabel = this.getString(StringResources.profile_age_headline);
         String yearsOld = this.getString(StringResources.profile_years_old);
         this.addInfoRow(ageIcon, ageLabel, age + " " + yearsOld);
         ++rowCount;
      }

      String location = profile.getLocation();
      if (location != null && !ViewUtils.isBlank(location)) {
         if (rowCount > 0) {
            this.addInfoRowDivider();
         }

         int locationIcon = AttrIds.validatorLocation;
         String locationLabel = this.getString(StringResources.profile_location_headline);
         this.addInfoRow(locationIcon, locationLabel, location);
         ++rowCount;
      }

      int relationshipStatus = profile.getRelationshipStatus();
      String relationshipText = this.getRelationshipText(relationshipStatus);
      // Status 0 never adds a row, and getRelationshipText already returns null for anything
      // outside 1 to 5.
      if (relationshipText != null && relationshipStatus != 0) {
         if (rowCount > 0) {
            this.addInfoRowDivider();
         }

         int relationshipIcon = AttrIds.validatorRelationship;
         String relationshipLabel = this.getString(StringResources.profile_relationship_status_headline);
         this.addInfoRow(relationshipIcon, relationshipLabel, relationshipText);
         ++rowCount;
      }

      int lookingForStatus = profile.getLookingForStatus();
      String lookingForText = this.getLookingForText(lookingForStatus);
      if (lookingForText != null && lookingForStatus != 0) {
         if (rowCount > 0) {
            this.addInfoRowDivider();
         }

         int lookingForIcon = AttrIds.validatorLookingFor;
         String lookingForLabel = this.getString(StringResources.profile_looking_for_status_headline);
         this.addInfoRow(lookingForIcon, lookingForLabel, lookingForText);
         ++rowCount;
      }

      // The star-level row is always added, so the trailing divider is needed whenever any
      // optional row came before it. With no optional rows the card holds just the star row and no
      // divider.
      if (rowCount > 0) {
         this.addInfoRowDivider();
      }

      this.addStarLevelRow(profile.getLevel().getStarLevel());
      ViewVisibility.show(this.aboutSection);
   }

   private final void addInfoRow(int iconRes, String label, String value) {
      LayoutInflater inflater = LayoutInflater.from(this);
      View rowView = inflater.inflate(LayoutIds.profile_card_info_row, this.infoCardContent, false);
      ImageView iconView = (ImageView)rowView.findViewById(ViewIds.info_row_icon);
      TextView labelView = (TextView)rowView.findViewById(ViewIds.info_row_label);
      TextView valueView = (TextView)rowView.findViewById(ViewIds.info_row_value);
      // iconRes is a theme attribute, not a drawable id. It is resolved against the current theme,
      // and the icon is tinted with the theme's colorPrimary.
      iconView.setImageDrawable(ThemeUtils.resolveDrawable(this, iconRes));
      iconView.setColorFilter(ThemeUtils.resolveAttr(this, AttrIds.colorPrimary));
      labelView.setText(label);
      valueView.setText(value);
      this.infoCardContent.addView(rowView);
   }

   private final void addStarLevelRow(StarLevel starLevel) {
      LayoutInflater inflater = LayoutInflater.from(this);
      View rowView = inflater.inflate(LayoutIds.profile_card_info_row, this.infoCardContent, false);
      ImageView iconView = (ImageView)rowView.findViewById(ViewIds.info_row_icon);
      TextView labelView = (TextView)rowView.findViewById(ViewIds.info_row_label);
      TextView valueView = (TextView)rowView.findViewById(ViewIds.info_row_value);
      // Unlike addInfoRow, the star icon is loaded by drawable id and left untinted.
      Drawable icon = androidx.core.content.ContextCompat.getDrawable(this, starLevel.getIconResId());
      iconView.setImageDrawable(icon);
      labelView.setText(this.getString(StringResources.profile_star_headline));
      String[] levelNames = this.getResources().getStringArray(ArrayIds.star_level_names);
      // The level value is clamped into the array's bounds, so with five names a value of 9 shows
      // index 4 and a negative value shows index 0.
      valueView.setText(levelNames[RangesKt.coerceIn(starLevel.getValue(), 0, levelNames.length - 1)]);
      this.infoCardContent.addView(rowView);
   }

   private final void addInfoRowDivider() {
      LayoutInflater inflater = LayoutInflater.from(this);
      View dividerView = inflater.inflate(LayoutIds.profile_card_info_row_divider, this.infoCardContent, false);
      this.infoCardContent.addView(dividerView);
   }

   /**
    * Only statuses 1 to 5 are looked up, and they are used directly as array indexes, so element 0
    * is never shown. getOrNull yields null if the array has fewer entries, for example status 5
    * with a five-entry array.
    */
   private final String getRelationshipText(Integer relationshipStatus) {
      return relationshipStatus != null && relationshipStatus == 1
         || relationshipStatus != null && relationshipStatus == 2
         || relationshipStatus != null && relationshipStatus == 3
         || relationshipStatus != null && relationshipStatus == 4
         || relationshipStatus != null && relationshipStatus == 5
         ? ArraysKt.getOrNull(this.getResources().getStringArray(ArrayIds.profile_relationship_array), relationshipStatus)
         : null;
   }

   /**
    * Same scheme as getRelationshipText, but only statuses 1 to 3 index into
    * profile_looking_for_array.
    */
   private final String getLookingForText(Integer lookingForStatus) {
      return lookingForStatus != null && lookingForStatus == 1
         || lookingForStatus != null && lookingForStatus == 2
         || lookingForStatus != null && lookingForStatus == 3
         ? ArraysKt.getOrNull(this.getResources().getStringArray(ArrayIds.profile_looking_for_array), lookingForStatus)
         : null;
   }

   /**
    * A VIP status takes priority over the plain verified badge. The drawable is built from the
    * profile's star level and VIP data with sizes 22 and 4, and a profile with neither badge has
    * the slot hidden.
    */
   private final void setupVerifiedBadge(UserProfile profile) {
      VipInformation vipInfo = profile.getVipInformation();
      if (vipInfo.hasVipStatus()) {
         this.overlayVerifiedView.setImageDrawable(
            new VipStatusDrawable(
                  this,
                  profile.getLevel().getStarLevel(),
                  vipInfo.getVip(),
                  false,
                  true,
                  22.0F,
                  4.0F
               )
               .getDrawable()
         );
         ViewVisibility.show(this.overlayVerifiedView);
      } else if (profile.isVerified()) {
         this.overlayVerifiedView.setImageResource(DrawableIds.profile_verified);
         ViewVisibility.show(this.overlayVerifiedView);
      } else {
         ViewVisibility.hide(this.overlayVerifiedView);
      }
   }

   @Override
   public void setLocalAlbumId(int albumId) {
      // Called by ImageCacheManager to tell this listener which album id its later callbacks will
      // carry.
      this.localAlbumId = albumId;
   }

   @Override
   public void showProfileAlbum(int albumId, int imageCount, List<ProfileAlbumImageState> albumImages) {
      // The work is posted to the UI thread so the container can be changed whichever thread the
      // cache calls from.
      this.runOnUiThread(() -> {
         Integer currentAlbumId = this.localAlbumId;
         // Callbacks carrying any album id other than the recorded one are dropped.
         if (currentAlbumId != null && albumId == currentAlbumId) {
            this.albumImagesContainer.removeAllViews();
            List<ProfileAlbumImageState> visibleImages = new ArrayList<>();
            for (ProfileAlbumImageState albumImage : albumImages) {
               // Only images marked selected are shown, and numbering counts just those. For
               // example, three selected out of five get badges 1/3, 2/3 and 3/3.
               if (albumImage.isSelected) {
                  visibleImages.add(albumImage);
               }
            }

            // If nothing is selected, the whole album section is hidden rather than left as an
            // empty header.
            if (visibleImages.isEmpty()) {
               ViewVisibility.hide(this.albumSection);
               return;
            }

            ViewVisibility.show(this.albumSection);
            int total = visibleImages.size();
            int position = 0;
            for (ProfileAlbumImageState albumImage : visibleImages) {
               position++;
               this.addAlbumImageView(albumImage, position, total);
            }
         }
      });
   }

   @Override
   public void hideProfileAlbum(int albumId) {
      this.runOnUiThread(() -> {
         Integer currentAlbumId = this.localAlbumId;
         // The same album-id check as showProfileAlbum, so a hide meant for another album leaves
         // this one untouched.
         if (currentAlbumId != null && albumId == currentAlbumId) {
            this.albumImagesContainer.removeAllViews();
            ViewVisibility.hide(this.albumSection);
         }
      });
   }

   @Override
   public void onImageSavedToPublicStorage(int albumId, int index, boolean success) {
   }

   @Override
   public void onImageDeletionFailed(int albumId, int index) {
   }

   private final void addAlbumImageView(ProfileAlbumImageState image, int position, int total) {
      LayoutInflater inflater = LayoutInflater.from(this);
      View itemView = inflater.inflate(LayoutIds.profile_album_image_full_item, this.albumImagesContainer, false);
      ImageLoaderView imageView = (ImageLoaderView)itemView.findViewById(ViewIds.album_image);
      TextView indexBadgeView = (TextView)itemView.findViewById(ViewIds.album_index_badge);
      indexBadgeView.setText(position + "/" + total);
      int dispWidth = this.getResources().getDisplayMetrics().widthPixels;
      // Each image is sized to the full screen width at a 4:3 ratio, for example a width of 1080
      // pixels gives a height of 810.
      int height = dispWidth * 3 / 4;
      ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
      layoutParams.height = height;
      imageView.setLayoutParams(layoutParams);
      // Only selected images are loaded into the view; with the filtering in showProfileAlbum,
      // every image that reaches here passes.
      if (image.isSelected) {
         ImageCacheManager.getInstance().setAlbumImage(image, imageView, 1);
      }

      itemView.setOnClickListener(view -> {
         Jid jid = this.currentJid;
         if (jid != null) {
            // Opens the album pager at this image's own index within the album, not at its 1-based
            // badge position.
            ProfileAlbumImagesPagerActivity.startActivity(this, jid, this.currentProfileImageId, image.imageIndex);
         }
      });
      this.albumImagesContainer.addView(itemView);
   }

   private final void setupAlbumSection(UserProfile profile) {
      Jid jid = profile.getJid();
      boolean albumLoaded = ImageCacheManager.getInstance().isAlbumReady(jid);
      // An album that is not ready yet is cleared and hidden. Registering as a listener only when
      // it is ready is what leads to the setLocalAlbumId and showProfileAlbum callbacks.
      if (!albumLoaded) {
         this.albumImagesContainer.removeAllViews();
         ViewVisibility.hide(this.albumSection);
      } else {
         ViewVisibility.show(this.albumSection);
         ImageCacheManager.getInstance().registerAlbumListener(jid, this);
      }
   }

   /**
    * Static entry point that delegates to the Companion instance.
    */
   public static final void startActivity(Context context) {
      Companion.startActivity(context);
   }

   public static final class Companion {
      public final void startActivity(Context context) {
         // No extras are passed, because the screen gets its data from the repository stream
         // rather than from the intent.
         context.startActivity(new Intent(context, UserProfilePreviewActivity.class));
      }

      private Companion() {
      }
   }
}
