package app.contacts;

import app.db.ViewUtils;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.list.ListEntry;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ContactGroup implements ListEntry, Comparable<ContactGroup> {
	private final GroupType groupType;
	private final Set<ContactItem> contacts = new HashSet<ContactItem>();
	private final String name;
	private boolean expanded;
	private final TypedValue typedValue = new TypedValue();
	
	public ContactGroup(String name) {
		this.name = ViewUtils.hasLength(name) ? name : "Unknown";
		this.expanded = false;
		if (this.name.equals(ContactManager.defaultGroupName)) {
			groupType = GroupType.DEFAULT;
		} else if (this.name.equals(ContactManager.pendingGroupName)) {
			groupType = GroupType.FRIEND_REQUESTS;
		} else {
			groupType = GroupType.NORMAL;
		}
	}
	
	public enum GroupType {DEFAULT, FRIEND_REQUESTS, NORMAL}
	
	public void addAll(Collection<ContactItem> contacts) {
		for (ContactItem contact : contacts) {
			replaceContact(contact);
		}
	}
	
	public synchronized void replaceContact(ContactItem update) {
		contacts.remove(update);
		contacts.add(update);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContactGroup))
			return false;
		ContactGroup other = (ContactGroup) obj;
		return other.name.equals(name);
	}

	@Override
	public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
		GroupViewHolder holder;
		if (view == null) {
			view = inflater
					.inflate(LayoutIds.contact_group_view, parent, false);

			holder = new GroupViewHolder(
					(TextView) view.findViewById(ViewIds.group_name),
					(ImageView) view.findViewById(ViewIds.group_notification_view),
					(ImageView) view.findViewById(ViewIds.group_indicator_view));
			view.setTag(holder);
		} else {
			holder = (GroupViewHolder) view.getTag();
		}

		if (expanded) {
			inflater.getContext().getTheme()
					.resolveAttribute(AttrIds.groupArrowExpandInverted,
							typedValue, false);
		} else {
			inflater.getContext().getTheme().resolveAttribute(
					AttrIds.groupArrowCollapseInverted, typedValue, false);
		}

		GroupViewHolder.bind(holder, getTitle(), getIconResource(), typedValue.data);
		
		return view;
	}

	@Override
	public int getViewType() {
		return GroupType.DEFAULT.ordinal();
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public int compareTo(ContactGroup another) {
		int returnVal = name.compareToIgnoreCase(another.name);
		if (returnVal == 0) {
			return 0;
		} else if (name.equals(ContactManager.pendingGroupName)) {
			return -1;
		} else if (another.name.equals(ContactManager.pendingGroupName)) {
			return 1;
		}
		return returnVal;
	}
	
	/** Do NOT edit the contents of this Set. */
	public synchronized Set<ContactItem> getContacts() {
		return contacts;
	}
	
	/** Returns 0 for no icon. */
	public int getIconResource() {
		if (groupType == GroupType.FRIEND_REQUESTS) {
			return DrawableIds.chat_update_friend_request;
		}
		return 0;
	}
	
	public String getTitle() {
		if (groupType == GroupType.FRIEND_REQUESTS) {
			return String.format(Locale.US, "%s (%d)", name, getContactCount());
		}
		return String.format(Locale.US, "%s (%d/%d)", name, getOnlineCount(), getContactCount());
	}
	
	public String getName() {
		return name;
	}
	
	public synchronized int getContactCount() {
		return contacts.size();
	}
	
	public synchronized int getOnlineCount() {
		int returnVal = 0;
		for (ContactItem contact : contacts) {
			switch (contact.getPresence()) {
			case ONLINE:
			case REACHABLE:
			case INACTIVE:
			case AWAY:
			case AUTO_AWAY:
				++returnVal;
			}
		}
		return returnVal;
	}
	
	public long getGroupKey() {
		return ViewUtils.hashStringToLong("ContactGroup" + name);
	}
	
	public synchronized boolean isExpanded() {
		return expanded;
	}
	
	public synchronized void removeContact(ContactItem contact) {
		contacts.remove(contact);
	}
	
	public synchronized void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public static class GroupViewHolder {
		final TextView titleView;
		final ImageView iconView;
		final ImageView indicatorView;

		private GroupViewHolder(TextView titleView,
				ImageView iconView, ImageView indicatorView) {
			this.titleView = titleView;
			this.iconView = iconView;
			this.indicatorView = indicatorView;
		}

		public static void bind(GroupViewHolder holder, CharSequence groupTitle, int groupContactsOnline, int indicatorRes) {
			holder.bindContent(groupTitle, groupContactsOnline, indicatorRes);
		}

		private void bindContent(CharSequence groupTitle, int groupContactsOnline, int indicatorRes) {
			titleView.setText(groupTitle);
			iconView.setImageResource(groupContactsOnline);
			indicatorView.setImageResource(indicatorRes);
		}
	}
}
