/*
 * Lets the user crop and rotate a profile picture, then returns a saved square-croppable copy to
 * the calling activity. On first resume a background ImageProcessingTask loads a scaled bitmap
 * from the source handle, saves it to a new profile-image file and hands both back through
 * onImageProcessed. Each rotation copies the displayed bitmap, and an ImageRotationTask rotates it
 * and overwrites that same saved file. processedBitmapHandle is the state shared across these
 * steps: it is kept across recreation, returned on accept, and deleted on back, home or decline.
 * The tasks hold the activity weakly and report through callbacks that re-post to the UI thread.
 */
package im.twogo.godroid.activities;

import app.contacts.InfoMessageQueue;

import app.db.ViewUtils;
import app.db.MediaFiles;
import app.db.TaskScheduler;
import app.db.ThemeUtils;

import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Objects;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import utils.file.FileHandle;

import views.ProfileImageCropperView;

public class ProfileImageEditorActivity extends GoLifecycleCompatibilityActivity {
    private static final String LOG_TAG = "ProfileImageEditor";

    /**
     * Keys for the source handle (intent extra and saved state) and the processed handle (saved
     * state only), both stored as FileHandle JSON.
     */
    private static final String EXTRA_IMAGE_HANDLE = "image_handle";
    private static final String PROCESSED_IMAGE_HANDLE = "processed_image_handle";

    /**
     * Result extra keys: the processed file's handle as JSON, and the square crop rectangle as a
     * Rect.
     */
    public static final String RETURN_IMAGE_FILE_HANDLE = "processed_file_handle";
    public static final String RETURN_THUMBNAIL_SUB_RECT = "thumbnail_sub_rectangle";

    protected Button acceptButton;
    protected Button declineButton;
    protected ProfileImageCropperView imageCropperView;
    protected LinearLayout progressBar;

    /**
     * The image chosen by the caller; it is only read, never written or deleted here.
     */
    private FileHandle imageHandle;
    /**
     * The scaled copy written by ImageProcessingTask; null until processing succeeds, overwritten
     * in place by each rotation, and cleared by deleteProcessedBitmapAsync.
     */
    private FileHandle processedBitmapHandle;
    /**
     * True from the start of a rotation until its result or failure callback runs;
     * onPrepareOptionsMenu uses it to disable the rotate item.
     */
    private boolean rotationInProgress;

    /**
     * The field is cleared before the deletion is scheduled, so a second call returns at once
     * instead of deleting the same file twice. The delete blocks on a TaskScheduler thread, and
     * any RuntimeException it throws is swallowed.
     */
    @SuppressLint("CheckResult")
    private void deleteProcessedBitmapAsync() {
        if (processedBitmapHandle == null) {
            return;
        }

        // The lambda needs its own reference, because the field is nulled on the next line.
        final FileHandle pathToDelete = processedBitmapHandle;
        processedBitmapHandle = null;
        
        final var resolver = getContentResolver();
        TaskScheduler.getInstance().execute(() -> {
            try {
                pathToDelete.deleteJvm(resolver)
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .blockingGet();
            } catch (RuntimeException ignored) { }
        });
    }

    /**
     * Restores the controls after loading or rotating; the argument order to swapViews is the
     * reverse of the call in rotateRight.
     */
    private void enableViews() {
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
        ViewUtils.swapViews(imageCropperView, progressBar);
    }

    /**
     * Does nothing without a live drawable. Otherwise it disables both buttons, shows the progress
     * view and hands a rotation task the saved file as its target, so the rotated image replaces
     * the processed file on disk.
     */
    private void rotateRight() {
        if (imageCropperView.getDrawable() == null
                || !imageCropperView.getDrawable().isAlive()) {
            return;
        }

        rotationInProgress = true;
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);
        ViewUtils.swapViews(progressBar, imageCropperView);

        // Make sure the menu item gets disabled.
        supportInvalidateOptionsMenu();

