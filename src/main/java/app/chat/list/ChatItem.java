/*
 * Holds the state of one chat-list entry, keyed by chatId and typed as a private chat, room or
 * private room, and defines its sort order. compareTo ranks entries in tiers: private rooms with a
 * pending invite, then ROOM entries, then the rest, where pinned entries lead, then those with a
 * draft, then newer preview time. It casts to PrivateRoomChatEntry, RoomChatEntry and
 * PrivateChatEntry by type, so each type value must come with the matching subclass. The other
 * mutable fields are set through setters after construction.
 */
package app.chat.list;

import app.contacts.ChatPreview;
import app.contacts.EmptyChatState;

import app.list.ListEntry;

/**
 * ChatItem - a chat item.
 */
public abstract class ChatItem implements ListEntry, Comparable<ChatItem> {
    /**
     * Chat type enumeration.
     */
    public static enum ChatType {
        PRIVATE(0), ROOM(1), PRIVATE_ROOM(2);

        private final int val;

        private ChatType(int val) {
            this.val = val;
        }

        public int getCode() {
            return val;
        }

        /**
         * toString yields the numeric code, so ROOM prints as "1" rather than its name.
         */
        @Override
        public String toString() {
            return String.valueOf(getCode());
        }
    }

    protected final String chatId;  // uid of private chat, room path of room
    protected final ChatType type;
    protected ChatPreview details;   // chat preview (title, subtitle, time)
    protected boolean pinned;       // is the conversation pinned
    protected long pinnedAt;        // time of pinning
    protected boolean muted;        // is the conversation muted
    protected EmptyChatState extra;

    public ChatItem(ChatType type, String chatId, ChatPreview details, boolean muted) {
        this.type = type;
        this.chatId = chatId;
        this.details = details;
        this.muted = muted;
    }

    /**
     * A missing preview counts as time 0, which puts that entry below any dated one in the last
     * step of compareTo.
     */
    public long getTimestamp() {
        if(this.details != null) {
            return details.getTime();
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(ChatItem other) {
        // A pending invite sorts ahead of everything else, and two pending invites are ordered by
        // label text.
        if(this.type == ChatType.PRIVATE_ROOM && ((PrivateRoomChatEntry) this).isInvitePending()) {
            // rooms with pending invites on top.
            if(other.type == ChatType.PRIVATE_ROOM && ((PrivateRoomChatEntry) other).isInvitePending()) {
                return getLabel().toString().compareTo(other.getLabel().toString());
            } else {
                return -1;
            }
        }

        // Rooms follow pending invites but come ahead of private chats and of private rooms
        // without a pending invite.
        if(this.type == ChatType.ROOM) {
            if(other.type == ChatType.PRIVATE_ROOM && ((PrivateRoomChatEntry) other).isInvitePending()) {
                // rooms below invites
                return 1;
            }
            if(other.type == ChatType.ROOM) {
                long thisTs = ((RoomChatEntry) this).getTimestamp2();
                long otherTs = ((RoomChatEntry) other).getTimestamp2();

                // Rooms sort by getTimestamp2, newest first. For example, thisTs 0 and otherTs 500
                // gives Long.compare(500, 0) = 1, so a room with no time goes below a dated one.
                // Label decides only when both are 0.
                if(thisTs == 0 && otherTs == 0) {
                    return getLabel().toString().compareTo(other.getLabel().toString());
                } else {
                    return Long.compare(otherTs, thisTs);
                }
            } else {
                // takes precedence
                return -1;
            }
        }

        // privates below invites or rooms
        if(other.type == ChatType.PRIVATE_ROOM && ((PrivateRoomChatEntry) other).isInvitePending()) {
            return 1;
        }

        if(other.type == ChatType.ROOM) {
            // takes precedence
            return 1;
        }


        // From here both entries are private chats or private rooms without a pending invite.
        if(this.pinned && !other.pinned) return -1;
        if(!this.pinned && other.pinned) return  1;

        // both are pinned at this point. sort by pinning time (descending)
        if(this.pinned && other.pinned) {
            // For example, this pinnedAt 200 and other 100 gives Long.compare(100, 200) = -1, so
            // the more recently pinned entry comes first.
            return Long.compare(other.pinnedAt, this.pinnedAt);
        }

        // neither is pinned; chats with a draft come first
        boolean meDraft = (this instanceof PrivateChatEntry) && ((PrivateChatEntry) this).hasDraft();
        boolean themDraft = (other instanceof PrivateChatEntry) && ((PrivateChatEntry) other).hasDraft();
        if(meDraft && !themDraft) return -1;
        if(!meDraft && themDraft) return  1;

        // Equal times return 0, so two entries can tie even when their chatId values differ.
        if(getTimestamp() > other.getTimestamp()) return -1;
        if(getTimestamp() < other.getTimestamp()) return  1;
        return 0;
    }

    public String getChatId() {
        return chatId;
    }

    public ChatType getType() {
        return type;
    }

    public String getTitle() {
        return details != null ? details.getTitle() : null;
    }

    public ChatPreview getDetails() {
        return this.details;
    }

    public String getSubtitle() {
        return details != null ? details.getSubtitle() : null;
    }

    public abstract CharSequence getLabel();

    public EmptyChatState getExtra() {
        return extra;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setDetails(ChatPreview details) {
        this.details = details;
    }

    public void setExtra(EmptyChatState extra) {
        this.extra = extra;
    }
    public void setPinnedAt(long pinnedAt) {
        this.pinnedAt = pinnedAt;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public abstract ChatItem copy();

}
