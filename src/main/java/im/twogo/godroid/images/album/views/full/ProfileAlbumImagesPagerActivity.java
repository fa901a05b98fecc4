/*
 * Full-screen activity that hosts the profile album pager fragment for an album passed in its
 * launch intent. The album is either a room member's album or a friend's album keyed by Jid. The
 * Companion builds these intents and stores a ProfileAlbumArgs under EXTRA_ALBUM, which
 * album$delegate reads back lazily in onCreate. Public helpers wrap the storage permission
 * request, saving an image to public storage with a toast, and reloading an album image through
 * ImageCacheManager. onActivityResult turns results that carry a processed file handle into
 * uploads, album refreshes or finishing this activity.
 */
package im.twogo.godroid.images.album.views.full;

import kotlin.Lazy;

import com.google.common.base.Preconditions;

import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import app.image.ImageCacheManager;

import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

import app.profile.album2.FriendProfileAlbum;
import app.profile.album2.ProfileAlbumArgs;
import app.profile.album2.RoomMemberProfileAlbum;

import im.twogo.godroid.activities.GoActivity;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;

import app.db.ViewUtils;
import app.db.CompatUtils;
import app.db.Jid;
import app.db.ThemeUtils;

import permissions.PermissionResults;

import utils.file.FileHandle;

public final class ProfileAlbumImagesPagerActivity extends GoActivity {

   public static final ProfileAlbumImagesPagerActivity.Companion companion = new ProfileAlbumImagesPagerActivity.Companion(null);
   /**
    * Reads on first access the ProfileAlbumArgs parcelable that the Companion start methods store
    * under EXTRA_ALBUM.
    */
   public final Lazy album$delegate = this.lazyRequireParcelableArgument("EXTRA_ALBUM", ProfileAlbumArgs.class);


   /**
    * Static bridges like this one and the two below let the anonymous permission callbacks and
    * lambdas reach the activity's dialog, snackbar and toast helpers.
    */
   public static final void showPermissionAlert(final ProfileAlbumImagesPagerActivity activity, final int messageResId, final DialogInterface.OnClickListener listener) {
      activity.showAlertDialog(messageResId, listener);
   }

   public static final void showPermissionDeniedSnackBar(final ProfileAlbumImagesPagerActivity activity, final int messageResId) {
      activity.showPostPermissionRequestPermanentlyDeniedSnackBar(messageResId);
   }

   public static final void showToast(final ProfileAlbumImagesPagerActivity activity, final int messageResId) {
      activity.longToast(messageResId);
   }

   /**
    * Shortcut for friend albums that delegates to Companion.startForJid with the same arguments.
    */
   public static final void startActivity(final Activity activity, final Jid owner, final String albumId, final int selectedIndex) {
      companion.startForJid(activity, owner, albumId, selectedIndex);
   }

   /**
    * Runs action only when the storage permission flow reports no relevant denials. Otherwise it
    * shows an explanation dialog or a snackbar, and the action is not run.
    */
   public final void runWithStoragePermission(final Runnable action) {
      Intrinsics.checkNotNullParameter(action, "action");
      this.requestExternalStoragePermission(new PermissionsRequestFlowCallbacks() {
         @Override
         public void onPermissionsResult(PermissionResults results) {
            Intrinsics.checkNotNullParameter(results, "results");
            // The cases are checked in order: success, then the rationale dialog, then the
            // permanently-denied snackbar. If none match, nothing is shown.
            if(results.allDenialsIrrelevant()) {
               action.run();
            } else if(results.hasRationale()) {
               ProfileAlbumImagesPagerActivity.showPermissionAlert(ProfileAlbumImagesPagerActivity.this, StringResources.permission_saveImage_postExplainer, null);
            } else if(results.hasPermanentlyDenied()) {
               ProfileAlbumImagesPagerActivity.showPermissionDeniedSnackBar(ProfileAlbumImagesPagerActivity.this, StringResources.permission_snackbar_saveImage);
            }

         }

         // Called when the pre-explainer dialog is confirmed. Advancing the flow continues the
         // permission request; the dialog is only null-checked and which is ignored.
         public static final void onPreExplainerConfirmed(final PermissionsRequestFlow flow, final DialogInterface dialog, final int which) {
            Intrinsics.checkNotNullParameter(dialog, "<unused var>");
            flow.next();
         }

      @Override
      public void onShowPreRequestRationale(PermissionResults results, PermissionsRequestFlow requestFlow) {
         Intrinsics.checkNotNullParameter(results, "results");
         Intrinsics.checkNotNullParameter(requestFlow, "requestFlow");
         ProfileAlbumImagesPagerActivity.showPermissionAlert(ProfileAlbumImagesPagerActivity.this, StringResources.permission_saveImage_preExplainer, (dialog, which) -> onPreExplainerConfirmed(requestFlow, dialog, which));
      }
   });
   }

