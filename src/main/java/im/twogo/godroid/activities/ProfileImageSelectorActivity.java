/*
 * Runs a dialog-style flow that gets a profile image from the camera or the gallery, passes it to
 * ProfileImageEditorActivity, and returns the edited file handle and thumbnail rectangle to its
 * caller. onCreate restores saved state, runs a camera permission request flow, and then shows
 * ImageTypeDialogFragment unless one is already attached. The fragment's callbacks start a
 * capture, request deletion or close the screen. Each outcome comes back through onActivityResult,
 * keyed by request code: 102 for the camera, 103 for the gallery, 126 for the editor, and 127 for
 * an error alert that leads back to the gallery. The camera output handle is kept in saved
 * instance state so that it is still there when 102 returns after the activity was recreated.
 */
package im.twogo.godroid.activities;

import utils.file.FileHandle;

import app.db.StoragePermissions;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import androidx.appcompat.app.AlertDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fragments.ImageTypeDialogFragment;

import im.twogo.godroid.activities.permissions.PermissionsRequestFlow;
import im.twogo.godroid.activities.permissions.PermissionsRequestFlowCallbacks;

import app.resources.LayoutIds;
import app.resources.StringResources;

/**
 * Results to its caller are RESULT_OK with image data, RESULT_CANCELED, RESULT_FIRST_USER after an
 * editor error, or 130 after delete.
 */
public class ProfileImageSelectorActivity extends GoActivity implements ImageTypeDialogFragment.ImageTypeDialogListener {
    /**
     * The caller's bundle is put back into the RESULT_OK and delete results, so the caller
     * receives it along with the outcome.
     */
    public static final String PASS_BACK_BUNDLE = "pass_back_bundle";
    public static final String RETURN_IMAGE_FILE_HANDLE = "processed_file_handle";
    public static final String RETURN_THUMBNAIL_SUB_RECT = "thumbnail_sub_rectangle";

    private static final String SAVED_STATE_CAMERA_OUTPUT_JSON = "camera_output_file_handle";
    /**
     * Used both as the launch intent extra key and as the saved-state key.
     */
    private static final String SAVED_STATE_ALLOW_DELETE_OPTION = "allow_delete";

    private static final String URI_SCHEME_FILE = "file";
    private static final String URI_SCHEME_CONTENT = "content";

    private static final String LOG_TAG = "ProfileImageSelector";

    /**
     * Set by captureImageFromCamera and read when request 102 comes back.
     */
    private FileHandle cameraOutput;
    private boolean allowDeleteOption;

