/*
 * Presents one ChatMessage as a plain, non-selectable chat row that shows only the message text.
 * The timestamp, status and text come from the wrapped message. createView inflates a new row view
 * or reuses a recycled one, keeping a ServerMessageViewHolder in the view's tag.
 */
package app.chat.room;

import app.contacts.EmoticonModel;
import app.chat.MessageState;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import views.EmoticonUpdatingTextView;

public class ServerMessageRow extends ChatItem {
    private final ChatMessage source;
    /**
     * Set to 0 in the constructor and never changed, so getViewType always returns 0.
     */
    private final int viewType;

    public ServerMessageRow(ChatMessage source) {
        this.source = source;
        this.viewType = 0;
    }

    /** The server message this row shows. */
    public ChatMessage getNoticeData() {
        return source;
    }

    @Override
    public long getTimestamp() {
        return source.getTimestamp();
    }

    @Override
    public MessageState.ChatItemListener getStatus() {
        return source.getStatus();
    }

    @Override
    public String getText() {
        return source.getText();
    }

    @Override
    public ChatItem withHighlight(boolean shouldHighlight) {
        // Highlighting does not apply here; the same row is returned unchanged.
        return this;
    }

    @Override
    public CharSequence getTitle() {
        // These rows have no title line.
        return null;
    }

    @Override
    public View createView(View convertedView, LayoutInflater inflater, ViewGroup parent) {
        // Recycling: a null view is inflated and given a holder in its tag, while a passed-in view
        // must carry a ServerMessageViewHolder tag from an earlier call or the cast fails. The
        // text is set on every call because a reused view may still show another message.
        ServerMessageViewHolder viewHolder;
        if (convertedView == null) {
            convertedView = inflater.inflate(LayoutIds.chat_room_server_message_view, parent, false);
            viewHolder = new ServerMessageViewHolder((EmoticonUpdatingTextView) convertedView
                    .findViewById(ViewIds.chat_room_message_message));
            convertedView.setTag(viewHolder);
        } else {
            viewHolder = (ServerMessageViewHolder) convertedView.getTag();
        }

        viewHolder.setText(source.getText());

        return convertedView;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public static class ServerMessageViewHolder {
        private final EmoticonUpdatingTextView messageView;

        private ServerMessageViewHolder(EmoticonUpdatingTextView messageView) {
            this.messageView = messageView;
        }

        private void setText(String text) {
            // Formats the text with the shared EmoticonModel instance.
            messageView.setTextAndFormat(text, EmoticonModel.getInstance());
        }
    }
}
