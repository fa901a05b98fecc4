package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import adapters.MessageAdapter;

import app.auth.ChatPeer;
import app.contacts.ChatModel;
import app.contacts.EmoticonPackEntry;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The media screens, each reached from the logged-in app as a user reaches it: the emoticon store
 * (from its notification) and a pack's preview; the viewers of a friend's GIF, photo and video,
 * opened from their rows in the chat the message's notification opens; the preview of a photo
 * the gallery shares into a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class MediaScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @Config(instrumentedPackages = "fresh.media.emoticons")
    public void emoticonStoreListsThePacksAndPreviewsOne() throws Exception {
        Host host = emoticonPackPreview("Party Pack");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("25 GoCredits"), 10000));

        // The pack costs credits: the user confirms, the server finds none and offers the credits store.
        host.click("emo_pack_preview_purchase_button");
        assertTrue(host.screen(), host.screen().contains("Buy this pack for 25 GoCredits?"));
        host.click("android:button1");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You do not have enough GoCredits"), 10000));
        host.click("android:button1");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("StoreActivity", 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.freepack")
    public void aFreePackIsTakenWithoutAskingAndTheStoreCloses() throws Exception {
        Host host = emoticonPackPreview("Free Faces");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Free"), 10000));
        host.click("emo_pack_preview_purchase_button");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Free Faces is now yours."), 10000));
        host.click("android:button1");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("MainActivity", 10000));
    }

    /** The emoticon store, opened from its notification, and the preview of the pack with this name. */
    private Host emoticonPackPreview(String name) throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        // The emoticon store's notification (NotificationHelper.showEmoticonStore) opens the main screen with these.
        app.startActivity(new Intent(app, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("launch_emoticon_store", true).putExtra("allow_logged_out_override", true));
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("EmoticonStoreActivity", 10000));
        ListView packs = (ListView) host.findView("android:list");
        assertTrue(host.screen(), host.waitUntil(() -> packs.getCount() == 2 && packs.isShown(), 10000));
        for (int i = 0; i < packs.getCount(); i++) {
            if (((EmoticonPackEntry) packs.getItemAtPosition(i)).getItemId().equals(name)) {
                packs.performItemClick(packs.getChildAt(i), i, 0);
            }
        }
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("EmoticonPackPreviewActivity", 10000));
        return host;
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.gif")
    public void chatGifOpensTheGifViewer() throws Exception {
        byte[] gif = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        web.createContext("/party.gif", exchange -> {
            exchange.sendResponseHeaders(200, gif.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(gif);
            }
        });
        web.start();
        try {
            // Provider 3 takes a full address: the GIF is served by this machine.
            String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/party.gif";
            Host host = chatOpenedFromNotification("M2G", "0", "alice", "9", "3", url);
            tapRow(host, "GifMessageItem");
            assertTrue(host.screen(), host.waitForScreen("GifViewerActivity", 10000));
            ImageView view = (ImageView) host.findView("gif_view");
            assertTrue(host.screen(), host.waitUntil(() -> view.getDrawable() instanceof GifDrawable, 20000));
        } finally {
            web.stop(0);
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.photo")
    public void chatPhotoOpensTheImageViewer() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        // The photo was downloaded before.
        downloaded(ChatModel.mediaFile(501, "jpg"), "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=");
        chatOpenedFromNotification(host, "M2I", "0", "alice", "10", "h501", "501", "120", "1", "1", "", "0", "0", "At the beach", "0");
        tapRow(host, "ChatImageItem");
        assertTrue(host.screen(), host.waitForScreen("ImageViewerActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("At the beach"), 10000));
        // The photo shows: the viewer offers to save it once it is loaded.
        assertTrue(host.screen(), host.waitUntil(() -> shadowOf(host.current()).getOptionsMenu() != null
            && shadowOf(host.current()).getOptionsMenu().findItem(host.idOf("menu_download")) != null, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.video")
    public void chatVideoOpensTheVideoPlayer() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        // The video was downloaded before.
        downloaded(ChatModel.mediaFile(502, "mp4"), "AAAAGGZ0eXBtcDQyAAAAAG1wNDJpc29t");
        chatOpenedFromNotification(host, "M2VD", "0", "alice", "11", "h502", "502", "24", "3000", "1", "1", "", "0", "0", "0",
            "Goal!", "0");
        tapRow(host, "ChatVideoItem");
        assertTrue(host.screen(), host.waitForScreen("VideoPlayerActivity", 10000));
        assertTrue(host.screen(), host.screen().contains("Goal!"));
        assertTrue(shadowOf((VideoView) host.findView("video_view")).getVideoURIString().endsWith("502.mp4"));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.share")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedPhotoIsPreviewedForTheChat() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.tab(2);
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Bob"), 10000));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpeg");
        Uri photo = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The gallery shares the photo (ACTION_SEND); the user picks the friend.
        app.startActivity(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, photo).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("ShareActivity", 10000));
        ListView contacts = (ListView) host.findView("android:list");
        assertTrue(host.screen(), host.waitUntil(() -> contacts.getCount() == 2, 20000));
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
        host.settle();

        assertTrue(host.screens() + host.screen(), host.waitForScreen("ImageSharePreviewActivity", 20000));
        host.click("image_accept_button");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
    }

    private static void downloaded(File file, String base64) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Base64.getDecoder().decode(base64));
    }

    private Host chatOpenedFromNotification(String... message) throws Exception {
        return chatOpenedFromNotification(AppStart.loggingIn("alice", "1234"), message);
    }

    /** Bob sends the message to the logged-in alice; she taps its notification, which opens the chat. */
    private Host chatOpenedFromNotification(Host host, String... message) throws Exception {
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            bob.send(message);
            assertTrue(host.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
        }
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        app.startActivity(shadowOf(shown.get(0).contentIntent).getSavedIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
        return host;
    }

    /** Scrolls to the chat's row of this kind and taps it, as a finger does. */
    private static void tapRow(Host host, String kind) {
        RecyclerView list = (RecyclerView) host.findView("chat_list");
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        int[] position = {-1};
        boolean shown = host.waitUntil(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                if (adapter.getItemAt(i) != null && adapter.getItemAt(i).getClass().getSimpleName().equals(kind)) {
                    position[0] = i;
                }
            }
            if (position[0] >= 0 && list.getLayoutManager().findViewByPosition(position[0]) == null) {
                list.scrollToPosition(position[0]);
            }
            return position[0] >= 0 && list.getLayoutManager().findViewByPosition(position[0]) != null;
        }, 20000);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rows.append(adapter.getItemAt(i) == null ? null : adapter.getItemAt(i).getClass().getSimpleName()).append(' ');
        }
        assertTrue(kind + " at " + position[0] + " of " + rows + host.screen(), shown);
        View row = list.getLayoutManager().findViewByPosition(position[0]);
        float x = (row.getLeft() + row.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
    }
}
