package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.MessageState;
import app.resources.LayoutIds;

/**
 * The row at the end of a private chat that shows that the peer is typing ("... is typing").
 * It holds no message.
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

    @Override
    public int getViewType() {
        return 101;
    }

    @Override
    public ChatItemListener getState() {
        return null;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutIds.chat_typing_indicator_view, parent, false);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        view.setContentDescription(text);
        return view;
    }

    @Override
    public void setSeparatorVisible(boolean visible) {
        // The indicator has no date separator.
    }
}
