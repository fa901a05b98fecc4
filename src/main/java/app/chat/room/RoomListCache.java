/*
 * Keeps an in-memory list of one room's chat items, built lazily by loadEntries from ChatDatabase:
 * stored messages, join/part events grouped by identical timestamp, and announcements, plus a map
 * of reaction details by message id. The read and update methods load first when nothing is
 * loaded, so the first such call runs the database queries. A second map from nickname to item
 * lets reaction updates reach a message without scanning the list. All state is guarded by one
 * lock object, and because Java monitors are reentrant, public methods can call loadEntries,
 * findCached and replaceEntry while already holding it. Reaction changes never mutate a message in
 * place; they build a new count list, derive a new ChatMessage with withItems, and swap in a new
 * item of the same kind.
 */
package app.chat.room;

import androidx.core.util.Pair;

import com.google.common.primitives.Longs;

import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.reaction.Reaction;
import app.reaction.ReactionCount;
import app.reaction.ReactionDetail;

import java.util.Objects;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class RoomListCache  {

	/**
	 * Guards entries, both maps and loaded.
	 */
	private final Object lock = new Object();
	/**
	 * Sorted oldest first by timestamp after a load; items added later are appended at the end
	 * without re-sorting, so the newest-first scans below meet them first.
	 */
	private final List<ChatItem> entries = new java.util.ArrayList<ChatItem>();

	// keep a separate map keyed by nickname for quick lookups
	private final Map<String, ChatItem> entriesByKey = new java.util.HashMap<String, ChatItem>();
	/**
	 * Reaction details keyed by message id, filled from ChatDatabase.getRoomReactions on load and
	 * emptied by reset and reload.
	 */
	private final Map<String, ReactionDetail> roomInfoById = new java.util.HashMap<String, ReactionDetail>();
	private final RoomPath owner;
	/**
	 * True only once loadEntries has finished; reset sets it back to false, so the next loading
	 * read queries the database again.
	 */
	private boolean loaded = false;
	/**
	 * Given to RoomManager.createChatItem and to withHighlight for items other than join/part
	 * entries, which take threaded instead.
	 */
	private boolean showHidden;
	private boolean threaded;

	public RoomListCache(RoomPath owner, boolean showHidden, boolean threaded) {
		this.owner = owner;
		this.showHidden = showHidden;
		this.threaded = threaded;
	}

	/**
	 * Appends without loading, sorting or touching the nickname map, since a join/part entry
	 * carries no ChatMessage.
	 */
	public void addThreadEntry(long timestamp, List<RoomMemberEvent> events) {
		RoomJoinPartMessage item = new RoomJoinPartMessage(timestamp, events, threaded);
		synchronized (lock) {
			entries.add(item);
		}
	}

	public void addEvent(AnnouncedUsers users) {
		AnnouncementItem  item = new AnnouncementItem(users, threaded);
		synchronized (lock) {
			entries.add(item);
		}
	}

	/**
	 * Items whose message has a non-empty nickname become reachable through entriesByKey; a
	 * repeated nickname overwrites the earlier mapping, so lookups find the newest item.
	 */
	public void addRoom(ChatMessage room) {
		ChatItem item = RoomManager.createChatItem(room, showHidden);
		synchronized (lock) {
			entries.add(item);
			if (ViewUtils.hasLength(room.getNickname())) {
				String key = room.getNickname(); 
				entriesByKey.put(key, item);
			}
		}
	}

	/**
	 * Loading first matters because loadEntries begins with reset, which clears roomInfoById; a
	 * detail stored before the first load would otherwise be wiped.
	 */
	public void putRoomInfo(ReactionDetail info) {
		synchronized (lock) {
			// be sure that entries have been loaded
			if (!isLoaded()) {
				loadEntries(50);
			}
			roomInfoById.put(info.getMessageId(), info);
		}
	}

	/**
	 * Adds one reaction to the message found by the detail's message id in the nickname map and
	 * returns the new counts, or unavailable when no message matches or replaceEntry finds nothing
	 * to replace.
	 */
	public ItemsResult joinRoom(ReactionDetail info) {
		synchronized (lock) {
			// be sure that entries have been loaded
			if (!isLoaded()) {
				loadEntries(50);
			}
			Pair<ChatItem, ChatMessage> cr = findCached(info.getMessageId());
			if (cr != null) {
				ChatItem item = cr.first;
				ChatMessage roomMessage = cr.second;
				// selected is true only when the message is the last entry in the list.
				boolean selected = entries.get(entries.size()-1) == item;
				// The copy leaves the message's own list as it is and gives an iterator that can
				// set and insert.
				List<ReactionCount> itemsList = new LinkedList<ReactionCount>(roomMessage.getItems());
				ListIterator<ReactionCount> iterator = itemsList.listIterator();
				boolean done = false; 
				while (iterator.hasNext()) {
					ReactionCount reaction = iterator.next();
					// Example: counts [(A,2),(B,1)] with reaction B become [(A,2),(B,2)]; with
					// reaction C the loop runs to the end and the add below appends (C,1).
					if (reaction.getReaction().equals(info.getReaction())) {
						iterator.set(reaction.increment());
						done = true;
						break; // done here...we're done!
					}
				}
				if (!done) {
					// not found! add a new one
					iterator.add(new ReactionCount(info.getReaction(), 1));
				}
				// The wrapper keeps the counts shared by the new message and the result from being
				// changed through either.
				List<ReactionCount> unmodifiableList = 
						Collections.unmodifiableList(itemsList);
				ChatMessage newRoom = roomMessage.withItems(unmodifiableList);
				// replaceEntry finds the entry by the new message's nickname and also updates the
				// nickname map.
				if (!replaceEntry(newRoom)) return ItemsResult.unavailable();
				return ItemsResult.of(unmodifiableList, selected);
			}
			return ItemsResult.unavailable();
		}
	}

	/**
	 * Returns the ChatMessage behind the four message item kinds; join/part, announcement and any
	 * other items give null, which callers use to skip them.
	 */
	private static ChatMessage getRoomData(final ChatItem roomItem) {
		if (roomItem instanceof UserProfileMessageItem) {
			return ((UserProfileMessageItem)roomItem).getMessageData();
		} else if (roomItem instanceof MessageItem) {
			return ((MessageItem)roomItem).getMessage();
		} else if (roomItem instanceof GifMessageItem) {
			return ((GifMessageItem)roomItem).getMessage();
		} else if (roomItem instanceof GifItem) {
			return ((GifItem)roomItem).getMessage();
		}
		return null;
	}

	/**
	 * Options stay as they are; the next loading read rebuilds from the database.
	 */
	public void reset() {
		synchronized (lock) {
			roomInfoById.clear();
			entries.clear();
			entriesByKey.clear();
			loaded = false;
		}
	}

	/**
	 * Returns the list position of the item mapped to this nickname, or -1 when none is mapped.
	 */
	public int indexOfRoom(String roomNickname) {
		synchronized (lock) {
			// be sure that entries have been loaded
			if (!isLoaded()) {
				loadEntries(50);
			}
			ChatItem item = entriesByKey.get(roomNickname);
			if (item != null) {
				return entries.indexOf(item);
			}
		}
		return -1;
	}

	/**
	 * Callers get a copy of the list so they can iterate while other threads add or remove
	 * entries; the items themselves are shared.
	 */
	public List<ChatItem> snapshot() {
		synchronized (lock) {
			if (!isLoaded()) {
				loadEntries(50);
			}
			return new java.util.ArrayList<ChatItem>(entries);
		}
	}

	/**
	 * Walks back from the end and returns the first entry carrying a ChatMessage, or null when
	 * none does.
	 */
	public ChatMessage getLastRoom() {
		synchronized (lock) {
			if (!isLoaded()) {
				loadEntries(50);
			}
	        ListIterator<ChatItem> iterator = entries.listIterator(entries.size());
	        while (iterator.hasPrevious()) {
	            ChatItem item = iterator.previous();

	            ChatMessage message = getRoomData(item);
	            if (message != null) {
	                return message;
	            }
	            
	        }
	        return null;
		}
	}

	public boolean isLoaded() {
		synchronized(lock) {
			return loaded;
		}
	}

	public ReactionDetail getRoomInfo(String messageId) {
		synchronized(lock) {
			// A null or empty id returns null without triggering a load.
			if (ViewUtils.hasLength(messageId)) {
				if (!isLoaded()) {
					loadEntries(50);
				}
				return roomInfoById.get(messageId);
			}
			return null;
		}
	}

	/**
	 * Unlike reset this loads at once; loadEntries clears the collections again through reset.
	 */
	public void reload() {
		synchronized (lock) {
			entriesByKey.clear();
			entries.clear();
			roomInfoById.clear();
			loadEntries(50);
		}
	}

	/**
	 * Entries without message data get id -1 and are never removed, so join/part and announcement
	 * items stay; Longs.asList wraps the array, so each contains check is a linear search.
	 */
	public void removeByIds(long[] ids) {
		synchronized(lock) {
			if (!isLoaded()) {
				loadEntries(50);
			}
			List<Long> idsList = Longs.asList(ids);
			Iterator<ChatItem> iter = entries.iterator();
			while (iter.hasNext()) {
				ChatItem roomItem = iter.next();
				ChatMessage cm = getRoomData(roomItem);
				long id = cm != null ? cm.getId() : -1;
				String nickname = cm != null ? cm.getNickname() : null;
				if (id != -1) {
					if (idsList.contains(id)) {
						iter.remove();
						if (ViewUtils.hasLength(nickname)) {
							entriesByKey.remove(nickname);
						}
					}
				}
			}
		}
	}

	public void removeRoomInfo(String messageId) {
		synchronized (lock) {
			// be sure that entries have been loaded
			if (!isLoaded()) {
				loadEntries(50);
			}
			roomInfoById.remove(messageId);
		}
	}

	/**
	 * Takes one reaction off: a count above 1 is decremented and a count of 1 is dropped, e.g.
	 * [(A,2),(B,1)] minus B gives [(A,2)]; if the reaction is absent nothing is replaced and the
	 * result is unavailable, and selected is always false.
	 */
	public ItemsResult removeMember(String messageKey, Reaction react) {
		synchronized (lock) {
			// be sure that entries have been loaded
			if (!isLoaded()) {
				loadEntries(50);
			}
			Pair<ChatItem, ChatMessage> cr = findCached(messageKey);
			if (cr != null) {
				ChatMessage roomMessage = cr.second;
				List<ReactionCount> itemsList = new LinkedList<ReactionCount>(roomMessage.getItems());
				ListIterator<ReactionCount> iterator = itemsList.listIterator();
				boolean done = false;
				while (iterator.hasNext()) {
					ReactionCount reaction = iterator.next();
					if (reaction.getReaction().equals(react)) {
						if (reaction.getCount()>1) {
							iterator.set(reaction.decrement());	
						} else {
							iterator.remove();
						}
						done = true;
						break; // done here...we're done!
					}
				}
				if (done) {
					List<ReactionCount> unmodifiableList = 
							Collections.unmodifiableList(itemsList);
					ChatMessage newRoom = roomMessage.withItems(unmodifiableList);
					if (!replaceEntry(newRoom)) return ItemsResult.unavailable();
					return ItemsResult.of(unmodifiableList, false);
				}
			}
			return ItemsResult.unavailable();
		}
	}

	public void setOptions(boolean showHidden, boolean threaded) {
		synchronized (lock) {
			// refreshEntries rebuilds existing items with the new values before the fields change,
			// so items created afterwards use them too.
			refreshEntries(showHidden, threaded);
			this.showHidden = showHidden;
			this.threaded = threaded;
		}
	}

	public void setEntryValue(String alias, String nickname) {
		synchronized (lock) {
	        if (!isLoaded()) {
	            loadEntries(50);
	        }
	        // Searches from the newest entry and rewrites only the first match, keeping the item
	        // kind. Kinds not listed become MessageItem. A sent message keeps its send tag (the
	        // nickname argument) in the avatar URL field until the server id arrives.
	        ListIterator<ChatItem> iterator = entries.listIterator(entries.size());
	        while (iterator.hasPrevious()) {
	            ChatItem item = iterator.previous();

	            ChatMessage cm = getRoomData(item);
	            if (cm != null 
	            		&& nickname.equals(cm.getAvatarUrl())
	            		) {
	            	ChatMessage newMessage = cm.withNickname(alias);
	            	ChatItem newItem;
	    			if (item instanceof UserProfileMessageItem) {
	    				newItem = new UserProfileMessageItem(newMessage);
	    			} else if (item instanceof GifMessageItem) {
	    				newItem = new GifMessageItem(newMessage);
	    			} else if (item instanceof GifItem) {
	    				newItem = new GifItem(newMessage);
	    			} else {
	    				newItem = new MessageItem(newMessage);
	    			}
	            	iterator.set(newItem);
					// The rewritten item becomes reachable by the alias, so later reaction updates
					// keyed by it find this item.
					entriesByKey.put(alias, newItem);
	            	break;
	            }
	            
	        }
		}
	}

	/**
	 * An empty or null key returns null before taking the lock; a mapped item with no ChatMessage
	 * also gives null.
	 */
	private Pair<ChatItem, ChatMessage> findCached(String nickname) {
		if (!ViewUtils.hasLength(nickname)) return null;
		
		synchronized (lock) {
			if (!isLoaded()) {
				loadEntries(50);
			}
			ChatItem item = entriesByKey.get(nickname);
			if (item != null) {
				ChatMessage roomMessage = getRoomData(item);
				if (roomMessage != null) {
					return Pair.create(item, roomMessage);
				}
			}
			return null;
		}
	}

	/**
	 * Every caller here passes 50.
	 */
	private void loadEntries(int maxRooms) {
		synchronized (lock) {
			reset();
    		List<ChatMessage> roomList = ChatDatabase.getRoomMessages(owner, maxRooms);
    		long minStamp;
    		long maxStamp;
    		// With no rooms the span is the last hour, e.g. 13:00 to 14:00 when called at 14:00.
    		// Otherwise it runs from the first room's timestamp (from the start when that is the
    		// room's first, fewer than maxRooms being kept) to now, so the join before the first
    		// line and the events after the last one stay.
    		if (roomList.isEmpty()) {
    			Calendar calendar = Calendar.getInstance();
    			calendar.add(Calendar.HOUR, -1);
    			minStamp = calendar.getTime().getTime();
    			maxStamp = System.currentTimeMillis();
    		} else {
    			minStamp = roomList.size() < maxRooms ? 0L : roomList.get(0).getTimestamp();
    			maxStamp = System.currentTimeMillis();
    		}
    		List<RoomMemberEvent> events = ChatDatabase.getRoomJoinPartEvents(owner, minStamp, maxStamp);
    		// Groups events by timestamp so each instant becomes one join/part entry, e.g. three
    		// joins stamped 1000 form a single item.
    		Map<Long, List<RoomMemberEvent>> timeToEvents = new HashMap<Long, List<RoomMemberEvent>>();
    		for (RoomMemberEvent event : events) {
    			List<RoomMemberEvent> eventList = timeToEvents.get(event.timestamp);
    			if (eventList == null) {
    				eventList = new java.util.ArrayList<RoomMemberEvent>();
    				timeToEvents.put(event.timestamp, eventList);
    			}
    			eventList.add(event);
    		}
    		
    		List<ReactionDetail> roomInfoList = ChatDatabase.getRoomReactions(owner);
    		if (roomInfoList != null && !roomInfoList.isEmpty()) {
        		for (ReactionDetail info : roomInfoList) {
        			roomInfoById.put(info.getMessageId(), info);
        		}
    		}
    		List<AnnouncedUsers> announcements = ChatDatabase.getAnnouncements(owner, 
    				minStamp, maxStamp);
    		for (ChatMessage room : roomList) {
    			ChatItem roomItem = RoomManager.createChatItem(room, showHidden);
	        	ChatMessage roomMessage = getRoomData(roomItem);
	        	String nickname = roomMessage != null ? roomMessage.getNickname() : null;
				entries.add(roomItem);
	        	// Only nicknames with text are indexed here, checked with hasText where the other
	        	// paths use hasLength.
	        	if (ViewUtils.hasText(nickname)) {
	        		entriesByKey.put(nickname, roomItem);
	        	}
    		}
    		// HashMap key order is arbitrary; the sort below restores time order.
    		for (long timeStamp : timeToEvents.keySet()) {
    			List<RoomMemberEvent> eventList = timeToEvents.get(timeStamp);
    			RoomJoinPartMessage  item = new RoomJoinPartMessage(timeStamp, eventList, threaded);
				entries.add(item);
        	}
    		for (AnnouncedUsers event : announcements) {
    			AnnouncementItem  item = new AnnouncementItem(event, threaded);
    			entries.add(item);
        	}
    		// Collections.sort is stable, so entries with equal timestamps keep insertion order:
    		// messages first, then join/part entries, then announcements.
    		Collections.sort(entries, (a,b)->{
    			return Long.compare(a.getTimestamp(), b.getTimestamp());
    		});

			// Set only after the list is complete; reset at the start had set it to false.
			loaded = true;
        }
	}

	/**
	 * Rebuilds all entries with the given options.
	 * @param showHidden Option applied to every entry except join/part entries.
	 * @param threaded Option applied to join/part entries.
	 */
	private void refreshEntries(boolean showHidden, boolean threaded) {
		synchronized (lock) {
	        // Copied first because entries is cleared and refilled in the same pass; the nickname
	        // map is rebuilt from the new items so it never points at replaced ones.
	        List<ChatItem> oldEntries = new LinkedList<ChatItem>(entries);
	        entries.clear();
	        entriesByKey.clear();
	        for (ChatItem item : oldEntries) {
	        	ChatItem newItem;
	        	if (item instanceof RoomJoinPartMessage) {
	        		newItem = item.withHighlight(threaded);
	        	} else {
	        		newItem = item.withHighlight(showHidden);
	        	}
	        	entries.add(newItem);
	        	ChatMessage cm = getRoomData(newItem);
	        	String nickname = cm != null ? cm.getNickname() : null;
	            if (ViewUtils.hasLength(nickname)) {
	            	entriesByKey.put(nickname, newItem);
	            }
	        }
		}
	}

	/**
	 * Replace the latest item with the same nickname by a new item of the same
	 * kind, created from the new ChatMessage.
	 * @param newItem The new ChatMessage to replace the existing one.
	 * @return True if an item was replaced.
	 */
	private boolean replaceEntry(ChatMessage newItem) {
		synchronized (lock) {
			if (!isLoaded()) {
				loadEntries(50);
			}
			// A message without a nickname cannot be matched, so false is returned.
			if (ViewUtils.hasLength(newItem.getNickname())) {
				String nickname = newItem.getNickname();
				Objects.requireNonNull(nickname);
        		// Scanning from the end replaces the newest match when a nickname occurs more than
        		// once.
        		ListIterator<ChatItem> iterator = entries.listIterator(entries.size());
		        while (iterator.hasPrevious()) {
		            ChatItem item = iterator.previous();

		            ChatMessage cm = getRoomData(item);
		            if (cm != null && nickname.equals(cm.getNickname())) {
		            	ChatItem newRoom;
		    			if (item instanceof UserProfileMessageItem) {
		    				newRoom = new UserProfileMessageItem(newItem);
		    			} else if (item instanceof GifMessageItem) {
		    				newRoom = new GifMessageItem(newItem);
		    			} else if (item instanceof GifItem) {
		    				newRoom = new GifItem(newItem);
		    			} else {
		    				newRoom = new MessageItem(newItem);
		    			}
		            	iterator.set(newRoom);
		            	entriesByKey.put(nickname, newRoom);
		    			return true;
		            }
		        }
			}
			return false;
		}
    }
	

}
