package im.twogo.godroid.activities;

import static im.twogo.godroid.activities.PrivateChatActivityTest.chatWithBob;
import static im.twogo.godroid.activities.PrivateChatActivityTest.rows;
import static im.twogo.godroid.activities.PrivateChatActivityTest.voiceNote;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import adapters.MessageAdapter;

import app.auth.ChatPeer;
import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.EmoticonPackEntry;
import app.contacts.VoiceNotePlayer;
import app.db.ChatDatabase;
import app.resources.ViewIds;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.sun.net.httpserver.HttpServer;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.HostVideoView;
import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import views.ZoomLoaderView;

/**
 * The media screens, each reached from the logged-in app as a user reaches it: the emoticon store
 * (from its notification) and a pack's preview, a free pack taken coming back to the keyboard and
 * the store after a fresh login; the viewers of a friend's GIF, photo and video,
 * opened (once downloaded from the stand-in server) from their rows in the chat the message's
 * notification opens; a friend's voice note, downloaded and played; each kind of message again
 * from the server's history; the pictures of friends and rooms; a friend's album photo in the
 * album pager; the preview of a photo the gallery shares into a chat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class MediaScreensTest {

    /** A one-pixel JPEG. */
    private static final String JPEG = "/9j/4AAQSkZJRgABAQEASABIAAD/2wBDAP//////////////////////////////////////////////////////////////////////////////////////wgALCAABAAEBAREA/8QAFBABAAAAAAAAAAAAAAAAAAAAAP/aAAgBAQABPxA=";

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
    public void aFreePackIsTakenWithoutAskingAndAFreshInstallGetsItBack() throws Exception {
        Host host = emoticonPackPreview("Free Faces");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Free"), 10000));
        host.click("emo_pack_preview_purchase_button");
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Free Faces is now yours."), 10000));
        host.click("android:button1");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("MainActivity", 10000));

        // As on a fresh install, the app holds no pack of alice's when she logs in again: the
        // server hands it back, her keyboard has it and a pick puts one of its emoticons in the input.
        DrawerScreensTest.logOut(host);
        ChatDatabase.getDatabase().get().delete("EmoticonOwnership", null, null);
        host.type("login_password", "1234");
        host.click("login_login_button");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        PrivateChatActivity.startActivity(host.current(), "bob@chat.example", "Bob", null);
        host.settle();
        host.tapDrawable("message_text");
        assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null, 10000));
        GridView grid = (GridView) host.popup().findViewById(host.idOf("emo_selection_gridview"));
        assertTrue(host.screen(), host.waitUntil(() -> grid.getChildCount() == 4, 30000));
        host.pick(2);
        TextView input = (TextView) host.findView("message_text");
        assertTrue(host.screen(), host.waitUntil(() -> input.getText().length() > 0, 10000));

        // The store shows the pack as hers.
        host.click("emo_selection_store");
        assertTrue(host.screen(), host.waitForScreen("EmoticonStoreActivity", 10000));
        host.tap("Free Faces");
        assertTrue(host.screen(), host.waitForScreen("EmoticonPackPreviewActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("You already own this pack."), 10000));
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
            Host host = AppStart.loggingIn("alice", "1234");
            chatOpenedFromNotification(host, bob -> new String[] {"M2G", "0", "alice", "9", "3", url});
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
    public void chatPhotoWithoutCaptionNotifiesAndOpensOnceDownloaded() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        byte[] jpeg = Base64.getDecoder().decode(JPEG);
        String[] file = new String[2];
        // bob uploads a photo and sends it without a caption.
        Notification shown = chatOpenedFromNotification(host, bob -> {
            System.arraycopy(bob.upload(jpeg, 0), 0, file, 0, 2);
            return new String[] {"M2I", "0", "alice", "10", file[1], file[0], String.valueOf(jpeg.length), "1", "1", "", "0", "0", "", "0"};
        });
        assertEquals("Photo", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tapRow(host, "ChatImageItem");
        // The tap downloads the photo from the stand-in (IG2), then opens it with its message's
        // ids: the viewer offers to forward it and, once it is shown, to save it.
        assertTrue(host.screens() + host.screen(), host.waitForScreen("ImageViewerActivity", 20000));
        assertArrayEquals(jpeg, Files.readAllBytes(ChatModel.mediaFile(Long.parseLong(file[0]), "jpg").toPath()));
        assertTrue(host.screen(), host.waitUntil(() -> shadowOf(host.current()).getOptionsMenu() != null
            && shadowOf(host.current()).getOptionsMenu().findItem(host.idOf("menu_forward")) != null
            && shadowOf(host.current()).getOptionsMenu().findItem(host.idOf("menu_download")) != null, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.video", shadows = HostVideoView.class)
    public void chatVideoWithoutCaptionNotifiesAndPlaysOnceDownloaded() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        byte[] mp4 = Base64.getDecoder().decode("AAAAGGZ0eXBtcDQyAAAAAG1wNDJpc29t");
        String[] file = new String[2];
        Notification shown = chatOpenedFromNotification(host, bob -> {
            System.arraycopy(bob.upload(mp4, 2), 0, file, 0, 2);
            return new String[] {"M2VD", "0", "alice", "11", file[1], file[0], String.valueOf(mp4.length), "3000", "1", "1", "", "0",
                "0", "0", "", "0"};
        });
        assertEquals("Video", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        tapRow(host, "ChatVideoItem");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("VideoPlayerActivity", 20000));
        assertArrayEquals(mp4, Files.readAllBytes(ChatModel.mediaFile(Long.parseLong(file[0]), "mp4").toPath()));
        VideoView video = (VideoView) host.findView("video_view");
        assertTrue(shadowOf(video).getVideoURIString().endsWith(file[0] + ".mp4"));
        assertTrue(host.waitUntil(video::isPlaying, 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.voice")
    public void voiceNoteNotifiesDownloadsAndPlays() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        byte[] sound = new byte[3000];
        Notification shown = chatOpenedFromNotification(host, bob -> {
            String[] file = bob.upload(sound, 1);
            return new String[] {"M2V", "0", "alice", "12", file[0], file[1], "2000", String.valueOf(sound.length)};
        });
        assertEquals("Voice note", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The note's button first downloads it from the stand-in (VD; on a mobile network after
        // the user agrees), then plays it.
        tapRow(host, "VoiceNoteMessage");
        host.click("chat_private_voice_note_play_pause");
        if (host.showingDialog() != null) {
            host.click("android:button1");
        }
        assertTrue(host.screen(), host.waitUntil(() -> voiceNote(host).getShareState() == ChatShareItem.ShareState.DOWNLOADED, 20000));
        host.click("chat_private_voice_note_play_pause");
        assertTrue(host.screen(), host.waitUntil(() -> VoiceNotePlayer.getInstance().isPlaying(voiceNote(host)), 10000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.history")
    public void reopenedChatShowsEachKindAsItsOwnRow() throws Exception {
        byte[] jpeg = Base64.getDecoder().decode(JPEG);
        List<Sending> messages = List.of(
            bob -> new String[] {"M2", "0", "alice", "20", "the first of five"},
            bob -> {
                String[] file = bob.upload(new byte[100], 1);
                return new String[] {"M2V", "0", "alice", "21", file[0], file[1], "1000", "100"};
            },
            bob -> new String[] {"M2G", "0", "alice", "22", "3", "http://127.0.0.1:9/none.gif"},
            bob -> {
                String[] file = bob.upload(jpeg, 0);
                return new String[] {"M2I", "0", "alice", "23", file[1], file[0], String.valueOf(jpeg.length), "1", "1", "", "0", "0", "",
                    "0"};
            },
            bob -> {
                String[] file = bob.upload(jpeg, 2);
                return new String[] {"M2VD", "0", "alice", "24", file[1], file[0], String.valueOf(jpeg.length), "3000", "1", "1", "", "0",
                    "0", "0", "", "0"};
            });
        // alice takes bob's messages on another device, which acknowledges each (M2R).
        try (ChatPeer bob = new ChatPeer("bob", "5678"); ChatPeer otherDevice = new ChatPeer("alice", "1234")) {
            for (Sending message : messages) {
                String[] sent = message.message(bob);
                bob.send(sent);
                otherDevice.await(sent[0]);
                otherDevice.send("M2R", "0", "bob", sent[3], "0");
            }
        }
        // On this device the chat is opened afresh: it shows the server's history (GCH).
        Host host = chatWithBob();
        List<String> kinds = List.of("PrivateChatMessage", "VoiceNoteMessage", "GifMessageItem", "ChatImageItem", "ChatVideoItem");
        assertTrue(host.screen() + rowKinds(host), host.waitUntil(() -> rowKinds(host).containsAll(kinds), 20000));
        // The voice note, downloaded, shows the length bob's M2V gave it (1000 ms).
        tapRow(host, "VoiceNoteMessage");
        host.click("chat_private_voice_note_play_pause");
        if (host.showingDialog() != null) {
            host.click("android:button1");
        }
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("chat_private_voice_note_duration: 00:01"), 20000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.pictures")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void friendsAndRoomsPicturesComeFromTheServer() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        // The seed's pictures: photo /Rooms/Lobby 7002 1565c0 and photo bob 7001 2e7d32.
        assertTrue(host.screen(), host.waitUntil(() -> shows(host, "rooms_browser_node_list", "title_view", "Lobby", "image_view_left",
            0xFF1565C0), 20000));
        ((ViewPager) host.findView("pager")).setCurrentItem(2);
        host.settle();
        assertTrue(host.screen(), host.waitUntil(() -> shows(host, "contacts_expandable_list_view", "contact_entry_name", "Bob Brown",
            "contact_profile_image", 0xFF2E7D32), 20000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.album")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFriendsAlbumPhotoOpensInThePager() throws Exception {
        Host host = onFriendsTab("Carol Clark");
        host.hold("Carol Clark");
        host.tap("View profile");
        assertTrue(host.screen(), host.waitForScreen("ContactProfileCardActivity", 10000));
        ViewGroup photos = (ViewGroup) host.findView("album_images_container");
        assertTrue(host.screen(), host.waitUntil(() -> photos.isShown() && photos.getChildCount() == 2, 10000));
        photos.getChildAt(1).findViewById(host.idOf("album_image")).performClick();
        host.settle();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("ProfileAlbumImagesPagerActivity", 10000));
        // The seed's album carol carol1 carol2: the second is the stand-in's square of colour 33678c.
        RecyclerView pages = (RecyclerView) host.findView("profile_album_image_pager_recycler_view");
        assertTrue(host.screen(), host.waitUntil(() -> {
            View page = pages.getLayoutManager().findViewByPosition(((LinearLayoutManager) pages.getLayoutManager())
                .findFirstVisibleItemPosition());
            return page != null && shows((ImageView) page.findViewById(host.idOf("profile_album_image_pager_image_view")), 0xFF33678C);
        }, 20000));
        // Its caption counts her two photos (she has no profile picture).
        assertTrue(host.screen(), host.screen().contains("2 of 2"));
    }

    /**
     * Whether the list's row with that text shows, in its image view, a picture of that colour (as
     * near as the picture's 16-bit pixels come).
     */
    private static boolean shows(Host host, String listId, String textId, String text, String imageId, int colour) {
        ViewGroup list = (ViewGroup) host.findView(listId);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(host.idOf(textId));
            ImageView image = list.getChildAt(i).findViewById(host.idOf(imageId));
            if (label != null && text.contentEquals(label.getText())) {
                return shows(image, colour);
            }
        }
        return false;
    }

    /** Whether the image view shows a picture of that colour (as near as the picture's 16-bit pixels come). */
    private static boolean shows(ImageView image, int colour) {
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap picture = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int shown = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
        return Math.abs(Color.red(shown) - Color.red(colour)) < 8 && Math.abs(Color.green(shown) - Color.green(colour)) < 8
            && Math.abs(Color.blue(shown) - Color.blue(colour)) < 8;
    }

    /** The kinds of the chat's rows. */
    private static List<String> rowKinds(Host host) {
        return rows(host).stream().map(row -> row.getClass().getSimpleName()).collect(Collectors.toList());
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.share")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedPhotoIsPreviewedForTheChat() throws Exception {
        Host host = onFriendsTab("Bob");
        File photo = new File(app.getCacheDir(), "photo.jpeg");
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The gallery shares the photo (ACTION_SEND); the user picks the friend.
        host.shareImage(photo);
        assertTrue(host.screen(), host.waitForScreen("ShareActivity", 10000));
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Bob Brown"), 20000));
        host.tap("Bob Brown");

        assertTrue(host.screens() + host.screen(), host.waitForScreen("ImageSharePreviewActivity", 20000));
        host.click("image_accept_button");
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
    }

    @Test
    @Config(instrumentedPackages = "fresh.media.zoomColour")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aColourSetOnTheZoomablePhotoFillsIt() throws Exception {
        Host host = AppStart.atLogin("alice");
        ZoomLoaderView view = new ZoomLoaderView(host.current(), null);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        ImageView photo = view.findViewById(ViewIds.image_view);
        assertEquals(Color.RED, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /** alice, logged in, on the main screen's friends tab once it shows that friend. */
    private static Host onFriendsTab(String friend) throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        host.tab(2);
        assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains(friend), 10000));
        return host;
    }

    /** One message bob sends: he uploads the files it names first. */
    private interface Sending {
        String[] message(ChatPeer bob) throws Exception;
    }

    /**
     * bob sends the messages to the logged-in alice; she taps the notification, which opens the
     * chat. Returns the notification.
     */
    private Notification chatOpenedFromNotification(Host host, Sending... messages) throws Exception {
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            for (Sending message : messages) {
                bob.send(message.message(bob));
            }
            assertTrue(host.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 20000));
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        host.tapNotification();
        assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));
        return shown;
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
