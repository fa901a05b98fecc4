/*
 * ContactItem holds one contact: a fixed jid that decides equality and hashing, plus mutable name,
 * presence, group, image, status, star level and VIP fields. fromCursor builds an item from
 * database columns, and getView draws it into a recycled list row. The row is filled through
 * ContactViewHolder.bind, then bindContent, then applyContent, which sets the avatar, presence
 * dot, VIP badge, colours and status text. compareTo orders contacts by robot type, then by
 * normalized presence, then by name. The mutable fields are not synchronized, so callers must
 * coordinate updates themselves.
 */
package app.contacts;

import app.badge.VipStatusDrawable;

import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.StarLevel;
import app.db.ThemeUtils;

import app.image.ImageCacheManager;

import app.model.vip.VipStatus;

import app.resources.AttrIds;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import reporting.ErrorReporter;

import app.list.ContactListEntry;
import app.list.ListEntry;

import java.util.Objects;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import views.EmoticonUpdatingTextView;
import views.ImageLoaderView;

/**
 * Only the jid counts for equality and hashing, so two items for one jid but with different names
 * or presence are equal. ContactGroup.replaceContact relies on this: it removes and re-adds an
 * item to swap in a newer one.
 */
public class ContactItem implements ContactListEntry, ListEntry, Comparable<ContactItem> {
	private final Jid jid;
	/**
	 * previousName is filled only by setDisplayName and copy, and holds the name that was in place
	 * before the last rename.
	 */
	private String displayName, previousName, imageId, groupName, statusMessage;
	/** The current presence status of the contact. */
	private Presence presence;
	/**
	 * The flags start as a fresh all-false state from the constructor, and setFlags refuses null.
	 * So flags is never null for commitPendingUpdate, getIndicatorLevel or copy.
	 */
	private EmptyChatState flags;
	private StarLevel starLevel;
	private final ContactType contactType;
	private VipStatus vip;
	private long timestamp;
	private boolean selectable, marked, hidden;

	public ContactItem(Jid jid, String imageId, String displayName, String groupName, String statusMessage, ContactType contactType, Presence presence, boolean selectable, int starLevel, VipStatus vip) {
		this.jid = jid;
		this.imageId = imageId;
		this.displayName = displayName;
		this.groupName = groupName;
		this.statusMessage = statusMessage;
		this.contactType = contactType;
		this.presence = presence;
		this.flags = new EmptyChatState(false, false, false, null);
		this.selectable = selectable;
		this.previousName = null;
		// The int is turned into a StarLevel here. fromCursor passes -1 when the starLevel column
		// gives no value.
		this.starLevel = StarLevel.Companion.of(starLevel);
		this.vip = vip;
	}
	
	/** Converts ONLINE, INACTIVE and all OFFLINE statuses to one presence for sorting purposes. */
	private static Presence normalizePresence(Presence presence) {
		// After this mapping, the ordinals compareTo can see are OFFLINE 1, REACHABLE 3, AUTO_AWAY
		// 4, AWAY 5 and ONLINE 7. For example, DENIED and INVISIBLE tie with OFFLINE, and INACTIVE
		// ties with ONLINE.
		switch (presence) {
		case DENIED:
		case INVISIBLE:
		case OFFLINE:
			return Presence.OFFLINE;
		case INACTIVE:
		case ONLINE:
			return Presence.ONLINE;
		default:
			return presence;
		}
	}
	
