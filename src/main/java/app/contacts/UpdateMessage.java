package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.MessageState;
import app.contacts.ContactUpdates.UpdateType;
import app.db.Jid;
import app.db.TimeFormatter;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import im.twogo.godroid.GoApp;

/**
 * A row of a private chat that tells of a change of the peer (a new profile picture, status,
 * relationship status, album photo or name) or carries a plain notice from the server. It is
 * stored in the Message table as a message of type UPDATE.
 */
public final class UpdateMessage implements MessageState {
    private final String chatId;
    private final Jid senderId;
    private final UpdateType updateType;
    private final String updateDetail;
    private final long timestamp;
    private ChatItemListener state;
    private boolean separatorVisible;

    public UpdateMessage(String chatId, Jid senderId, UpdateType updateType, String updateDetail, long timestamp,
                         ChatItemListener state) {
        this.chatId = chatId;
        this.senderId = senderId;
        this.updateType = updateType;
        this.updateDetail = updateDetail;
        this.timestamp = timestamp;
        this.state = state;
    }

    @Override
    public String getChatId() {
        return chatId;
    }

    public Jid getSenderId() {
        return senderId;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public String getUpdateDetail() {
        return updateDetail;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public ChatItemListener getState() {
        return state;
    }

    public void setState(ChatItemListener state) {
        this.state = state;
    }

    /** What the update says: the detail for notices and name changes, else the kind of change. */
    @Override
    public String getTitle() {
        int text = getTextResource(updateType);
        return text == 0 ? updateDetail : GoApp.getInstance().getString(text);
    }

    private static int getTextResource(UpdateType type) {
        switch (type) {
            case PROFILE_PIC:
                return StringResources.chat_update_new_profile_pic;
            case PROFILE_ALBUM:
                return StringResources.chat_update_new_profile_album_pic;
            case STATUS:
                return StringResources.chat_update_new_status;
            case RELATIONSHIP:
                return StringResources.chat_update_new_rel_status;
            default:
                return 0;
        }
    }

    @Override
    public ChatModel.MessageType getMessageType() {
        return ChatModel.MessageType.UPDATE;
    }

    @Override
    public int getViewType() {
        return ChatModel.MessageType.UPDATE.ordinal();
    }

    @Override
    public void setSeparatorVisible(boolean visible) {
        this.separatorVisible = visible;
    }

    @Override
    public View getView(View convertView, LayoutInflater inflater, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(LayoutIds.chat_update_view, parent, false);
        TextView separator = view.findViewById(ViewIds.chat_update_date_separator);
        if (separator != null) {
            separator.setText(TimeFormatter.formatShortDateTime(timestamp));
            separator.setVisibility(separatorVisible ? View.VISIBLE : View.GONE);
        }
        TextView detail = view.findViewById(ViewIds.chat_update_detail);
        if (detail != null) {
            detail.setText(getTitle());
        }
        return view;
    }
}
