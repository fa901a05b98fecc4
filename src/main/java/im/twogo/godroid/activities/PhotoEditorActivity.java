/*
 * Lets the user draw, type text and place emoji on an image, then saves the result as a JPEG.
 * onCreate reads the source URI and output path from the intent and decodes the image with a
 * power-of-two sample size based on a 2048-pixel limit. It shows the image in the PhotoEditorView,
 * and only after that builds the PhotoEditor that the toolbar, color and save listeners call into.
 * Brush mode is held in isBrushMode and mirrored in the editor, the color bar's visibility and the
 * brush button's highlight, and disableBrushMode and onBackPressed reset all four together. Done
 * saves through the editor and returns the written path, while cancel or back returns
 * RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.db.ThemeUtils;

import ja.burhanrashid52.photoeditor.SaveSettings;
import ja.burhanrashid52.photoeditor.PhotoEditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.IOException;
import java.io.InputStream;

import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

/**
 * Callers build the launch intent with createIntent and read EXTRA_OUTPUT_PATH from the RESULT_OK
 * data.
 */
public class PhotoEditorActivity extends GoActivity {

    public static final String EXTRA_IMAGE_URI = "extra_image_uri";
    /**
     * The same key carries the requested path in and the path actually written back out in the
     * result.
     */
    public static final String EXTRA_OUTPUT_PATH = "extra_output_path";

    private PhotoEditorView photoEditorView;
    private PhotoEditor photoEditor;
    private View colorPickerBar;
    private LinearLayout colorPickerContainer;
    private View brushButton;

    /**
     * Starts as red, so the red swatch starts at full opacity, and text added before any pick is
     * red.
     */
    private int selectedColor = Color.RED;
    private boolean isBrushMode = false;

    private String outputPath;

    /**
     * Each entry becomes one swatch, in this order.
     */
    private static final int[] COLORS = {
        Color.WHITE,
        Color.BLACK,
        Color.RED,
        0xFFFF6600, // orange
        Color.YELLOW,
        Color.GREEN,
        Color.CYAN,
        Color.BLUE,
        0xFF9900FF, // purple
        Color.MAGENTA,
    };

