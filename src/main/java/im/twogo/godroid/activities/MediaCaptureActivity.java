package im.twogo.godroid.activities;

import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.InfoMessageQueue;

import app.db.AlertAction;
import app.db.CompatUtils;
import app.db.StoragePermissions;
import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;

import app.auth.ConnectionManager;

import app.image2.ImageUtils;

import app.resources.AppStateMonitor;
import app.resources.StringResources;

import utils.file.FileHandle;

import io.reactivex.rxjava3.schedulers.Schedulers;

import logging.ErrorLogger;

import io.reactivex.rxjava3.core.Single;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;

import fragments.AlertDialogFragment;
import fragments.ImageTypeDialogFragment;
import fragments.LoadingDialogFragment;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.IOException;

public class MediaCaptureActivity extends GoActivity implements LoadingDialogFragment.LoadingDialogListener, ImageTypeDialogFragment.ImageTypeDialogListener, AlertDialogFragment.AlertDialogListener {

    /**
     * An enumeration of the different media capture codes.
     * <p>
     * Code {@link #CHAT_BACKGROUND_IMAGE_CAPTURE_CODE} indicates that the {@link MediaCaptureActivity} will be used
     * to capture an image to be set as a chat background for a particular contact.
     * <p>
     * Code {@link #SHARE_CAPTURE_CODE} indicates that the {@link MediaCaptureActivity} will be used to capture media
     * to be shared in chat with a particular contact.
     */
    public @interface MediaCaptureCode {
    }

    public static final int CHAT_BACKGROUND_IMAGE_CAPTURE_CODE = 1;
    public static final int SHARE_CAPTURE_CODE = 2;
    /**
     * The key used to store the {@link MediaCaptureCode} in the activity's extras.
     */
    private static final String EXTRA_CAPTURE_CODE = "capture_code";
    /**
     * The key used to store the {@link ChatShareItem.ShareType} in the activity's extras.
     */
    private static final String EXTRA_SHARE_TYPE = "share_type";
    /**
     * The key used to store the direct capture mode, {@link #DIRECT_MODE_CAMERA} or {@link #DIRECT_MODE_GALLERY}.
     */
    private static final String EXTRA_DIRECT_MODE = "direct_mode";
    public static final String DIRECT_MODE_GALLERY = "gallery";
    public static final String DIRECT_MODE_CAMERA = "camera";
    /**
     * Tracks whether media is being processed, so the loading dialog can be shown or hidden when the activity resumes.
     */
    private volatile boolean processingMedia = false;
    /**
     * Used to track the type of media capture currently in progress. The values here should be
     * {@link #CHAT_BACKGROUND_IMAGE_CAPTURE_CODE} or {@link #SHARE_CAPTURE_CODE}.
     */
    private volatile @MediaCaptureCode
    int captureCode;
    /**
     * URI to store result from camera capture.
     */
    private volatile Uri mediaOutputUri = null;
    /**
     * URI to store result from gallery pick.
     */
    private volatile Uri mediaInputUri = null;
    /**
     * Stores the result code from the post-capture operation within the {@link MediaCaptureActivity}.
     */
    private volatile int resultCode;
    /**
     * Set when a gallery image is picked for sharing.
     */
    private volatile boolean showImagePreview = false;
    /**
     * Flag value used to indicate whether or not a thumbnail for an image should be generated.
     */
    private volatile boolean generateThumbnail = false;
    /**
     * Flag value used to indicate whether the current capture is for a video.
     */
    private boolean isVideoCapture = false;

    /**
     * Key for storing {@link #mediaOutputUri}.
     */
    private static final String SAVED_STATE_OUTPUT_URI = "saved_state_output_uri";
    /**
     * Key for storing {@link #mediaInputUri}.
     */
    private static final String SAVED_STATE_INPUT_URI = "saved_state_input_uri";
    /**
     * Key for storing {@link #generateThumbnail}.
     */
    private static final String SAVED_STATE_GENERATE_THUMBNAIL = "saved_state_generate_thumbnail";
    /**
     * Key for storing {@link #resultCode}.
     */
    private static final String SAVED_STATE_RESULT_CODE = "saved_state_result_code";
    /**
     * Key for storing {@link #captureCode}.
     */
    private static final String SAVED_STATE_CAPTURE_CODE = "saved_state_capture_code";
    /**
     * Key for storing {@link #isVideoCapture}.
     */
    private static final String SAVED_STATE_IS_VIDEO_CAPTURE = "saved_state_is_video_capture";

    private static final String LOG_TAG = "MediaCaptureActivity";

    private static final String CONFIRMATION_DIALOG_ID = "confirmationDialog";
    public static final long DEFAULT_SIZE_LIMIT_BYTES = 26214400L;