   /**
    * Asks the shared ImageCacheManager to load the album image at this position; nothing is
    * returned to the caller.
    */
   public final void notifyImageChanged(final int albumId, final int position) {
      ImageCacheManager.getInstance().loadAlbumImageForPosition(albumId, position);
   }

   public final ProfileAlbumArgs getAlbum() {
      return (ProfileAlbumArgs)this.album$delegate.getValue();
   }

   /**
    * Chooses the toast text. A blank id fails at once; otherwise the boolean from saving to public
    * storage picks the success or failure message.
    */
   public final void attemptProfileImageDownload(final String imageId) {
      int resultResId;
      int messageResId;
      if(ViewUtils.isBlank(imageId)) {
         messageResId = StringResources.image_viewer_unable_to_save_image;
      } else {
         ImageCacheManager manager = ImageCacheManager.getInstance();
         Intrinsics.checkNotNull(imageId);
         if(manager.saveImageToPublicStorage(imageId)) {
            resultResId = StringResources.image_viewer_save;
         } else {
            resultResId = StringResources.image_viewer_unable_to_save_image;
         }

         messageResId = resultResId;
      }

      // The activity and message id are copied into final locals so the lambda below can capture
      // them; the toast is passed through withResumed rather than shown directly.
      final ProfileAlbumImagesPagerActivity activity = this;
      final int toastResId = messageResId;
      withResumed(() -> showToast(activity, toastResId));

   }

   @Override
   public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // This check is separate from the branch below. For 121 or 124 the request != 128 branch
      // runs too but matches nothing further, because it acts only on 129.
      if((requestCode == 121 || requestCode == 124) && resultCode == RESULT_OK) {
         this.setResult(RESULT_OK);
         this.finish();
      }

