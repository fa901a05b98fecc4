package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.MessageState;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * The divider row of a private chat above the first unread message, with its label. It holds no
 * message, so the message adapter counts its position as blank.
 */
public final class UnreadDividerItem implements MessageState {
    private final String text;

    public UnreadDividerItem(String text) {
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

    @Override
    public int getViewType() {
        return 102;
    }

    @Override
    public ChatItemListener getState() {
        return null;
    }

    @Override
    public void setSeparatorVisible(boolean visible) {
        // The divider has no date separator
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutIds.chat_unread_divider_view, parent, false);
        TextView label = view.findViewById(ViewIds.unread_divider_text);
        if (label != null) {
            label.setText(text);
        }
        return view;
    }
}
