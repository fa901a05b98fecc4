package im.twogo.godroid.activities;

import im.twogo.godroid.host.Host;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import adapters.MessageAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.chat.MessageState;
import app.contacts.PrivateChatMessage;
import app.contacts.VoiceNoteMessage;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.resources.ViewIds;
import app.session.LoginController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.HostMediaRecorder;
import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.util.EnumSet;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import views.ChatInputView;

/**
 * Opens the chat with a friend on the stand-in chat server and sends a text from the input field:
 * the friend receives it as M2 and its receipt shows the message delivered; the friend's answer
 * shows in the open chat and the friend gets the read receipt. A voice note recorded with the
 * record button reaches the friend, who can download its file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PrivateChatActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    /** alice logs in. */
    private static void logIn() throws InterruptedException {
        AppPrefs.setUsername("alice");
        AppPrefs.setPassword("1234");
        ConnectionManager.getInstance().startConnect();
        LoginController.login("alice", "1234");
        assertTrue(Host.await(() -> ConnectionManager.getInstance().isLoggedIn(), 20000));
    }

    /** alice's chat with bob, shown. */
    private static ActivityController<PrivateChatActivity> chatWithBob() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("jid", "bob@chat.example")
                .putExtra("name", "Bob");
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
    }

    @Test
    public void sentTextReachesTheFriend() throws Exception {
        logIn();
        ChatDatabase.saveMessageIdRange(1000, 2000);

        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            ActivityController<PrivateChatActivity> screen = chatWithBob();
            PrivateChatActivity activity = screen.get();
            ChatInputView input = activity.findViewById(ViewIds.chat_input_view);

            input.setText("hello bob");
            input.sendMessage();

            String[] message = bob.await("M2");
            assertEquals("alice", message[2]);
            assertEquals("hello bob", message[5]);

            bob.send("M2R", "0", "alice", message[3], "0");
            assertTrue(Host.await(() -> shown(activity, "hello bob") == MessageState.ChatItemListener.OUTGOING_DELIVERED, 20000));

            bob.send("M2", "0", "alice", "9", "hi alice");
            assertTrue(Host.await(() -> EnumSet.of(MessageState.ChatItemListener.INCOMING_UNREAD,
                    MessageState.ChatItemListener.INCOMING_READ).contains(shown(activity, "hi alice")), 20000));
            assertEquals("alice", bob.await("M2RE")[2]);
            screen.pause().stop().destroy();
        }
    }

    @Test
    @Config(shadows = HostMediaRecorder.class)
    public void recordedVoiceNoteReachesTheFriend() throws Exception {
        logIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_STATE);

        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            ActivityController<PrivateChatActivity> screen = chatWithBob();
            PrivateChatActivity activity = screen.get();

            // The record button is held for two seconds: the host's recorder records silence.
            View record = activity.findViewById(ViewIds.record_button);
            assertTrue(Host.await(record::isShown, 5000));
            touch(record, MotionEvent.ACTION_DOWN);
            Host.await(() -> false, 2000);
            touch(record, MotionEvent.ACTION_UP);

            // The note is uploaded, then goes to bob (M2V) naming the file the server keeps; the
            // server's report shows it sent.
            assertTrue(Host.await(() -> voiceNoteState(activity) == MessageState.ChatItemListener.OUTGOING_SENT, 30000));
            String[] note = bob.await("M2V");
            assertEquals("alice", note[2]);
            bob.send("VD", "alice", note[5], note[6], "0");
            bob.await("VDE");
            assertArrayEquals(HostMediaRecorder.SILENCE, bob.media(note[5]));
            screen.pause().stop().destroy();
        }
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    /** The state of the chat's voice note row, or null while the chat shows none. */
    private static MessageState.ChatItemListener voiceNoteState(PrivateChatActivity activity) {
        MessageAdapter adapter = (MessageAdapter) ((RecyclerView) activity.findViewById(ViewIds.chat_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemAt(i) instanceof VoiceNoteMessage) {
                return ((VoiceNoteMessage) adapter.getItemAt(i)).getState();
            }
        }
        return null;
    }

    /** The state of the chat's row with this text, or null while the chat shows none. */
    private static MessageState.ChatItemListener shown(PrivateChatActivity activity, String text) {
        MessageAdapter adapter = (MessageAdapter) ((RecyclerView) activity.findViewById(ViewIds.chat_list)).getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Object item = adapter.getItemAt(i);
            if (item instanceof PrivateChatMessage && text.equals(((PrivateChatMessage) item).getText())) {
                return ((PrivateChatMessage) item).getState();
            }
        }
        return null;
    }
}
