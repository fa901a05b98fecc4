package app.chat.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.room.RoomPath;
import app.contacts.ChatPreview;
import app.contacts.EmptyChatState;
import app.db.TimeFormatter;
import app.resources.ViewIds;

/**
 * A room in the chat list (public or private): its path, its name and the notification state shown
 * on its row.
 */
public abstract class ChatListEntry extends ChatItem {
    protected RoomPath room;
    protected String name;

    public ChatListEntry(ChatType type, RoomPath room, String name, ChatPreview details) {
        super(type, room.toString(), details, false);
        this.room = room;
        this.name = name;
    }

    public RoomPath getRoom() {
        return room;
    }

    public RoomPath getRoomPath() {
        return room;
    }

    public void setRoom(RoomPath room) {
        this.room = room;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNotificationState(EmptyChatState state) {
        setExtra(state);
    }

    /** The room's name, or the last segment of its path while no name is known. */
    @Override
    public String getLabel() {
        return name != null ? name : room.getName();
    }

    @Override
    public int getViewType() {
        return type.getCode();
    }

    /**
     * Inflates layout (or reuses view) and shows the label, the preview line, the preview time and
     * the unread badge.
     */
    protected View bindRoomRow(View view, LayoutInflater inflater, ViewGroup parent, int layout, int timeId, int badgeId) {
        if (view == null) {
            view = inflater.inflate(layout, parent, false);
        }
        TextView nameView = view.findViewById(ViewIds.contact_name);
        if (nameView != null) {
            nameView.setText(getLabel());
        }
        TextView statusView = view.findViewById(ViewIds.contact_status);
        if (statusView != null) {
            statusView.setText(getSubtitle());
        }
        TextView timeView = view.findViewById(timeId);
        if (timeView != null) {
            timeView.setText(TimeFormatter.formatRelativeTime(getTimestamp()));
        }
        View badge = view.findViewById(badgeId);
        if (badge != null) {
            badge.setVisibility(extra != null && extra.isUnread() ? View.VISIBLE : View.GONE);
        }
        return view;
    }
}
