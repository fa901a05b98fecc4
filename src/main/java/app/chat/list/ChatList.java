package app.chat.list;

import app.loader.BaseLoader;

import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.contacts.ChatModel;
import app.contacts.ChatPreview;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.EmptyChatState;
import app.contacts.NotificationHelper;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.ThreadUtils;
import app.image.ImageCacheManager;
import androidx.core.util.Pair;

import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.chat.MessageState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide map of chat id to item, guarded by lock. Every change ends in notifyUpdate so
 * loaders pick it up.
 */
public class ChatList extends BaseLoader<List<ChatItem>> implements ContentChangeListener, RoomListingManager.ListingStateListener {
    /**
     * Created at class load, so the constructor registers with RoomListingManager exactly once.
     */
    private static final ChatList INSTANCE = new ChatList();

    private final Object lock = new Object();
    private final Map<String, ChatItem> chats;     // uid -> Chat
    private volatile boolean loaded;
    private ChatList() {
        this.chats = new HashMap<>();
        RoomListingManager.getInstance().addListener(this);
    }

    /**
     * Takes each item's copy() under the lock, so the list comes from one consistent view of the
     * map. Null values are skipped.
     */
    private List<ChatItem> snapshot() {
        List<ChatItem> copy = new ArrayList<>();
        synchronized (lock) {
            for (ChatItem src : chats.values()) {
                if(src != null) {
                    copy.add(src.copy());
                }
            }
        }
        return copy;
    }

    public static ChatList getInstance() {
        return INSTANCE;
    }

    /**
     * This runs off the main thread (see onContentChanged). Every case casts the event value to
     * String, so events must carry the chat id or the room path string.
     */
    private void handleEvent(ContentChangeEvent<?> evt) {
        switch (evt.getType()) {
            case MESSAGE_PRIVATE:
                String chatId = (String) evt.getValue();
                refreshDetails(chatId);
                break;
            case MESSAGE_ROOM:
                RoomPath chatJid = new RoomPath((String) evt.getValue());
                refreshRoomDetails(chatJid);
                break;
            case EMOTICON:
                chatJid = new RoomPath((String) evt.getValue());
                setChatFlag(chatJid, RoomManager.getInstance().getNotificationState(chatJid).isUnread());
                break;
            case ROOM_INVITE:
                chatId = (String) evt.getValue();
                refreshExtra(chatId);
                break;
            case CONTACT:
                chatJid = new RoomPath((String) evt.getValue());
                refreshExtraFor(chatJid);
                break;
            case NOTIFICATION_ROOM:
                chatId = (String) evt.getValue();
                setChatNotified(chatId, true);
                break;
            case NOTIFICATION_PRIVATE:
                chatId = (String) evt.getValue();
                setChatNotified(chatId, false);
                break;
            case ROOM:
            case TYPING_START:
            case TYPING_STOP:
                break;
            default:
                chatId = (String) evt.getValue();
                refreshChat(chatId);
                break;
        }

        // This runs for every event type, including the ignored ROOM and TYPING ones.
        notifyDataChanged(-1, 6);
    }

    /**
     * While loading, this returns without touching titles or notifying.
     */
    private void handleRoomListingState(RoomListingManager.ListingState state) {
        switch(state) {
            case LISTING_LOADING:
                return;
        }

        List<ChatItem> all;
        // phase 1: retrieve chat [ room ] list
        synchronized (lock) {
            // note: shallow clone only.
            all = new LinkedList<>(chats.values());
        }

        for (ChatItem chat : all) {
            if (chat instanceof RoomChatEntry) {
                RoomChatEntry localRef = (RoomChatEntry) chat;

                String title;

                // The title is looked up outside the lock. A NullPointerException skips that room
                // and keeps its old status text.
                try {
                    title = RoomListingManager.getInstance().getRoomTitle(localRef.getRoom());
                } catch (NullPointerException ex) {
                    continue;
                }

                synchronized (lock) {
                    localRef.setStatusText(title);
                }
            }
        }

        notifyDataChanged(-1, 6);
    }