    /**
     * This key is used for storing the logging message in the result intent.
     */
    public static final String EXTRA_RESULT_LOGGING_MESSAGE = "extra_result_logging_message";
    /**
     * This key is used for storing the resulting file handle in the result intent.
     */
    public static final String EXTRA_RESULT_FILE_HANDLE = "extra_result_file_handle";
    public static final String URI_SCHEME_CONTENT = "content";
    public static final String URI_SCHEME_FILE = "file";
    /**
     * This key is used for storing the thumbnail filename in the result intent.
     */
    public static final String EXTRA_RESULT_THUMB_FILENAME = "extra_result_filename";

    public @interface MediaCaptureRequestCode {
    }

    /**
     * Starts the {@link MediaCaptureActivity} with the given parameters.
     *
     * @param activity       A valid {@link Activity} used to start the {@link MediaCaptureActivity}.
     * @param requestCode    The {@link MediaCaptureRequestCode} indicating the type of result to be returned by the activity.
     * @param shareType      The {@link ChatShareItem.ShareType} of share action.
     * @param directMode     The direct mode intent extra, indicating 'camera' or 'gallery' selection.
     */
    public static void startDirectMediaCapture(Activity activity, @MediaCaptureRequestCode int requestCode,
                                               ChatShareItem.ShareType shareType, String directMode) {
        Intent intent = new Intent(activity, MediaCaptureActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXTRA_SHARE_TYPE, shareType.toString());
        intent.putExtra(EXTRA_CAPTURE_CODE, SHARE_CAPTURE_CODE);
        intent.putExtra(EXTRA_DIRECT_MODE, directMode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Starts the {@link MediaCaptureActivity} with the given parameters.
     *
     * @param activity       A valid {@link Activity} used to start the {@link MediaCaptureActivity}.
     * @param requestCode    The {@link MediaCaptureRequestCode} indicating the type of result to be returned by the activity.
     * @param mediaCaptureCode The {@link MediaCaptureCode} indicating how the captured image will be used.
     */
    public static void startImageCaptureForResult(Activity activity, @MediaCaptureRequestCode int requestCode,
                                                  @MediaCaptureCode int mediaCaptureCode) {
        Intent intent = new Intent(activity, MediaCaptureActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXTRA_CAPTURE_CODE, mediaCaptureCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Launch selection for media capture. Depending on provided shareType, will launch the appropriate
     * {@link Intent} for capturing either an image, audio, video, or file.
     *
     * @param activity       A valid {@link Activity} used to start the result.
     * @param requestCode    The {@link MediaCaptureRequestCode} indicating the type of result to be returned by the activity.
     * @param shareType      The {@link ChatShareItem.ShareType} of share action.
     * @param mediaInputUri  The {@link Uri} of already selected media, or null to let the user capture or pick it.
     */
    public static void startMediaShareCaptureForResult(Activity activity, @MediaCaptureRequestCode int requestCode,
                                                       ChatShareItem.ShareType shareType, Uri mediaInputUri) {
        Intent intent = new Intent(activity, MediaCaptureActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(EXTRA_SHARE_TYPE, shareType.toString());
        intent.putExtra(EXTRA_CAPTURE_CODE, SHARE_CAPTURE_CODE);
        intent.setData(mediaInputUri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Handles the result of a started activity off the main thread.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedUri) {
        super.onActivityResult(requestCode, resultCode, returnedUri);
        ThreadUtils.runOffMainThread(() -> onActivityResultInternal(requestCode, resultCode, returnedUri));
    }

    @Override
    public void onAlertDialogNegativeButtonClicked(String dialogRequestId, String requestData) {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    @Override
    public void onAlertDialogPositiveButtonClicked(String dialogRequestId, String requestData) {
        FileHandle fileHandle = FileHandle.fromJson(Objects.requireNonNull(requestData));
        returnResults(resultCode, null, fileHandle.getUri(), fileHandle, null, null);
    }

    @Override
    public void onBackPressed() {
        String loggingMessage = "cancelled";
        returnResults(RESULT_CANCELED, null, null, null, null, loggingMessage);
    }

    /**
     * This function overrides the {@link Activity#onCreate(Bundle)} method and extracts values passed in by the
     * starting {@link Activity}.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyCustomDialogTheme(this);
        super.onCreate(savedInstanceState);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(linearLayout);

        if (savedInstanceState != null) {
            // Restoring the state is needed because the Activity may be recreated
            String mediaOutputLocation = savedInstanceState.getString(SAVED_STATE_OUTPUT_URI);
            String mediaInputLocation = savedInstanceState.getString(SAVED_STATE_INPUT_URI);
            generateThumbnail = savedInstanceState.getBoolean(SAVED_STATE_GENERATE_THUMBNAIL);
            resultCode = savedInstanceState.getInt(SAVED_STATE_RESULT_CODE);
            captureCode = savedInstanceState.getInt(SAVED_STATE_CAPTURE_CODE);
            isVideoCapture = savedInstanceState.getBoolean(SAVED_STATE_IS_VIDEO_CAPTURE);

            if (ViewUtils.hasLength(mediaOutputLocation)) {
                mediaOutputUri = Uri.parse(mediaOutputLocation);
            } else {
                mediaOutputUri = null;
            }
            if (ViewUtils.hasLength(mediaInputLocation)) {
                mediaInputUri = Uri.parse(mediaInputLocation);
            } else {
                mediaInputUri = null;
            }
        } else {
            captureCode = getIntent().getIntExtra(EXTRA_CAPTURE_CODE, -1);
            String shareTypeExtraString = getIntent().getStringExtra(EXTRA_SHARE_TYPE);
            ChatShareItem.ShareType shareType = null;
            if (ViewUtils.hasLength(shareTypeExtraString)) {
                shareType = ChatShareItem.ShareType.fromCode(shareTypeExtraString);
            }
            Uri mediaInputUri = getIntent().getData();
            String directMode = getIntent().getStringExtra(EXTRA_DIRECT_MODE);

            // If the activity is launched without a share type extra, default to capture an image.
            if (shareType == null) {
                generateThumbnail = false;
                captureImage();
            } else if (shareType == ChatShareItem.ShareType.IMAGE) {
                generateThumbnail = true;
                // If a non-null mediaInputUri is present in the getIntent().getData(), handle it as a gallery pick.
                if (mediaInputUri != null) {
                    Intent intent = new Intent();
                    intent.setData(mediaInputUri);
                    ThreadUtils.runOffMainThread(() -> onActivityResultInternal(103, RESULT_OK, intent));
                } else if (DIRECT_MODE_CAMERA.equals(directMode)) {
                    launchInAppCameraCapture();
                } else if (DIRECT_MODE_GALLERY.equals(directMode)) {
                    captureImageFromGallery();
                } else {
                    captureImage();
                }
            } else if (shareType == ChatShareItem.ShareType.AUDIO) {
                captureAudio();
            } else if (shareType == ChatShareItem.ShareType.VIDEO) {
                if (DIRECT_MODE_CAMERA.equals(directMode)) {
                    launchInAppVideoCameraCapture();
                } else if (DIRECT_MODE_GALLERY.equals(directMode)) {
                    captureVideoFromGallery();
                } else {
                    captureVideo();
                }
            } else if (shareType == ChatShareItem.ShareType.FILE) {
                generateThumbnail = true;
                captureDocument();
            }
        }
    }

    @Override
    public void onImageTypeDialogBackPressed() {
        String loggingMessage = "cancelled";
        returnResults(RESULT_CANCELED, null, null, null, null, loggingMessage);
    }

    @Override
    public void onImageTypeDialogCameraCapture() {
        if (isVideoCapture) {
            launchInAppVideoCameraCapture();
        } else if (captureCode == SHARE_CAPTURE_CODE) {
            launchInAppCameraCapture();
        } else {
            ThreadUtils.runOffMainThread(this::captureImageFromExternalCamera);
        }
    }

    @Override
    public void onImageTypeDialogCancel() {
        isVideoCapture = false;
        String loggingMessage = "cancelled";
        returnResults(RESULT_CANCELED, null, null, null, null, loggingMessage);
    }

    @Override
    public void onImageTypeDialogGalleryCapture() {
        if (isVideoCapture) {
            captureVideoFromGallery();
        } else {
            captureImageFromGallery();
        }
    }

    @Override
    public void onImageTypeDialogNone() {
        ChatModel.getInstance().setStorageRoot(null);
        returnResults(RESULT_OK, null, null, null, null, null);
    }

    @Override
    public void onImageTypeDialogDelete() {
    }

    @Override
    public void onLoadingDialogBackPressed() {
        setResult(RESULT_CANCELED, null);
        finish();
    }

    /**
     * Shows or dismisses the loading dialog depending on whether media is being processed.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();

        if (processingMedia) {
            showLoadingDialog();
        } else {
            dismissLoadingDialog();
        }
    }

    /**
     * This function overrides {@link AppCompatActivity#onSaveInstanceState(Bundle)} and saves various local members because the
     * Activity may be recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(SAVED_STATE_OUTPUT_URI, mediaOutputUri != null ? mediaOutputUri.toString() : "");
        outState.putString(SAVED_STATE_INPUT_URI, mediaInputUri != null ? mediaInputUri.toString() : "");
        outState.putBoolean(SAVED_STATE_GENERATE_THUMBNAIL, generateThumbnail);
        outState.putInt(SAVED_STATE_RESULT_CODE, resultCode);
        outState.putInt(SAVED_STATE_CAPTURE_CODE, captureCode);
        outState.putBoolean(SAVED_STATE_IS_VIDEO_CAPTURE, isVideoCapture);
    }

    /**
     * Used to set the {@code processingMedia} variable. This method should only be used by the
     * {@link ShareImageProcessor} used by {@link MediaCaptureActivity} to store processing state.
     *
     * @param processingMedia A flag indicating whether or not the current activity is processing.
     */
    static public void setProcessingMedia(MediaCaptureActivity mediaCaptureActivity, boolean processingMedia) {
        mediaCaptureActivity.processingMedia = processingMedia;
    }

    /**
     * Call Activity to capture audio and return the updated {@link FileHandle}.
     * <p>
     * This method will be used primarily for audio capture.
     */
    private void captureAudio() {
        // Document selection is managed by ACTION_OPEN_DOCUMENT which allows filtering the selectable files by MIME type.
        Intent documentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        documentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        documentSelectionIntent.setType("audio/*");
        startActivityForResult(documentSelectionIntent, 104);
    }

    /**
     * Call Activity to select a generic file and return the updated mediaInputUri. Uses {@link Intent#ACTION_OPEN_DOCUMENT}
     * to get a handle to the file.
     */
    private void captureDocument() {
        Intent documentSelectionIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        documentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        documentSelectionIntent.setType("*/*");
        startActivityForResult(documentSelectionIntent, 150);
    }

    /**
     * Call Activity to capture image and return the updated mediaInputUri.
     */
    private void captureImage() {
        ImageTypeDialogFragment fragment = captureCode == CHAT_BACKGROUND_IMAGE_CAPTURE_CODE
                ? ImageTypeDialogFragment.newInstance(true, true, true, false)
                : ImageTypeDialogFragment.newInstance(false, true, true, false);
        fragment.show(getSupportFragmentManager(), "ImageTypeDialogFragment");
    }

    /**
     * Captures an image from the external camera application, which writes it to a newly created output file handle.
     */
    @SuppressLint("MissingPermission")
    private void captureImageFromExternalCamera() {
        Uri outputUri;
        AppStateMonitor.getInstance().recordMediaCaptureStarted();
        try {
            FileHandle fileHandle = FileHandle.forCameraJvm(this, getContentResolver())
                    .subscribeOn(Schedulers.io())
                    .blockingGet();
            outputUri = fileHandle.getUri();
        } catch (RuntimeException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof StoragePermissions.PermissionCheckException) {
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not create output file! Could not start media capture from camera!");
            } else if (cause instanceof StoragePermissions.PermissionDeniedException) {
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not create output file! Could not start media capture from camera!");
            } else if (cause instanceof CompatUtils.CompatException) {
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not create output file! Could not start media capture from camera!");
            } else {
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not create output file! Could not start media capture from camera!");
            }
            // returnResults(...) has already been called above. Early return because there is no output
            // file to take a photo into anyway.
            if (cause != null) {
                ErrorLogger.logException(ex);
            }
            return;
        }
        mediaOutputUri = outputUri;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Set the output uri the camera will write the image to
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);

        // Grant the camera read and write permissions on the output uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ThreadUtils.runOnMainThread(() -> safeStartActivityForResult(intent, 102,
                getString(StringResources.error_unable_to_get_camera)));
    }

    /**
     * Captures an image from gallery.
     */
    private void captureImageFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(pickIntent, getString(StringResources.media_capture_select_source));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
        safeStartActivityForResult(chooserIntent, 103, getString(StringResources.error_unable_to_get_gallery));
    }

    /**
     * Lets the user choose between capturing a video with the camera or picking one from the gallery.
     */
    private void captureVideo() {
        isVideoCapture = true;
        ImageTypeDialogFragment fragment = ImageTypeDialogFragment.newInstance(false, true, true, false);
        fragment.show(getSupportFragmentManager(), "ImageTypeDialogFragment");
    }

    /**
     * Captures a video from gallery.
     */
    private void captureVideoFromGallery() {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("video/*");
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");
        Intent chooserIntent = Intent.createChooser(pickIntent, getString(StringResources.media_capture_select_video));
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent});
        safeStartActivityForResult(chooserIntent, 105, getString(StringResources.error_unable_to_capture_video));
    }