      if(requestCode != 128) {
         if(requestCode == 129 && resultCode == RESULT_OK) {
            // Every extra needed for the upload is mandatory. A missing intent, rectangle or file
            // handle throws IllegalArgumentException instead of skipping the upload.
            if(data == null) {
               throw new IllegalArgumentException("Required value was null.");
            }

            Parcelable rectExtra = CompatUtils.getParcelableExtraCompat(data, "thumbnail_sub_rectangle", Rect.class);
            if(rectExtra == null) {
               throw new IllegalArgumentException("Required value was null.");
            }

            final Rect thumbnailSubRectangle = (Rect)rectExtra;
            final String fileHandleExtra = data.getStringExtra("processed_file_handle");
            if(fileHandleExtra == null) {
               throw new IllegalArgumentException("Required value was null.");
            }

            // The handle travels as JSON text in the intent and is parsed back here. It is then
            // uploaded with the thumbnail rectangle and a fixed label string; this branch does not
            // finish the activity.
            FileHandle fileHandle = FileHandle.Companion.fromJson(fileHandleExtra);
            ImageCacheManager.getInstance().startImageUpload("ImagePageActivity+onActivityResult", fileHandle, thumbnailSubRectangle);
         }

      } else {
         // With RESULT_OK, the processed image is uploaded to the album index held in
         // pass_back_bundle, and then the activity finishes.
         if(resultCode == RESULT_OK) {
            if(data == null) {
               throw new IllegalArgumentException("Required value was null.");
            } else {
               BaseBundle passBackBundle = data.getBundleExtra("pass_back_bundle");
               if(passBackBundle == null) {
                  throw new IllegalArgumentException("Required value was null.");
               } else {
                  // The index comes from the returned pass_back_bundle; Bundle.getInt yields 0
                  // when the key is absent.
                  int albumIndex = passBackBundle.getInt("current_profile_album_index");
                  Parcelable rectExtra = CompatUtils.getParcelableExtraCompat(data, "thumbnail_sub_rectangle", Rect.class);
                  if(rectExtra == null) {
                     throw new IllegalArgumentException("Required value was null.");
                  } else {
                     final Rect thumbnailSubRectangle = (Rect)rectExtra;
                     String fileHandleExtra = data.getStringExtra("processed_file_handle");
                     if(fileHandleExtra == null) {
                        throw new IllegalArgumentException("Required value was null.");
                     } else {
                        FileHandle fileHandle = FileHandle.Companion.fromJson(fileHandleExtra);
                        ImageCacheManager.getInstance().startProfileAlbumUpload(fileHandle, albumIndex, thumbnailSubRectangle);
                        this.finish();
                     }
                  }
               }
            }
         } else if(resultCode == 130) {
            if(data == null) {
               throw new IllegalArgumentException("Required value was null.");
            } else {
               BaseBundle passBackBundle = data.getBundleExtra("pass_back_bundle");
               if(passBackBundle == null) {
                  throw new IllegalArgumentException("Required value was null.");
               } else {
                  int albumIndex = passBackBundle.getInt("current_profile_album_index");
                  // Result code 130 carries no image, so the album at the passed-back index is
                  // only reloaded before finishing.
                  ImageCacheManager.getInstance().requestAlbumRefresh(albumIndex);
                  this.finish();
               }
            }
         }

      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The theme is applied before super.onCreate so it is in effect when the window and content
      // view are set up.
      ThemeUtils.applyThemeNoActionBar(this);
      super.onCreate(savedInstanceState);
      this.setContentView(LayoutIds.activity_profile_album_images_pager);
      ProfileAlbumImagesPagerFragment.Companion fragmentCompanion = ProfileAlbumImagesPagerFragment.Companion;
      // Reading getAlbum here resolves the lazy intent extra; the fragment receives the same
      // ProfileAlbumArgs inside its own arguments.
      fragmentCompanion.show(this, ViewIds.profile_album_images_pager_fragment_container_view, fragmentCompanion.newArguments(this.getAlbum()));
   }

   public static final class Companion {

      public Companion(DefaultConstructorMarker marker) {
         this();
      }

      /**
       * albumId may be null; when given, it must pass Preconditions.checkNotNull before the intent is
       * built.
       */
      public final void startForRoom(final Activity activity, final RoomUserKey owner, final Jid ownerProfileJid, final DisplayNick ownerDisplayNickname, final String albumId, final int selectedProfileImageIndex, final boolean isInvitedPreviewAlbum) {
         // Activity, owner and nickname must be non-null. ownerProfileJid is not checked and is
         // passed through as given, as is a null albumId.
         Intrinsics.checkNotNullParameter(activity, "activity");
         Intrinsics.checkNotNullParameter(owner, "owner");
         Intrinsics.checkNotNullParameter(ownerDisplayNickname, "ownerDisplayNickname");
         if(albumId != null) {
            Preconditions.checkNotNull(albumId);
         }

         // The room album args hold the member key, profile Jid, nickname, optional album id,
         // starting index and invited-preview flag. album$delegate reads them back in the launched
         // activity.
         Intent intent = new Intent(activity, ProfileAlbumImagesPagerActivity.class);
         intent.putExtra("EXTRA_ALBUM", new ProfileAlbumArgs(new RoomMemberProfileAlbum(owner, ownerProfileJid, ownerDisplayNickname, albumId, selectedProfileImageIndex, isInvitedPreviewAlbum)));
         activity.startActivity(intent);
      }

      /**
       * Friend variant: the same EXTRA_ALBUM key, but the args wrap a FriendProfileAlbum built
       * from the Jid, optional album id and starting index.
       */
      public final void startForJid(final Activity activity, final Jid owner, final String albumId, final int selectedIndex) {
         Intrinsics.checkNotNullParameter(activity, "activity");
         Intrinsics.checkNotNullParameter(owner, "owner");
         if(albumId != null) {
            Preconditions.checkNotNull(albumId);
         }

         Intent intent = new Intent(activity, ProfileAlbumImagesPagerActivity.class);
         intent.putExtra("EXTRA_ALBUM", new ProfileAlbumArgs(new FriendProfileAlbum(owner, albumId, selectedIndex)));
         activity.startActivity(intent);
      }

      public Companion() {
      }
   }
}
