package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.MessageState;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * The row that marks where a private chat's unread messages begin ("n unread messages"). It
 * holds no message and takes no selection.
 */
public final class UnreadDividerItem implements MessageState {
    private final String text;
    private final long timestamp;

    /** The divider goes before the first unread message, which was sent at timestamp. */
    public UnreadDividerItem(String text, long timestamp) {
        this.text = text;
        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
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
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutIds.chat_unread_divider_view, parent, false);
        TextView label = view.findViewById(ViewIds.unread_divider_text);
        if (label != null) {
            label.setText(text);
        }
        return view;
    }

    @Override
    public void setSeparatorVisible(boolean visible) {
        // The divider has no date separator of its own.
    }
}
