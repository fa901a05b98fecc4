package app.chat.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.chat.room.RoomPath;
import app.contacts.ChatPreview;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * A private room in the chat list. An invite to it may still be pending (such rows sort first); it
 * also keeps whether the user is in the room and whether it has unread messages.
 */
public class PrivateRoomChatEntry extends ChatListEntry {
    private final boolean invitePending;
    private boolean active;
    private boolean unread;

    public PrivateRoomChatEntry(RoomPath room, String name, boolean invitePending, ChatPreview details) {
        super(ChatType.PRIVATE_ROOM, room, name, details);
        this.invitePending = invitePending;
    }

    public boolean isInvitePending() {
        return invitePending;
    }

    /** Whether the user is in the room now. */
    public boolean hasUnread() {
        return active;
    }

    public void setHasUnread(boolean active) {
        this.active = active;
    }

    /** Whether the room has unread messages. */
    public boolean isTyping() {
        return unread;
    }

    public void setTyping(boolean unread) {
        this.unread = unread;
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
        View row = bindRoomRow(view, inflater, parent, LayoutIds.active_chat_private_room_entry_view, ViewIds.room_chat_message_time, ViewIds.room_chat_unread_badge);
        View badge = row.findViewById(ViewIds.room_chat_unread_badge);
        if (badge != null && (unread || invitePending)) {
            badge.setVisibility(View.VISIBLE);
        }
        return row;
    }

    @Override
    public ChatItem copy() {
        PrivateRoomChatEntry copy = new PrivateRoomChatEntry(room, name, invitePending, details);
        copy.setExtra(extra != null ? extra.copy() : null);
        copy.setMuted(muted);
        copy.setPinned(pinned);
        copy.setPinnedAt(pinnedAt);
        copy.active = active;
        copy.unread = unread;
        return copy;
    }
}