    public static void startActivityForResult(Activity startingActivity, int requestCode, Bundle passBackBundle, boolean allowDelete) {
        Intent intent = new Intent(startingActivity, ProfileImageSelectorActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The bundle is attached only when it is non-null; the delete flag is always sent.
        if (passBackBundle != null) intent.putExtra(PASS_BACK_BUNDLE, passBackBundle);
        intent.putExtra(SAVED_STATE_ALLOW_DELETE_OPTION, allowDelete);
        startingActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

    @Override
    public boolean isDialogActivity() { return true; }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // process output
        if (requestCode == 126) {
            if (resultCode == Activity.RESULT_OK) {
                Rect subRect = data.getParcelableExtra(RETURN_THUMBNAIL_SUB_RECT);
                String fileHandle = data.getStringExtra(RETURN_IMAGE_FILE_HANDLE);

                Bundle passBackBundle = getIntent().getBundleExtra(PASS_BACK_BUNDLE);
                Intent passBackResult = new Intent();
                if (passBackBundle != null) passBackResult.putExtra(PASS_BACK_BUNDLE, passBackBundle);
                passBackResult.putExtra(RETURN_IMAGE_FILE_HANDLE, fileHandle);
                passBackResult.putExtra(RETURN_THUMBNAIL_SUB_RECT, subRect);
                setResult(Activity.RESULT_OK, passBackResult);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // cancelled
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                // error
                GoAlertDialogActivity.startGoAlertDialogActivity(this, getString(StringResources.error_title), getString(StringResources.error_processing_image), true);
                // Any code other than OK or CANCELED shows an error alert, then returns
                // RESULT_FIRST_USER.
                setResult(Activity.RESULT_FIRST_USER);
                finish();
            }
            // grab more image from gallery
        } else if (requestCode == 127) {
            // Request 127 is the result of the error alerts launched for gallery problems below;
            // OK opens the gallery picker again, and anything else cancels the whole flow.
            if (resultCode == Activity.RESULT_OK) {
                captureImageFromGallery();
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            // process gallery image
        } else if (requestCode == 103) {
            if (resultCode == Activity.RESULT_OK) {
                Uri selectedImage = data.getData();
                if (selectedImage == null) {
                    // The alert is started with 127, so its result comes back to the branch above.
                    GoAlertDialogActivity.startGoAlertDialogActivityForResult(this, 127, getString(StringResources.error_title), getString(StringResources.error_uri_not_found), true);
                    return;
                }
                // Only file and content URIs go on to the editor. A file URI is also rejected when
                // ViewUtils.hasText accepts its host.
                if (URI_SCHEME_FILE.equals(selectedImage.getScheme())) {
                    if (ViewUtils.hasText(selectedImage.getHost())) {
                        GoAlertDialogActivity.startGoAlertDialogActivityForResult(this, 127, getString(StringResources.error_title), getString(StringResources.error_invalid_image_uri_scheme), true);
                        return;
                    }
                } else if (!URI_SCHEME_CONTENT.equals(selectedImage.getScheme())) {
                    GoAlertDialogActivity.startGoAlertDialogActivityForResult(this, 127, getString(StringResources.error_title), getString(StringResources.error_invalid_image_uri_scheme), true);
                    return;
                }
                // The accepted URI is wrapped and sent to the editor under 126, whose result is
                // handled at the top of this method.
                FileHandle imageHandle = new FileHandle(selectedImage);
                ProfileImageEditorActivity.startActivityForResults(this, 126, imageHandle);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            // process the camera image
        } else if (requestCode == 102) {
            if (resultCode == Activity.RESULT_OK) {
                // Uses the handle created before the camera launch, which may have been restored
                // from saved state in onCreate.
                FileHandle imageHandle = this.cameraOutput;
                ProfileImageEditorActivity.startActivityForResults(this, 126, imageHandle);
            } else {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ThemeUtils.applyCustomDialogTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_profile_image_selector);

        if (savedInstanceState != null) {
            String cameraFileHandleJson = savedInstanceState.getString(SAVED_STATE_CAMERA_OUTPUT_JSON);
            // The handle is restored only when ViewUtils.hasText accepts the saved string.
            if (ViewUtils.hasText(cameraFileHandleJson)) {
                this.cameraOutput = FileHandle.fromJson(cameraFileHandleJson);
            }
            // After recreation the flag comes from saved state instead of the intent.
            this.allowDeleteOption = savedInstanceState.getBoolean(SAVED_STATE_ALLOW_DELETE_OPTION);
        } else {
            this.allowDeleteOption = getIntent().getBooleanExtra(SAVED_STATE_ALLOW_DELETE_OPTION, false);
        }

        // Checking for an existing dialog first prevents a second one when the fragment manager
        // has already restored the fragment.
        performActionWithPreEmptiveProfileImageSelectionPermissionsRequestFlow(() -> {
            if (!isImageTypeDialogFragmentShowing()) showImageTypeDialogFragment();
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a string from toJson() and read back with FileHandle.fromJson in onCreate.
        if (this.cameraOutput != null) outState.putString(SAVED_STATE_CAMERA_OUTPUT_JSON, this.cameraOutput.toJson());
        outState.putBoolean(SAVED_STATE_ALLOW_DELETE_OPTION, this.allowDeleteOption);
    }

    @Override
    public void onImageTypeDialogCameraCapture() {
        captureImageFromCamera();
    }

    @Override
    public void onImageTypeDialogGalleryCapture() {
        captureImageFromGallery();
    }

    @Override
    public void onImageTypeDialogDelete() {
        // Delete returns the custom code 130 with only the pass-back bundle and no image data.
        Bundle passBackBundle = getIntent().getBundleExtra(PASS_BACK_BUNDLE);
        Intent passBackResult = new Intent();
        if (passBackBundle != null) passBackResult.putExtra(PASS_BACK_BUNDLE, passBackBundle);
        setResult(130, passBackResult);
        finish();
    }

    @Override
    public void onImageTypeDialogNone() {
        // None, cancel and back all finish without setting a result, so the caller sees
        // RESULT_CANCELED.
        finish();
    }

    @Override
    public void onImageTypeDialogCancel() {
        finish();
    }

    @Override
    public void onImageTypeDialogBackPressed() {
        finish();
    }

    private void showImageTypeDialogFragment() {
        // The last argument passes allowDeleteOption. The tag must match the lookup in
        // isImageTypeDialogFragmentShowing.
        ImageTypeDialogFragment.newInstance(false, true, true, this.allowDeleteOption)
                .show(getSupportFragmentManager(), "ImageTypeDialogFragment");
    }

    private boolean isImageTypeDialogFragmentShowing() {
        ImageTypeDialogFragment existingFragment = (ImageTypeDialogFragment) getSupportFragmentManager().findFragmentByTag("ImageTypeDialogFragment");
        // An attached fragment counts as showing only when its dialog exists.
        return existingFragment != null && existingFragment.getDialog() != null;
    }

    private void captureImageFromCamera() {
        try {
            // subscribeOn(io) creates the file on an IO thread while this thread waits in
            // blockingGet. A failure surfaces as a RuntimeException, which shows an alert and ends
            // the screen with RESULT_CANCELED.
            cameraOutput = FileHandle.Companion
                    .forCameraJvm(getApplicationContext(), getContentResolver())
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
            launchCameraIntent(cameraOutput);
        } catch (RuntimeException e) {
            GoAlertDialogActivity.startGoAlertDialogActivity(this, getString(StringResources.error_title), getString(StringResources.error_file_creation), true);
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private boolean launchCameraIntent(FileHandle output) {
        Intent launchIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // launch the camera intent for result
        launchIntent.putExtra(MediaStore.EXTRA_OUTPUT, output.getUri());
        launchIntent.addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return safeStartActivityForResult(launchIntent, 102, getString(StringResources.error_unable_to_get_camera));
    }

    private void captureImageFromGallery() {
        // The chooser is built on ACTION_GET_CONTENT and offers ACTION_PICK on the external images
        // collection as an extra option; the choice returns under 103.
        Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentIntent.setType("image/*");
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooserIntent = Intent.createChooser(contentIntent, getString(StringResources.media_capture_select_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
        safeStartActivityForResult(chooserIntent, 103, getString(StringResources.error_unable_to_get_gallery));
    }

    public boolean safeStartActivityForResult(Intent intent, int requestCode, String errorMessage) {
        // Starts the intent only when ViewUtils.canResolveIntent reports true; otherwise it shows
        // errorMessage, ends the screen with RESULT_CANCELED and returns false.
        if (ViewUtils.canResolveIntent(intent)) {
            startActivityForResult(intent, requestCode);
            return true;
        } else {
            // can't handle this intent...
            GoAlertDialogActivity.startGoAlertDialogActivity(this, getString(StringResources.error_title), errorMessage, true);
            setResult(Activity.RESULT_CANCELED);
            finish();
            return false;
        }
    }

    private boolean safeStartActivityForResult(Intent intent, int requestCode) {
        if (ViewUtils.canResolveIntent(intent)) {
            startActivityForResult(intent, requestCode);
            return true;
        } else {
            // can't handle this intent...
            return false;
        }
    }

    private void performActionWithPreEmptiveProfileImageSelectionPermissionsRequestFlow(Runnable action) {
        // The action given by onCreate runs only from inside this callback, after the permission
        // results are known.
        requestCameraPermissions(new PermissionsRequestFlowCallbacks() {
            @Override
            public void onPermissionsResult(permissions.PermissionResults result) {
                // The action runs only when result.allDenialsIrrelevant() holds. When result.hasPermanentlyDenied() holds instead, a
                // prompt offers the settings screen.
                if (result.allDenialsIrrelevant()) {
                    if (action != null) action.run();
                } else if (result.hasPermanentlyDenied()) {
                    String message = getString(StringResources.permission_snackbar_profileImage);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ProfileImageSelectorActivity.this);
                    builder.setTitle(null)
                            .setMessage(message);
                    // The dialog cannot be cancelled by touch, and its cancel and dismiss
                    // listeners both finish with RESULT_CANCELED. Tapping a button dismisses an
                    // AlertDialog, so both cancel and settings end the screen, with settings
                    // opening the app settings first.
                    builder.setCancelable(false);
                    builder.setOnCancelListener(dialog -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    });
                    builder.setOnDismissListener(dialog -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    });
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(StringResources.permission_snackbar_settings, (dialog, which) -> {
                        StoragePermissions.openAppSettings(ProfileImageSelectorActivity.this);
                    });
                    builder.show();
                }
            }

            @Override
            public void onShowPreRequestRationale(permissions.PermissionResults result, PermissionsRequestFlow requestFlow) {
                // The explainer is shown before the system prompt; its positive button calls
                // requestFlow.next() to continue the request.
                showAlertDialog(StringResources.permission_profileImage_preExplainer, (dialog, which) -> {
                    requestFlow.next();
                });
            }
        });
    }
}