        Bitmap imageToRotate = imageCropperView.getDrawable().getBitmap();
        if (imageToRotate != null && !imageToRotate.isRecycled()) {
            // The task gets its own immutable copy, so the view can keep drawing the original
            // while the copy is rotated, and the copy can be recycled on failure.
            imageToRotate = imageToRotate.copy(imageToRotate.getConfig(), false);
            if (imageToRotate != null) {
                ImageRotationTask task = new ImageRotationTask(ProfileImageEditorActivity.this,
                        imageToRotate, 90, processedBitmapHandle);
                TaskScheduler.getInstance().execute(task);
            }
        }
    }

    /**
     * The handle crosses the intent as JSON; onCreate parses it back with FileHandle.fromJson.
     */
    public static void startActivityForResults(Activity callingActivity, int requestCode,
                                               FileHandle fileToCrop) {
        Intent cropperEditorIntent = new Intent(callingActivity, ProfileImageEditorActivity.class);
        cropperEditorIntent.putExtra(EXTRA_IMAGE_HANDLE, fileToCrop.toJson());
        callingActivity.startActivityForResult(cropperEditorIntent, requestCode);
    }

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    /**
     * Back is treated like decline: the processed file is deleted and the caller gets
     * RESULT_CANCELED.
     */
    @Override
    @SuppressLint("CheckResult")
    public void onBackPressed() {
        deleteProcessedBitmapAsync();
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    @SuppressLint("CheckResult")
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate so the window is created with it.
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_image_editor);
        applyTopMarginToProtectActionBar(ViewIds.image_editor_content_id);

        imageCropperView = findViewById(ViewIds.profile_image_editor);
        acceptButton = findViewById(ViewIds.image_accept_button);
        acceptButton.setOnClickListener((View view) -> {
            // The crop is cut to a square of the shorter side, keeping its top-left corner. For
            // example, (10,20,110,170) is 100 wide and 150 high, so d=100 and the result is
            // (10,20,110,120).
            Rect storedThumbnailRect = imageCropperView.getCroppingRect();
            final var w = storedThumbnailRect.height();
            if (w != storedThumbnailRect.width()) {
                final var d = Math.min(storedThumbnailRect.height(), storedThumbnailRect.width());
                storedThumbnailRect = new Rect(
                        storedThumbnailRect.left,
                        storedThumbnailRect.top,
                        storedThumbnailRect.left + d,
                        storedThumbnailRect.top + d);
            }
            Intent returnIntent = new Intent();
            // Returns the processed file, which already holds any rotations, rather than the
            // source image.
            returnIntent.putExtra(RETURN_IMAGE_FILE_HANDLE, processedBitmapHandle.toJson());
            returnIntent.putExtra(RETURN_THUMBNAIL_SUB_RECT, storedThumbnailRect);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        });

        declineButton = findViewById(ViewIds.image_decline_button);
        // Decline deletes the processed file and cancels, the same as back and home.
        declineButton.setOnClickListener((View view) -> {
            deleteProcessedBitmapAsync();
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        progressBar = findViewById(ViewIds.image_processing_progress);

        /* Enable the "home" button of the action bar so users can go back. */
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // After recreation the processed handle is restored only when a non-empty string was
        // saved. onPostResume then reloads that file instead of processing the source again.
        if (savedInstanceState != null) {
            imageHandle = FileHandle.fromJson(savedInstanceState.getString(EXTRA_IMAGE_HANDLE));
            final var savedHandle = savedInstanceState.getString(PROCESSED_IMAGE_HANDLE);
            if (ViewUtils.hasLength(savedHandle)) {
                processedBitmapHandle = FileHandle.fromJson(savedHandle);
            }
        } else {
            // Fresh start: the source comes from the intent, and nothing has been processed yet.
            imageHandle = FileHandle.fromJson(getIntent()
                    .getStringExtra(EXTRA_IMAGE_HANDLE));
            processedBitmapHandle = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu assumes the rotate item is at index 0 of this menu.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.image_editor_menu, menu);
        return true;
    }

    /**
     * Called from the processing task's thread. If the activity is not resumed when the posted
     * runnable runs, the result is dropped and processedBitmapHandle keeps its old value.
     */
    public void onImageProcessed(final FileHandle handle, final Bitmap image) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    return;
                }

                processedBitmapHandle = handle;
                RecyclingBitmapDrawable resultBitmapDrawable
                        = new RecyclingBitmapDrawable(getResources(), image);
                imageCropperView.setDrawable(resultBitmapDrawable);
                // toggleCroppingSquare is called only when cropping is off, so the square crop is
                // turned on and never toggled back off.
                if (!imageCropperView.isCropping()) {
                    imageCropperView.toggleCroppingSquare();
                }
                enableViews();
                // Update the menu item's state.
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Ends the activity with RESULT_FIRST_USER, which lets the caller tell a failure apart from a
     * cancel. The guard only skips an activity that is already finishing or destroyed, unlike the
     * other callbacks, which check resumed state.
     */
    public void onImageProcessingFailed() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            setResult(RESULT_FIRST_USER);
            finish();
        });
    }

    /**
     * rotationInProgress is cleared on both paths, so the rotate item becomes enabled again even
     * when the result is dropped.
     */
    public void onImageRotated(final Bitmap rotatedBitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    rotationInProgress = false;
                    return;
                }
                RecyclingBitmapDrawable rotationResultBitmapDrawable
                        = new RecyclingBitmapDrawable(getResources(), rotatedBitmap);
                imageCropperView.setDrawable(rotationResultBitmapDrawable);
                if (!imageCropperView.isCropping()) {
                    imageCropperView.toggleCroppingSquare();
                }
                enableViews();
                rotationInProgress = false;
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * Restores the controls and shows a short toast; the displayed image and the saved file keep
     * their previous state.
     */
    public void onImageRotationFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isActivityResumed()) {
                    rotationInProgress = false;
                    return;
                }
                enableViews();
                rotationInProgress = false;
                supportInvalidateOptionsMenu();
                Toast.makeText(ProfileImageEditorActivity.this,
                        StringResources.error_unable_to_rotate_bitmap, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    @SuppressLint("CheckResult")
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button cancels exactly as back does.
        if (item.getItemId() == android.R.id.home) {
            deleteProcessedBitmapAsync();
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (item.getItemId() == ViewIds.image_rotate_right) {
            rotateRight();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        InfoMessageQueue.getInstance().setLaunchTarget(null);

        // Loading is needed only while the cropper view is not visible. With no processed file,
        // the source is processed on a background task. Otherwise the saved file is decoded right
        // here, and blockingGet blocks this UI callback until the stream is open.
        if (imageCropperView.getVisibility() != View.VISIBLE) {
            if (processedBitmapHandle == null) {
                TaskScheduler.getInstance().execute(new ImageProcessingTask(
                        im.twogo.godroid.activities.ProfileImageEditorActivity.this,
                        imageHandle));
            } else {
                try {
                    final var supplier = processedBitmapHandle.inputStreamJvm(getContentResolver())
                            .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io());
                    @SuppressLint("Recycle")
                    final var stream = supplier.blockingGet();
                    final Bitmap image;
                    try {
                        image = BitmapFactory.decodeStream(stream);
                    } finally {
                        try {
                            // The stream is closed whether or not decoding succeeds; a failure to
                            // close is ignored.
                            stream.close();
                        } catch (IOException ignored) { }
                    }
                    // A file that cannot be decoded is handled like a failed processing run, which
                    // finishes the activity.
                    if (image == null) {
                        onImageProcessingFailed();
                        return;
                    }
                    final var resultBitmapDrawable
                            = new RecyclingBitmapDrawable(getResources(), image);
                    imageCropperView.setDrawable(resultBitmapDrawable);
                    if (!imageCropperView.isCropping()) {
                        imageCropperView.toggleCroppingSquare();
                    }
                    enableViews();
                } catch (final OutOfMemoryError ignored) {
                    onImageProcessingFailed();
                }
            }
        }

        // Update the menu item's state.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Disable the rotation button when no image is loaded and disable it if we rotate the
        // image.
        menu.getItem(0).setEnabled(imageCropperView.hasDrawable() && !rotationInProgress);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_IMAGE_HANDLE, imageHandle.toJson());
        // Written only when set, which matches the hasLength check used on restore.
        if (processedBitmapHandle != null) {
            outState.putString(PROCESSED_IMAGE_HANDLE, processedBitmapHandle.toJson());
        }
    }

    /**
     * Holds the activity through a WeakReference, so a queued task does not keep a closed activity
     * in memory. Every exception or error thrown while loading or saving is reported as a failure.
     */
    public static class ImageProcessingTask implements Runnable {
        private final WeakReference<ProfileImageEditorActivity> activityReference;
        private final FileHandle handle;

        public ImageProcessingTask(ProfileImageEditorActivity profileImageCropperEditorActivity,
                                   FileHandle handle) {
            this.activityReference = new WeakReference<>(profileImageCropperEditorActivity);
            this.handle = handle;
        }

        /**
         * ImageUtils.getThumbnailFormat supplies a pair: a CompressFormat and the file name for
         * the new profile-image handle. The catch unwraps one level of cause, because RxJava's
         * blockingGet wraps checked exceptions in a RuntimeException.
         */
        private FileHandle saveBitmap(ContentResolver resolver, Bitmap bitmap)
                throws Throwable {
            final var format = ImageUtils.getThumbnailFormat();
            final var compressFormat = (Bitmap.CompressFormat) format.first;
            final var fileName = (String) format.second;

            try {
                final var handle = FileHandle.forProfileImageJvm(resolver, fileName)
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .blockingGet();

                MediaFiles.saveImageWithFormat(resolver, handle, bitmap, compressFormat);
                return handle;
            } catch (Throwable exception) {
                // Rethrow the wrapped cause if there is one.
                if (exception.getCause() != null) {
                    throw exception.getCause();
                }
                throw exception;
            }
        }

        private void taskFailed() {
            ProfileImageEditorActivity activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                return;
            }

            activityParameter.onImageProcessingFailed();
        }

        private void taskFinishedSuccessfully(FileHandle savePath, Bitmap image) {
            ProfileImageEditorActivity activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                return;
            }
            activityParameter.onImageProcessed(savePath, image);
        }

        @Override
        public void run() {
            // Without an activity, taskFailed also finds the reference empty, so nothing is
            // reported.
            var activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                taskFailed();
                return;
            }

            final var resolver = activityParameter.getContentResolver();
            try {
                final var result = ImageUtils.loadScaledBitmap(resolver, handle);
                if (result == null) {
                    taskFailed();
                    return;
                }

                // The same bitmap is both written to disk and passed back for display.
                taskFinishedSuccessfully(saveBitmap(resolver, result), result);
            } catch (Throwable exception) {
                taskFailed();
            }
        }
    }

    /**
     * Rotates the bitmap it is given, writes it over sourcePath at quality 100 in the thumbnail
     * format, and passes the rotated bitmap back. On failure it recycles its input, which is why
     * rotateRight passes a copy.
     */
    public static class ImageRotationTask implements Runnable {
        private final Bitmap bitmap;
        private final WeakReference<ProfileImageEditorActivity> activityReference;
        private final FileHandle sourcePath;
        private final float rotationDegrees;

        public ImageRotationTask(ProfileImageEditorActivity profileImageCropperEditorActivity,
                Bitmap bitmap, float rotationDegrees, FileHandle sourcePath) {
            this.activityReference = new WeakReference<>(profileImageCropperEditorActivity);
            this.sourcePath = sourcePath;
            this.bitmap = bitmap;
            this.rotationDegrees = rotationDegrees;
        }

        private void taskFailed() {
            ProfileImageEditorActivity activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                return;
            }

            activityParameter.onImageRotationFailed();
        }

        private void taskFinishedSuccessfully(Bitmap rotatedBitmap) {
            ProfileImageEditorActivity activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                return;
            }
            activityParameter.onImageRotated(rotatedBitmap);
        }

        @Override
        public void run() {
            ProfileImageEditorActivity activityParameter = this.activityReference.get();
            if (activityParameter == null) {
                taskFailed();
                return;
            }
            final var resolver = activityParameter.getContentResolver();
            OutputStream outputStream = null;
            try {
                Matrix rotationMatrix = new Matrix();
                rotationMatrix.postRotate(rotationDegrees);
                // Filtering is on for smoother output. A 90-degree turn swaps the dimensions, so a
                // 400x300 bitmap becomes 300x400.
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), rotationMatrix, true);

                // Writing over the processed file keeps the handle returned on accept in sync with
                // the image on screen.
                outputStream = sourcePath.outputStreamJvm(resolver)
                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                        .blockingGet();
                rotatedBitmap.compress((Bitmap.CompressFormat) ImageUtils.getThumbnailFormat().first, 100,
                        outputStream);

                taskFinishedSuccessfully(rotatedBitmap);
            } catch (OutOfMemoryError | RuntimeException e) {
                if (bitmap != null) {
                    bitmap.recycle();
                }

                taskFailed();
            } finally {
                // The output stream is closed on success and on failure; an IOException while
                // closing is ignored.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignored) { }
                }
            }
        }
    }
}
