package app.contacts;

import android.database.Cursor;

import androidx.core.util.Pair;

import app.chat.MessageState;
import app.command.ServerRequests;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import account.AccountManager2;
import app.db.ChatDatabase;
import app.db.Jid;
import app.db.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The private chats' model. It keeps, per chat (the peer's Jid as string), the unread count and
 * whether the peer is typing, gives the chat list each chat's preview and notification state from
 * the stored conversation data, and tells its listeners when a chat changes.
 */
public class ChatModel {
    /**
     * The kind of a private chat message, by content and direction. UPDATE is a contact update
     * (profile picture, status ...) shown in the chat.
     */
    public enum MessageType {
        CHAT_SENT, CHAT_RECEIVED, GIF_SENT, GIF_RECEIVED, IMAGE_SENT, IMAGE_RECEIVED, VIDEO_SENT, VIDEO_RECEIVED,
        SELFIE_VIDEO_SENT, SELFIE_VIDEO_RECEIVED, VOICE_NOTE_SENT, VOICE_NOTE_RECEIVED, SHARE_SENT, SHARE_RECEIVED, UPDATE
    }

    private static final ChatModel INSTANCE = new ChatModel();

    private final Object lock = new Object();
    private final Map<String, Integer> unreadCounts = new HashMap<>();
    private final Set<String> typing = new HashSet<>();
    private final List<ContentChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ChatModel getInstance() {
        return INSTANCE;
    }

    public void addChangeListener(ContentChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ContentChangeEvent<String> event) {
        for (ContentChangeListener listener : listeners) {
            listener.onContentChanged(event);
        }
    }

    /** The stored conversation data of a chat is kept under the peer's username. */
    private static String peerOf(String chatId) {
        Jid jid = Jid.parseOrNull(chatId);
        return jid != null ? jid.getLocalPart() : chatId;
    }