    private void clearMuted() {
        boolean cleared = false;
        synchronized (lock) {
            for (ChatItem chat : chats.values()) {
                if (chat.isMuted()) {
                    chat.setMuted(false);
                    cleared = true;
                }
            }
        }

        updateHasMuted();
        // Notification triggers in the database are cleared only if at least one chat was actually
        // unmuted.
        if(cleared) ChatDatabase.clearChatNotificationTriggers();
    }

    private void updateHasMuted() {
        synchronized (lock) {
            // Stops at the first muted chat, so loaded ends true exactly when some chat is muted.
            // An empty map leaves it false.
            loaded = false;
            for (ChatItem chat : chats.values()) {
                loaded = chat.isMuted();
                if (loaded) break;
            }
        }

        notifyDataChanged(-1, 6);
    }

    private void refreshAll() {
        Set<String> keys;

        synchronized (lock) {
            // The keys are copied so that refreshChat can take the lock for each key without the
            // loop iterating the live key set.
            keys = new HashSet<>(chats.keySet());
        }

        for(String key : keys) {
            refreshChat(key);
        }
    }

    private void refreshChat(String uid) {
        // "*" refreshes every chat.
        if("*".equals(uid)) {
            refreshAll();
            return;
        }

        if(ViewUtils.isBlank(uid)) {
            return;
        }

        ChatItem tmp;
        synchronized (lock) {
            tmp = chats.get(uid);
        }

        // Only PRIVATE items that are PrivateChatEntry are refreshed. Unknown ids and rooms are
        // ignored.
        if(tmp == null || tmp.type != ChatItem.ChatType.PRIVATE) {
            return;
        }

        if(!(tmp instanceof PrivateChatEntry)) {
            return;
        }

        PrivateChatEntry chat = (PrivateChatEntry) tmp;
        ContactItem item = ContactManager.getInstance().getContact(Jid.parse(uid));
        if(item == null) {
            return;
        }

        synchronized (lock) {
            chat.setChat(item);
        }
    }

    private void refreshDetails(String uid) {
        // getOrCreatePrivateChat may add a new entry, returns null when there is no contact, and
        // throws IllegalStateException if the id belongs to a non-private chat.
        ChatItem item = getOrCreatePrivateChat(uid);
        if(item == null) return;

        // retrieve details
        ChatPreview details = ChatModel.getInstance().getChatSummary(uid);
        // and set
        synchronized (lock) {
            item.setDetails(details);
            ((PrivateChatEntry) item).setUnreadCount(ChatModel.getInstance().getUnreadCount(uid));
        }
    }

    private void refreshRoomDetails(RoomPath jid) {
        String uid = jid.toString();

        // retrieve details
        ChatPreview details = RoomManager.getInstance().getRoomPreview(jid);
        // and set
        synchronized (lock) {
            // Room details only update an existing entry; this never creates a room.
            ChatItem item = chats.get(uid);
            if(item != null) {
                item.setDetails(details);
            }
        }
    }