	/**
	 * A missing jid throws NullPointerException. An unknown contactType or vip string makes
	 * valueOf throw IllegalArgumentException. Presence always starts as OFFLINE and selectable as
	 * false, so live presence must be set afterwards.
	 */
	public static ContactItem fromCursor(Cursor contactCursor) {
		final String jid = ChatDatabase.getStringColumn(contactCursor, "jid", null);
		final String displayName = ChatDatabase.getStringColumn(contactCursor, "displayName", null);
		final String imageId = ChatDatabase.getStringColumn(contactCursor, "imageId", "");
		final String statusMessage = ChatDatabase.getStringColumn(contactCursor, "statusMessage", null);
		final String groupName = ChatDatabase.getStringColumn(contactCursor, "groupName", null);
		final String disposition = ChatDatabase.getStringColumn(contactCursor, "contactType", ContactType.FULL.toString());
		final boolean inboxUnread = ChatDatabase.getBooleanColumn(contactCursor, "hasUnreadMsg", false);
		final boolean pendingMessage = ChatDatabase.getBooleanColumn(contactCursor, "hasOutstandingShare", false);
		final boolean unseenUpdate = ChatDatabase.getBooleanColumn(contactCursor, "hasUnseenUpdate", false);
		final String updateType = ChatDatabase.getStringColumn(contactCursor, "updateType", null);
		final boolean hidden = ChatDatabase.getBooleanColumn(contactCursor, "isHidden", false);
		final int starLevel = ChatDatabase.getIntColumn(contactCursor, "starLevel", -1);
		final String vip = ChatDatabase.getStringColumn(contactCursor, "vip", "");
		// An empty or blank vip column falls back to IS_NOT_VIP instead of reaching valueOf.
		final VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
		final ContactItem newItem = new ContactItem(
				Jid.parse(Objects.requireNonNull(jid)),
				imageId == null ? "" : imageId,
				displayName,
				groupName,
				statusMessage,
				ContactType.valueOf(disposition),
				Presence.OFFLINE,
				false,
				starLevel,
				vipStatus
				);
		// The update type is parsed only when the column is non-empty; otherwise the state carries
		// a null update type.
		final EmptyChatState added = new EmptyChatState(
				inboxUnread, 
				pendingMessage,
				unseenUpdate,
				ViewUtils.hasLength(updateType) ? ContactUpdates.UpdateType.valueOf(updateType) : null);
		newItem.setFlags(added);
		newItem.setMarked(false);
		newItem.setHidden(hidden);
		return newItem;
	}
	
	public String getPreviousName() {
		return previousName;
	}
	
	public Presence getPresence() {
		return presence;
	}
	
	public String getImageId() {
		return imageId;
	}
	
	public boolean isSelectable() {
		return selectable;
	}
	
