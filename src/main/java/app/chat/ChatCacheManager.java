package app.chat;

import account.AccountManager;
import app.auth.ConnectionManager;
import app.chat.list.ChatItem;
import app.chat.list.ChatList;
import app.chat.list.PrivateChatEntry;
import app.command.CommandQueue;
import app.command.Request;
import app.command.RequestException;
import app.command.ServerRequests;
import app.contacts.ChatModel;
import app.contacts.ChatPreview;
import app.contacts.ChatTask;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.EmptyChatState;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.Jid;
import app.db.ThreadUtils;
import app.chat.MessageState;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the server chat list (GCL) and per-chat state (GCLS), and handles
 * chat deletion (DC). Chat persistence lives in {@link ChatDatabase}; the
 * chat list lives in {@link ChatList}.
 */
public final class ChatCacheManager {

    private static final ChatCacheManager instance = new ChatCacheManager();

    private volatile boolean loading = false;
    private volatile boolean ready = false;
    private final List<Runnable> pending = Collections.synchronizedList(new ArrayList<>());
    private final java.util.Set<String> receivedIds = ConcurrentHashMap.newKeySet();
    private final java.util.Map<String, Integer> unreadCounts = new ConcurrentHashMap<>();
    private final java.util.Map<String, Long> timestamps = new ConcurrentHashMap<>();

    private static String stripMarker(String s) {
        if (s == null || s.length() < 2) return s != null ? s : "";
        if (s.charAt(0) == '`' && Character.isDigit(s.charAt(1))) return s.substring(2);
        return s;
    }

    private ChatCacheManager() {}

    public static ChatCacheManager getInstance() { return instance; }


    /**
     * Apply the entries of a GCL response. Persists conversation meta, updates
     * the matching private chats in ChatList and removes chats that are no
     * longer listed.
     */
    private void applyHistory(List<ConversationEntry> entries) {
        if (AccountManager.getLocalUserId() == null) return;

        java.util.Set<String> seenJids = new java.util.HashSet<>();

        for (ConversationEntry e : entries) {
            String rawPeer = e.getPeer();
            Jid jid = Jid.fromUsername(rawPeer);
            String chatId = jid.toString();
            seenJids.add(chatId);
            e.toString();

            unreadCounts.put(chatId, e.getUnread());
            timestamps.put(chatId, e.getLastMsgId());

            long mutationTs = e.getLastMutationTs();
            if (mutationTs > 0) {
                long localTs = ChatDatabase.getLastSyncTimestamp(chatId);
                if (mutationTs > localTs) {
                    ChatDatabase.deleteChatData(chatId);
                    ChatTask model = ChatModel.getInstance().getChatModel(chatId);
                    if (model != null) model.invalidate();
                }
            }

            ChatDatabase.upsertConversationMeta(
                    rawPeer,
                    e.getLastActivity(),
                    e.isOutgoing(),
                    e.getKind(),
                    e.getPreview(),
                    e.isArchived(),
                    e.getUnread(),
                    e.getFloor(),
                    e.isPinned(),
                    e.getPinTs(),
                    e.getLastReadTs(),
                    e.getLastModifiedTs(),
                    e.getLastMutationTs());

            ContactManager.getInstance().loadContact(jid);

            PrivateChatEntry chat = ChatList.getInstance().getOrCreatePrivateChat(chatId);
            if (chat == null) continue;

            chat.setDetails(toChatPreview(e));
            chat.setPinned(e.isPinned());
            chat.setPinnedAt(e.getPinTs());

            boolean parkedChat = e.isArchived() && (!e.isOutgoing() || e.getUnread() != 0);
            int historyUnread = parkedChat ? 1 : 0;
            if (e.getUnread() > 0 || historyUnread != 0) {
                int displayUnread = Math.max(e.getUnread(), historyUnread);
                e.getUnread();
                e.isArchived();
                e.isOutgoing();
                chat.setUnreadCount(displayUnread);
                ChatModel.getInstance().setUnreadCount(chatId, displayUnread);
                ChatList.getInstance().hideChat(chatId);
            } else {
                e.getUnread();
                e.isArchived();
                e.isOutgoing();
                chat.setUnreadCount(0);
                ChatModel.getInstance().setUnreadCount(chatId, 0);
                chat.setExtra(new EmptyChatState());
                ChatModel.getInstance().deleteChat(chatId);

                int marked = ChatDatabase.markChatMessagesRead(chatId);
                if (marked > 0) {
                    ChatTask model = ChatModel.getInstance().getChatModel(chatId);
                    if (model != null) model.reset();
                }
            }

            if (e.getFloor() > 0) {
                ThreadUtils.runOffMainThread(() ->
                        ChatDatabase.deleteMessagesBefore(chatId, e.getFloor()));
            }

        }

        removeStaleChats(seenJids);

        List<Long> myMsgIds = new ArrayList<>();
        for (ConversationEntry e : entries) {
            if (e.isOutgoing() && e.getLastMsgId() > 0) myMsgIds.add(e.getLastMsgId());
        }
        if (!myMsgIds.isEmpty()) {
            myMsgIds.size();
            ServerRequests.sendMessageDeleteRequest(ServerRequests.ShareMode.DEFAULT, myMsgIds, null, null);
        }

        ChatList.getInstance().notifyDataChanged(-1, 3);

        entries.size();
    }

