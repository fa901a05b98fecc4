package im.twogo.godroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import adapters.MessageAdapter;

import androidx.recyclerview.widget.RecyclerView;

import app.auth.ChatPeer;
import app.auth.ConnectionManager;
import app.chat.MessageState;
import app.contacts.PrivateChatMessage;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.resources.ViewIds;
import app.session.LoginController;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import im.twogo.godroid.host.SeededSettingsShadowApplication;
import im.twogo.godroid.host.StandInServer;

import java.time.Duration;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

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
 * shows in the open chat and the friend gets the read receipt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class PrivateChatActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandInServer.ensureRunning();
        HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (20 s at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void sentTextReachesTheFriend() throws Exception {
        AppPrefs.setUsername("alice");
        AppPrefs.setPassword("1234");
        ConnectionManager.getInstance().startConnect();
        LoginController.login("alice", "1234");
        assertTrue(await(() -> ConnectionManager.getInstance().isLoggedIn()));
        ChatDatabase.saveMessageIdRange(1000, 2000);

        try (ChatPeer bob = new ChatPeer("bob", "5678")) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                    .putExtra("jid", "bob@chat.example")
                    .putExtra("name", "Bob");
            ActivityController<PrivateChatActivity> screen = Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
            PrivateChatActivity activity = screen.get();
            ChatInputView input = activity.findViewById(ViewIds.chat_input_view);

            input.setText("hello bob");
            input.sendMessage();

            String[] message = bob.await("M2");
            assertEquals("alice", message[2]);
            assertEquals("hello bob", message[5]);

            bob.send("M2R", "0", "alice", message[3], "0");
            assertTrue(await(() -> shown(activity, "hello bob") == MessageState.ChatItemListener.OUTGOING_DELIVERED));

            bob.send("M2", "0", "alice", "9", "hi alice");
            assertTrue(await(() -> EnumSet.of(MessageState.ChatItemListener.INCOMING_UNREAD,
                    MessageState.ChatItemListener.INCOMING_READ).contains(shown(activity, "hi alice"))));
            assertEquals("alice", bob.await("M2RE")[2]);
            screen.pause().stop().destroy();
        }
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
