/*
 * Shows a room announcement, a message text above a table of announced users, as a chat list row
 * that cannot be selected and reports a fixed LEGACY_READ status. createView inflates or reuses a
 * row and keeps its two child views in a holder stored as the view tag. It then copies the
 * announcement's message, truncated room path, show indexes and user list into those views,
 * together with the expanded flag and the click listener set through
 * setAnnouncedUsersClickListener.
 */
package app.chat.room;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.chat.MessageState;

import java.lang.ref.WeakReference;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import views.RoomAnnouncedUsersTextView;
import views.RoomUsersAnnouncementTableLayout;

/**
 * A room announcement
 * 
 */
public class AnnouncementItem extends ChatItem {
	
	private final AnnouncedUsers announcement;
	private final boolean expanded;
	/**
	 * Stays null until setAnnouncedUsersClickListener is called, so rows bound before then pass a
	 * null reference to the users table.
	 */
	private WeakReference<RoomAnnouncedUsersTextView.ClickListener> clickListener;

	public AnnouncementItem(AnnouncedUsers announcement, boolean expanded) {
		super();

		this.announcement = announcement;
		this.expanded = expanded;
	}

	@Override
	public long getTimestamp() {
		// Sorts and dates the row by the announcement batch's epoch time rather than by any single
		// message.
		return announcement.getBatchEpochTime();
	}

	@Override
	public MessageState.ChatItemListener getStatus() {
		return MessageState.ChatItemListener.LEGACY_READ;
	}

	@Override
	public int getViewType() {
		return 4;
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public ChatItem withHighlight(boolean isHighlighted) {
		// Builds a new item whose expanded flag takes the highlight value; the same announcement
		// object is shared by both items.
		return new AnnouncementItem(announcement, isHighlighted);
	}

	@Override
	public CharSequence getTitle() {
		return null;
	}

	@Override
	public String getText() {
		return null;
	}

	@Override
	public View createView(View convertView, LayoutInflater inflater,
			ViewGroup parent) {
		AnnouncementViewHolder viewHolder = null;
		
		if(convertView == null) {
			convertView = inflater.inflate(LayoutIds.chat_room_users_announcement_message_view,
					parent, false);

			TextView messageText = convertView.findViewById(ViewIds.chat_room_user_announcement_message);
			RoomUsersAnnouncementTableLayout users = convertView.findViewById(ViewIds.chat_room_user_announcement_table);
			viewHolder = new AnnouncementViewHolder(messageText, users);
			convertView.setTag(viewHolder);
		} else {
			// A reused row must come from the announcement layout, because its tag is cast to this
			// holder type.
			viewHolder = (AnnouncementViewHolder) convertView.getTag();
		}
		// Runs on both fresh and recycled rows, so every bind overwrites the text, users, expanded
		// state and listener left by an earlier item.
		viewHolder.applyAnnouncement(announcement, clickListener, expanded);

		return convertView;
	}
	
	public static class AnnouncementViewHolder {
		private final TextView messageView;
		private final RoomUsersAnnouncementTableLayout usersView;
		
		private AnnouncementViewHolder(TextView messageView, RoomUsersAnnouncementTableLayout usersView) {
			super();
			
			this.messageView = messageView;
			this.usersView = usersView;
		}

		private void applyAnnouncement(AnnouncedUsers announcement, WeakReference<RoomAnnouncedUsersTextView.ClickListener> clickListener, boolean expanded) {
			messageView.setText(announcement.getMessage());
			usersView.setUsers(clickListener, announcement.getTruncatedRoomPath(),
                    expanded, announcement.getShowIndexes(), announcement.getAnnouncedUsers());
		}
	}

	@Override
	public void setAnnouncedUsersClickListener(WeakReference<RoomAnnouncedUsersTextView.ClickListener> clickListener) {
		this.clickListener = clickListener;
	}
}
