package app.chat.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.contacts.ChatPreview;
import app.contacts.ContactItem;
import app.db.TimeFormatter;
import app.db.ViewUtils;
import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * A private chat in the chat list: the contact (set once the contact is known), the draft typed
 * but not sent, the unread count and whether the peer is typing.
 */
public class PrivateChatEntry extends ChatItem {
    private ContactItem contact;
    private String draft;
    private int unreadCount;
    private boolean typing;

    public PrivateChatEntry(String chatId, ContactItem contact, ChatPreview details, boolean muted) {
        super(ChatType.PRIVATE, chatId, details, muted);
        this.contact = contact;
    }

    public void setChat(ContactItem contact) {
        this.contact = contact;
    }

    public ContactItem getContact() {
        return contact;
    }

    /** The contact's profile image id, null while the contact is unknown. */
    public String getName() {
        return contact != null ? contact.getImageId() : null;
    }

    public ContactItem.Presence getStatus() {
        return contact != null ? contact.getPresence() : ContactItem.Presence.OFFLINE;
    }

    public ContactItem.ContactType getChatType() {
        return contact != null ? contact.getContactType() : ContactItem.ContactType.FULL;
    }

    public boolean hasDraft() {
        return ViewUtils.hasLength(draft);
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isTyping() {
        return typing;
    }

    public void setTyping(boolean typing) {
        this.typing = typing;
    }

    /** The contact's name, or the chat id (the peer's username) while the contact is unknown. */
    @Override
    public CharSequence getLabel() {
        return contact != null ? contact.getNonEmptyName() : chatId;
    }

    /** A draft shows instead of the last message. */
    @Override
    public String getSubtitle() {
        return hasDraft() ? draft : super.getSubtitle();
    }

    @Override
    public int getViewType() {
        return type.getCode();
    }

    @Override
    public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(LayoutIds.active_chat_private_entry_view, parent, false);
        }
        TextView nameView = view.findViewById(ViewIds.contact_name);
        if (nameView != null) {
            nameView.setText(getLabel());
        }
        TextView statusView = view.findViewById(ViewIds.contact_status);
        if (statusView != null) {
            statusView.setText(getSubtitle());
            statusView.setVisibility(typing ? View.GONE : View.VISIBLE);
        }
        View typingView = view.findViewById(ViewIds.typing_dots_view);
        if (typingView != null) {
            typingView.setVisibility(typing ? View.VISIBLE : View.GONE);
        }
        TextView timeView = view.findViewById(ViewIds.private_chat_message_time);
        if (timeView != null) {
            timeView.setText(TimeFormatter.formatRelativeTime(getTimestamp()));
        }
        TextView badge = view.findViewById(ViewIds.private_chat_unread_badge);
        if (badge != null) {
            badge.setText(String.valueOf(unreadCount));
            badge.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        }
        return view;
    }

    @Override
    public ChatItem copy() {
        PrivateChatEntry copy = new PrivateChatEntry(chatId, contact, details, muted);
        copy.setExtra(extra != null ? extra.copy() : null);
        copy.setPinned(pinned);
        copy.setPinnedAt(pinnedAt);
        copy.draft = draft;
        copy.unreadCount = unreadCount;
        copy.typing = typing;
        return copy;
    }
}