	public StarLevel getStarLevel() {
		return starLevel;
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	public ContactType getContactType() {
		return contactType;
	}
	
	/**
	 * The "Contact" prefix keeps these keys apart from group keys, which hash "ContactGroup" plus
	 * the group name.
	 */
	public long getContactKey() {
		return ViewUtils.hashStringToLong("Contact" + jid);
	}
	
	public VipStatus getVip() {
		return vip;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public boolean isMarked() {
		return marked;
	}
	
	/**
	 * Returns true only when the stored state really changed. A null or equal argument leaves the
	 * current object in place.
	 */
	public boolean setFlags(EmptyChatState flagsToSet) {
		if(flagsToSet != null && !flags.equals(flagsToSet)) {
			flags = flagsToSet;
			return true;
		}
		return false;
	}

	/**
	 * The old name is saved even when the new name is the same, so previousName can end up equal
	 * to displayName.
	 */
	public void setDisplayName(String displayName) {
		this.previousName = this.displayName;
		this.displayName = displayName;
	}
	
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public void setPresence(Presence presence) {
		this.presence = presence;
	}
	
	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}
	
	public void setStarLevel(StarLevel starLevel) {
		this.starLevel = starLevel;
	}
	
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	
	public void setVip(VipStatus vip) {
		this.vip = vip;
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	public int getEntryType() {
		// This numbering (FULL 0, INVITE 1, ROBOT 2) differs from the ordinals that getViewType
		// returns (FULL 0, ROBOT 1, INVITE 2).
		switch (contactType) {
		case FULL:
			return 0;
		case ROBOT:
			return 2;
		case INVITE:
			return 1;
		default:
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContactItem))
			return false;
		ContactItem other = (ContactItem) obj;
		return other.jid.equals(jid);
	}

	@Override
	public View getView(View view, LayoutInflater inflater, ViewGroup parent) {
	    ContactViewHolder holder;
	    // A recycled view must have come from this method, because its tag is cast to
	    // ContactViewHolder without a check.
	    if (view == null) {
			view = inflater.inflate(LayoutIds.contact_entry_view, parent, false);
			holder = new ContactViewHolder(
					(ImageLoaderView) view.findViewById(ViewIds.contact_profile_image),
					(TextView) view.findViewById(ViewIds.contact_entry_name),
					(EmoticonUpdatingTextView) view.findViewById(ViewIds.contact_entry_status),
					(ImageView) view.findViewById(ViewIds.notification));
			view.setTag(holder);
		} else {
			holder = (ContactViewHolder) view.getTag();
		}
	    
	    // getNonEmptyName may write the jid local part into displayName as a side effect of
	    // drawing the row.
	    ContactViewHolder.bind(holder, inflater.getContext(), imageId, getNonEmptyName(), presence,
				statusMessage, contactType, getIndicatorLevel(), starLevel, vip);
	    
		return view;
	}

	@Override
	public int getViewType() {
		return contactType.ordinal();
	}
	
	@Override
	public int hashCode() {
		return jid.hashCode();
	}

	@Override
	public List<String> getSearchTags() {
		// Search tags hold only the jid local part; the display name is offered separately through
		// getSearchText.
		List<String> list = new LinkedList<String>();
		list.add(jid.getLocalPart());
		return list;
	}

	@Override
	public boolean isPrefixMatch() {
		return true;
	}

	@Override
	public CharSequence getTitle() {
		return displayName;
	}

	@Override
	public String getSearchText() {
		return displayName;
	}
	
	/**
	 * Clears the pending mark in place on the shared flags object. Returns true only if it was
	 * set, so a second call returns false.
	 */
	public boolean commitPendingUpdate() {
		if (flags.isPending()) {
			flags.setPending(false, null);
			return true;
		}
		return false;
	}

	/**
	 * Sort contact type priority:
	 * 	1.Robots aren't sorted by Presence.
	 * 	2.All others are sorted by Presence.
	 * 	3.If the presence types are the same,
	 * 	  sort by name.
	 */
	@Override
	public int compareTo(ContactItem another) {
		final Presence a, b;
		// Trace: a ROBOT sorts before any other type, and two robots sort by name alone. Otherwise
		// the higher normalized ordinal comes first: ONLINE (7) against AWAY (5) returns -1. Equal
		// presence falls back to a case-insensitive name order. FULL against INVITE reaches the
		// presence step, because neither is a robot.
		if (contactType != another.getContactType()) {
			if (contactType == ContactType.ROBOT) {
				return -1;
			} else if (another.getContactType() == ContactType.ROBOT) {
				return 1;
			}
		} else if ((contactType == another.getContactType()) && (contactType == ContactType.ROBOT)) {
			return getNonEmptyName().compareToIgnoreCase(another.getNonEmptyName());
		}
		
		a = normalizePresence(presence);
		b = normalizePresence(another.presence);
		if (a.ordinal() != b.ordinal()) {
			return a.ordinal() > b.ordinal() ? -1 : 1;
		}
		return getNonEmptyName().compareToIgnoreCase(another.getNonEmptyName());
	}
	
	/**
	 * The copy gets its own copy of the flags and keeps timestamp, previousName, marked and hidden.
	 */
	public ContactItem copy() {
		// The star level is passed back through its int value. If the copied flags equal the
		// all-false default, setFlags keeps the copy's own fresh default instance instead.
		ContactItem copy = new ContactItem(jid, imageId, displayName, groupName, statusMessage,
				contactType, presence, selectable, starLevel.getValue(), vip);
		copy.setTimestamp(getTimestamp());
		copy.setFlags(flags.copy());
		// previousName is set directly, because setDisplayName would overwrite it with the current
		// name.
		copy.previousName = this.previousName;
		copy.setMarked(marked);
		copy.setHidden(hidden);
		return copy;
	}
	
	public EmptyChatState getFlags() {
		return flags;
	}
	
	@Override
	public String toString() {
		return getNonEmptyName();
	}
	
	public String getNonEmptyName() {
		// A blank name is replaced for good by the jid local part, so getTitle and getSearchText
		// return it from then on.
		if (ViewUtils.isBlank(displayName)) { displayName = jid.getLocalPart(); }
		return displayName;
	}
	
	public String getGroupName() {
		return groupName;
	}
	
	public Jid getJid() {
		return jid;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public int getIndicatorLevel() {
		// AUTO_AWAY, DENIED, INVISIBLE and OFFLINE pass false here. ContactGroup.getOnlineCount
		// counts AUTO_AWAY as online.
		return flags.levelFor(((presence == Presence.REACHABLE)
				|| (presence == Presence.AWAY)
				|| (presence == Presence.INACTIVE)
				|| (presence == Presence.ONLINE)));
	}

	/**
	 * The declaration order is part of sorting, since compareTo compares ordinals. Reordering
	 * these constants changes the list order.
	 */
	public enum Presence {DENIED("D"), OFFLINE("U"), INVISIBLE("X"), REACHABLE("R"), AUTO_AWAY("C"), AWAY("B"), INACTIVE("I"), ONLINE("A");
		private final String code;

		private Presence(String code) {
			this.code = code;
		}

		/**
		 * Null throws, and matching ignores case, so "a" gives ONLINE. An unknown code is reported
		 * and falls back to OFFLINE instead of throwing.
		 */
		public static Presence fromCode(String code) {
			if(code == null) {
				throw new IllegalArgumentException("Could not convert null into a ContactPresence.");
			} else {
				for(Presence presence : Presence.values()) {
					if(code.equalsIgnoreCase(presence.getCode())) {
						return presence;
					}
				}
			}

			ErrorReporter.getInstance().report(new IllegalArgumentException("Could not convert " + code + " into a ContactPresence."));
			return Presence.OFFLINE;
		}

		public String getCode() {
			return code;
		}

		/**
		 * String concatenation therefore yields the one-letter code, not the constant name.
		 */
		public String toString() {
			return getCode();
		}
	}

	/**
	 * The order here sets getViewType, so it must stay in step with the list's view-type handling.
	 */
	public enum ContactType {FULL, ROBOT, INVITE}

	public static class ContactViewHolder {
		final ImageLoaderView avatarView;
		final TextView nameView;
		final EmoticonUpdatingTextView statusView;
		final ImageView notificationView;

		private ContactViewHolder(ImageLoaderView avatarView, TextView nameView,
				EmoticonUpdatingTextView statusView, ImageView notificationView) {
			this.avatarView = avatarView;
			this.nameView = nameView;
			this.statusView = statusView;
			this.notificationView = notificationView;
		}
		
		public static void bind(ContactViewHolder holder, Context context, String contactProfileImageId, String contactName,
				Presence contactPresence, String contactStatusText, ContactType contactType, int updateIconRes, StarLevel starLevel, VipStatus vip) {
			holder.bindContent(context, contactProfileImageId, contactName, contactPresence, contactStatusText, contactType, updateIconRes, starLevel, vip);
		}

	    private void bindContent(Context context, String contactProfileImageId, String contactName,
				Presence contactPresence, String contactStatusText, ContactType contactType, int updateIconRes, StarLevel starLevel, VipStatus vip) {
	    	// bindContent always passes a null search, so ordinary rows never get prefix
	    	// highlighting.
	    	applyContent(avatarView, nameView, statusView,
				notificationView, context, contactProfileImageId, contactName, null, contactPresence,
				contactStatusText, contactType, updateIconRes, starLevel, vip);
	    }
	    
		/**
		 * Being static and public, this can fill any matching set of views, including search
		 * results that pass search text to highlight.
		 */
		public static void applyContent(ImageLoaderView itemIcon, TextView itemName,
				EmoticonUpdatingTextView itemDesc, ImageView notificationImage, Context context,
				String profileImageId, String name, String search, Presence presence, String statusText,
				ContactType contactType, int notificationRes, StarLevel starLevel, VipStatus vip) {

			int defaultColor = ThemeUtils.resolveAttr(context, AttrIds.windowBackgroundPrimaryText);
			int secondaryTextColor = ThemeUtils.resolveAttr(context, AttrIds.windowBackgroundSecondaryText);
			final int colorTextDisabled = ThemeUtils.resolveAttrData(context, AttrIds.colorTextDisabled, true);
			Drawable status = null;

			switch(contactType) {
			case ROBOT:
			case FULL:
				if (ViewUtils.hasLength(profileImageId)) {
					ImageCacheManager.getInstance().setProfileImage(profileImageId, itemIcon, 0);
				} else {
					itemIcon.setImageResource(DrawableIds.genderless_avatar_thumbnail);
				}

				// Presence dots are squared to 10 dp, while the INVITE icon further down uses 24
				// dp.
				final int multiplier = 10;
				int size = ViewUtils.dipToPixelsInt(context.getResources(), multiplier);

				switch(presence) {
				case AUTO_AWAY:
				case AWAY:
					status = androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.presence_indicator_away);
					Objects.requireNonNull(status).setBounds(0, 0, size, size);
					break;
				case INACTIVE:
				case ONLINE:
					status = androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.presence_indicator_online);
					Objects.requireNonNull(status).setBounds(0, 0, size, size);
					break;
				case REACHABLE:
					status = androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.presence_indicator_reachable);
					Objects.requireNonNull(status).setBounds(0, 0, size, size);
					break;
				case DENIED:
				case INVISIBLE:
				case OFFLINE:
					status = androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.presence_indicator_offline);
					Objects.requireNonNull(status).setBounds(0, 0, size, size);
					
					// Offline-like presences dim both the name and the status line by using the
					// disabled text colour.
					defaultColor = secondaryTextColor = colorTextDisabled;
					break;
				}
				break;
			case INVITE:
				status = androidx.core.content.ContextCompat.getDrawable(context, DrawableIds.chat_update_friend_request);
				Objects.requireNonNull(status).setBounds(0,
						0,
						ViewUtils.dipToPixelsInt(context.getResources(), 24),
						ViewUtils.dipToPixelsInt(context.getResources(), 24));
				if (ViewUtils.hasLength(profileImageId)) {
					ImageCacheManager.getInstance().setProfileImage(profileImageId, itemIcon, 0);
				} else {
					itemIcon.setImageResource(DrawableIds.genderless_avatar_thumbnail);
				}
				break;
			}
		    