    /** Builds the list preview; kind 6 previews fill "{}" with the sender's name. */
    private ChatPreview toChatPreview(ConversationEntry e) {
        String text = stripMarker(e.getPreview());
        if (e.getKind() == 6) {
            if (e.isOutgoing()) {
                text = text.replace("{}", "You");
            } else {
                ContactItem contact = ContactManager.getInstance().loadContact(Jid.fromUsername(e.getPeer()));
                text = text.replace("{}", contact != null ? contact.getDisplayName() : e.getPeer());
            }
        } else if (e.isOutgoing()) {
            text = "You: " + text;
        }
        MessageState.ChatItemListener status = e.isOutgoing()
                ? MessageState.ChatItemListener.OUTGOING_SENT
                : e.isArchived() ? MessageState.ChatItemListener.INCOMING_UNREAD : MessageState.ChatItemListener.INCOMING_READ;
        return ChatPreview.create(text, e.getLastActivity(), status);
    }

    public interface GclsListener {
        void onGclsReceived(String peer, ConversationEntry entry);
        void onGclsFailed(String error);
    }

    /**
     * Handle a DCR response: a result of "0" removes the chat together with
     * its local metadata and messages.
     */
    private void handleDeleteResponse(String username, String[] args, DeleteChatListener listener) {
        if (args == null || args.length < 1) {
            if (listener != null) listener.onDeleteChatFailed("Invalid DCR response");
            return;
        }
        try {
            int result = Integer.parseInt(args[0]);
            if (result == 0) {
                String chatId = Jid.fromUsername(username).toString();
                ChatList.getInstance().removeChat(chatId);

                ChatDatabase.deleteConversationMeta(username);
                ChatDatabase.deleteChatMessages(chatId);

                if (listener != null) listener.onDeleteChatSuccess();
            } else {
                if (listener != null) listener.onDeleteChatFailed("Server error (result=" + result + ")");
            }
        } catch (Exception e) {
            if (listener != null) listener.onDeleteChatFailed("Parse error: " + e.getMessage());
        }
    }

