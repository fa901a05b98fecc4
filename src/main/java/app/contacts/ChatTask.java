package app.contacts;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.chat.MessageState;
import app.db.ChatDatabase;
import app.items.ChatItem;

/**
 * The model of one private chat held in memory while the chat is in use: the chat's latest
 * stored messages, read from the database when first needed and again after they change there.
 * Message rows look up the message they quote in it.
 */
public final class ChatTask {
    /** How many of the chat's latest messages are held. */
    static final int MESSAGE_LIMIT = 200;

    private final String chatId;
    private List<MessageState> messages;

    ChatTask(String chatId) {
        this.chatId = chatId;
    }

    public String getChatId() {
        return chatId;
    }

    /** The chat's held messages, oldest first, read from the database if not held yet. */
    public synchronized List<MessageState> getMessages() {
        if (messages == null) {
            messages = load();
        }
        return new ArrayList<>(messages);
    }

    /** The held message with the given server id, or null when the chat does not hold it. */
    public ChatItem findItem(long messageId) {
        if (messageId <= 0) {
            return null;
        }
        for (MessageState message : getMessages()) {
            if (message instanceof ChatItem && ((ChatItem) message).getMessageId() == messageId) {
                return (ChatItem) message;
            }
        }
        return null;
    }

    /** The chat's stored messages were deleted or replaced: nothing held stays valid. */
    public synchronized void invalidate() {
        messages = null;
    }

    /** The chat's stored messages changed state (read, delivered ...): they are read again. */
    public synchronized void reset() {
        messages = load();
    }

    private List<MessageState> load() {
        List<MessageState> loaded = new ArrayList<>();
        Cursor cursor = ChatDatabase.getMessageCursor(chatId, MESSAGE_LIMIT);
        if (cursor == null) {
            return loaded;
        }
        try {
            while (cursor.moveToNext()) {
                MessageState message = ChatModel.messageFromCursor(cursor);
                if (message != null) {
                    loaded.add(message);
                }
            }
        } finally {
            cursor.close();
        }
        return loaded;
    }
}
