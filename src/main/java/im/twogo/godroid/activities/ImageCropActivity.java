/*
 * Abstract base for crop screens. An ImageProcessor decodes the picked image in the background and
 * posts it into the cropper view, then enables the buttons. Accepting takes the cropped bitmap and
 * saves it with the subclass's saveBitmap on TaskScheduler. It then returns the requested file
 * name plus the saved file handle as JSON, and finishes. A failed read or an empty crop ends with
 * RESULT_FIRST_USER; declining ends with RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.io.IOException;
import java.lang.ref.WeakReference;

import app.db.TaskScheduler;
import app.db.ViewUtils;
import app.db.ThemeUtils;

import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;

import utils.file.FileHandle;

import logging.ErrorLogger;

import views.ImageCropperView;

public abstract class ImageCropActivity extends GoActivity {

    private static final String LOG_TAG = "ImageCropActivity";
    protected Uri uri;
    protected String fileName;
    protected ImageCropperView imageView;
    protected Button acceptButton;
    protected Button declineButton;
    protected LinearLayout progressBar;

    /**
     * Called once decoding has finished. It enables both buttons and swaps the progress view for
     * the image view.
     */
    public void enableViews() {
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
        ViewUtils.swapViews(imageView, progressBar);
    }

    /**
     * Runs on a TaskScheduler thread, not the UI thread. Its handle must be non-null, because
     * onAcceptImage calls toJson on the result.
     */
    public abstract FileHandle saveBitmap(final Bitmap croppedBitmap);

    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    /**
     * Copies the caller's requested file name into the result before cropping, so every result
     * path carries it.
     */
    public void onAcceptImage() {
        final Intent extras = getIntent();
        final Intent result = new Intent();
        result.putExtra("extra_result_filename",
                extras.getStringExtra("extra_result_filename"));
        Bitmap bitmap = null;
        try {
            bitmap = imageView.getCroppedBitmap();
            // An empty crop finishes at once with RESULT_FIRST_USER and no saved file.
            if (bitmap == null) {
                setResult(Activity.RESULT_FIRST_USER, result);
                finish();
                return;
            }
            setResult(Activity.RESULT_OK, result);
            final Bitmap finalBitmap = bitmap;
            // Saving runs in the background. The file handle's JSON is added to the result intent
            // before finish is posted back to the UI thread.
            TaskScheduler.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    FileHandle bitmapFileHandle = saveBitmap(finalBitmap);
                    result.putExtra("extra_result_file_handle",
                            bitmapFileHandle.toJson());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
            });
        } catch (Exception e) {
            // On any exception the activity stays open; it requests a garbage collection and
            // recycles the bitmap if one was produced.
            System.gc();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    public void onCancelImage() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Rotating a large bitmap can run out of memory. That error is logged and shown as a toast
        // instead of crashing, and the image stays as it was.
        if (item.getItemId() == ViewIds.image_crop_rotate_right) {
            try {
                imageView.rotateRight();
            } catch (OutOfMemoryError e) {
                ErrorLogger.logError(e);
                Toast.makeText(this, StringResources.error_unable_to_rotate_bitmap,
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Always passes the item to super, so the home/up button is still handled there.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Background job that decodes the image at uri, scaled down, and hands it to the crop screen.
     * It holds the activity and view through weak references, so a closed screen can be collected
     * while decoding runs.
     */
    public static class ImageProcessor implements Runnable {

        private final Uri uri;
        private final WeakReference<ImageCropActivity> activity;
        private final WeakReference<ImageCropperView> imageView;

        public ImageProcessor(ImageCropActivity imageCropActivity, ImageCropperView imageView,
                              Uri data) {
            Objects.toString(data);
            this.activity = new WeakReference<>(imageCropActivity);
            this.imageView = new WeakReference<>(imageView);
            this.uri = data;
        }

        /**
         * Posts the drawable to the main looper. If either reference has been cleared by then, the
         * drawable is dropped.
         */
        public void onPostExecute(final RecyclingBitmapDrawable drawable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (imageView.get() == null || activity.get() == null) {
                        return;
                    }
                    imageView.get().setDrawable(drawable);
                    activity.get().enableViews();
                }
            });
        }

        @Override
        public void run() {
            try {
                ImageUtils.ExtendedImageInfo info = ImageUtils.readImageInfo(
                        GoApp.getInstance().getContentResolver(), uri);
                // Missing metadata is turned into an IOException, so it takes the same path as a
                // failed read.
                if (info == null) {
                    throw new IOException("Unable to detect media metadata.");
                }
                Bitmap bitmap = ImageUtils.decodeScaledUri(
                        GoApp.getInstance().getContentResolver(), uri, info);
                onPostExecute(new RecyclingBitmapDrawable(GoApp.getInstance().getResources(),
                        bitmap));
            } catch (IOException e) {
                // On a read failure, the activity finishes with RESULT_FIRST_USER, if it still
                // exists.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.get() == null) {
                            return;
                        }
                        activity.get().setResult(Activity.RESULT_FIRST_USER);
                        activity.get().finish();
                    }
                });
            }
        }
    }
}