    /**
     * Handle a GCL response. Wire format (args):
     *   [0] = new client cache token ("-1" is ignored)   [1] = count   [2..] = records
     * The token is persisted after the records are applied.
     */
    private void handleGclResponse(String[] args) {
        if (args == null || args.length < 1) return;
        try {
            if ("-1".equals(args[0])) return;
            if (args.length < 2) return;

            String newToken = args[0];
            int count = Integer.parseInt(args[1]);

            if (count == 0) {
                AppPrefs.setStringPref("gcl_cache_token", newToken);
                return;
            }

            List<ConversationEntry> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int idx = 2 + i;                         // chat #i's record
                if (idx < args.length) {
                    ConversationEntry entry = ConversationEntry.parse(args[idx]);
                    if (entry != null) {
                        entries.add(entry);
                        entry.getPeer();
                        entry.getPreview();
                        entry.isOutgoing();
                        entry.getLastMsgId();
                        entry.getLastActivity();
                        entry.isArchived();
                        entry.getUnread();

                    } else {
                        String rawRecord = args[idx];
                    }
                }
            }

            entries.size();
            applyHistory(entries);

            AppPrefs.setStringPref("gcl_cache_token", newToken);

        } catch (Exception e) {}
    }

    /**
     * Handle a GCLS response: [0] = count, [1..] = records.
     */
    private void handleGclsResponse(String jid, String[] args, GclsListener listener) {
        if (args == null || args.length < 1) {
            if (listener != null) listener.onGclsFailed("Invalid GCLSR response");
            return;
        }

        try {
            if ("-1".equals(args[0])) {
                if (listener != null) listener.onGclsFailed("Server error");
                return;
            }

            int count = Integer.parseInt(args[0]);

            if (count == 0) {
                receivedIds.add(jid);
                if (listener != null) listener.onGclsReceived(jid, null);
            } else {
                for (int i = 0; i < count; i++) {
                    int idx = 1 + i;
                    if (idx < args.length) {
                        ConversationEntry entry = ConversationEntry.parse(args[idx]);
                        if (entry != null) {
                            entry.getPeer();
                            int unread = entry.getUnread();
                            long lastReadTsDebug = entry.getLastReadTs();
                            long lmsDebug = entry.getLastModifiedTs();

                            String canonicalJid = Jid.fromUsername(entry.getPeer()).toString();
                            long mutationTs = entry.getLastMutationTs();
                            if (mutationTs > 0) {
                                long localTs = ChatDatabase.getLastSyncTimestamp(canonicalJid);
                                if (mutationTs > localTs) {
                                    ChatDatabase.deleteChatData(canonicalJid);
                                    ChatTask model = ChatModel.getInstance().getChatModel(canonicalJid);
                                    if (model != null) model.invalidate();
                                }
                            }

                            ChatDatabase.upsertConversationMeta(
                                    entry.getPeer(),
                                    entry.getLastActivity(),
                                    entry.isOutgoing(),
                                    entry.getKind(),
                                    entry.getPreview(),
                                    entry.isArchived(),
                                    entry.getUnread(),
                                    entry.getFloor(),
                                    entry.isPinned(),
                                    entry.getPinTs(),
                                    entry.getLastReadTs(),
                                    entry.getLastModifiedTs(),
                                    entry.getLastMutationTs()
                            );

                            String cjid = Jid.fromUsername(entry.getPeer()).toString();
                            unreadCounts.put(cjid, entry.getUnread());
                            timestamps.put(cjid, entry.getLastMsgId());
                            receivedIds.add(entry.getPeer());
                            if (i == 0 && listener != null) {
                                listener.onGclsReceived(entry.getPeer(), entry);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (listener != null) listener.onGclsFailed("Parse error: " + e.getMessage());
        }
    }

    private void removeStaleChats(java.util.Set<String> peerJids) {
        if (peerJids.isEmpty()) return;

        List<ChatItem> chats = ChatList.getInstance().getSortedChats();
        for (ChatItem chat : chats) {
            if (chat instanceof PrivateChatEntry) {
                String jid = chat.getChatId();
                if (!peerJids.contains(jid)) {
                    ChatList.getInstance().removeChat(jid);
                    Jid j = Jid.parse(jid);
                    if (j != null) ChatDatabase.deleteConversationMeta(j.getLocalPart());
                }
            }
        }
        peerJids.size();
    }

    /** Run {@code r} now if the cache is ready, otherwise queue it. */
    public void whenReady(Runnable r) {
        if (ready) r.run();
        else pending.add(r);
    }

    /** Forget the GCL cache token so the next fetch is sent without one. */
    public void clearToken() {
        AppPrefs.removePref("gcl_cache_token");
    }

    /** Wipe all in-memory + persisted state. */
    public void reset() {
        loading = false;
        ready = false;
        pending.clear();
        receivedIds.clear();
        unreadCounts.clear();
        timestamps.clear();
        AppPrefs.removePref("gcl_cache_token");
        ThreadUtils.runOffMainThread(ChatDatabase::deleteConversationMetas);
    }

    public static void drainPending(ChatCacheManager e) { e.runPending(); }

    public static void setReady(ChatCacheManager e, boolean v) { e.ready = v; }

    public static void setLoading(ChatCacheManager e, boolean v) { e.loading = v; }

    public static void onDeleteResponse(ChatCacheManager e, String name, String[] body, DeleteChatListener l) { e.handleDeleteResponse(name, body, l); }

    public static void onGclResponse(ChatCacheManager e, String[] body) { e.handleGclResponse(body); }

    public static void onGclsResponse(ChatCacheManager e, String jid, String[] body, GclsListener l) { e.handleGclsResponse(jid, body, l); }

    private void runPending() {
        ArrayList<Runnable> snapshot;
        synchronized (pending) {
            snapshot = new ArrayList<>(pending);
            pending.clear();
        }
        if (!snapshot.isEmpty()) {
            snapshot.size();
            for (Runnable r : snapshot) r.run();
        }
    }

    public interface DeleteChatListener {
        void onDeleteChatSuccess();
        void onDeleteChatFailed(String error);
    }

    public void deleteChat(String username, DeleteChatListener listener) {
        CommandQueue.getInstance().createDefaultRequest()
                .setCommandName("DC")
                .addArg("DCR")
                .setPrefixed(true)
                .setRequiredState(ConnectionManager.LoginState.LOGGED_IN)
                .addStringArg(username)
                .setTimeoutMillis(10000L)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public boolean onResponse(String command, String[] args) {
                        onDeleteResponse(ChatCacheManager.this, username, args, listener);
                        return true;
                    }

                    @Override
                    public void onRequestFailed(RequestException exception) {
                        super.onRequestFailed(exception);
                        exception.getMessage();
                        if (listener != null) listener.onDeleteChatFailed(exception.getMessage());
                    }
                })
                .send();
    }

    public long getTimestamp(String contactJid) {
        Long ts = timestamps.get(contactJid);
        return ts != null ? ts : 0;
    }

    public int getUnreadCount(String contactJid) {
        Integer count = unreadCounts.get(contactJid);
        return count != null ? count : 0;
    }

    public boolean hasReceived(String jid) {
        return receivedIds.contains(jid);
    }

    public boolean isReady() {
        return ready;
    }

    public boolean containsChat(String jid) {
        return unreadCounts.containsKey(jid);
    }

    public void refresh() {
        fetchChatList();
    }

    /** Send a GCL request, with the stored cache token if there is one. */
    public void fetchChatList() {
        if (loading) return;
        loading = true;

        String token = AppPrefs.getStringPref("gcl_cache_token", "");
        Request request = CommandQueue.getInstance().createDefaultRequest()
                .setCommandName("GCL")
                .addArg("GCLR")
                .setPrefixed(true)
                .setRequiredState(ConnectionManager.LoginState.LOGGED_IN)
                .setTimeoutMillis(15000L);
        if (!token.isEmpty()) {
            request.addStringArg(token);
        }

        request.setListener(new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String command, String[] args) {
                (args != null ? args.length : "null").toString();
                onGclResponse(ChatCacheManager.this, args);
                setLoading(ChatCacheManager.this, false);
                setReady(ChatCacheManager.this, true);
                drainPending(ChatCacheManager.this);
                return true;
            }

            @Override
            public void onRequestFailed(RequestException exception) {
                super.onRequestFailed(exception);
                setLoading(ChatCacheManager.this, false);
                setReady(ChatCacheManager.this, true);
                drainPending(ChatCacheManager.this);
                exception.getMessage();
            }
        });

        request.send();
    }

    /** Send a GCLS request for a single chat. */
    public void fetchChat(String jid, GclsListener listener) {
        long startTime = android.os.SystemClock.uptimeMillis();
        Request request = CommandQueue.getInstance().createDefaultRequest()
                .setCommandName("GCLS")
                .addArg("GCLSR")
                .setPrefixed(true)
                .setRequiredState(ConnectionManager.LoginState.LOGGED_IN)
                .addStringArg(jid)
                .setTimeoutMillis(15000L);

        request.setListener(new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String command, String[] args) {
                long elapsed = android.os.SystemClock.uptimeMillis() - startTime;
                (args != null ? args.length : "null").toString();
                onGclsResponse(ChatCacheManager.this, jid, args, listener);
                return true;
            }

            @Override
            public void onRequestFailed(RequestException exception) {
                super.onRequestFailed(exception);
                long elapsed = android.os.SystemClock.uptimeMillis() - startTime;
                exception.getMessage();
                exception.getMessage();
                if (listener != null) listener.onGclsFailed(exception.getMessage());
            }
        });

        request.send();
    }
}
