package im.twogo.godroid.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;

import adapters.MessageAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.chat.MessageState;
import app.contacts.ChatShareItem;
import app.contacts.EmoticonBitmap;
import app.contacts.EmoticonPackEntry;
import app.contacts.PrivateChatMessage;
import app.contacts.VoiceNoteManager;
import app.contacts.VoiceNoteMessage;
import app.db.AppPrefs;
import app.db.BitmapSpan;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.session.LoginController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.AppStart;
import im.twogo.godroid.host.Host;
import im.twogo.godroid.host.HostMediaRecorder;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import views.ChatInputView;

/**
 * The chat with a friend on the stand-in chat server, each test on a fresh install (a sandbox of
 * its own): the first line reaches the friend and the friend's answer is read; the message menus;
 * a photo from the gallery goes to the friend as a file share, and the friend's document is
 * accepted, downloaded and opened; a voice note recorded with the record button reaches the
 * friend, who can download its file, and a refused microphone is explained before it is asked for
 * again; an emoticon picked from the emoticon keyboard reaches the
 * friend; a selfie video goes to the friend as a video file share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PrivateChatActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.first")
    public void firstLineOfAFreshInstallReachesTheFriend() throws Exception {
        AppPrefs.setUsername("alice");
        AppPrefs.setPassword("1234");
        ConnectionManager.getInstance().startConnect();
        LoginController.login("alice", "1234");
        assertTrue(Host.await(() -> ConnectionManager.getInstance().isLoggedIn(), 20000));

        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Intent intent = new Intent(app, PrivateChatActivity.class)
                    .putExtra("jid", "bob@chat.example")
                    .putExtra("name", "Bob");
            ActivityController<PrivateChatActivity> screen = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
            PrivateChatActivity activity = screen.get();
            ChatInputView input = activity.findViewById(ViewIds.chat_input_view);

            // No message id range is stored yet: the line waits for the one the app asks for.
            input.setText("hello bob");
            input.sendMessage();

            String[] message = received(bob, "hello bob");
            assertEquals("alice", message[2]);

            bob.send("M2R", "0", "alice", message[3], "0");
            assertTrue(Host.await(() -> state(activity, "hello bob") == MessageState.ChatItemListener.OUTGOING_DELIVERED, 20000));

            bob.send("M2", "0", "alice", "9", "hi alice");
            assertTrue(Host.await(() -> EnumSet.of(MessageState.ChatItemListener.INCOMING_UNREAD,
                    MessageState.ChatItemListener.INCOMING_READ).contains(state(activity, "hi alice")), 20000));
            assertEquals("alice", bob.await("M2RE")[2]);
            screen.pause().stop().destroy();
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.menus")
    public void messageMenusCopyReplyEditDeleteAndReport() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            send(host, "morning bob");
            String id = received(bob, "morning bob")[3];
            assertTrue(host.waitUntil(() -> state(host.current(), "morning bob") == MessageState.ChatItemListener.OUTGOING_SENT, 20000));

            hold(host, "morning bob");
            host.selectMenuItem("menu_chat_copy_message");
            assertEquals("morning bob", clipboard());

            hold(host, "morning bob");
            host.selectMenuItem("menu_chat_reply_message");
            send(host, "see above");
            assertEquals(id, received(bob, "see above")[6]);

            hold(host, "morning bob");
            host.selectMenuItem("menu_chat_edit_message");
            ChatInputView input = host.current().findViewById(ViewIds.chat_input_view);
            assertEquals("morning bob", input.getText().toString());
            send(host, "good morning, bob");
            assertTrue(host.waitUntil(() -> state(host.current(), "good morning, bob") != null && state(host.current(), "morning bob") == null, 10000));

            hold(host, "good morning, bob");
            host.selectMenuItem("menu_chat_delete_message");
            assertTrue(host.waitUntil(() -> state(host.current(), "good morning, bob") == null, 10000));

            bob.send("M2", "0", "alice", "19", "morning alice");
            assertTrue(host.waitUntil(() -> state(host.current(), "morning alice") != null, 20000));
            hold(host, "morning alice");
            host.selectMenuItem("menu_chat_copy_message");
            assertEquals("morning alice", clipboard());
            hold(host, "morning alice");
            host.selectMenuItem("menu_chat_report_messages");
            assertTrue(host.screen(), host.waitForScreen("ReportAbuseActivity", 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.shareout")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPhotoReachesTheFriendAsAFileShare() throws Exception {
        Uri photo = CaptureAndEditingScreensTest.picture(60, 40);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            // The share button's menu: item 2 is "Photo from Gallery".
            shareMenuItem(host, 2);
            assertTrue(host.screen(), host.waitForScreen("MediaCaptureActivity", 10000));
            CaptureAndEditingScreensTest.galleryPicks(host, photo);
            assertTrue(host.screens() + host.screen(), host.waitForScreen("ImageSharePreviewActivity", 20000));
            host.click("image_accept_button");
            assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 20000));

            String[] offer = bob.await("SUE");
            assertEquals("I", offer[1]);
            assertEquals("alice", offer[3]);
            bob.send("SUA", offer[2]);
            byte[] received = download(bob, offer[2]);
            assertTrue(host.waitUntil(() -> share(host, s -> s.getShareState() == ChatShareItem.ShareState.SENT) != null, 20000));
            ChatShareItem sent = share(host, s -> true);
            try (InputStream in = sent.getFileHandle().inputStreamJvm(app.getContentResolver()).blockingGet()) {
                assertArrayEquals(in.readAllBytes(), received);
            }
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.sharein")
    public void friendsDocumentIsAcceptedAndOpened() throws Exception {
        byte[] text = "Meeting at noon.".getBytes(StandardCharsets.UTF_8);
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            bob.send("SUSF", "1", "1", "alice", "notes.txt");
            bob.send("FLP", "1", "0", Base64.getEncoder().encodeToString(text));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("notes.txt"), 20000));

            shareButton(host).performClick();
            host.settle();
            // On a mobile network the chat asks before it downloads.
            host.click("android:button1");
            assertTrue(host.waitUntil(() -> share(host, s -> s.getShareState() == ChatShareItem.ShareState.DOWNLOADED) != null, 20000));
            assertTrue(host.waitUntil(() -> app.getString(StringResources.chat_share_file_open).contentEquals(shareButton(host).getText()), 10000));
            shareButton(host).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("text/plain", opened.getType());
            try (InputStream in = app.getContentResolver().openInputStream(opened.getData())) {
                assertArrayEquals(text, in.readAllBytes());
            }
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.sharedecline")
    public void friendsDocumentIsDeclined() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            bob.send("SUSF", "1", "1", "alice", "agenda.txt");
            bob.send("FLP", "1", "0", Base64.getEncoder().encodeToString("Noon.".getBytes(StandardCharsets.UTF_8)));
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("agenda.txt"), 20000));
            host.current().findViewById(ViewIds.chat_share_right_button).performClick();
            host.settle();
            // The row reads right on either side: the one string serves a share either peer declined.
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("chat_share_info: agenda.txt was declined\n"), 10000));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.voice", shadows = HostMediaRecorder.class)
    public void recordedVoiceNoteReachesTheFriend() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();

            // The first hold of the record button asks for the microphone, which the user allows;
            // the second records for two seconds: the host's recorder records silence.
            host.hold("record_button");
            host.hold("record_button");

            // The note is uploaded, then goes to bob (M2V) naming the file the server keeps; the
            // server's report shows it sent.
            assertTrue(host.waitUntil(() -> voiceNote(host) != null && voiceNote(host).getState() == MessageState.ChatItemListener.OUTGOING_SENT, 30000));
            String[] note = bob.await("M2V");
            assertEquals("alice", note[2]);
            bob.send("VD", "alice", note[5], note[6], "0");
            bob.await("VDE");
            assertArrayEquals(HostMediaRecorder.SILENCE, bob.media(note[5]));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.voice.tap", shadows = HostMediaRecorder.class)
    public void aQuickTapOnTheRecordButtonRecordsNothing() throws Exception {
        Host host = chatWithBob();
        // The first hold asks for the microphone, which the user allows.
        host.hold("record_button");
        // Then the record button is pressed and lifted at once, its windows drawing one frame in
        // between, while the recording circle still grows in: a tap, which records nothing.
        View button = host.findView("record_button");
        drawWindows();
        float x = button.getWidth() / 2f;
        float y = button.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        drawWindows();
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.waitFor(2000);
        assertFalse(VoiceNoteManager.getInstance().isRecordingPending());
    }

    /** Draws every window once, as a device draws a frame. */
    private static void drawWindows() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.voice.refused")
    public void aRefusedMicrophoneIsExplainedAndExplainedAgainBeforeTheNextRequest() throws Exception {
        Host host = chatWithBob();
        // Refused once, the microphone is to be allowed in settings; the next press says why
        // before the system asks again.
        host.denyNextPermission();
        host.hold("record_button");
        assertTrue(host.screen(), DrawerScreensTest.shows(host, "message: Allow microphone access in settings to record voice notes."));
        host.click("android:button1");
        host.hold("record_button");
        assertTrue(host.screen(), DrawerScreensTest.shows(host, "message: Microphone access is needed to record voice notes."));
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.emoticons")
    public void emoticonKeyboardOpensTheStoreAndAPickedEmoticonReachesTheFriend() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            // The emoticon button at the input's right end opens the keyboard; alice owns no pack
            // yet, and the keyboard's store button lists the packs: she takes the free one.
            host.tapDrawable("message_text");
            assertTrue(host.screen(), host.waitUntil(() -> host.popup() != null, 10000));
            host.click("emo_selection_store");
            assertTrue(host.screen(), host.waitForScreen("EmoticonStoreActivity", 10000));
            ListView packs = (ListView) host.findView("android:list");
            assertTrue(host.screen(), host.waitUntil(() -> packs.getCount() == 2 && packs.isShown(), 10000));
            for (int i = 0; i < packs.getCount(); i++) {
                if (((EmoticonPackEntry) packs.getItemAtPosition(i)).getItemId().equals("Free Faces")) {
                    packs.performItemClick(packs.getChildAt(i), i, 0);
                }
            }
            host.settle();
            assertTrue(host.screen(), host.waitForScreen("EmoticonPackPreviewActivity", 10000));
            host.click("emo_pack_preview_purchase_button");
            assertTrue(host.screen(), host.waitUntil(() -> host.screen().contains("Free Faces is now yours."), 10000));
            host.click("android:button1");
            assertTrue(host.screens() + host.screen(), host.waitForScreen("PrivateChatActivity", 10000));

            // Back in the chat, the keyboard shows the pack's emoticons; the one picked goes out
            // as its code (its pack and index).
            ChatInputView input = host.current().findViewById(ViewIds.chat_input_view);
            GridView grid = (GridView) host.popup().findViewById(host.idOf("emo_selection_gridview"));
            assertTrue(host.screen(), host.waitUntil(() -> grid.getChildCount() == 4, 30000));
            EmoticonBitmap picked = (EmoticonBitmap) grid.getItemAtPosition(1);
            host.pick(2);
            assertTrue(host.screen(), host.waitUntil(() -> input.getText().length() > 0, 10000));
            input.sendMessage();
            String[] message = bob.await("M2");
            assertEquals("alice", message[2]);
            assertTrue(message[5], message[5].contains("\u0005" + picked.getEmoticonId() + "." + picked.getVariationIndex() + "."));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.smiley")
    public void aTwoCharacterEmoticonBeforeALetterCoversOnlyItself() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            // ":)" is an emoticon and ":)x" is not: the picture covers the two characters only.
            bob.send("M2", "0", "alice", "29", "hi :)x");
            Spanned shown = (Spanned) host.waitForText("hi :)x", false).getText();
            BitmapSpan[] spans = shown.getSpans(0, shown.length(), BitmapSpan.class);
            assertEquals(1, spans.length);
            assertEquals(3, shown.getSpanStart(spans[0]));
            assertEquals(5, shown.getSpanEnd(spans[0]));
        }
    }

    @Test
    @Config(instrumentedPackages = "fresh.chat.selfie")
    public void selfieVideoTellsTheCameraIsMissingAndARecordingGoesToTheFriend() throws Exception {
        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Host host = chatWithBob();
            // Without the camera permission, Selfie Video asks for it and opens nothing.
            shareMenuItem(host, 5);
            assertEquals(Manifest.permission.CAMERA, shadowOf(host.current()).getLastRequestedPermission().requestedPermissions[0]);
            assertNull(host.popup());

            // With it, the selfie recorder opens over the chat; this host has no camera, which it
            // tells, and the recorder closes.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            shareMenuItem(host, 5);
            assertTrue(host.screen(), host.waitUntil(() -> host.popup() == null
                    && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No available camera"), 10000));

            // A finished recording, as the input hands it over, goes to bob as a video share.
            File video = new File(app.getCacheDir(), "selfie_video_1.mp4");
            Files.write(video.toPath(), "a recorded selfie".getBytes(StandardCharsets.UTF_8));
            ((PrivateChatActivity) host.current()).onSelfieVideoCompleted(video);
            String[] offer = bob.await("SUE");
            assertEquals("V", offer[1]);
            bob.send("SUA", offer[2]);
            assertArrayEquals("a recorded selfie".getBytes(StandardCharsets.UTF_8), download(bob, offer[2]));
            assertTrue(host.waitUntil(() -> share(host, s -> s.getShareState() == ChatShareItem.ShareState.SENT) != null, 20000));
        }
    }

    /** Picks the item of the share button's menu (5 is "Selfie Video"), which then closes. */
    private static void shareMenuItem(Host host, int item) {
        host.click("share_button");
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss();
        host.settle();
    }

    /** alice logs in and opens her chat with bob. */
    static Host chatWithBob() throws Exception {
        Host host = AppStart.loggingIn("alice", "1234");
        assertTrue(host.screen(), host.waitForScreen("MainActivity", 30000));
        PrivateChatActivity.startActivity(host.current(), "bob@chat.example", "Bob", null);
        host.settle();
        assertTrue(host.screen(), host.waitForScreen("PrivateChatActivity", 10000));
        return host;
    }

    /**
     * The next message with this text that the peer receives: messages of earlier tests, which the
     * server keeps until the peer acknowledges them, may come first.
     */
    static String[] received(ChatPeer peer, String text) throws InterruptedException {
        String[] message;
        do {
            message = peer.await("M2");
        } while (!text.equals(message[5]));
        return message;
    }

    static void send(Host host, String text) {
        ChatInputView input = host.current().findViewById(ViewIds.chat_input_view);
        input.setText(text);
        input.sendMessage();
        host.settle();
    }

    /** Presses the row of the text message for longer than a tap, as a finger does. */
    static void hold(Host host, String text) {
        // The list lays out what it was last given at its next frame.
        host.waitFor(100);
        RecyclerView list = (RecyclerView) host.findView("chat_list");
        MessageAdapter adapter = (MessageAdapter) list.getAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItemAt(i);
            if (item instanceof PrivateChatMessage && text.equals(((PrivateChatMessage) item).getText())) {
                position = i;
            }
        }
        assertTrue(text + " not shown", position >= 0);
        list.scrollToPosition(position);
        host.waitFor(100);
        View row = list.getLayoutManager().findViewByPosition(position);
        float x = (row.getLeft() + row.getRight()) / 2f;
        float y = (row.getTop() + row.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        host.waitFor(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 200);
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        host.settle();
        assertEquals(1, adapter.getSelectedCount());
        assertEquals(text, ((PrivateChatMessage) adapter.getItemAt(adapter.getSelectedItems().keyAt(0))).getText());
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** The state of the chat's text message with this text, or null while the chat shows none. */
    static MessageState.ChatItemListener state(android.app.Activity activity, String text) {
        MessageAdapter adapter = (MessageAdapter) ((RecyclerView) activity.findViewById(ViewIds.chat_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItemAt(i);
            if (item instanceof PrivateChatMessage && text.equals(((PrivateChatMessage) item).getText())) {
                return ((PrivateChatMessage) item).getState();
            }
        }
        return null;
    }

    /** The chat's voice note row, or null while the chat shows none. */
    static VoiceNoteMessage voiceNote(Host host) {
        return (VoiceNoteMessage) rows(host).stream().filter(row -> row instanceof VoiceNoteMessage).findFirst().orElse(null);
    }

    /** The chat's share row that matches, or null. */
    private static ChatShareItem share(Host host, Predicate<ChatShareItem> matches) {
        return (ChatShareItem) rows(host).stream().filter(row -> row instanceof ChatShareItem && matches.test((ChatShareItem) row))
            .findFirst().orElse(null);
    }

    /** The chat's rows. */
    static List<Object> rows(Host host) {
        MessageAdapter adapter = (MessageAdapter) ((RecyclerView) host.findView("chat_list")).getAdapter();
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAt(i) != null) {
                rows.add(adapter.getItemAt(i));
            }
        }
        return rows;
    }

    /** The share row's first button (accept, then open). */
    private static android.widget.Button shareButton(Host host) {
        return host.current().findViewById(ViewIds.chat_share_left_button);
    }

    /** The pieces (FLP) of the accepted share, put together. */
    private static byte[] download(ChatPeer peer, String shareId) throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int count;
        int index = 0;
        do {
            String[] piece = peer.await("FLP");
            assertEquals(shareId, piece[1]);
            assertEquals(String.valueOf(index++), piece[2]);
            count = Integer.parseInt(piece[3]);
            file.write(Base64.getDecoder().decode(piece[4]));
        } while (index < count);
        return file.toByteArray();
    }
}