    public static Intent createIntent(@NonNull Context context, @NonNull Uri imageUri, @NonNull String outputPath) {
        Intent intent = new Intent(context, PhotoEditorActivity.class);
        // Stored as a string; onCreate turns it back into a Uri with Uri.parse.
        intent.putExtra(EXTRA_IMAGE_URI, imageUri.toString());
        intent.putExtra(EXTRA_OUTPUT_PATH, outputPath);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the layout inflates with this
        // theme.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_photo_editor);

        photoEditorView = findViewById(ViewIds.photo_editor_view);
        colorPickerBar = findViewById(ViewIds.color_picker_bar);
        colorPickerContainer = findViewById(ViewIds.color_picker_container);

        String imageUriString = getIntent().getStringExtra(EXTRA_IMAGE_URI);
        outputPath = getIntent().getStringExtra(EXTRA_OUTPUT_PATH);
        // A missing extra ends the screen at once without setting a result, so the caller gets the
        // default RESULT_CANCELED.
        if (imageUriString == null || outputPath == null) {
            finish();
            return;
        }

        Uri imageUri = Uri.parse(imageUriString);
        try {
            // Read image dimensions without loading full bitmap
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled and no bitmap is returned; if decoding fails
            // they stay at -1, so no downsampling happens.
            bounds.inJustDecodeBounds = true;
            try (InputStream stream = getContentResolver().openInputStream(imageUri)) {
                if (stream != null) BitmapFactory.decodeStream(stream, null, bounds);
            }

            int sampleSize = 1;
            int maxDim = 2048;
            if (bounds.outWidth > maxDim || bounds.outHeight > maxDim) {
                int halfW = bounds.outWidth / 2;
                int halfH = bounds.outHeight / 2;
                // Doubles sampleSize while either half-side divided by it is still at least 2048,
                // so the value is always a power of two. For 5000x3000 the halves are 2500 and
                // 1500: at 1, 2500 >= 2048 so it becomes 2; at 2 they give 1250 and 750, so it
                // stops and the decode is about 2500x1500. A 3000x2000 image enters the block, but
                // its halves 1500 and 1000 already pass, so it stays at 1.
                while ((halfW / sampleSize) >= maxDim || (halfH / sampleSize) >= maxDim) {
                    sampleSize *= 2;
                }
            }

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sampleSize;
            // A second stream is opened because the first was read for the bounds and closed.
            try (InputStream stream = getContentResolver().openInputStream(imageUri)) {
                if (stream != null) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream, null, opts);
                    // A null bitmap leaves the view empty, but the editor is still built and the
                    // screen stays open.
                    if (bitmap != null) {
                        photoEditorView.getSource().setImageBitmap(bitmap);
                    }
                }
            }
        } catch (IOException e) {
            // Reached when opening, reading or closing either stream throws IOException.
            Toast.makeText(this, StringResources.error_general_opening_file_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Built after the source bitmap is set. Pinch-scalable text lets added text be resized
        // with two fingers.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .build();

        // These run after photoEditor exists, because their listeners call it.
        setupToolbar();
        setupColorPicker();
        setupActionButtons();
    }

    private void setupToolbar() {
        brushButton = findViewById(ViewIds.editor_tool_brush);
        // Each time brush mode is turned on, selectedColor and a 12f brush size are applied again
        // and the button gets a translucent white highlight; turning it off hides the bar and
        // clears the highlight.
        brushButton.setOnClickListener(v -> {
            isBrushMode = !isBrushMode;
            photoEditor.setBrushDrawingMode(isBrushMode);
            if (isBrushMode) {
                photoEditor.setBrushColor(selectedColor);
                photoEditor.setBrushSize(12f);
                showColorPicker();
                v.setBackgroundColor(0x44FFFFFF);
            } else {
                hideColorPicker();
                v.setBackgroundColor(Color.TRANSPARENT);
            }
        });

        findViewById(ViewIds.editor_tool_text).setOnClickListener(v -> {
            // Text, emoji and eraser each leave brush mode first, so the color bar and the
            // highlight never stay on while another tool is used.
            disableBrushMode();
            showTextInputDialog();
        });

        findViewById(ViewIds.editor_tool_emoji).setOnClickListener(v -> {
            disableBrushMode();
            showEmojiInputDialog();
        });

        findViewById(ViewIds.editor_tool_eraser).setOnClickListener(v -> {
            disableBrushMode();
            photoEditor.brushEraser();
        });

        findViewById(ViewIds.editor_tool_undo).setOnClickListener(v -> photoEditor.undo());
        findViewById(ViewIds.editor_tool_redo).setOnClickListener(v -> photoEditor.redo());
    }

    private void showColorPicker() {
        colorPickerBar.setVisibility(View.VISIBLE);
    }

    private void hideColorPicker() {
        colorPickerBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing when brush mode is already off. The null check covers a call made before
     * setupToolbar has assigned brushButton.
     */
    private void disableBrushMode() {
        if (isBrushMode) {
            isBrushMode = false;
            photoEditor.setBrushDrawingMode(false);
            hideColorPicker();
            if (brushButton != null) {
                brushButton.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void setupColorPicker() {
        // Clearing first means a repeated call does not add a second set of swatches.
        colorPickerContainer.removeAllViews();
        for (int color : COLORS) {
            View colorView = new View(this);
            // Converts 28dp to pixels: at density 2.0 each swatch is 56px square, with a 16px end
            // margin.
            int size = (int) (28 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd((int) (8 * getResources().getDisplayMetrics().density));
            colorView.setLayoutParams(params);
            colorView.setBackgroundColor(color);
            // A tap stores the color, sends it to the editor, then sets the tapped swatch to full
            // opacity and every other child to 0.5 by comparing each child with v.
            colorView.setOnClickListener(v -> {
                selectedColor = color;
                photoEditor.setBrushColor(color);
                for (int i = 0; i < colorPickerContainer.getChildCount(); i++) {
                    View child = colorPickerContainer.getChildAt(i);
                    child.setAlpha(child == v ? 1.0f : 0.5f);
                }
            });
            colorView.setAlpha(color == selectedColor ? 1.0f : 0.5f);
            colorPickerContainer.addView(colorView);
        }
    }

    private void setupActionButtons() {
        findViewById(ViewIds.editor_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        findViewById(ViewIds.editor_done).setOnClickListener(v -> {
            saveAndFinish();
        });
    }

    private void saveAndFinish() {
        // Drawing is stopped in the editor before the save.
        photoEditor.setBrushDrawingMode(false);
        // Keeps the added views on screen after saving and writes an opaque JPEG at quality 90.
        SaveSettings saveSettings = new SaveSettings.Builder()
                .setClearViewsEnabled(false)
                .setTransparencyEnabled(false)
                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                .setCompressQuality(90)
                .build();

        try {
            photoEditor.saveAsFile(outputPath, saveSettings, new PhotoEditor.OnSaveListener() {
                @Override
                public void onSuccess(@NonNull String imagePath) {
                    Intent resultIntent = new Intent();
                    // The saved path goes back under the same key that brought the requested path
                    // in.
                    resultIntent.putExtra(EXTRA_OUTPUT_PATH, imagePath);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }

                @Override
                public void onFailure(@NonNull Exception exception) {
                    Toast.makeText(PhotoEditorActivity.this,
                            "Failed to save: " + exception.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // Catches exceptions thrown by the saveAsFile call itself, as opposed to failures
            // reported to onFailure.
            Toast.makeText(this, "Save error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void showTextInputDialog() {
        EditText editText = new EditText(this);
        editText.setHint("Enter text");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        editText.setPadding(padding, padding, padding, padding);

        new AlertDialog.Builder(this)
                .setTitle("Add Text")
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Input is trimmed, so blank or whitespace-only text adds nothing. The text
                    // uses selectedColor even when brush mode is off.
                    String text = editText.getText().toString().trim();
                    if (!text.isEmpty()) {
                        photoEditor.addText(text, selectedColor);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showEmojiInputDialog() {
        // Sixteen emoji, laid out below in a 4x4 grid.
        String[] emojis = {"\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0D", "\uD83E\uDD14",
                "\uD83D\uDE22", "\uD83D\uDE21", "\uD83D\uDC4D", "\uD83D\uDC4E",
                "\u2764\uFE0F", "\uD83D\uDD25", "\uD83C\uDF89", "\u2B50",
                "\uD83D\uDCAF", "\uD83D\uDE4F", "\uD83D\uDC40", "\uD83D\uDCA5"};

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Add Emoji")
                .setView(container)
                .setNegativeButton(android.R.string.cancel, null);

        // The dialog is created before the grid is built so that each cell's click handler can
        // dismiss it; the cells are added to the container before show.
        AlertDialog dialog = builder.create();

        // Create rows of 4
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 4; col++) {
                int index = row * 4 + col;
                // Ends a row early if the array holds fewer than 16 entries.
                if (index >= emojis.length) break;
                TextView emojiView = new TextView(this);
                emojiView.setText(emojis[index]);
                emojiView.setTextSize(28);
                emojiView.setGravity(android.view.Gravity.CENTER);
                // Width 0 with weight 1 splits each row into four equal cells. The 4-pixel margins
                // are raw pixels, not dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
                params.setMargins(4, 4, 4, 4);
                emojiView.setLayoutParams(params);
                String emoji = emojis[index];
                emojiView.setOnClickListener(v -> {
                    photoEditor.addEmoji(emoji);
                    dialog.dismiss();
                });
                rowLayout.addView(emojiView);
            }
            container.addView(rowLayout);
        }

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves brush mode; a back press while not drawing cancels the
        // screen.
        if (isBrushMode) {
            isBrushMode = false;
            photoEditor.setBrushDrawingMode(false);
            hideColorPicker();
            brushButton.setBackgroundColor(Color.TRANSPARENT);
        } else {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
