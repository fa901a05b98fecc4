package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.contacts.ChatModel;

/**
 * A row of a chat's message list, with the states a message goes through. The state of a
 * message ({@link ChatItemListener}) is stored by name in the database.
 */
public interface MessageState {

    /**
     * The state of a message. Outgoing messages go from unsent (or uploading, for media) to
     * sent, delivered and read, or to error. Incoming messages are unread until read; voice
     * notes are unseen until played. The legacy states are those of messages migrated from the
     * old message table and of room messages, which are only sent, unread or read.
     */
    enum ChatItemListener {
        OUTGOING_UNSENT,
        OUTGOING_UPLOADING,
        OUTGOING_SENT,
        OUTGOING_DELIVERED,
        OUTGOING_READ,
        OUTGOING_ERROR,
        INCOMING_UNREAD,
        INCOMING_READ,
        INCOMING_READ_CONFIRMED,
        INCOMING_ERROR,
        INCOMING_VN_UNSEEN,
        INCOMING_VN_SEEN,
        LEGACY_SENT,
        LEGACY_UNREAD,
        LEGACY_READ
    }

    /**
     * The read state of a message in the old message table, which migration maps onto
     * {@link ChatItemListener}.
     */
    enum ReadState {
        SENDING,
        SENT,
        DELIVERED,
        READ,
        UNREAD,
        FAILED
    }

    long getTimestamp();

    /**
     * The row's text as the chat list and quotes show it (a message's text, or a label such as
     * "GIF" for media).
     */
    String getTitle();

    ChatModel.MessageType getMessageType();

    int getViewType();

    /**
     * The state of the row's message, or null for rows that hold no message.
     */
    ChatItemListener getState();

    View getView(View convertView, LayoutInflater inflater, ViewGroup parent);

    /**
     * Shows or hides the date separator above the row.
     */
    void setSeparatorVisible(boolean visible);

    /**
     * The chat the row belongs to; rows that belong to no chat (such as the footer) have none.
     */
    default String getChatId() {
        return null;
    }
}
