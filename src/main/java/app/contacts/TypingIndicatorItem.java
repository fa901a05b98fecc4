package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.MessageState;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * The row at the end of a private chat that shows the peer is typing: bouncing dots, with the
 * text (such as "Ann is typing…") as the row's title and its spoken description. It holds no
 * message, so it has no state, time or chat.
 */
public final class TypingIndicatorItem implements MessageState {
    private final String text;

    public TypingIndicatorItem(String text) {
        this.text = text;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public String getTitle() {
        return text;
    }

    @Override
    public ChatModel.MessageType getMessageType() {
        return null;
    }

    /** The message adapter's pool for typing rows. */
    @Override
    public int getViewType() {
        return 101;
    }

    @Override
    public ChatItemListener getState() {
        return null;
    }

    @Override
    public void setSeparatorVisible(boolean visible) {
        // A typing row has no date separator
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutIds.chat_typing_indicator_view, parent, false);
        View dots = view.findViewById(ViewIds.typing_dots_view);
        if (dots != null) {
            dots.setContentDescription(text);
        }
        return view;
    }
}
