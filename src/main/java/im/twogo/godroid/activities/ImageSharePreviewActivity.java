/*
 * Shows an image the user is about to share and lets them accept, edit or decline it, handing the
 * outcome back to the caller through the activity result. The image comes from the launching
 * intent as a FileHandle in JSON. Accepting measures the file off the main thread. Large files on
 * a mobile connection then need confirmation before the handle is returned. Editing swaps the
 * handle for the editor's output file. Declining, going back or replacing the image queues an
 * ImageRemoverTask that deletes the file being dropped.
 */
package im.twogo.godroid.activities;

import app.resources.AppStateMonitor;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import app.image.ImageCacheManager;

import app.auth.ConnectionManager;

import app.db.MediaFiles;
import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.ThreadUtils;

import fragments.AlertDialogFragment;

import im.twogo.godroid.GoApp;

import java.io.File;

import logging.ErrorLogger;
import schedulers.AppSchedulers;
import utils.file.FileHandle;

import views.ZoomLoaderView;

public class ImageSharePreviewActivity extends GoActivity implements AlertDialogFragment.AlertDialogListener {
    public static final String LOG_TAG = "ImageSharePreview";
    private static final int EDIT_IMAGE_CODE = 1001;
    private static final String CONFIRMATION_DIALOG_ID = "confirmationDialog";
    private ZoomLoaderView loaderView;
    /**
     * Current image. It is replaced after a successful edit, so every later accept, cancel or
     * delete acts on the edited file.
     */
    private FileHandle fileHandle;

    /**
     * Builds the OK result from the current handle plus the filename extra and data URI of the
     * given intent. Both callers pass the launching intent, so those two values pass through
     * unchanged. The handle is written under the same key onCreate reads it from.
     */
    private void completeAcceptedImageShare(Intent data) {
        final Intent result = new Intent();
        result.putExtra("extra_result_file_handle", fileHandle.toJson());
        result.putExtra("extra_result_filename", data.getStringExtra("extra_result_filename"));
        result.setData(data.getData());
        setResult(RESULT_OK, result);
        finish();
    }

    private void onAcceptImage() {
        final Intent data = getIntent();
        // The work runs off the main thread because the size lookup blocks on blockingGet.
        ThreadUtils.runOffMainThread(() -> {
            long fileSize;
            try {
                fileSize = fileHandle.lengthJvm(getContentResolver())
                        .subscribeOn(AppSchedulers.io())
                        .blockingGet();
            } catch (RuntimeException ex) {
                // Logs the wrapped cause when there is one. A failed lookup counts as size 0,
                // which takes the path below that needs no confirmation.
                final Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                ErrorLogger.logException(new Throwable("Failed to resolve image share size", cause));
                fileSize = 0L;
            }
            final long resolvedSize = fileSize;
            final int networkType = ConnectionManager.getCurrentNetworkType();
            // Back on the main thread for UI work. The activity may have closed while the size was
            // measured, and then nothing happens.
            ThreadUtils.runOnMainThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Images of 5 MB or more on a mobile connection need confirmation first
                if (resolvedSize < 5242880L || networkType != ConnectivityManager.TYPE_MOBILE) {
                    completeAcceptedImageShare(data);
                    return;
                }
                // The dialog is shown only while the activity is resumed. Otherwise the tap has no
                // effect and the preview stays open.
                if (isActivityResumed()) {
                    final AlertDialogFragment dialog = AlertDialogFragment.newInstance(getString(StringResources.image_share_confirmation_dialog_title),
                                                                                       getString(StringResources.image_share_confirmation_dialog_text),
                                                                                       true,
                                                                                       true,
                                                                                       CONFIRMATION_DIALOG_ID);
                    dialog.show(getSupportFragmentManager(), "AlertDialogFragment");
                }
            });
        });
    }

    private void onCancelImage() {
        TaskScheduler.getInstance().execute(new ImageRemoverTask(fileHandle));
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onEditImage() {
        // A timestamped name in the cache directory gives each edit its own output file.
        final File outputFile = new File(getCacheDir(), "edited_" + System.currentTimeMillis() + ".jpg");
        final Intent intent = PhotoEditorActivity.createIntent(this,
                                                               fileHandle.resolveUri(this),
                                                               outputFile.getAbsolutePath());
        startActivityForResult(intent, EDIT_IMAGE_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EDIT_IMAGE_CODE && resultCode == RESULT_OK && data != null) {
            final String outputPath = data.getStringExtra("extra_output_path");
            // The old file is queued for deletion before the handle is replaced, since the task
            // keeps the handle it was given. With no output path the handle stays as it was, and
            // the preview is still reloaded.
            if (outputPath != null) {
                TaskScheduler.getInstance().execute(new ImageRemoverTask(fileHandle));
                fileHandle = new FileHandle(outputPath);
            }
            ImageCacheManager.getInstance().setLocalImage(null,
                                                           fileHandle,
                                                           loaderView,
                                                           1);
        }
    }

    @Override
    public void onBackPressed() {
        // Going back also discards the image before the base handling runs.
        TaskScheduler.getInstance().execute(new ImageRemoverTask(fileHandle));
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in place when the layout is
        // inflated.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.image_share_preview);
        findViewById(ViewIds.image_decline_button).setOnClickListener(v -> onCancelImage());
        findViewById(ViewIds.image_accept_button).setOnClickListener(v -> onAcceptImage());
        findViewById(ViewIds.image_edit_button).setOnClickListener(v -> onEditImage());
        loaderView = findViewById(ViewIds.share_preview);
        final String fileRef = getIntent().getStringExtra("extra_result_file_handle");
        fileHandle = FileHandle.Companion.fromJson(fileRef);
        // Recorded once per preview, and not again when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
            AppStateMonitor.getInstance().recordImageSharePreview();
        }
        ImageCacheManager.getInstance().setLocalImage(null,
                                                       fileHandle,
                                                       loaderView,
                                                       1);
    }

    @Override
    public void onAlertDialogPositiveButtonClicked(String dialogId, String dialogTag) {
        completeAcceptedImageShare(getIntent());
    }

    @Override
    public void onAlertDialogNegativeButtonClicked(String dialogId, String dialogTag) {
    }

    /**
     * Deletes one image file in the background. It holds its own handle and uses the application's
     * content resolver, so it does not depend on the activity that queued it.
     */
    public static class ImageRemoverTask implements Runnable {
        private final FileHandle fileHandle;

        public ImageRemoverTask(FileHandle fileHandle) {
            this.fileHandle = fileHandle;
        }

        @SuppressLint("CheckResult")
        @Override
        public void run() {
            try {
                fileHandle.deleteJvm(GoApp.getAppInstance().getContentResolver())
                        .subscribeOn(AppSchedulers.io())
                        .blockingGet();
                // On API 29 and lower the path is also passed to the media scanner, so the media
                // index reflects the removal.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    MediaFiles.scanMediaPath(fileHandle.toString());
                }
            } catch (RuntimeException ignored) {
            }
        }
    }
}
