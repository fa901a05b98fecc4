package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.DrawerScreensTest.backTo;
import static im.twogo.godroid.activities.DrawerScreensTest.logOut;
import static im.twogo.godroid.activities.DrawerScreensTest.loggedIn;
import static im.twogo.godroid.activities.DrawerScreensTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.db.ChatDatabase;

import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import utils.file.FileHandle;

import views.ImageCropperView;

/**
 * The capture and editing screens, reached from a chat with a friend (alice's friend bob of the
 * stand-in server's seed) and from the own profile: the pictures come from the device's gallery,
 * played here by the host's media store (DeviceMediaStore), which holds real files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureAndEditingScreensTest {

    /** The device, logged in as alice. */
    private Host host;

    /** The account's session ends with the test. */
    @After
    public void logOutAtTheEnd() {
        if (host != null) {
            logOut(host);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.wallpaper")
    public void chatWallpaperIsTheRotatedGalleryPicture() throws Exception {
        inWallpaperCropWith(picture(600, 400));
        host.selectMenuItem("image_crop_rotate_right");
        host.click("image_accept_button");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        // Turned right, the red left half is on top; the crop keeps the screen's shape.
        Bitmap wallpaper = decode(ChatDatabase.getChatBackground().getUri());
        assertEquals(400, wallpaper.getWidth());
        assertTrue(wallpaper.getHeight() > 400 && wallpaper.getHeight() <= 600);
        assertEquals(Color.RED, opaque(wallpaper.getPixel(200, 5)));
        assertEquals(Color.BLUE, opaque(wallpaper.getPixel(200, wallpaper.getHeight() - 5)));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.wallpaper.pinch")
    public void wallpaperCropPinchedInThenOutPastThePictureTopAndBottomTakesItsWholeHeight() throws Exception {
        inWallpaperCropWith(picture(600, 400));
        ImageCropperView cropper = (ImageCropperView) host.findView("chat_background_image_cropper");
        pinch(cropper, 150, 120, 90);
        // Pinched out again in one move that would overrun the picture's top and bottom (but not
        // its sides): the crop stops at them, keeping its shape.
        Rect shrunk = cropper.getCroppingRect();
        float grow = shrunk.top * (1f / shrunk.height() + 1f / shrunk.width()) / 2;
        pinch(cropper, 90, 120, 120 * (1 + grow));
        host.click("image_accept_button");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        assertTrue(cropper.getCroppingRect().toShortString(),
            decode(ChatDatabase.getChatBackground().getUri()).getHeight() >= 395);
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.wallpaper.rules")
    public void wallpaperNoneClearsItAndAPickOfAnotherSchemeIsRefused() throws Exception {
        inChatWithBob();
        ChatModel.getInstance().setStorageRoot(new FileHandle(picture(60, 40)));

        host.selectMenuItem("menu_chat_chat_wallpaper");
        assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
        chooseItem(host, "Gallery");
        galleryPicks(host, Uri.parse("http://pictures.example/picked.jpg"));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("This image cannot be opened."), 10000));
        assertNotNull(ChatDatabase.getChatBackground());

        backTo(host, "PrivateChatActivity");
        host.selectMenuItem("menu_chat_chat_wallpaper");
        assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
        chooseItem(host, "None");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        assertNull(ChatDatabase.getChatBackground());
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.unreadable")
    public void aPickedVideoThatCannotBeReadEndsTheScreen() throws Exception {
        inChatWithBob();
        MediaCaptureActivity.startDirectMediaCapture(host.current(), 1, ChatShareItem.ShareType.VIDEO,
            MediaCaptureActivity.DIRECT_MODE_GALLERY);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
        shadowOf(host.current()).callOnActivityResult(105, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("content://media/external/video/media/424242")));
        host.settle();
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Storage cannot be accessed."), 10000));
        backTo(host, "PrivateChatActivity");
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.editor")
    public void sharedGalleryPictureIsEditedInThePreview() throws Exception {
        inChatWithBob();
        MediaCaptureActivity.startDirectMediaCapture(host.current(), 1, ChatShareItem.ShareType.IMAGE,
            MediaCaptureActivity.DIRECT_MODE_GALLERY);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
        galleryPicks(host, picture(600, 400));
        assertTrue(host.screen(), host.waitForScreen("ImageSharePreviewActivity", 20000));

        host.click("image_edit_button");
        assertTrue(host.screen(), host.waitForScreen("PhotoEditorActivity", 10000));
        Activity editor = host.current();
        host.click("editor_tool_text");
        EditText text = find(host.showingDialog().getWindow().getDecorView(), EditText.class);
        text.setText("for bob");
        host.showingDialog().findViewById(android.R.id.button1).performClick();
        host.settle();
        assertTrue(host.screen(), host.screen().contains("for bob"));
        host.click("editor_done");
        assertTrue(host.screen(), host.waitForScreen("ImageSharePreviewActivity", 10000));
        String output = shadowOf(editor).getResultIntent().getStringExtra(PhotoEditorActivity.EXTRA_OUTPUT_PATH);
        assertNotNull(decode(Uri.fromFile(new File(output))));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.camera")
    public void cameraScreensTellTheCameraIsMissing() throws Exception {
        inChatWithBob();
        // The user refuses the camera when the photo screen asks: the screen closes and says why.
        host.denyNextPermission();
        host.click("share_button");
        host.tap("Photo from Camera");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        assertEquals("The camera permission is needed to take photos.", ShadowToast.getTextOfLatestToast());
        // Allowed the next time, the screen finds no camera.
        host.click("share_button");
        host.tap("Photo from Camera");
        assertTrue(host.screen(), host.waitForScreen("CameraImageCaptureActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> "The photo could not be taken.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        host.click("camera_capture_close");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));

        host.click("share_button");
        host.tap("Video from Camera");
        assertTrue(host.screen(), host.waitForScreen("CameraVideoCaptureActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> "Video could not be recorded.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        host.click("video_capture_close");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));

        // Nothing in the app starts this screen: the chat's selfie video records in place.
        ShadowToast.reset();
        host.current().startActivityForResult(new Intent(host.current(), SelfieVideoActivity.class), 1);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("SelfieVideoActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        host.back();
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.profile")
    public void profilePictureIsTurnedAndSquareCropped() throws Exception {
        Activity editor = inProfileEditorWith(picture(600, 400));
        host.selectMenuItem("image_rotate_right");
        ImageCropperView cropper = (ImageCropperView) host.findView("profile_image_editor");
        assertTrue(host.screen(), host.waitUntil(() -> cropper.getDrawable().getBitmapWidth() == 400, 10000));
        host.click("image_accept_button");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        Intent result = shadowOf(editor).getResultIntent();
        Bitmap processed = decode(FileHandle.fromJson(result.getStringExtra("processed_file_handle")).getUri());
        assertEquals(400, processed.getWidth());
        assertEquals(600, processed.getHeight());
        Rect square = result.getParcelableExtra("thumbnail_sub_rectangle");
        assertEquals(square.width(), square.height());
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.profile.corner")
    public void profileCropCornerPulledInAndBackReachesThePictureEdge() throws Exception {
        Activity editor = inProfileEditorWith(picture(400, 400));
        // The square fills the picture; its top-right corner is dragged 60 px in, then back out.
        View cropper = host.findView("profile_image_editor");
        int side = Math.min(cropper.getWidth(), cropper.getHeight());
        float x = (cropper.getWidth() + side) / 2f - 1;
        float y = (cropper.getHeight() - side) / 2f + 1;
        long down = SystemClock.uptimeMillis();
        touch(cropper, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 12; step++) {
            touch(cropper, down, MotionEvent.ACTION_MOVE, x + 10 * (step <= 6 ? -step : step - 12), y);
        }
        touch(cropper, down, MotionEvent.ACTION_UP, x, y);
        host.click("image_accept_button");
        assertTrue(host.screen(), host.waitForScreen("UserProfileActivity", 10000));
        Rect square = shadowOf(editor).getResultIntent().getParcelableExtra("thumbnail_sub_rectangle");
        assertTrue(square.toShortString(), square.width() >= 398);
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.crop")
    public void shareImageCropWritesTheCroppedPicture() throws Exception {
        inChatWithBob();
        File input = new File(host.current().getCacheDir(), "share.jpg");
        try (OutputStream out = new FileOutputStream(input)) {
            decode(picture(600, 400)).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        File output = new File(host.current().getCacheDir(), "share-cropped.jpg");
        host.current().startActivityForResult(ShareImageCropActivity.createIntent(host.current(),
            input.getAbsolutePath(), output.getAbsolutePath()), 1);
        host.settle();
        assertTrue(host.screen(), host.waitUntil(() -> host.current() instanceof ShareImageCropActivity
            && host.findView("image_crop_accept_button").isEnabled(), 10000));
        Activity crop = host.current();
        host.click("image_crop_accept_button");
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        assertEquals(output.getAbsolutePath(), shadowOf(crop).getResultIntent().getStringExtra(ShareImageCropActivity.RETURN_OUTPUT_PATH));
        Bitmap cropped = BitmapFactory.decodeFile(output.getAbsolutePath());
        assertTrue(cropped.getWidth() > 0 && cropped.getWidth() <= 600 && cropped.getHeight() <= 400);
    }

    /** Opens the chat with bob from the main screen, as its friends list does. */
    /** Logged in, the picture picked from the gallery for the chat wallpaper, its crop screen ready. */
    private void inWallpaperCropWith(Uri picture) throws Exception {
        inChatWithBob();
        host.selectMenuItem("menu_chat_chat_wallpaper");
        assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
        chooseItem(host, "Gallery");
        galleryPicks(host, picture);
        assertTrue(host.screen(), host.waitUntil(() -> host.current() instanceof ChatBackgroundCropActivity
            && host.findView("image_accept_button").isEnabled(), 10000));
    }

    /** Logged in, the picture picked from the gallery for the profile picture; returns its editor, ready. */
    private Activity inProfileEditorWith(Uri picture) throws Exception {
        host = loggedIn();
        deviceHasAPicker();
        open(host, "menu_my_profile", "UserProfileActivity");
        open(host, "image_edit_overlay", "ProfileImageSelectorActivity");
        pickFromGallery(host, picture);
        assertTrue(host.screen(), host.waitUntil(() -> host.current() instanceof ProfileImageEditorActivity
            && host.findView("image_accept_button").isEnabled(), 10000));
        return host.current();
    }

    private void inChatWithBob() throws Exception {
        host = loggedIn();
        PrivateChatActivity.startActivity(host.current(), "bob@chat.example", "Bob Brown", null);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
    }

    /** The device has a camera and an app chooser, which answers the image selector's picker. */
    static void deviceHasAPicker() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        IntentFilter choosing = new IntentFilter(Intent.ACTION_CHOOSER);
        choosing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choosing);
    }

    /** On the image selector: its Gallery is picked and the gallery returns the picture. */
    static void pickFromGallery(Host host, Uri picture) {
        chooseItem(host, "Gallery");
        galleryPicks(host, picture);
    }

    /** Picks the row with this text in the list dialog that shows. */
    static void chooseItem(Host host, String text) {
        assertTrue(host.screen(), host.waitUntil(() -> host.showingDialog() != null, 5000));
        Dialog dialog = host.showingDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            if (text.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + host.screen());
    }

    /** The device's gallery returns the picked picture to the screen that asked for it. */
    static void galleryPicks(Host host, Uri picture) {
        Activity asking = host.current();
        shadowOf(asking).callOnActivityResult(103, Activity.RESULT_OK, new Intent().setData(picture));
        host.settle();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers about the view's centre, half the given spans apart, moved from span to span. */
    private static void pinch(View view, float... halfSpans) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, cx - halfSpans[0], cy);
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        for (int i = 0; i <= halfSpans.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
                : i == halfSpans.length ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
            float half = halfSpans[Math.min(i, halfSpans.length - 1)];
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
            for (int p = 0; p < 2; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = p == 0 ? cx - half : cx + half;
                coords[p].y = cy;
            }
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        touch(view, down, MotionEvent.ACTION_UP, cx - halfSpans[halfSpans.length - 1], cy);
    }

    private static int opaque(int color) {
        return Color.rgb(Color.red(color) > 200 ? 255 : 0, Color.green(color) > 200 ? 255 : 0, Color.blue(color) > 200 ? 255 : 0);
    }

    /** A picture in the device's gallery, red on the left half and blue on the right. */
    static Uri picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return uri;
    }

    private static Bitmap decode(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            assertNotNull("no image at " + uri, bitmap);
            return bitmap;
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