			// The presence or invite drawable sits at the start of the name and the VIP badge at
			// the end. Bounds were set above because setCompoundDrawables uses them as given.
			itemName.setCompoundDrawables(status, null, new VipStatusDrawable(context,
					starLevel,
					vip,
					true,
					!starLevel.isAtLeastMaster(),
					16,
					2).getDrawable(), null);
			
			itemName.setTextColor(defaultColor);

			notificationImage.setImageResource(notificationRes);

			// name must be non-null when search has text. The search is not lowercased here, so
			// the caller must pass it lowercased. For "Alice" with search "al", the first 2
			// characters get the accent colour, but with "Al" no highlight appears.
			if (ViewUtils.hasText(search) && name.toLowerCase(Locale.US).startsWith(search)) {
		        Spannable highlight = new SpannableString(name);
		        final int colorAccent = ThemeUtils.resolveAttrData(context, AttrIds.colorAccent, true);
		        final ForegroundColorSpan spanColor = new ForegroundColorSpan(colorAccent);
		        highlight.setSpan(spanColor, 0, search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        itemName.setText(highlight);
		    } else {
		    	itemName.setText(name);
		    }

			itemDesc.setTextAndFormat(ViewUtils.convertText(statusText, false), 
					true, false, true, true, EmoticonModel.getInstance());
			// secondaryTextColor holds the disabled colour when the switch above matched an
			// offline-like presence.
			itemDesc.setTextColor(secondaryTextColor);

		}
	}
}