    /**
     * Call Activity to capture image in-app from camera and return the updated mediaInputUri.
     */
    private void launchInAppCameraCapture() {
        AppStateMonitor.getInstance().recordMediaCaptureStarted();
        CameraImageCaptureActivity.startActivityForResult(this, 102);
    }

    /**
     * Call Activity to capture video in-app from camera and return the updated FileHandle.
     */
    private void launchInAppVideoCameraCapture() {
        AppStateMonitor.getInstance().recordMediaCaptureStarted();
        CameraVideoCaptureActivity.startActivityForResult(this, 108);
    }

    /**
     * The internal part of {@link #onActivityResult(int, int, Intent)}. This handles determining the
     * {@link Uri} scheme and either processes the captured media further or returns the result to the
     * parent {@link Activity} that started this one.
     *
     * @param requestCode  The request code of the finished activity.
     * @param resultCode   The result code returned by the finished activity.
     * @param returnedUri  The returned {@link Intent}, hopefully containing the output {@link Uri} and/or the thumbnail filename.
     */
    @SuppressLint({"CheckResult", "WrongConstant"})
    private void onActivityResultInternal(int requestCode, int resultCode, Intent returnedUri) {
        this.resultCode = resultCode;

        if (requestCode == 111) {
            // Returning from the image preview.
            if (resultCode == Activity.RESULT_OK) {
                if (returnedUri != null) {
                    Uri resultUri = returnedUri.getData();
                    String thumbFilename = returnedUri.getStringExtra(EXTRA_RESULT_THUMB_FILENAME);
                    String fileHandleJson = returnedUri.getStringExtra(EXTRA_RESULT_FILE_HANDLE);
                    FileHandle fileHandle = ViewUtils.hasLength(fileHandleJson)
                            ? FileHandle.fromJson(fileHandleJson)
                            : null;
                    returnResults(resultCode, thumbFilename, resultUri, fileHandle, null, null);
                } else {
                    String message = "Null intent returned in onActivityResult!";
                    returnResults(1, null, null, null, null, message);
                }
                return;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The preview was cancelled; let the user pick another image.
                ThreadUtils.runOnMainThread(this::captureImageFromGallery);
                return;
            }
        } else if (requestCode == 150) {
            if (resultCode == Activity.RESULT_CANCELED) {
                String loggingMessage = "cancelled";
                returnResults(RESULT_CANCELED, null, null, null, null, loggingMessage);
                return;
            }
            Uri uri = (returnedUri != null ? returnedUri.getData() : null);
            if (uri == null) {
                String loggingMessage = "MediaInputUri is null, cannot continue with processing.";
                returnResults(1, null, null, null,
                        getString(StringResources.error_uri_not_found),
                        loggingMessage);
                return;
            }
            try {
                int takeFlags = returnedUri.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION;
                getContentResolver().takePersistableUriPermission(uri, takeFlags);
            } catch (SecurityException ignored) {
                // We weren't given a persistent grant - oh well, it was worth a shot.
            }
            String thumbFilename = null;
            FileHandle fileHandle = new FileHandle(uri);
            FileHandle finalFileHandle = fileHandle;
            String fileName = fileHandle.nameJvm(getContentResolver())
                    .subscribeOn(Schedulers.io())
                    .blockingGet();
            String mimeType = ViewUtils.getMimeType(fileName);
            if (ViewUtils.hasText(mimeType) && mimeType.startsWith("image") && this.generateThumbnail) {
                try {
                    thumbFilename = "THUMB_" + fileHandle.nameJvm(GoApp.getAppInstance().getContentResolver())
                            .subscribeOn(Schedulers.io())
                            .blockingGet();
                    ImageUtils.createThumbnail(this, thumbFilename, fileHandle);
                } catch (IOException ignored) {
                    // No thumbnail is returned if it could not be created.
                    thumbFilename = null;
                } catch (Throwable t) {
                    String message = t.toString();
                    thumbFilename = null;
                }
            }
            returnResults(resultCode, thumbFilename, null, finalFileHandle, null, null);
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            String loggingMessage = "cancelled";
            returnResults(RESULT_CANCELED, null, null, null, null, loggingMessage);
            return;
        } else if (returnedUri != null && requestCode == 102) {
            String fileHandleJson = returnedUri.getStringExtra(EXTRA_RESULT_FILE_HANDLE);
            if (ViewUtils.hasLength(fileHandleJson)) {
                FileHandle fileHandle = FileHandle.fromJson(fileHandleJson);

                AppStateMonitor.getInstance().recordMediaCaptureComplete();
                TaskScheduler.getInstance().execute(new ShareImageProcessor(fileHandle, this.generateThumbnail));
                return;
            }
        } else if (returnedUri != null && requestCode == 108) {
            String fileHandleJson = returnedUri.getStringExtra(EXTRA_RESULT_FILE_HANDLE);
            if (ViewUtils.hasLength(fileHandleJson)) {
                FileHandle fileHandle = FileHandle.fromJson(fileHandleJson);

                AppStateMonitor.getInstance().recordMediaCaptureComplete();
                int networkType = ConnectionManager.getCurrentNetworkType();
                long fileSize = 0;
                try {
                    fileSize = fileHandle.lengthJvm(getContentResolver())
                            .subscribeOn(Schedulers.io())
                            .blockingGet();
                } catch (SecurityException ex) {
                    ErrorLogger.logException(new Throwable("6", ex));
                }

                if (fileSize >= 5242880L && networkType == ConnectivityManager.TYPE_MOBILE) {
                    // Large files need the user's confirmation before being sent on this network type.
                    ThreadUtils.runOnMainThread(() -> showConfirmationDialog(fileHandle.toJson()));
                } else {
                    returnResults(resultCode, null, fileHandle.getUri(), fileHandle, null, null);
                }
                return;
            }
        }

        if (returnedUri != null) {
            mediaInputUri = returnedUri.getData();
        }
        if (mediaInputUri == null) {
            mediaInputUri = mediaOutputUri;
        }
        if (mediaInputUri == null || !ViewUtils.hasLength(mediaInputUri.getScheme())) {
            String message = "MediaInputUri is null, cannot continue with processing.";
            returnResults(1, null, null, null,
                    getString(StringResources.error_uri_not_found),
                    message);
            return;
        } else if (URI_SCHEME_FILE.equals(mediaInputUri.getScheme())) {
            if (ViewUtils.hasLength(mediaInputUri.getHost())) {
                String host = mediaInputUri.getHost();
                String message = "URI scheme of type 'file' has host: " + host;
                returnResults(1, null, null, null,
                        getString(StringResources.error_invalid_image_uri_scheme),
                        message);
                return;
            }
        } else if (!URI_SCHEME_CONTENT.equals(mediaInputUri.getScheme())) {
            String scheme = mediaInputUri.getScheme();
            String message = "URI scheme is not of type 'content' or 'file': " + scheme;
            returnResults(1, null, null, null,
                    getString(StringResources.error_invalid_image_uri_scheme),
                    message);
            return;
        }
        if (requestCode == 103) {
            if (captureCode == SHARE_CAPTURE_CODE) {
                showImagePreview = true;

                AppStateMonitor.getInstance().recordMediaCaptureComplete();
                TaskScheduler.getInstance().execute(new ShareImageProcessor(new FileHandle(mediaInputUri), this.generateThumbnail));
            } else if (captureCode == CHAT_BACKGROUND_IMAGE_CAPTURE_CODE) {
                ChatBackgroundCropActivity.startImageCropper(this, mediaInputUri);
            }
        } else if (requestCode == 102) {
            if (captureCode == SHARE_CAPTURE_CODE) {
                AppStateMonitor.getInstance().recordMediaCaptureComplete();
                TaskScheduler.getInstance().execute(new ShareImageProcessor(new FileHandle(mediaInputUri), this.generateThumbnail));
            } else if (captureCode == CHAT_BACKGROUND_IMAGE_CAPTURE_CODE) {
                ChatBackgroundCropActivity.startImageCropper(this, mediaInputUri);
            }
        } else if (requestCode == 104) {
            FileHandle source = new FileHandle(mediaInputUri);
            FileHandle copyHandle;
            try {
                copyHandle = new CopyFileHandle(source) {
                    @SuppressLint("MissingPermission")
                    @Override
                    public Single writeHandle(String filename) {
                        return FileHandle.Companion.forShareAudioJvm(getContentResolver(), filename);
                    }
                }.copy(getContentResolver());
            } catch (RuntimeException ex) {
                ErrorLogger.logException(ex);
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not copy the selected audio file.");
                return;
            }

            mediaInputUri = copyHandle.getUri();
            int networkType = ConnectionManager.getCurrentNetworkType();
            long fileSize = 0;
            try {
                fileSize = copyHandle.lengthJvm(getContentResolver())
                        .subscribeOn(Schedulers.io())
                        .blockingGet();
            } catch (SecurityException ex) {
                ErrorLogger.logException(new Throwable("4", ex));
            }

            if (fileSize >= 5242880L && networkType == ConnectivityManager.TYPE_MOBILE) {
                // Large files need the user's confirmation before being sent on this network type.
                ThreadUtils.runOnMainThread(() -> showConfirmationDialog(copyHandle.toJson()));
            } else {
                returnResults(resultCode, null, mediaInputUri, copyHandle, null, null);
            }
        } else if (requestCode == 105) {
            FileHandle source = new FileHandle(mediaInputUri);
            FileHandle copyHandle;
            try {
                copyHandle = new CopyFileHandle(source) {
                    @SuppressLint("MissingPermission")
                    @Override
                    public Single writeHandle(String filename) {
                        return FileHandle.Companion.forShareVideoJvm(getContentResolver(), filename);
                    }
                }.copy(getContentResolver());
            } catch (RuntimeException ex) {
                ErrorLogger.logException(ex);
                returnResults(1, null, null, null,
                        getString(StringResources.error_storage_access),
                        "Could not copy the selected video file.");
                return;
            }

            mediaInputUri = copyHandle.getUri();
            int networkType = ConnectionManager.getCurrentNetworkType();
            long fileSize = 0;
            try {
                fileSize = copyHandle.lengthJvm(getContentResolver())
                        .subscribeOn(Schedulers.io())
                        .blockingGet();
            } catch (SecurityException ex) {
                ErrorLogger.logException(new Throwable("5", ex));
            }

            if (fileSize >= 5242880L && networkType == ConnectivityManager.TYPE_MOBILE) {
                // Large files need the user's confirmation before being sent on this network type.
                ThreadUtils.runOnMainThread(() -> showConfirmationDialog(copyHandle.toJson()));
            } else {
                returnResults(resultCode, null, mediaInputUri, copyHandle, null, null);
            }
        }
    }

