package im.twogo.godroid.activities;

import ag.AlbumImage;
import ag.ImageAlbumController;
import ag.ProfileAlbumCallbacks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import logging.ErrorLogger;

import app.chat.room.DisplayNick;
import eg.RoomKey;

import fragments.ProfileAlbumImagePagerFragment;

import im.twogo.godroid.R;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;

import java.util.List;
import java.util.Objects;

import account.AccountManager;

import ng.ActivityInitializer;
import app.db.ThreadUtils;
import app.db.Jid;
import app.db.ViewUtils;

import rg.FileHandle;

import permissions.PermissionResult;

public class ImagePagerActivity extends GoActivity implements ProfileAlbumImagePagerFragment.ImagePagerCallbacks, ProfileAlbumCallbacks {

    private static final String EXTRA_BUNDLE = "extraBundle";
    private static final String EXTRA_OWNER_JID = "ownerJid";
    private static final String EXTRA_OWNER_IMAGE_ID = "ownerImageId";
    private static final String EXTRA_ALLOW_SAVING = "allowImageSaving";
    private static final String EXTRA_ALLOW_EDITING = "allowImageEditing";
    private static final String EXTRA_CURRENT_USER_IS_OWNER = "current_user_is_owner";
    private static final String EXTRA_OWNER_ROOM_KEY = "ownerRoomKey";
    private static final String EXTRA_OWNER_ROOM_DISPLAY_NICK = "ownerRoomDisplayNick";
    private static final String EXTRA_RECEIVED_ROOM_INVITE_PROFILE = "received_room_invite_profile";

    private static final String CURRENT_PROFILE_ALBUM_INDEX = "current_profile_album_index";

    private Jid ownerJid;
    private String imageId;
    private String currentServerFileId;
    private String currentServerFileHash;
    private boolean allowImageEditing;
    private boolean allowImageSaving;
    private boolean currentUserOwnsAlbum;
    private boolean isReceivedRoomInvite;
    private int currentAlbumImageIndex;
    private RoomKey ownerRoomKey;
    private DisplayNick displayNick;
    private int localAlbumId = -1;

    private boolean imagePageReadyForImageSavingOption;
    private boolean imagePageReadyForImageEditingOption;

    private int currentPagerIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ActivityInitializer.initialize(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_pager);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Add the pager fragment only on a fresh start. On recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate in the
        // container.
        if (savedInstanceState == null) {
            final Bundle extraBundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
            Objects.requireNonNull(extraBundle);

            final ProfileAlbumImagePagerFragment pagerFragment = ProfileAlbumImagePagerFragment.newInstance(extraBundle);

            final FragmentTransaction transaction = getSupportFragmentManager().p();
            transaction.b(R.id.image_pager_fragment, pagerFragment);
            transaction.i();
        }

        // Intent extras are read on every create, not only a fresh one, because the launching
        // intent survives recreation while these fields do not.
        allowImageEditing = getIntent().getBooleanExtra(EXTRA_ALLOW_EDITING, false);
        allowImageSaving = getIntent().getBooleanExtra(EXTRA_ALLOW_SAVING, false);
        isReceivedRoomInvite = getIntent().getBooleanExtra(EXTRA_RECEIVED_ROOM_INVITE_PROFILE, false);
        final String ownerJidString = getIntent().getStringExtra(EXTRA_OWNER_JID);
        // An empty or absent jid extra leaves ownerJid null, which is allowed when a room key is
        // present.
        if(ViewUtils.isNotEmpty(ownerJidString)) {
            ownerJid = Jid.parse(ownerJidString);
        }
        ownerRoomKey = getIntent().getParcelableExtra(EXTRA_OWNER_ROOM_KEY);
        displayNick = getIntent().getParcelableExtra(EXTRA_OWNER_ROOM_DISPLAY_NICK);

        currentUserOwnsAlbum = getIntent().getBooleanExtra(EXTRA_CURRENT_USER_IS_OWNER, false);
        imageId = getIntent().getStringExtra(EXTRA_OWNER_IMAGE_ID);

