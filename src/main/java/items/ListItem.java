package items;

import app.chat.MessageState;

/**
 * A row of a room's message list as the list reads it: when it happened, its read state and its
 * text.
 */
public interface ListItem {
    long getTimestamp();

    MessageState.ChatItemListener getStatus();

    String getText();
}