    private void refreshExtra(String uid) {
        EmptyChatState s = ChatModel.getInstance().getNotificationState(uid);

        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item != null) {
                item.setExtra(s);
            }
        }
    }

    private void refreshExtraFor(RoomPath jid) {
        String uid = jid.toString();
        EmptyChatState s = RoomManager.getInstance().getNotificationState(jid);

        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item != null) {
                item.setExtra(s);
            }
        }
    }

    private void setChatFlag(RoomPath jid, boolean flag) {
        String chatId = jid.toString();

        boolean shouldNotify = false;

        synchronized (lock) {
            ChatItem chatItem = chats.get(chatId);
            if(chatItem instanceof RoomChatEntry) {
                RoomChatEntry roomChat = (RoomChatEntry) chatItem;
                // Notify only when the stored value actually changed.
                shouldNotify = roomChat.isConnected() != flag;
                roomChat.setConnected(flag);
            }

            if(chatItem instanceof PrivateRoomChatEntry) {
                PrivateRoomChatEntry privateRoom = (PrivateRoomChatEntry) chatItem;
                shouldNotify = privateRoom.isTyping() != flag;
                privateRoom.setTyping(flag);
            }
        }

        if(shouldNotify) {
            notifyDataChanged(-1, 3);
        }
    }

    /**
     * An existing private entry is returned as is. New entries start unmuted, and only contacts
     * known to ContactManager get one.
     */
    public PrivateChatEntry getOrCreatePrivateChat(String uid) {
        ChatItem tmp;

        synchronized (lock) {
            tmp = chats.get(uid);
        }


        if(tmp instanceof PrivateChatEntry && tmp.getType() == ChatItem.ChatType.PRIVATE) {
            return (PrivateChatEntry) tmp;
        }

        // The id is already used by another chat type, so it is not overwritten.
        if(tmp != null) {
            throw new IllegalStateException("Chat ID doesn't map to private chat! Chat type is: " + tmp.type);
        }

        ContactItem item = ContactManager.getInstance().getContact(Jid.parse(uid));
        // With no contact, nothing is stored and no notification is sent.
        if(item == null) return null;

        ChatPreview details = ChatModel.getInstance().getChatSummary(uid);
        EmptyChatState s = ChatModel.getInstance().getNotificationState(uid);

        PrivateChatEntry entry = new PrivateChatEntry(uid, item, details, false);
        entry.setExtra(s);

        synchronized (lock) {
            chats.put(uid, entry);
        }

        notifyDataChanged(-1, 6);

        // A newly shown chat starts without a pending notification trigger.
        ChatDatabase.setChatTabNotification(uid, false);
        return entry;
    }

    public List<ChatItem> getSortedChats() {
        List<ChatItem> cached = snapshot();

        Collections.sort(cached);
        return cached;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void reload() {
        long limit = System.currentTimeMillis();

        Pair<List<RoomChatEntry>, List<PrivateRoomChatEntry>> chatLists = RoomManager.getInstance().loadChatListEntries();
        List<RoomChatEntry> roomChats = chatLists.first;
        List<PrivateRoomChatEntry> invites = chatLists.second;

        limit = System.currentTimeMillis() - limit;

        limit = System.currentTimeMillis();

        // load the active private chats from the database
        List<PrivateChatEntry> privateChats = ChatDatabase.getActiveChats();
        limit = System.currentTimeMillis() - limit;

        limit = System.currentTimeMillis();



        synchronized (lock) {
            // From here until the end of the method, a snapshot sees only the entries added so
            // far.
            chats.clear();
        }

        for(PrivateChatEntry cached : privateChats) {
            String uid = cached.getChatId();

            limit = System.currentTimeMillis();
            ChatPreview details = ChatModel.getInstance().getChatSummary(uid);

            // only set details better than that which has already been loaded..
            ChatPreview lhs = cached.getDetails();
            // Keeps the newer preview. When times are equal, the fresh summary wins: cached 100
            // against summary 100 uses the summary, summary 90 keeps the cached one.
            if(lhs == null) {
                cached.setDetails(details);
            } else {
                if(details == null) {
                    // nothing to do
                } else if(details.getTime() >= lhs.getTime()) {
                    // select most up-to-date details
                    cached.setDetails(details);
                }
            }

            limit = System.currentTimeMillis() - limit;

            limit = System.currentTimeMillis();

            // The unread count is read from the database only for muted chats, and only positive
            // counts are applied.
            if(cached.isMuted()) {
                limit = System.currentTimeMillis();
                int err = ChatModel.getInstance().getUnreadCountFromDb(uid);
                limit = System.currentTimeMillis() - limit;

                if(err > 0) {
                    cached.setUnreadCount(err);
                    ChatModel.getInstance().setUnreadCount(uid, err);
                }
            }
            // retrieve notification state
            limit = System.currentTimeMillis();
            EmptyChatState s = ChatModel.getInstance().getNotificationState(uid);
            cached.setExtra(s);

            limit = System.currentTimeMillis() - limit;
            limit = System.currentTimeMillis();
            ContactItem rs = ContactManager.getInstance().getContact(Jid.parse(uid));
            limit = System.currentTimeMillis() - limit;
            // A chat whose contact cannot be resolved is left out of the map, even though its
            // details and state were already loaded.
            if(rs == null) {
                continue;
            }

            cached.setChat(rs);

            synchronized (lock) {
                chats.put(uid, cached);
            }
        }

        // Drafts apply only to private entries already in the map. Ids without an entry are
        // ignored.
        Map<String, String> states = ChatDatabase.getConversationDrafts();
        if(!states.isEmpty()) {
            synchronized (lock) {
                for(Map.Entry<String, String> entry : states.entrySet()) {
                    ChatItem tmp = chats.get(entry.getKey());
                    if(!(tmp instanceof PrivateChatEntry)) continue;

                    PrivateChatEntry chat = (PrivateChatEntry) tmp;

                    chat.setDraft(entry.getValue());
                }
            }
        }

        limit = System.currentTimeMillis() - limit;

        limit = System.currentTimeMillis();
        synchronized (lock) {
            for(ChatItem chat : chats.values()) {
                if (!(chat instanceof PrivateChatEntry)) continue;

                // A NullPointerException while reading the name only skips the preload for that chat.
                try {
                    String contactName = ((PrivateChatEntry) chat).getName();
                    if (ViewUtils.hasLength(contactName)) {
                        ImageCacheManager.getInstance().preloadThumbnail(contactName);
                    }
                } catch (NullPointerException ex) {
                    // ignore
                }
            }
        }

        limit = System.currentTimeMillis() - limit;

        limit = System.currentTimeMillis();
        // load up to 7 most recent chats

        List<PrivateChatEntry> sortedPrivateChats = new ArrayList<>(privateChats);

        // This sorts all loaded private chats, including those dropped for a missing contact,
        // newest first. ensureChatModel then runs for at most 7 of them.
        Collections.sort(sortedPrivateChats, (o1, o2) -> Long.compare(o2.getTimestamp(), o1.getTimestamp()));


        int limitChats = Math.min(7, sortedPrivateChats.size());

        for(int i = 0; i < limitChats; ++i) {
            ChatModel.getInstance().ensureChatModel(sortedPrivateChats.get(i).getChatId());
        }

        limit = System.currentTimeMillis() - limit;


        limit = System.currentTimeMillis();
        // Invites go in before rooms, so a room with the same chat id replaces the invite.
        synchronized (lock) {
            for (ChatItem invite : invites) {
                chats.put(invite.getChatId(), invite);
            }
        }

        for(RoomChatEntry roomEntry : roomChats) {
            String statusText;

            try {
                // A failed title lookup leaves the status text null.
                statusText = RoomListingManager.getInstance().getRoomTitle(roomEntry.getRoom());
            } catch (NullPointerException ex) {
                statusText = null;
            }

            roomEntry.setStatusText(statusText);

            synchronized (lock) {
                chats.put(roomEntry.getChatId(), roomEntry);
            }
        }

        limit = System.currentTimeMillis() - limit;

        notifyDataChanged(-1, 5);
    }

    public void setChatNotified(String uid, boolean flag) {
        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item instanceof PrivateChatEntry) {
                PrivateChatEntry entry = ((PrivateChatEntry) item);
                entry.setTyping(flag);
            }
        }
        notifyDataChanged(-1, 6);
    }

    public void refreshDetailsOf(String uid) {
        refreshDetails(uid);
        notifyDataChanged(-1, 3);
    }

    public void register() {
        ChatModel.getInstance().addChangeListener(this);
        ContactManager.getInstance().addListener(this);
        RoomManager.getInstance().addContentChangeListener(this);
    }

    /**
     * refreshDetails takes the same lock again. Java monitors are reentrant, so this nesting does
     * not block.
     */
    public void refreshAllDetails() {
        synchronized (lock) {
            for(String key : chats.keySet()) {
                refreshDetails(key);
            }
        }

        notifyDataChanged(-1, 3);
    }

    public void refreshAsync() {
        ThreadUtils.runOffMainThread(this::clearMuted);
    }

    // resets the muted flag and the unread count of a private chat
    public void resetChat(String uid) {
        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item instanceof PrivateChatEntry) {
                PrivateChatEntry chat = (PrivateChatEntry) item;
                chat.setMuted(false);
                chat.setUnreadCount(0);
            }
        }

        updateHasMuted();
        // The database write runs off the calling thread; the in-memory reset happens first.
        ThreadUtils.runOffMainThread(() -> ChatDatabase.setChatTabNotification(uid, false));
    }

    public void removeChat(String chatId) {
        new Throwable("REMOVE_CALLER");
        synchronized (lock) {
            chats.remove(chatId);
        }

        notifyDataChanged(-1, 6);

        // The entry leaves the map immediately, and the database delete follows off the calling
        // thread.
        ThreadUtils.runOffMainThread(() -> ChatDatabase.deleteActiveChat(chatId));
    }

    /**
     * Unlike removeChat, this leaves the database untouched.
     */
    public void removeChatByJid(RoomPath id) {
        String chatId = id.toString();
        synchronized (lock) {
            chats.remove(chatId);
        }

        notifyDataChanged(-1, 6);
    }


    public void setChatState(String uid, boolean isPinned, long val) {
        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item != null) {
                item.setPinned(isPinned);
                item.setPinnedAt(val);
            }
        }
    }

    public void setChatTime(String chatId, long timestamp) {
        synchronized (lock) {
            ChatItem item = chats.get(chatId);
            if(item instanceof RoomChatEntry) {
                ((RoomChatEntry) item).setTimestamp(timestamp);
            }
        }
    }


    public void setChatActive(RoomPath jid, String roomName) {
        String chatId = jid.toString();

        synchronized (lock) {
            ChatItem entry = chats.get(chatId);
            if(entry instanceof RoomChatEntry) {
                ((RoomChatEntry) entry).setActive(true);
                ((RoomChatEntry) entry).setName(roomName);
            }
            if(entry instanceof PrivateRoomChatEntry) {
                ((PrivateRoomChatEntry) entry).setHasUnread(true);
                ((PrivateRoomChatEntry) entry).setName(roomName);
            }

        }
        notifyDataChanged(-1, 3);
    }

    public void setChatInactive(RoomPath jid, String roomName) {
        String chatId = jid.toString();

        synchronized (lock) {
            ChatItem entry = chats.get(chatId);
            if(entry instanceof RoomChatEntry) {
                ((RoomChatEntry) entry).setActive(false);
                ((RoomChatEntry) entry).setName(roomName);
            }

            if(entry instanceof PrivateRoomChatEntry) {
                ((PrivateRoomChatEntry) entry).setHasUnread(false);
                ((PrivateRoomChatEntry) entry).setName(roomName);
            }
        }

        notifyDataChanged(-1, 3);
    }

    public void setChatTitle(String chatId, String title) {
        synchronized (lock) {
            ChatItem item = chats.get(chatId);
            if(item instanceof PrivateChatEntry) {
                ((PrivateChatEntry) item).setDraft(title);
            }
        }

        notifyDataChanged(-1, 6);
    }

    public void updateDetailsWith(String chatId, MessageState.ChatItemListener l) {
        synchronized (lock) {
            ChatItem item = chats.get(chatId);
            if(item != null && item.getDetails() != null) {
                ChatPreview updated = item.getDetails().update(l);
                item.setDetails(updated);
            }
        }

        notifyDataChanged(-1, 3);
    }

    public void renameChat(RoomPath oldJid, RoomPath newJid, String roomName) {
        synchronized (lock) {
            // The old key is always removed, but only a RoomChatEntry is put back under the new
            // key. Other types leave the map.
            ChatItem item = chats.remove(oldJid.toString());
            if(item instanceof RoomChatEntry) {
                ((RoomChatEntry) item).setRoom(newJid);
                ((RoomChatEntry) item).setName(roomName);
                chats.put(newJid.toString(), (RoomChatEntry) item);
            }
        }

        notifyDataChanged(-1, 3);
    }

    @Override
    public void onContentChanged(ContentChangeEvent<?> evt) {
        // Work moves off the main thread. The handlers take the lock themselves.
        ThreadUtils.runOffMainThread(() -> handleEvent(evt));
    }

    @Override
    public void onRoomListingStateChanged(RoomListingManager.ListingState state) {
        ThreadUtils.runOffMainThread(() -> handleRoomListingState(state));
    }

    public void hideChat(String uid) {
        // A suppressed uid is left unchanged, and nothing is written.
        if(NotificationHelper.getInstance().isSuppressed(uid)) {
            return;
        }

        synchronized (lock) {
            ChatItem item = chats.get(uid);
            if(item instanceof PrivateChatEntry) {
                PrivateChatEntry chat = (PrivateChatEntry) item;
                // don't reset the unread count
                chat.setMuted(true);
            }
        }

        updateHasMuted();
        // Unlike resetChat, this database write runs on the calling thread.
        ChatDatabase.setChatTabNotification(uid, true);
    }

    public void resetFlags() {
        boolean shouldNotify = false;

        synchronized (lock) {
            for(ChatItem chat : chats.values()) {
                if(chat instanceof RoomChatEntry) {
                    RoomChatEntry roomChat = (RoomChatEntry) chat;
                    // The flags accumulate, so a single set flag is enough to notify once at the
                    // end.
                    shouldNotify |= roomChat.isConnected();
                    roomChat.setConnected(false);
                }

                if(chat instanceof PrivateRoomChatEntry) {
                    PrivateRoomChatEntry privateRoom = (PrivateRoomChatEntry) chat;
                    shouldNotify |= privateRoom.isTyping();
                    privateRoom.setTyping(false);
                }
            }
        }

        if(shouldNotify) {
            notifyDataChanged(-1, 3);
        }
    }

    public void clearAll() {
        new Throwable("CLEAR_CALLER");
        synchronized (lock) {
            chats.clear();
        }
    }

    public void clearTyping() {
        synchronized (lock) {
            for(ChatItem chat : chats.values()) {
                if(chat instanceof PrivateChatEntry) {
                    ((PrivateChatEntry) chat).setTyping(false);
                }
            }
        }

        notifyDataChanged(-1, 6);
    }

    public void updateChat(RoomPath jid, String nickname, boolean isHumanReadable, boolean isInvite, ChatPreview accountItem) {
        ChatItem entry;
        String statusText;

        String chatId = jid.toString();
        // The title is looked up only for non-human-readable rooms, and outside the lock.
        if(!isHumanReadable) {
            try {
                statusText = RoomListingManager.getInstance().getRoomTitle(jid);
            } catch (NullPointerException ex) {
                statusText = null;
            }
        } else {
            statusText = null;
        }

        synchronized (lock) {
            entry = chats.get(chatId);


            // A new human-readable chat becomes a PrivateRoomChatEntry that stays muted while the
            // invite is pending. Otherwise it becomes a RoomChatEntry.
            if(entry == null) {
                if(isHumanReadable) {
                    entry = new PrivateRoomChatEntry(jid, nickname, isInvite, accountItem);
                    ((PrivateRoomChatEntry) entry).setMuted(isInvite);
                } else {
                    entry = new RoomChatEntry(jid, nickname, accountItem);
                    ((RoomChatEntry) entry).setStatusText(statusText);
                }
                chats.put(chatId, entry);
            } else {
                // An existing entry keeps its class even if isHumanReadable differs. Only details,
                // muted and status text are updated.
                entry.setDetails(accountItem);

                // accept invite; clear hide
                entry.setMuted(isHumanReadable && isInvite);

                if(entry instanceof RoomChatEntry) {
                    ((RoomChatEntry) entry).setStatusText(statusText);
                }
            }
        }

        updateHasMuted();
        notifyDataChanged(-1, 0);
    }

    /**
     * Matches on the room's base path. A HashMap has no defined order, so with several matches any
     * one of them may be returned.
     */
    public RoomChatEntry findContactChat(RoomPath jid) {
        String user = jid.getResolved().toString();
        synchronized (lock) {
            for(ChatItem chat : chats.values()) {
                if(chat instanceof RoomChatEntry) {
                    RoomChatEntry chatEntry = (RoomChatEntry) chat;

                    if(chatEntry.getRoom().getResolved().toString().equals(user)) {
                        return chatEntry;
                    }
                }
            }
        }

        return null;
    }
}