        // Every later path needs an owner. The room key wins over the jid when registering
        // callbacks, and the report item needs a room key.
        if(ownerJid == null && ownerRoomKey == null) {
            throw new RuntimeException("Must have a value for either ownerRoomKey or ownerJid!");
        }
    }

    // Current profile image on tab zero of the pager fragment
    private void attemptProfileImageDownload() {
        final String profileImageId;
        // The owner's profile image id comes from the live session, not the intent. With no
        // signed-in jid this returns without showing any toast.
        if (this.currentUserOwnsAlbum) {
            if (AccountManager.getLocalUserId() == null) {
                return;
            }
            final Jid currentUserJid = AccountManager.getLocalUserId();
            Objects.requireNonNull(currentUserJid);
            profileImageId = ImageAlbumController.getInstance().getProfileImageId(currentUserJid);
        } else {
            profileImageId = imageId;
        }

        // The failure message is the default. It is replaced only when the controller accepts the
        // download.
        int resId = R.string.image_viewer_unable_to_save_image;

        if(!ViewUtils.isEmpty(profileImageId)) {
            if(ImageAlbumController.getInstance().saveProfileImage(profileImageId)) {
                // Download accepted by controller
                resId = R.string.image_viewer_save;
            }
        }

        final int toastResId = resId;
        // This runs on a background thread, so the toast is posted to the UI thread. resId is
        // copied to a final local for the lambda.
        runOnUiThread(() -> Toast.makeText(ImagePagerActivity.this, toastResId, Toast.LENGTH_LONG).show());
    }

    // Current profile image on tab zero of the pager fragment
    private void attemptProfileImageDownload(Jid jidToSave) {
        int resId = R.string.image_viewer_unable_to_save_image;

        final String profileImageId = ImageAlbumController.getInstance().getProfileImageId(jidToSave);
        if(!ViewUtils.isEmpty(profileImageId)) {
            if(ImageAlbumController.getInstance().saveProfileImage(profileImageId)) {
                // Download accepted by controller
                resId = R.string.image_viewer_save;
            }
        }

        final int toastResId = resId;
        runOnUiThread(() -> Toast.makeText(ImagePagerActivity.this, toastResId, Toast.LENGTH_LONG).show());
    }

    private void attemptImageSaveWithPreEmptivePermissionRequestFlow(Runnable actionUponPermission) {
        requestExternalStoragePermission(
                new PermissionsRequestFlowCallbacks() {
                    @Override
                    public void onShowPreRequestRationale(PermissionResult result, PermissionsRequestFlow flow) {
                        // Shows the rationale first. The system request continues only once the
                        // dialog is dismissed.
                        showAlertDialog(R.string.permission_saveImage_preExplainer, (dialog, which) -> flow.next());
                    }

                    @Override
                    public void onPermissionsResult(PermissionResult result) {
                        // The save runs only on a grant. Denial and permanent denial each show
                        // their own explanation.
                        if (result.isGranted()) {
                            actionUponPermission.run();
                        } else if (result.isDenied()){
                            showAlertDialog(R.string.permission_saveImage_postExplainer, null);
                        } else if (result.isPermanentlyDenied()){
                            showPostPermissionRequestPermanentlyDeniedSnackBar(R.string.permission_snackbar_saveImage);
                        }
                    }
                }
        );
    }

    @SuppressLint("MissingPermission") /* Permission checked prior to actionUponPermission.run() */
    public void attemptProfileAlbumImageDownload(int justInCaseAlbumId, int currentImageIndex) {
        ImageAlbumController.getInstance().saveAlbumImage(justInCaseAlbumId, currentImageIndex);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Register for updates while resumed, by room when there is one, otherwise by jid. onPause
        // unregisters, so no callbacks arrive in the background.
        if(ownerRoomKey != null) {
            ImageAlbumController.getInstance().registerRoomAlbumCallbacks(ownerRoomKey, this);
        } else if(ownerJid != null) {
            ImageAlbumController.getInstance().registerUserAlbumCallbacks(ownerJid, this);
        } else {
            throw new RuntimeException("Must have a value for either ownerRoomKey or ownerJid!");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ImageAlbumController.getInstance().unregisterCallbacks(this);

        // Album callbacks compare against localAlbumId. Resetting it to -1 makes them ignore album
        // events until setLocalAlbumId is called again after resume.
        localAlbumId = -1;
    }

    /**
     * Request codes must stay distinct, since onActivityResult routes on them alone.
     */
    private static final int SAVE_FILE_REQ_CODE = 128;
    private static final int SAVE_ORIGINAL_FILE_REQ_CODE = 129;
    private static final int REPORT_USER_REQ_CODE = 124;
    private static final int RECEIVED_INVITE_REPORT_USER_REQ_CODE = 121;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SAVE_ORIGINAL_FILE_REQ_CODE:
                // data is read only on RESULT_OK, the only result on this path that carries the
                // returned file and rectangle.
                if (resultCode == RESULT_OK) {

                    Rect thumbnailRect = (Rect) data.getParcelableExtra("thumbnail_sub_rectangle");
                    String returnedThumbnailFilePath = data.getStringExtra("processed_file_handle");

                    FileHandle thumbnailFile = FileHandle.fromPath(returnedThumbnailFilePath);
                    ImageAlbumController.getInstance().updateProfileImage("ImagePageActivity+onActivityResult", thumbnailFile, thumbnailRect);
                }
                break;
            case RECEIVED_INVITE_REPORT_USER_REQ_CODE:
            case REPORT_USER_REQ_CODE:
                // A completed report closes the viewer and passes RESULT_OK up to the caller.
                if (resultCode == RESULT_OK) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case SAVE_FILE_REQ_CODE:
                if (resultCode == RESULT_OK) {

                    // The index comes back in the bundle put under CURRENT_PROFILE_ALBUM_INDEX
                    // when the editor was started for this request code.
                    Bundle bundle = data.getBundleExtra("pass_back_bundle");
                    int albumImageIndex = bundle.getInt(CURRENT_PROFILE_ALBUM_INDEX);

                    Rect thumbnailRect = (Rect) data.getParcelableExtra("thumbnail_sub_rectangle");
                    String returnedThumbnailFilePath = data.getStringExtra("processed_file_handle");

                    FileHandle thumbnailFile = FileHandle.fromPath(returnedThumbnailFilePath);
                    ImageAlbumController.getInstance().replaceAlbumImage(thumbnailFile, albumImageIndex, thumbnailRect);

                    finish();
                } else if (resultCode == 130) {
                    Bundle bundle = data.getBundleExtra("pass_back_bundle");
                    int albumImageIndex = bundle.getInt(CURRENT_PROFILE_ALBUM_INDEX);
                    ImageAlbumController.getInstance().deleteAlbumImage(albumImageIndex);
                    finish();
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_pager_save_menu, menu);
        inflater.inflate(R.menu.image_pager_change_menu, menu);
        inflater.inflate(R.menu.image_pager_report_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem downloadItem = menu.findItem(R.id.menu_download);
        // The item is missing until onCreateOptionsMenu has inflated the menus. Returning false
        // keeps the menu hidden until then.
        if (downloadItem == null) {
            return false;
        }
        downloadItem.setVisible(allowImageSaving && imagePageReadyForImageSavingOption);
        menu.findItem(R.id.menu_edit).setVisible(allowImageEditing && imagePageReadyForImageEditingOption);

        // Report is offered only in a room context and never to the album owner. This is what
        // keeps the ownerRoomKey dereferences in the report branch non-null.
        menu.findItem(R.id.menu_report).setVisible(ownerRoomKey != null && !currentUserOwnsAlbum);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        if (id == R.id.menu_download) {
            final Jid currentJid = this.ownerJid;
            final RoomKey theRoomKey = this.ownerRoomKey;

            // With no owner there is nothing to save, but the item is still reported as handled.
            if(currentJid == null && theRoomKey == null) return true;

            if(currentPagerIndex == 0) {

                // Profile-image saving runs off the UI thread after permission. A jid owner is
                // looked up directly, and a room-only owner falls back to the intent image id.
                attemptImageSaveWithPreEmptivePermissionRequestFlow(()-> {
                    ThreadUtils.runInBackground(()-> {
                        if (currentJid != null) {
                            attemptProfileImageDownload(currentJid);
                        } else {
                            attemptProfileImageDownload();
                        }
                    });
                });

            } else {
                // Snapshot the album id and index at tap time. The permission request can pause
                // the activity, and onPause resets localAlbumId to -1, so reading the fields
                // inside the callback could save from the wrong album.
                final int justInCaseAlbumId = localAlbumId;
                final int currentImageIndex = currentAlbumImageIndex;

                attemptImageSaveWithPreEmptivePermissionRequestFlow(()-> {

                    attemptProfileAlbumImageDownload(justInCaseAlbumId, currentImageIndex);

                });
            }

        } else if (id == R.id.menu_edit) {
            // Editing the profile image and an album image return under different request codes,
            // and only the album path passes its index along.
            if (currentPagerIndex == 0) {
                // Get ready to handle return from Editor
                ProfileImageSelectorActivity.startActivityForResult(this, SAVE_ORIGINAL_FILE_REQ_CODE, null, false);
            } else {
                // Editing an image that is part of an album
                Bundle bundle = new Bundle();
                bundle.putInt(CURRENT_PROFILE_ALBUM_INDEX, currentAlbumImageIndex);

                ProfileImageSelectorActivity.startActivityForResult(this, SAVE_FILE_REQ_CODE, bundle, true);
            }
        } else if (id == R.id.menu_report) {
            // Additional report menu-item
            if(currentPagerIndex == 0) {
                // Room invite profile pics only report CPI
                if (isReceivedRoomInvite) {
                    ReceivedRoomInviteReportUserActivity.startActivity(this,
                            ownerJid, ownerRoomKey.roomName, displayNick, imageId, ownerRoomKey.roomId, RECEIVED_INVITE_REPORT_USER_REQ_CODE, null, null);
                } else {
                    RenneFenReportUserActivity.startActivityForResult(this,
                            ownerRoomKey.roomName, displayNick, imageId, ownerRoomKey.roomId, REPORT_USER_REQ_CODE, null, null);
                }
            } else {
                // Album image report
                if (isReceivedRoomInvite) {
                    ReceivedRoomInviteReportUserActivity.startActivity(this,
                            ownerJid, ownerRoomKey.roomName, displayNick, imageId, ownerRoomKey.roomId, RECEIVED_INVITE_REPORT_USER_REQ_CODE, currentServerFileId, currentServerFileHash);
                } else {
                    RenneFenReportUserActivity.startActivityForResult(this,
                            ownerRoomKey.roomName, displayNick, imageId, ownerRoomKey.roomId, REPORT_USER_REQ_CODE, currentServerFileId, currentServerFileHash);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    @Override
    public void hideProfileAlbum(int localAlbumId) {
        // Nop
    }

    @Override
    public void showProfileAlbum(int localAlbumId, int todoUnused, List<AlbumImage> unused) {
        withResumed(()-> {
            // Ignore events for any album other than the one this pager shows, including every
            // event while localAlbumId is -1.
            if(localAlbumId != this.localAlbumId) return;

            // An album with no images left has nothing to page through, so the pager closes.
            if (unused.size() == 0) {
                finish();
            }
        });
    }

    @Override
    public void setLocalAlbumId(int localAlbumId) {
        this.localAlbumId = localAlbumId;
    }

    @Override
    public void onPositionChanged(String imageId, String currentServerFileId, String currentServerFileHash, int currentAlbumImageIndex, int position, int count) {

        this.currentPagerIndex = position;

        // The title is one-based. Position 0 of 5 shows "1" and "5".
        Objects.requireNonNull(getSupportActionBar()).A(getString(R.string.profile_album_current_index, String.valueOf(position + 1), String.valueOf(count)));

        // Position 0 is the current profile image. Every later position is an album image.
        if(position == 0) {
            // CPI
            this.currentAlbumImageIndex = -1;
            this.currentServerFileHash = null;
            this.currentServerFileId = null;

            final boolean ready = ImageAlbumController.getInstance().isProfileImageReady(imageId, currentUserOwnsAlbum);
            final boolean blocked = ImageAlbumController.getInstance().isProfileImageBlocked(imageId, currentUserOwnsAlbum);

            if(currentUserOwnsAlbum) {
                imagePageReadyForImageSavingOption = allowImageSaving && ready && !blocked;
                // Editing needs everything saving needs, plus the edit flag. A non-owner can never
                // edit.
                imagePageReadyForImageEditingOption = allowImageEditing && imagePageReadyForImageSavingOption;
            } else {
                imagePageReadyForImageSavingOption = allowImageSaving && ready && !blocked;
                imagePageReadyForImageEditingOption = false;
            }

        } else {
            // Album image
            this.currentAlbumImageIndex = currentAlbumImageIndex;
            this.currentServerFileHash = currentServerFileHash;
            this.currentServerFileId = currentServerFileId;

            // Should we allow download (save to gallery)
            final boolean ready = ImageAlbumController.getInstance().isServerFileReady(currentServerFileId, 1);
            final boolean blocked = ImageAlbumController.getInstance().isAlbumImageBlocked(localAlbumId, currentAlbumImageIndex);

            if(currentUserOwnsAlbum) {
                // Is there an in progress editing session for the current image
                boolean inProgressEditTransaction = ImageAlbumController.getInstance().hasEditInProgress(localAlbumId, currentAlbumImageIndex);

                imagePageReadyForImageSavingOption = allowImageSaving && ready && !blocked;
                // The owner can still open the editor for an image with an edit already in
                // progress, even when the image is not ready or is blocked.
                imagePageReadyForImageEditingOption = (allowImageEditing && imagePageReadyForImageSavingOption) || inProgressEditTransaction;
            } else {
                imagePageReadyForImageSavingOption = allowImageSaving && ready && !blocked;
                imagePageReadyForImageEditingOption = false;
            }
        }

        // Re-runs onPrepareOptionsMenu so the readiness flags computed above take effect on the
        // save and edit items.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onImageDeletionFailed(int albumLocalId, int imageIndex) {
        withResumed(()-> {
            if(albumLocalId != localAlbumId) return;
            Toast.makeText(this, R.string.profile_album_image_delete_failed, Toast.LENGTH_LONG).show();
        });
    }

    @Override
    public void onImageSavedToPublicStorage(int albumLocalId, int imageIndex, boolean saveOk) {
        withResumed(()-> {
            if(saveOk) {
                Toast.makeText(this, R.string.image_viewer_save, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.image_viewer_unable_to_save_image, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onError(Exception e) {
         // Any controller error ends the viewer after logging.
         ErrorLogger.logException(e);
         finish();
    }

    public static void startImagePagerActivity(Activity callingActivity,
                                               Jid owner, String imageId,
                                               boolean currentUserOwnsAlbum, int selectedPosition,
                                               boolean allowImageSaving, boolean allowImageEditing) {

        final Intent intent = new Intent(callingActivity, ImagePagerActivity.class);

        intent.putExtra(EXTRA_ALLOW_SAVING, allowImageSaving);
        intent.putExtra(EXTRA_ALLOW_EDITING, allowImageEditing);
        // owner must be non-null here. Only the room variant treats the jid as optional.
        intent.putExtra(EXTRA_OWNER_JID, owner.toString());
        intent.putExtra(EXTRA_OWNER_IMAGE_ID, imageId);
        intent.putExtra(EXTRA_CURRENT_USER_IS_OWNER, currentUserOwnsAlbum);

        Bundle passOnBundle = ProfileAlbumImagePagerFragment.getArgsBundle(owner, imageId, currentUserOwnsAlbum, selectedPosition);

        intent.putExtra(EXTRA_BUNDLE, passOnBundle);

        callingActivity.startActivity(intent);
    }

    public static void startImagePagerActivity(Activity callingActivity,
                                               Jid profileOwnerJid,
                                               RoomKey roomKey, DisplayNick roomDisplayNick,
                                               String imageId,
                                               boolean currentUserOwnsAlbum,
                                               boolean isReceivedRoomInviteImage,
                                               int selectedPosition,
                                               boolean allowImageSaving,
                                               boolean allowImageEditing) {

        final Intent intent = new Intent(callingActivity, ImagePagerActivity.class);

        intent.putExtra(EXTRA_ALLOW_SAVING, allowImageSaving);
        intent.putExtra(EXTRA_ALLOW_EDITING, allowImageEditing);
        // roomKey must be non-null whenever profileOwnerJid is null, or onCreate throws.
        intent.putExtra(EXTRA_OWNER_ROOM_KEY, roomKey);
        intent.putExtra(EXTRA_OWNER_ROOM_DISPLAY_NICK, roomDisplayNick);
        if(profileOwnerJid != null) {
            intent.putExtra(EXTRA_OWNER_JID, profileOwnerJid.toString());
        }
        intent.putExtra(EXTRA_OWNER_IMAGE_ID, imageId);
        intent.putExtra(EXTRA_CURRENT_USER_IS_OWNER, currentUserOwnsAlbum);
        intent.putExtra(EXTRA_RECEIVED_ROOM_INVITE_PROFILE, isReceivedRoomInviteImage);

        Bundle passOnBundle = ProfileAlbumImagePagerFragment.getArgsBundle(roomKey, imageId, currentUserOwnsAlbum, selectedPosition);

        intent.putExtra(EXTRA_BUNDLE, passOnBundle);

        callingActivity.startActivity(intent);
    }
}
