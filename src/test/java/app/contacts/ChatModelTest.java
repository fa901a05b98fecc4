package app.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import account.AccountManager;
import app.chat.MessageState;
import app.command.ServerCommands;
import app.command.ServerRequests;
import app.db.ChatDatabase;
import app.db.Jid;
import app.items.ChatItem;

import im.twogo.godroid.host.SeededSettingsShadowApplication;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The private chat model's rules on the stored messages: a received message counts as unread once,
 * and the server's reports move a sent message to sent (under the server's id) and delivered, or
 * to the error state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SeededSettingsShadowApplication.class)
public class ChatModelTest {
    private static final Jid BOB = Jid.fromUsername("bob");
    private final ChatModel model = ChatModel.getInstance();

    @Before
    public void logIn() {
        AccountManager.setCurrentUser(Jid.fromUsername("alice"));
        ChatDatabase.deleteChatMessages(BOB.toString());
        model.setUnreadCount(BOB.toString(), 0);
    }

    private static List<MessageState> messages() {
        List<MessageState> rows = new ArrayList<>();
        try (Cursor cursor = ChatDatabase.getMessageCursor(BOB.toString(), 50)) {
            while (cursor.moveToNext()) {
                rows.add(ChatModel.messageFromCursor(cursor));
            }
        }
        return rows;
    }

    @Test
    public void receivedMessageIsStoredAndCountedOnce() {
        model.receiveMessage(ServerRequests.ShareMode.DEFAULT, BOB, 77L, 1000L, "hi", 0L, false, null);
        model.receiveMessage(ServerRequests.ShareMode.DEFAULT, BOB, 77L, 1000L, "hi", 0L, false, null);

        assertEquals(1, model.getUnreadCount(BOB.toString()));
        List<MessageState> rows = messages();
        assertEquals(1, rows.size());
        assertEquals("hi", rows.get(0).getTitle());
        assertEquals(MessageState.ChatItemListener.INCOMING_UNREAD, rows.get(0).getState());
        assertEquals(77L, ((ChatItem) rows.get(0)).getMessageId());
    }

    @Test
    public void sendReportGivesServerIdThenDeliveryShows() {
        Jid alice = AccountManager.getLocalUserId();
        ChatDatabase.insertChatMessage(5L, new PrivateChatMessage(BOB.toString(), alice, "yo", 2000L,
                ChatModel.MessageType.CHAT_SENT, MessageState.ChatItemListener.OUTGOING_UNSENT));

        model.onSendReport(ServerRequests.ShareMode.DEFAULT, BOB, 5L, ServerCommands.MessageSendResult.SUCCESS, 900L);
        ChatItem sent = (ChatItem) messages().get(0);
        assertEquals(MessageState.ChatItemListener.OUTGOING_SENT, sent.getState());
        assertEquals(900L, sent.getMessageId());

        model.onMessageDelivered(ServerRequests.ShareMode.DEFAULT, BOB, 900L, 2100L);
        assertEquals(MessageState.ChatItemListener.OUTGOING_DELIVERED, messages().get(0).getState());
    }

    @Test
    public void refusedSendShowsTheError() {
        Jid alice = AccountManager.getLocalUserId();
        ChatDatabase.insertChatMessage(6L, new PrivateChatMessage(BOB.toString(), alice, "no", 3000L,
                ChatModel.MessageType.CHAT_SENT, MessageState.ChatItemListener.OUTGOING_UNSENT));

        model.onSendReport(ServerRequests.ShareMode.DEFAULT, BOB, 6L, ServerCommands.MessageSendResult.INVALID_CONTACT, 0L);
        MessageState row = messages().get(0);
        assertNotNull(row);
        assertTrue(row.getState() == MessageState.ChatItemListener.OUTGOING_ERROR);
    }
}
