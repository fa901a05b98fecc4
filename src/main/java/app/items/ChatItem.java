package app.items;

import app.chat.MessageState;
import app.db.Jid;

/**
 * A message row of a private chat (text, image, video, GIF or voice note): a list row that
 * also carries the message's sender, its server id, its row id in the Message table, and whose
 * state and time change as the message is sent, delivered and read.
 */
public interface ChatItem extends MessageState {

    void setState(ChatItemListener state);

    Jid getSenderId();

    /**
     * The id the server gave the message, 0 while the server has not accepted it.
     */
    long getMessageId();

    void setMessageId(long messageId);

    void setTimestamp(long timestamp);

    /**
     * The message's _id in the Message table.
     */
    long getRowId();
}
