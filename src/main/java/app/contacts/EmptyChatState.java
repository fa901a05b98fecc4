package app.contacts;

import app.contacts.ContactUpdates.UpdateType;
import app.resources.DrawableIds;

import java.util.Objects;

/**
 * Notification state of a chat or contact row: an unread message, a pending (unsent) message, and
 * a contact update not seen yet together with its kind. levelFor picks the row's indicator icon.
 */
public final class EmptyChatState {
    private boolean unread;
    private boolean pendingMessage;
    private boolean unseenUpdate;
    private UpdateType updateType;

    public EmptyChatState() {
        this(false, false, false, null);
    }

    public EmptyChatState(boolean unread, boolean pendingMessage, boolean unseenUpdate, UpdateType updateType) {
        this.unread = unread;
        this.pendingMessage = pendingMessage;
        this.unseenUpdate = unseenUpdate;
        this.updateType = updateType;
    }

    public EmptyChatState copy() {
        return new EmptyChatState(unread, pendingMessage, unseenUpdate, updateType);
    }

    public boolean isUnread() {
        return unread;
    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    /** Whether a contact update is waiting to be seen. */
    public boolean isPending() {
        return unseenUpdate;
    }

    public void setPending(boolean pending, UpdateType updateType) {
        this.unseenUpdate = pending;
        this.updateType = updateType;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    public boolean hasLowFlag() {
        return unread;
    }

    public boolean hasMiddleFlag() {
        return pendingMessage;
    }

    public boolean hasHighFlag() {
        return unseenUpdate;
    }

    /**
     * The drawable of the row's indicator, or 0 for none. An unread or pending message outranks a
     * contact update; online picks the icon variant for a present contact.
     */
    public int levelFor(boolean online) {
        if (unread || pendingMessage) {
            return online ? DrawableIds.chat_update_message_online : DrawableIds.chat_update_message_offline;
        }
        if (unseenUpdate && updateType != null) {
            switch (updateType) {
                case PROFILE_PIC:
                case PROFILE_ALBUM:
                    return online ? DrawableIds.chat_update_profile_online : DrawableIds.chat_update_profile_offline;
                case STATUS:
                    return online ? DrawableIds.chat_update_status_online : DrawableIds.chat_update_status_offline;
                case RELATIONSHIP:
                case LOOKING_FOR:
                case SIMPLE_INFORMATIONAL:
                    return online ? DrawableIds.chat_update_relationship_online : DrawableIds.chat_update_relationship_offline;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EmptyChatState)) {
            return false;
        }
        EmptyChatState that = (EmptyChatState) o;
        return unread == that.unread && pendingMessage == that.pendingMessage
                && unseenUpdate == that.unseenUpdate && updateType == that.updateType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(unread, pendingMessage, unseenUpdate, updateType);
    }
}
