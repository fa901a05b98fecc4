/*
 * Crops a local image file and writes the crop as a JPEG to a given output path, returning that
 * path to the caller as the activity result. Callers build the intent with createIntent, and
 * onCreate closes the screen if either path is empty. Loading happens off the main thread in
 * loadImageAsync, triggered from onPostResume while the cropper view is not visible. Accepting
 * copies the displayed bitmap, crops and writes it in the background, and returns RESULT_OK.
 * Cancel, back and the home button return RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileOutputStream;
import java.io.IOException;

import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.ViewUtils;

import app.image2.RecyclingBitmapDrawable;

import views.ShareImageCropperView;

public class ShareImageCropActivity extends GoLifecycleCompatibilityActivity {
    private static final String LOG_TAG = "ShareImageCropActivity";

    /**
     * Private intent keys used only between createIntent and onCreate; RETURN_OUTPUT_PATH is the
     * public key callers read from the result data.
     */
    private static final String EXTRA_INPUT_PATH = "extra_input_path";
    private static final String EXTRA_OUTPUT_PATH = "extra_output_path";

    public static final String RETURN_OUTPUT_PATH = "return_output_path";

    private ShareImageCropperView imageCropperView;
    private Button acceptButton;
    private Button declineButton;
    private LinearLayout progressBar;

    // arguments
    private String inputPath;
    private String outputPath;

    public static Intent createIntent(Context context, String inputPath, String outputPath) {
        Intent intent = new Intent(context, ShareImageCropActivity.class);
        intent.putExtra(EXTRA_INPUT_PATH, inputPath);
        intent.putExtra(EXTRA_OUTPUT_PATH, outputPath);
        return intent;
    }

    @Nullable
    private Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        int inSampleSize = 1;
        final int reqMaxDimension = 2048;
        if (options.outWidth > reqMaxDimension || options.outHeight > reqMaxDimension) {

            final int halfWidth = options.outWidth / 2;
            final int halfHeight = options.outHeight / 2;

            while ((halfWidth / inSampleSize) >= reqMaxDimension
                || (halfHeight / inSampleSize) >= reqMaxDimension) {
                inSampleSize *= 2;
            }
        }

        // Decode bitmap with inSampleSize set
        options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(path, options);
    }

    private void disableControls() {
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);
    }

    /**
     * Buttons are re-enabled and the cropper and progress views swapped back in the same step, so
     * the user can act only once the cropper is showing again.
     */
    private void enableControls() {
        acceptButton.setEnabled(true);
        declineButton.setEnabled(true);
        ViewUtils.swapViews(imageCropperView, progressBar);
    }

    private void loadImageAsync() {
        disableControls();

        ViewUtils.swapViews(progressBar, imageCropperView);
        TaskScheduler.getInstance().execute(() -> {
            try {
                final Bitmap bitmap = decodeSampledBitmap(inputPath);

                // A null decode is turned into an exception so it goes down the same failure path
                // as other runtime errors: a toast, RESULT_CANCELED and finish.
                if (bitmap == null) {
                    throw new IllegalStateException("bitmap == null");
                }

                final RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(getResources(), bitmap);
                runOnUiThread(() -> {
                    // If the activity is no longer resumed, the decoded drawable is dropped and
                    // the controls stay disabled; the next onPostResume loads again while the
                    // cropper is not visible.
                    if (!isActivityResumed()) return;

                    imageCropperView.setDrawable(drawable);
                    enableControls();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, StringResources.error_general_opening_file_failed, Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                });
            }
        });
    }

    private void onAcceptCrop() {
        // Accept does nothing until a drawable with a live bitmap is loaded.
        if (!imageCropperView.hasDrawable() || (imageCropperView.getDrawable() == null)) return;

        final Rect croppingRect = imageCropperView.getCroppingRect();
        final Bitmap sourceBitmap = imageCropperView.getDrawable().getBitmap();
        if ((sourceBitmap == null) || sourceBitmap.isRecycled()) return;

        // The crop works on an immutable copy made on the main thread, so the background task does
        // not use the bitmap the cropper view still holds. The copy is always recycled in the
        // finally block.
        final Bitmap bitmapCopy = sourceBitmap.copy(sourceBitmap.getConfig(), false);
        if (bitmapCopy == null) return;

        disableControls();

        ViewUtils.swapViews(progressBar, imageCropperView);
        TaskScheduler.getInstance().execute(() -> {
            Bitmap destBitmap = null;
            FileOutputStream stream = null;
            try {
                // The cropping rectangle must lie within the copy's bounds; otherwise createBitmap
                // throws, which lands in the catch below.
                destBitmap = Bitmap.createBitmap(
                        bitmapCopy,
                        croppingRect.left, croppingRect.top,
                        croppingRect.width(), croppingRect.height()
                );

                stream = new FileOutputStream(outputPath);
                // The crop is written as JPEG at quality 90, and the stream is flushed before the
                // result is returned.
                destBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();

                final Intent data = new Intent();
                data.putExtra(RETURN_OUTPUT_PATH, outputPath);

                runOnUiThread(() -> {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                });
            } catch (RuntimeException | IOException e) {
                if ((destBitmap != null) && !destBitmap.isRecycled()) {
                    destBitmap.recycle();
                }

                runOnUiThread(() -> {
                    enableControls();
                    Toast.makeText(this, StringResources.error_unable_to_crop_bitmap, Toast.LENGTH_SHORT).show();
                });
            } finally {
                // The stream is closed on both paths; a failure to close is ignored, since the
                // result has already been decided.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {

                    }
                }

                if (!bitmapCopy.isRecycled()) {
                    bitmapCopy.recycle();
                }
            }
        });
    }

    private void onCancelCrop() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @NonNull
    @Override
    public EdgeToEdgeInsets needsAdjustedInsetsForEdgeToEdge() {
        return EdgeToEdgeInsets.ONLY_NAVIGATION_BAR;
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before the default back handling runs.
        onCancelCrop();
        super.onBackPressed();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_share_image_crop);
        applyTopMarginToProtectActionBar(ViewIds.image_crop_content_id);

        imageCropperView = (ShareImageCropperView)findViewById(ViewIds.share_image_cropper);

        acceptButton = findViewById(ViewIds.image_crop_accept_button);
        declineButton = findViewById(ViewIds.image_crop_decline_button);
        progressBar = findViewById(ViewIds.image_crop_progress);

        inputPath = getIntent().getStringExtra(EXTRA_INPUT_PATH);
        outputPath = getIntent().getStringExtra(EXTRA_OUTPUT_PATH);
        // Both paths are required; a missing or empty extra closes the screen with no result set.
        if (!ViewUtils.hasLength(inputPath) || !ViewUtils.hasLength(outputPath)) {
            finish();
            return;
        }

        acceptButton.setOnClickListener(view -> onAcceptCrop());
        declineButton.setOnClickListener(view -> onCancelCrop());

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(StringResources.menu_crop);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up button cancels the crop, the same as the decline button.
        if (item.getItemId() == android.R.id.home) {
            onCancelCrop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The cropper is visible only after a successful load, so this loads on the first resume
        // and again on later resumes until a load finishes while the activity is resumed.
        if (imageCropperView.getVisibility() != View.VISIBLE) {
            loadImageAsync();
        }
    }

}
