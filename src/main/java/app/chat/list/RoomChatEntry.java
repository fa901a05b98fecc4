package app.chat.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.room.RoomPath;
import app.contacts.ChatPreview;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * A public room in the chat list. It keeps the room's picture id (status text, which the room's
 * screen is opened with), when the room was last active, whether the user is in it and whether it
 * has unread messages. Its row shows the room's last line.
 */
public class RoomChatEntry extends ChatListEntry {
    private String statusText;
    private long lastActive;
    private boolean active;
    private boolean unread;

    public RoomChatEntry(RoomPath room, String name, ChatPreview details) {
        super(ChatType.ROOM, room, name, details);
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    /** When the room was last active, 0 if unknown. Rooms sort by this, newest first. */
    public long getTimestamp2() {
        return lastActive;
    }

    public void setTimestamp(long timestamp) {
        this.lastActive = timestamp;
    }

    /** Whether the user is in the room now. */
    public boolean isTyping() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** Whether the room has unread messages. */
    public boolean isConnected() {
        return unread;
    }

    public void setConnected(boolean unread) {
        this.unread = unread;
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
        View row = bindRoomRow(view, inflater, parent, LayoutIds.active_chat_room_entry_view, ViewIds.room_chat_message_time, ViewIds.room_chat_unread_badge);
        View badge = row.findViewById(ViewIds.room_chat_unread_badge);
        if (badge != null && unread) {
            badge.setVisibility(View.VISIBLE);
        }
        return row;
    }

    @Override
    public ChatItem copy() {
        RoomChatEntry copy = new RoomChatEntry(room, name, details);
        copy.setExtra(extra != null ? extra.copy() : null);
        copy.setMuted(muted);
        copy.setPinned(pinned);
        copy.setPinnedAt(pinnedAt);
        copy.statusText = statusText;
        copy.lastActive = lastActive;
        copy.active = active;
        copy.unread = unread;
        return copy;
    }
}