    /**
     * Drop-in replacement for {@link Activity#startActivityForResult(Intent, int)} when media capture is involved.
     * This method wraps {@link ViewUtils#startActivityForResultSafely(Activity, Intent, int, boolean, Runnable)}
     * so that a failure to start the activity returns an error result via
     * {@link #returnResults(int, String, Uri, FileHandle, String, String)}.
     *
     * @param intent       The given {@link Intent} used to start a new activity.
     * @param requestCode  The request code.
     * @param errorMessage The error message displayed if the action cannot be performed.
     */
    public void safeStartActivityForResult(Intent intent, int requestCode, String errorMessage) {
        ViewUtils.startActivityForResultSafely(this, intent, requestCode, false,
                () -> returnResults(1, null, null, null,
                        errorMessage, null));
    }

    /**
     * Asks the user to confirm sending a large file.
     *
     * @param fileHandleJson The given {@link FileHandle}, as JSON, of the file to confirm sending.
     */
    public void showConfirmationDialog(String fileHandleJson) {
        dismissLoadingDialog();
        AlertDialogFragment fragment = AlertDialogFragment.newInstance(
                getString(StringResources.file_share_confirmation_dialog_title),
                getString(StringResources.file_share_confirmation_dialog_text),
                true, true, CONFIRMATION_DIALOG_ID, fileHandleJson);
        fragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    private void showImagePreview(String thumbFilename, FileHandle fileHandle) {
        Intent intent = new Intent(this, ImageSharePreviewActivity.class);
        intent.putExtra(EXTRA_RESULT_FILE_HANDLE, fileHandle.toJson());
        intent.putExtra(EXTRA_RESULT_THUMB_FILENAME, thumbFilename);
        startActivityForResult(intent, 111);
    }

    /**
     * Dismiss the loading dialog if it is showing.
     */
    public void dismissLoadingDialog() {
        processingMedia = false;
        LoadingDialogFragment existingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        if (existingFragment != null) {
            existingFragment.dismiss();
        }
    }

    /**
     * Show the loading dialog.
     */
    public void showLoadingDialog() {
        LoadingDialogFragment existingFragment = (LoadingDialogFragment) getSupportFragmentManager().findFragmentByTag("LoadingDialogFragment");
        if (existingFragment == null) {
            LoadingDialogFragment fragment = LoadingDialogFragment.newInstance(this, StringResources.general_loading_spinner_message, StringResources.media_capture_processing);
            fragment.show(getSupportFragmentManager(), "LoadingDialogFragment");
        }
    }

    /**
     * Returns the results from the {@link MediaCaptureActivity} to the parent {@link Activity}.
     *
     * @param resultCode     An integer indicating the outcome of the activity.
     * @param thumbFilename  The file name of the chat media thumbnail.
     * @param mediaInputUri         The {@link Uri} pointing to the media resource.
     * @param fileHandle     The processed {@link FileHandle}.
     * @param errorMessage   The error message displayed if the action cannot be performed.
     * @param loggingMessage The logging message if the resultCode is not Activity.RESULT_OK.
     */
    public void returnResults(int resultCode, String thumbFilename, final Uri mediaInputUri, FileHandle fileHandle, String errorMessage, String loggingMessage) {
        ThreadUtils.runOnMainThread(() -> {
            {
                final String mediaInputUriStr = mediaInputUri == null ? "(null)" : mediaInputUri.toString();
                final String fileHandleStr = fileHandle == null ? "(null)" : fileHandle.toString();

            }

            if ((resultCode == 1)
                    && ViewUtils.hasLength(errorMessage)) {
                String title = getString(StringResources.error_title);
                InfoMessageQueue.getInstance().enqueue(new AlertAction(title, errorMessage));
            }
            Intent results = new Intent();
            if (mediaInputUri != null) {
                results.setData(mediaInputUri);
            }
            if (ViewUtils.hasLength(thumbFilename)) {
                results.putExtra(EXTRA_RESULT_THUMB_FILENAME, thumbFilename);
            } else {
                results.putExtra(EXTRA_RESULT_THUMB_FILENAME, "");
            }
            if (fileHandle != null) {
                results.putExtra(EXTRA_RESULT_FILE_HANDLE, fileHandle.toJson());
            } else {
                results.putExtra(EXTRA_RESULT_FILE_HANDLE, "");
            }
            if (ViewUtils.hasLength(loggingMessage)) {
                results.putExtra(EXTRA_RESULT_LOGGING_MESSAGE, loggingMessage);
            } else {
                results.putExtra(EXTRA_RESULT_LOGGING_MESSAGE, "");
            }
            setResult(resultCode, results);
            finish();
        });
    }

    @Override
    public boolean isDialogActivity() {
        return true;
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.NONE;
    }

    public abstract static class CopyFileHandle {
        private final FileHandle readHandle;

        public CopyFileHandle(FileHandle readHandle) {
            this.readHandle = readHandle;
        }

        @SuppressLint("CheckResult")
        public FileHandle copy(ContentResolver resolver) {
            FileHandle writeHandle = (FileHandle) writeHandle(readHandle.nameJvm(resolver)
                    .blockingGet())
                    .subscribeOn(Schedulers.io())
                    .blockingGet();
            FileHandle.Companion.copyJvm(resolver, readHandle, writeHandle)
                    .subscribeOn(Schedulers.io())
                    .blockingAwait();
            return writeHandle;
        }

        public abstract Single writeHandle(String filename);
    }

    /**
     * Processes an image to be shared off the main thread, scaling it when needed or otherwise copying it,
     * and then returns the result from the {@link MediaCaptureActivity}.
     */
    public class ShareImageProcessor implements Runnable {
        private FileHandle processedFileHandle = null;
        private int resultCode;
        private String errorMessage;
        private final boolean generateThumbnail;
        private final FileHandle originalFileHandle;
        private String thumbFilename;

        public ShareImageProcessor(FileHandle originalFileHandle, boolean generateThumbnail) {
            this.originalFileHandle = originalFileHandle;
            this.generateThumbnail = generateThumbnail;
        }

        public void onPostExecute() {
            MediaCaptureActivity.this.runOnUiThread(() -> {
                AppStateMonitor.getInstance().recordMediaProcessingComplete();

                if (resultCode == 0) {
                    returnResults(resultCode, thumbFilename, null, originalFileHandle, null, errorMessage);
                } else if (resultCode == 1) {
                    returnResults(resultCode, thumbFilename, null, originalFileHandle, getString(StringResources.error_processing_image), errorMessage);
                } else if (showImagePreview) {
                    showImagePreview(thumbFilename, processedFileHandle);
                } else {
                    returnResults(resultCode, thumbFilename, null, processedFileHandle, null, null);
                }
            });
        }

        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            setProcessingMedia(MediaCaptureActivity.this, true);
            AppStateMonitor.getInstance().recordMediaProcessingStarted();

            errorMessage = null;

            Context instance = GoApp.getInstance();
            ContentResolver resolver = instance.getContentResolver();
            try {
                ImageUtils.ExtendedImageInfo imageInfo = originalFileHandle.imageMetaDataJvm(resolver)
                        .subscribeOn(Schedulers.io())
                        .blockingGet();
                if (ImageUtils.needsTransform(imageInfo)) {
                    processedFileHandle = FileHandle.forShareImageJvm(resolver, null)
                            .blockingGet();
                    ImageUtils.saveScaledJpeg(resolver, originalFileHandle, processedFileHandle);
                } else {
                    processedFileHandle = new CopyFileHandle(originalFileHandle) {
                        @SuppressLint("MissingPermission")
                        @Override
                        public Single writeHandle(String filename) {
                            return FileHandle.Companion.forShareImageJvm(resolver, filename);
                        }
                    }.copy(getContentResolver());
                }
                thumbFilename = "THUMB_" + processedFileHandle.nameJvm(resolver)
                        .subscribeOn(Schedulers.io())
                        .blockingGet();
                resultCode = Activity.RESULT_OK;
                if (generateThumbnail) {
                    try {
                        ImageUtils.createChatThumbnail(instance, thumbFilename, processedFileHandle);
                    } catch (IOException ignore) {
                        thumbFilename = null;
                    } catch (Throwable t) {
                        String message = t.toString();
                        thumbFilename = null;
                    }
                }
            } catch (IOException ex) {
                errorMessage = ex.getMessage();
                resultCode = 1;
            } catch (Throwable t) {
                Throwable caughtException = new Throwable("MediaCaptureActivity - 870", t);
                caughtException.setStackTrace(Thread.currentThread().getStackTrace());
                ErrorLogger.logException(caughtException);
                errorMessage = t.getMessage();
                resultCode = 1;
            }

            onPostExecute();
        }
    }
}
