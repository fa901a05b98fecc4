/*
 * Lets the user crop a picture picked as a chat wallpaper and then stores the result. A caller
 * launches it for a result, with the picture's Uri as the intent data. onCreate wires the accept
 * and decline buttons and hands the image to an ImageProcessor on the TaskScheduler. The inherited
 * crop flow later calls saveBitmap, which writes the bitmap to the wallpaper file and points
 * ChatModel at that file.
 */
package im.twogo.godroid.activities;

import app.contacts.ChatModel;

import app.resources.LayoutIds;
import app.resources.MenuIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;

import app.db.MediaFiles;
import app.db.TaskScheduler;

import logging.ErrorLogger;

import utils.file.FileHandle;

public class ChatBackgroundCropActivity extends ImageCropActivity {
    public static void startImageCropper(final Activity activity, final Uri image) {
        final Intent intent = new Intent(activity, ChatBackgroundCropActivity.class);
        intent.setData(image);
        // Request code 111 is what the caller's onActivityResult sees for this crop.
        activity.startActivityForResult(intent, 111);
    }

    @Override
    public void onCreate(final Bundle state) {
        super.onCreate(state);
        // set the content view
        setContentView(LayoutIds.chat_background_crop_view);
        applyTopMarginToProtectActionBar(ViewIds.chat_background_crop_content_id);

        acceptButton = findViewById(ViewIds.image_accept_button);
        acceptButton.setOnClickListener(view -> onAcceptImage());
        declineButton = findViewById(ViewIds.image_decline_button);
        declineButton.setOnClickListener(view -> onCancelImage());
        progressBar = findViewById(ViewIds.image_processing_progress);
        // process the data containing the image in a background thread
        uri = getIntent().getData();
        // Without a Uri there is nothing to crop, so the activity returns result code 1 and
        // finishes before the image view or the background task is set up.
        if (uri == null) {
            setResult(1);
            finish();
            return;
        }
        imageView = findViewById(ViewIds.chat_background_image_cropper);
        // Decoding runs off the main thread; the processor gets this activity, the cropper view
        // and the Uri.
        TaskScheduler.getInstance().execute(new ImageProcessor(this, imageView, uri));
    }

    // create the menu, add options if any
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuIds.profile_image_crop_default_menu, menu);
        return true;
    }

    @Override
    public FileHandle saveBitmap(final Bitmap image) {
        try {
            // blockingGet waits for the wallpaper file handle. A failure here, in saving or in
            // setting the storage root is logged and makes the method return null.
            final FileHandle chatHandle = FileHandle.forChatWallpaperJvm(getContentResolver()).blockingGet();
            MediaFiles.saveFullImage(getContentResolver(), chatHandle, image);
            ChatModel.getInstance().setStorageRoot(chatHandle);
            return chatHandle;
        } catch (final Throwable e) {
            ErrorLogger.log(e);
        } finally {
            // The bitmap is recycled whether saving worked or not, so callers must not use it
            // after this call.
            if (image != null) {
                image.recycle();
            }
        }
        return null;
    }
}