    /**
     * The chat list's preview of a chat: the stored last message and its time, or null when the
     * chat has no stored conversation.
     */
    public ChatPreview getChatSummary(String chatId) {
        Cursor cursor = ChatDatabase.getConversationMeta(peerOf(chatId));
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String preview = cursor.getString(cursor.getColumnIndexOrThrow("preview"));
            long lastActivity = cursor.getLong(cursor.getColumnIndexOrThrow("lastActivityTimestamp"));
            return ChatPreview.create(preview, lastActivity, null);
        } finally {
            cursor.close();
        }
    }

    /** The stored unread count of a chat, 0 when it has no stored conversation. */
    public int getUnreadCountFromDb(String chatId) {
        Cursor cursor = ChatDatabase.getConversationMeta(peerOf(chatId));
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("unreadCount")) : 0;
        } finally {
            cursor.close();
        }
    }

    public int getUnreadCount(String chatId) {
        synchronized (lock) {
            Integer count = unreadCounts.get(chatId);
            return count != null ? count : 0;
        }
    }

    public void setUnreadCount(String chatId, int count) {
        synchronized (lock) {
            if (count > 0) {
                unreadCounts.put(chatId, count);
            } else {
                unreadCounts.remove(chatId);
            }
        }
        notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.NOTIFICATION_PRIVATE));
    }

    /** Loads a chat's unread count into memory unless it is already there. */
    public void ensureChatModel(String chatId) {
        synchronized (lock) {
            if (unreadCounts.containsKey(chatId)) {
                return;
            }
        }
        int count = getUnreadCountFromDb(chatId);
        if (count > 0) {
            synchronized (lock) {
                unreadCounts.put(chatId, count);
            }
        }
    }

    /** A chat is flagged unread while it has unread messages in memory or in the stored data. */
    public EmptyChatState getNotificationState(String chatId) {
        boolean unread = getUnreadCount(chatId) > 0;
        if (!unread && ViewUtils.hasLength(chatId)) {
            unread = getUnreadCountFromDb(chatId) > 0;
        }
        return new EmptyChatState(unread, false, false, null);
    }

    /** The peers of the stored conversations that have unread messages, each with its state. */
    public static List<Pair<Jid, EmptyChatState>> loadUnreadChatStates() {
        List<Pair<Jid, EmptyChatState>> result = new ArrayList<>();
        Cursor cursor = ChatDatabase.getAllConversationMetas();
        if (cursor == null) {
            return result;
        }
        try {
            int peerColumn = cursor.getColumnIndexOrThrow("peerUsername");
            int unreadColumn = cursor.getColumnIndexOrThrow("hasUnread");
            while (cursor.moveToNext()) {
                if (cursor.getInt(unreadColumn) != 0) {
                    result.add(Pair.create(Jid.fromUsername(cursor.getString(peerColumn)), new EmptyChatState(true, false, false, null)));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public boolean isTyping(Jid peer) {
        synchronized (lock) {
            return typing.contains(peer.toString());
        }
    }

    /** Records whether peer is typing (MTS / MTC) and tells the listeners when that changes. */
    public void setTyping(Jid peer, boolean isTyping) {
        boolean changed;
        synchronized (lock) {
            changed = isTyping ? typing.add(peer.toString()) : typing.remove(peer.toString());
        }
        if (changed) {
            notifyListeners(new ContentChangeEvent<>(peer.toString(),
                    isTyping ? ContentChangeEvent.Type.TYPING_START : ContentChangeEvent.Type.TYPING_STOP));
        }
    }

    /**
     * A private message (M2) from peer: stored unread unless it is already stored, acknowledged to
     * the server (M2R, SUCCESS or SAVING_FAILED_RETRY when storing failed), counted as unread and
     * announced to the listeners. replyToMessageId is 0 for none.
     */
    public void receiveMessage(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp, String text,
                               long replyToMessageId, boolean forwarded, Runnable onStored) {
        String chatId = peer.toString();
        if (!ChatDatabase.hasMessageFrom(messageId, peer)) {
            long rowId = ChatDatabase.insertTextMessage(messageId, chatId, peer, text, timestamp,
                    MessageState.ChatItemListener.INCOMING_UNREAD, false, replyToMessageId, false, 0L, forwarded);
            if (rowId < 0) {
                ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SAVING_FAILED_RETRY, null, null);
                return;
            }
            setUnreadCount(chatId, getUnreadCount(chatId) + 1);
            notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.MESSAGE_PRIVATE));
        }
        ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SUCCESS, null, null);
        if (onStored != null) {
            onStored.run();
        }
    }

    /**
     * A message in the legacy form (M jid text), which carries no server id: it is stored unread,
     * counted and announced like any received message.
     */
    public void receiveChatMessage(String userId, String group, String message, long receivedAt,
                                   boolean showOnLockScreen, Runnable onStored) {
        Jid peer = Jid.parse(userId);
        String chatId = peer.toString();
        long rowId = ChatDatabase.insertTextMessage(0L, chatId, peer, message, receivedAt,
                MessageState.ChatItemListener.INCOMING_UNREAD, false, 0L, false, 0L, false);
        if (rowId < 0) {
            return;
        }
        setUnreadCount(chatId, getUnreadCount(chatId) + 1);
        notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.MESSAGE_PRIVATE));
        if (onStored != null) {
            onStored.run();
        }
    }

    /** The peer received our message messageId (M2DE); the stored message shows it delivered. */
    public void onMessageDelivered(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp) {
        if (ChatDatabase.markMessageDelivered(peer.toString(), AccountManager2.getLocalUserId(), messageId)) {
            notifyListeners(new ContentChangeEvent<>(peer.toString(), ContentChangeEvent.Type.MESSAGE_PRIVATE));
        }
    }

    /** The peer read our message messageId (M2RE); the stored message shows it read. */
    public void onMessageRead(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp) {
        if (ChatDatabase.markMessageRead(peer.toString(), AccountManager2.getLocalUserId(), messageId, true)) {
            notifyListeners(new ContentChangeEvent<>(peer.toString(), ContentChangeEvent.Type.MESSAGE_PRIVATE));
        }
    }
}
