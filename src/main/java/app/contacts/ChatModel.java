package app.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;
import android.widget.EditText;

import androidx.core.util.Pair;

import app.auth.ConnectionManager;
import app.chat.ChatCacheManager;
import chat.ChatSubscriptions;
import app.chat.MessageState;
import app.command.CommandDispatcher;
import app.command.PrioritizedTask;
import app.command.ServerCommands;
import app.command.ServerRequests;
import app.content.ContentChangeEvent;
import app.content.ContentChangeListener;
import app.events.UploadListener;
import account.AccountManager;
import app.contacts.ContactUpdates.UpdateType;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.Jid;
import app.db.MediaFiles;
import app.db.PushMessageCache;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.image2.ImageUtils;
import app.items.ChatItem;

import im.twogo.godroid.GoApp;

import utils.file.FileHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * The private chats' model. It keeps, per chat (the peer's Jid as string), the unread count and
 * whether the peer is typing, gives the chat list each chat's preview and notification state from
 * the stored conversation data, and tells its listeners when a chat changes. It stores the
 * messages the server delivers (text, image, video, GIF, voice note, share and update) and the
 * server's reports on sent messages, sends read receipts, downloads media into its files and
 * keeps the drafts and the chat that is open.
 */
public class ChatModel {
    /**
     * The kind of a private chat message, by content and direction. UPDATE is a contact update
     * (profile picture, status ...) shown in the chat.
     */
    public enum MessageType {
        CHAT_SENT, CHAT_RECEIVED, GIF_SENT, GIF_RECEIVED, IMAGE_SENT, IMAGE_RECEIVED, VIDEO_SENT, VIDEO_RECEIVED,
        SELFIE_VIDEO_SENT, SELFIE_VIDEO_RECEIVED, VOICE_NOTE_SENT, VOICE_NOTE_RECEIVED, SHARE_SENT, SHARE_RECEIVED, UPDATE
    }

    private static final ChatModel INSTANCE = new ChatModel();

    private final Object lock = new Object();
    /** Held from taking a chat's pushed lines out of the cache to storing the last of them. */
    private final Object pendingLock = new Object();
    private final Map<String, Integer> unreadCounts = new HashMap<>();
    /** The last line received or sent in each chat while the app runs, newer than what the chat list (GCL) stored. */
    private final Map<String, ChatPreview> lastLines = new HashMap<>();
    private final Set<String> typing = new HashSet<>();
    private final List<ContentChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ChatTask> chats = new HashMap<>();
    private final Map<String, Integer> shareProgress = new HashMap<>();
    private final Map<Long, Integer> voiceNotePositions = new HashMap<>();
    private final Map<String, BlockingQueue<String>> shareDownloads = new HashMap<>();
    private final LruCache<Long, Bitmap> thumbnails = new LruCache<>(32);
    private String activeChatId;

    /**
     * A message id range that arrives (M2GIRR) sends the messages that waited for an id, on a
     * background thread: the range's owner is locked while it tells its listener, and a send under
     * way holds this model while it asks that owner for ids.
     */
    private ChatModel() {
        IdleTimer.getInstance().setListener(() -> ThreadUtils.runInBackground(this::sendPendingMessages));
    }

    public static ChatModel getInstance() {
        return INSTANCE;
    }

    public void addChangeListener(ContentChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeListener(ContentChangeListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ContentChangeEvent<String> event) {
        for (ContentChangeListener listener : listeners) {
            listener.onContentChanged(event);
        }
    }

    /** The stored conversation data of a chat is kept under the peer's username. */
    private static String peerOf(String chatId) {
        Jid jid = Jid.parseOrNull(chatId);
        return jid != null ? jid.getLocalPart() : chatId;
    }

    /**
     * The chat list's preview of a chat: the last line received or sent while the app runs, else the
     * stored last message and its time, whichever is newer; null when the chat has neither.
     */
    public ChatPreview getChatSummary(String chatId) {
        ChatPreview received;
        synchronized (lock) {
            received = lastLines.get(chatId);
        }
        Cursor cursor = ChatDatabase.getConversationMeta(peerOf(chatId));
        if (cursor == null) {
            return received;
        }
        try {
            if (!cursor.moveToFirst()) {
                return received;
            }
            String preview = cursor.getString(cursor.getColumnIndexOrThrow("preview"));
            long lastActivity = cursor.getLong(cursor.getColumnIndexOrThrow("lastActivityTimestamp"));
            return received != null && received.getTime() >= lastActivity ? received : ChatPreview.create(preview, lastActivity, null);
        } finally {
            cursor.close();
        }
    }

    /** The stored unread count of a chat, 0 when it has no stored conversation. */
    public int getUnreadCountFromDb(String chatId) {
        Cursor cursor = ChatDatabase.getConversationMeta(peerOf(chatId));
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow("unreadCount")) : 0;
        } finally {
            cursor.close();
        }
    }

    public int getUnreadCount(String chatId) {
        synchronized (lock) {
            Integer count = unreadCounts.get(chatId);
            return count != null ? count : 0;
        }
    }

    public void setUnreadCount(String chatId, int count) {
        synchronized (lock) {
            if (count > 0) {
                unreadCounts.put(chatId, count);
            } else {
                unreadCounts.remove(chatId);
            }
        }
        notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.NOTIFICATION_PRIVATE));
    }

    /**
     * Holds the chat's model (its latest messages, see {@link #getChatModel}) and loads its unread
     * count into memory unless it is already there.
     */
    public void ensureChatModel(String chatId) {
        synchronized (lock) {
            if (!chats.containsKey(chatId)) {
                chats.put(chatId, new ChatTask(chatId));
            }
            if (unreadCounts.containsKey(chatId)) {
                return;
            }
        }
        int count = getUnreadCountFromDb(chatId);
        if (count > 0) {
            synchronized (lock) {
                unreadCounts.put(chatId, count);
            }
        }
    }

    /** A chat is flagged unread while it has unread messages in memory or in the stored data. */
    public EmptyChatState getNotificationState(String chatId) {
        boolean unread = getUnreadCount(chatId) > 0;
        if (!unread && ViewUtils.hasLength(chatId)) {
            unread = getUnreadCountFromDb(chatId) > 0;
        }
        return new EmptyChatState(unread, false, false, null);
    }

    /** The peers of the stored conversations that have unread messages, each with its state. */
    public static List<Pair<Jid, EmptyChatState>> loadUnreadChatStates() {
        List<Pair<Jid, EmptyChatState>> result = new ArrayList<>();
        Cursor cursor = ChatDatabase.getAllConversationMetas();
        if (cursor == null) {
            return result;
        }
        try {
            int peerColumn = cursor.getColumnIndexOrThrow("peerUsername");
            int unreadColumn = cursor.getColumnIndexOrThrow("hasUnread");
            while (cursor.moveToNext()) {
                if (cursor.getInt(unreadColumn) != 0) {
                    result.add(Pair.create(Jid.fromUsername(cursor.getString(peerColumn)), new EmptyChatState(true, false, false, null)));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public boolean isTyping(Jid peer) {
        synchronized (lock) {
            return typing.contains(peer.toString());
        }
    }

    /** Records whether peer is typing (MTS / MTC) and tells the listeners when that changes. */
    public void setTyping(Jid peer, boolean isTyping) {
        boolean changed;
        synchronized (lock) {
            changed = isTyping ? typing.add(peer.toString()) : typing.remove(peer.toString());
        }
        if (changed) {
            notifyListeners(new ContentChangeEvent<>(peer.toString(),
                    isTyping ? ContentChangeEvent.Type.TYPING_START : ContentChangeEvent.Type.TYPING_STOP));
        }
    }

    /**
     * A private message (M2) from peer: stored unread unless it is already stored, acknowledged to
     * the server (M2R, SUCCESS or SAVING_FAILED_RETRY when storing failed), counted as unread and
     * announced to the listeners. replyToMessageId is 0 for none.
     */
    public void receiveMessage(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp, String text,
                               long replyToMessageId, boolean forwarded, Runnable onStored) {
        String chatId = peer.toString();
        if (!ChatDatabase.hasMessageFrom(messageId, peer)) {
            long rowId = ChatDatabase.insertTextMessage(messageId, chatId, peer, text, timestamp,
                    MessageState.ChatItemListener.INCOMING_UNREAD, false, replyToMessageId, false, 0L, forwarded);
            if (rowId < 0) {
                ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SAVING_FAILED_RETRY, null, null);
                return;
            }
            onReceived(chatId, null, text);
        }
        ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SUCCESS, null, null);
        if (onStored != null) {
            onStored.run();
        }
    }

    /**
     * A message in the legacy form (M jid text), which carries no server id: it is stored unread,
     * counted and announced like any received message.
     */
    public void receiveChatMessage(String userId, String group, String message, long receivedAt,
                                   boolean showOnLockScreen, Runnable onStored) {
        Jid peer = Jid.parse(userId);
        String chatId = peer.toString();
        long rowId = ChatDatabase.insertTextMessage(0L, chatId, peer, message, receivedAt,
                MessageState.ChatItemListener.INCOMING_UNREAD, false, 0L, false, 0L, false);
        if (rowId < 0) {
            return;
        }
        onReceived(chatId, null, message);
        if (onStored != null) {
            onStored.run();
        }
    }

    /** The peer received our message messageId (M2DE); the stored message shows it delivered. */
    public void onMessageDelivered(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp) {
        if (ChatDatabase.markMessageDelivered(peer.toString(), AccountManager.getLocalUserId(), messageId)) {
            onChatChanged(peer.toString());
        }
        ServerRequests.sendMessageDeliveryResult(mode, messageId, ServerRequests.SaveResult.SUCCESS, null, null);
    }

    /** The peer read our message messageId (M2RE); the stored message shows it read. */
    public void onMessageRead(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp) {
        if (ChatDatabase.markMessageRead(peer.toString(), AccountManager.getLocalUserId(), messageId, true)) {
            onChatChanged(peer.toString());
        }
        ServerRequests.sendMessageReadResult(mode, messageId, ServerRequests.SaveResult.SUCCESS, null, null);
    }


    /**
     * A received message was stored: it is the chat's last line, and it counts as unread and is
     * notified unless its chat is open.
     */
    private void onReceived(String chatId, ChatShareItem.ShareType type, CharSequence line) {
        // A share without a caption shows and notifies the word for its kind ("Photo", "Voice note").
        String text = ViewUtils.hasLength(line) ? line.toString() : kindWord(type);
        synchronized (lock) {
            lastLines.put(chatId, ChatPreview.create(text, System.currentTimeMillis(), MessageState.ChatItemListener.INCOMING_UNREAD));
        }
        if (!isChatActive(chatId)) {
            setUnreadCount(chatId, getUnreadCount(chatId) + 1);
            if (type == null) {
                NotificationHelper.getInstance().notifyIncrementedAsync(GoApp.getInstance(), chatId, line, null);
            } else {
                NotificationHelper.getInstance().notifyTypedIncrementedAsync(GoApp.getInstance(), chatId, type, text, null);
            }
        }
        onChatChanged(chatId);
    }

    /** The word for a share's kind, as a notification's title names it ("" for none). */
    private static String kindWord(ChatShareItem.ShareType type) {
        return type == null ? "" : NotificationHelper.shareTitle(GoApp.getInstance(), type);
    }

    /** The chat's stored messages changed: its held model reads them again and listeners hear of it. */
    private void onChatChanged(String chatId) {
        ChatTask task = getChatModel(chatId);
        if (task != null) {
            task.reset();
        }
        notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.MESSAGE_PRIVATE));
    }

    /** The held model of a chat, or null when the chat is not in use (see {@link #ensureChatModel}). */
    public ChatTask getChatModel(String chatId) {
        synchronized (lock) {
            return chats.get(chatId);
        }
    }

    /** The chat shown on screen: its messages count as read as they arrive. */
    public void attachActiveChat(String chatId) {
        synchronized (lock) {
            activeChatId = chatId;
        }
    }

    /** No chat is shown on screen any more. */
    public void detachActiveChat() {
        synchronized (lock) {
            activeChatId = null;
        }
    }

    public boolean isChatActive(String chatId) {
        synchronized (lock) {
            return chatId != null && chatId.equals(activeChatId);
        }
    }

    public boolean isConnected() {
        return ConnectionManager.getInstance().isConnected();
    }

    /**
     * The chat was read elsewhere (the conversation list says so): its notification is cleared and
     * it holds no unread count and no typing peer any more.
     */
    public void deleteChat(String chatId) {
        synchronized (lock) {
            unreadCounts.remove(chatId);
            typing.remove(chatId);
        }
        NotificationHelper.getInstance().clearUnreadCount(chatId);
    }

    /** Reads the unread counts of all stored conversations into memory. */
    public void loadChatsFromDb() {
        Map<String, Integer> counts = new HashMap<>();
        Cursor cursor = ChatDatabase.getAllConversationMetas();
        if (cursor != null) {
            try {
                int peerColumn = cursor.getColumnIndexOrThrow("peerUsername");
                int countColumn = cursor.getColumnIndexOrThrow("unreadCount");
                while (cursor.moveToNext()) {
                    if (cursor.getInt(countColumn) > 0) {
                        counts.put(Jid.fromUsername(cursor.getString(peerColumn)).toString(), cursor.getInt(countColumn));
                    }
                }
            } finally {
                cursor.close();
            }
        }
        synchronized (lock) {
            unreadCounts.clear();
            unreadCounts.putAll(counts);
        }
    }

    /** Tells the listeners of every chat with unread messages, so lists and tabs show them. */
    public void loadChatSummaries() {
        List<String> unread;
        synchronized (lock) {
            unread = new ArrayList<>(unreadCounts.keySet());
        }
        for (String chatId : unread) {
            notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.NOTIFICATION_PRIVATE));
        }
    }

    /** The server asks the client to fetch its conversation list when a session starts (SCP 1). */
    public void syncOnStart() {
        ChatCacheManager.getInstance().fetchChatList();
    }

    // ---- Drafts (kept with the stored conversation, under the peer's username) ----

    public void saveDraft(String chatId, EditText input) {
        String text = input.getText() != null ? input.getText().toString() : null;
        ChatDatabase.saveDraft(peerOf(chatId), ViewUtils.isBlank(text) ? null : text);
    }

    public void restoreDraft(String chatId, EditText input) {
        String draft = ChatDatabase.getDraft(peerOf(chatId));
        if (ViewUtils.hasLength(draft)) {
            input.setText(draft);
            input.setSelection(draft.length());
        }
    }

    public void removeDraft(String chatId) {
        ChatDatabase.saveDraft(peerOf(chatId), null);
    }

    /** Sets (or, with null, clears) the picture shown behind the chats. */
    public void setStorageRoot(FileHandle background) {
        ChatDatabase.setChatBackground(background);
    }

    // ---- Reports on sent messages and read receipts ----

    /**
     * The server's report on a message we sent (M2R): on success the stored message shows it sent
     * and takes the server's id (delivery and read reports name it); a message the server will not
     * take shows the error.
     */
    public void onSendReport(ServerRequests.ShareMode mode, Jid peer, long localId, ServerCommands.MessageSendResult result,
                             long serverId) {
        Jid localUser = AccountManager.getLocalUserId();
        String chatId = peer.toString();
        if (localUser == null) {
            return;
        }
        if (result == ServerCommands.MessageSendResult.SUCCESS) {
            ChatDatabase.markMessageSent(chatId, localUser, localId, System.currentTimeMillis());
            if (serverId > 0 && serverId != localId) {
                long rowId = findSentRow(chatId, localUser, localId);
                if (rowId > 0) {
                    ChatDatabase.setMessageId(rowId, serverId);
                }
            }
        } else {
            ChatDatabase.updateSenderMessageState(localUser, chatId, localId, MessageState.ChatItemListener.OUTGOING_ERROR,
                    false);
        }
        onChatChanged(chatId);
    }

    /** The _id of our message with the given id among the chat's latest messages, or -1. */
    private static long findSentRow(String chatId, Jid sender, long messageId) {
        Cursor cursor = ChatDatabase.getMessageCursor(chatId, ChatTask.MESSAGE_LIMIT);
        if (cursor == null) {
            return -1;
        }
        try {
            while (cursor.moveToNext()) {
                if (ChatDatabase.getLongColumn(cursor, "messageId", 0L) == messageId
                        && sender.toString().equalsIgnoreCase(ChatDatabase.getStringColumn(cursor, "senderId", ""))) {
                    return ChatDatabase.getLongColumn(cursor, "_id", -1L);
                }
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    /**
     * The server's answer to our read receipt (M2RER): a receipt it could not take for now is sent
     * again.
     */
    public void onDeliveryReport(ServerRequests.ShareMode mode, Jid peer, long messageId, ServerCommands.MessageSendResult result,
                                 long serverId) {
        if (result == ServerCommands.MessageSendResult.MSG_FAILED_RETRY) {
            ServerRequests.sendMessageResend(mode, peer, messageId, null, null);
        }
    }

    /**
     * The server's read report on one of our messages (MMD): its delivery and read times; the
     * stored message shows the furthest state reached.
     */
    public void onReadReport(long messageId, ServerCommands.ContactRetrievalResult result, Jid peer, long deliveredAt,
                             long readAt, long timestamp) {
        Jid localUser = AccountManager.getLocalUserId();
        if (result != ServerCommands.ContactRetrievalResult.SUCCESS || localUser == null) {
            return;
        }
        boolean changed = readAt > 0
                ? ChatDatabase.markMessageRead(peer.toString(), localUser, messageId, true)
                : deliveredAt > 0 && ChatDatabase.markMessageDelivered(peer.toString(), localUser, messageId);
        if (changed) {
            onChatChanged(peer.toString());
        }
    }

    /** Tells the peer that we read its message (M2RE). */
    public void queueReadReceipt(Jid peer, long messageId) {
        if (messageId > 0) {
            ServerRequests.sendMessageResend(ServerRequests.ShareMode.DEFAULT, peer, messageId, null, null);
        }
    }

    /** Tells the server that we read the messages with these ids (MDR). */
    public void sendReadReceipts(List<Long> messageIds) {
        if (!messageIds.isEmpty()) {
            ServerRequests.sendMessageDeleteRequest(ServerRequests.ShareMode.DEFAULT, messageIds, null, null);
        }
    }

    /** A received message (a voice note once played) is read: it is stored read and the peer told. */
    public void markMessageRead(String chatId, Jid sender, long messageId) {
        if (ChatDatabase.markMessageRead(chatId, sender, messageId, false)) {
            onChatChanged(chatId);
        }
        queueReadReceipt(sender, messageId);
    }

    // ---- Received messages ----

    /** The peer changed something of its own (or the server sends a notice): shown in the chat. */
    public void receiveChatUpdate(Jid peer, UpdateType type, String detail, long timestamp) {
        String chatId = peer.toString();
        UpdateMessage update = new UpdateMessage(chatId, peer, type, detail,
                timestamp > 0 ? timestamp : System.currentTimeMillis(), MessageState.ChatItemListener.INCOMING_UNREAD);
        if (ChatDatabase.insertUpdateMessage(update)) {
            onChatChanged(chatId);
        }
    }

    /**
     * An image from peer (M2I): stored unread with its file ids, its thumbnail (sent inline as
     * Base64) kept, and acknowledged (M2R). The image itself is downloaded when shown.
     */
    public void receiveImage(Jid peer, long messageId, long timestamp, String hash, long fileMetadataId, long fileSize,
                             int width, int height, String thumbnailHash, long thumbnailFileMetadataId, long replyToMessageId,
                             String caption, boolean forwarded, String thumbnailBase64, Runnable onStored) {
        String chatId = peer.toString();
        if (!ChatDatabase.hasMessageFrom(messageId, peer)) {
            long rowId = ChatDatabase.insertReceivedImageMessage(messageId, chatId, peer, timestamp,
                    MessageState.ChatItemListener.INCOMING_UNREAD, false, hash, fileMetadataId, fileSize, width, height,
                    thumbnailFileMetadataId, thumbnailHash, replyToMessageId, false, 0L, caption, forwarded);
            if (!acknowledge(peer, messageId, rowId)) {
                return;
            }
            saveBase64Media(String.valueOf(thumbnailFileMetadataId), thumbnailBase64, "M2I", messageId);
            onReceived(chatId, ChatShareItem.ShareType.IMAGE, caption);
        } else {
            acknowledge(peer, messageId, 1L);
        }
        if (onStored != null) {
            onStored.run();
        }
    }

    /** A video from peer (M2VD), stored and acknowledged like an image. */
    public void receiveVideo(Jid peer, long messageId, long timestamp, String hash, long fileMetadataId, long fileSize,
                             long duration, int width, int height, String thumbnailHash, long thumbnailFileMetadataId,
                             boolean selfie, long replyToMessageId, String caption, boolean forwarded, String thumbnailBase64,
                             Runnable onStored) {
        String chatId = peer.toString();
        if (!ChatDatabase.hasMessageFrom(messageId, peer)) {
            long rowId = ChatDatabase.insertReceivedVideoMessage(messageId, chatId, peer, timestamp,
                    MessageState.ChatItemListener.INCOMING_UNREAD, false, hash, fileMetadataId, fileSize, duration, width,
                    height, thumbnailFileMetadataId, thumbnailHash, selfie, replyToMessageId, false, 0L, caption, forwarded);
            if (!acknowledge(peer, messageId, rowId)) {
                return;
            }
            saveBase64Media(String.valueOf(thumbnailFileMetadataId), thumbnailBase64, "M2VD", messageId);
            onReceived(chatId, ChatShareItem.ShareType.VIDEO, caption);
        } else {
            acknowledge(peer, messageId, 1L);
        }
        if (onStored != null) {
            onStored.run();
        }
    }

    /** A GIF from peer (M2G): its provider and id are stored; acknowledged like a text. */
    public void receiveGif(Jid peer, long messageId, long timestamp, int sourceType, String sourceId, long replyToMessageId,
                           boolean forwarded, Runnable onStored) {
        String chatId = peer.toString();
        if (!ChatDatabase.hasMessageFrom(messageId, peer)) {
            long rowId = ChatDatabase.insertReceivedGifMessage(messageId, chatId, peer, timestamp,
                    MessageState.ChatItemListener.INCOMING_UNREAD, false, sourceType, sourceId, replyToMessageId, false, 0L,
                    forwarded);
            if (!acknowledge(peer, messageId, rowId)) {
                return;
            }
            onReceived(chatId, null, "GIF");
        } else {
            acknowledge(peer, messageId, 1L);
        }
        if (onStored != null) {
            onStored.run();
        }
    }

    /**
     * Stores the messages that pushes brought from this chat's peer and {@link PushMessageCache}
     * kept (the cache lets them go), each unread unless it is stored already. A call waits for one
     * under way, so a load that finds the cache emptied reads the chat with the lines stored.
     */
    public void loadPendingMessages(String chatId) {
        synchronized (pendingLock) {
            MessageState.ChatItemListener state = MessageState.ChatItemListener.INCOMING_UNREAD;
            for (PushMessageCache.CachedMessage m : PushMessageCache.loadPendingMessages(GoApp.getInstance(), chatId)) {
                Jid sender = Jid.parse(m.sender);
                if (ChatDatabase.hasMessageFrom(m.id, sender)) {
                    continue;
                }
                if (m.type == 14) {
                    ChatDatabase.insertImageMessage(m.id, chatId, sender, m.timestamp, state, false, m.hash, m.fmId, 0L,
                            m.width, m.height, m.thumbFmId, m.thumbHash, m.replyTo, m.caption, m.forwarded);
                    saveBase64Media(String.valueOf(m.thumbFmId), m.thumbB64, "PUSH", m.id);
                } else if (m.type == 15) {
                    ChatDatabase.insertVideoMessage(m.id, chatId, sender, m.timestamp, state, false, m.hash, m.fmId, 0L,
                            m.duration, m.width, m.height, m.thumbFmId, m.thumbHash, m.selfie, m.replyTo, m.caption, m.forwarded);
                    saveBase64Media(String.valueOf(m.thumbFmId), m.thumbB64, "PUSH", m.id);
                } else if (m.type == 16) {
                    ChatDatabase.insertGifMessage(m.id, chatId, sender, m.timestamp, state, false, m.gifSrcType, m.gifSrcId,
                            m.replyTo, m.forwarded);
                } else {
                    ChatDatabase.insertTextMessage(m.id, chatId, sender, m.body, m.timestamp, state, false, m.replyTo,
                            false, 0L, m.forwarded);
                }
            }
        }
    }

    /**
     * A voice note from peer (M2V): stored unseen with its share (file id, key, size and length),
     * which is downloaded when played; acknowledged (M2R).
     */
    public void receiveVoiceNoteMessage(ServerRequests.ShareMode mode, Jid peer, long messageId, long timestamp, String fileId,
                                        String hash, long length, long size, long replyToMessageId, boolean forwarded,
                                        Runnable onStored) {
        String chatId = peer.toString();
        boolean stored = ChatDatabase.hasMessageFrom(messageId, peer);
        if (!stored) {
            long rowId = ChatDatabase.insertVoiceNoteMessage(messageId, chatId, peer, timestamp,
                    MessageState.ChatItemListener.INCOMING_VN_UNSEEN, voiceNoteShareId(peer, messageId), parseId(fileId), hash,
                    size, length, false, replyToMessageId, false, 0L, forwarded);
            if (rowId < 0) {
                ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SAVING_FAILED_RETRY, null, null);
                return;
            }
            onReceived(chatId, ChatShareItem.ShareType.VOICE_NOTE, null);
        }
        ServerRequests.sendMessageRequest(mode, peer, messageId, ServerRequests.SaveResult.SUCCESS, null, null);
        if (onStored != null) {
            onStored.run();
        }
    }

    /** The share id under which a received voice note's file is kept. */
    private static String voiceNoteShareId(Jid peer, long messageId) {
        return peer.getLocalPart() + "_" + messageId;
    }

    private static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Acknowledges a received message (M2R): stored (rowId >= 0) or to be sent again. */
    private static boolean acknowledge(Jid peer, long messageId, long rowId) {
        ServerRequests.sendMessageRequest(ServerRequests.ShareMode.DEFAULT, peer, messageId,
                rowId < 0 ? ServerRequests.SaveResult.SAVING_FAILED_RETRY : ServerRequests.SaveResult.SUCCESS, null, null);
        return rowId >= 0;
    }

    /**
     * A share offered by peer (SUE: the share's type code, its id, the peer, its detail and file
     * name): stored as a new offer.
     */
    public void receiveShare(String typeCode, String shareId, Jid peer, String detail, String fileName, Runnable onStored) {
        ChatShareItem.ShareType type;
        try {
            type = ChatShareItem.ShareType.fromCode(typeCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        String chatId = peer.toString();
        if (ChatDatabase.hasShareFromSender(peer, shareId)) {
            return;
        }
        ChatShareItem share = new ChatShareItem(chatId, shareId, peer, 0L, type, detail, fileName, null, null,
                ChatShareItem.ShareState.NEW_OFFER, MessageType.SHARE_RECEIVED, MessageState.ChatItemListener.INCOMING_UNREAD);
        if (ChatDatabase.insertShareMessage(share)) {
            onReceived(chatId, type, fileName);
            if (onStored != null) {
                onStored.run();
            }
        }
    }

    // ---- Shares and media files ----

    /** A share changed state (offered, downloading, sent ...); its progress is kept in memory. */
    public void updateShareState(String shareId, ChatShareItem.ShareState state, int progress) {
        ChatDatabase.setShareState(shareId, state);
        synchronized (lock) {
            shareProgress.put(shareId, progress);
        }
        ChatSubscriptions.publish(shareId, state, progress);
        String chatId = ChatDatabase.getChatIdForShare(shareId);
        if (chatId != null) {
            onChatChanged(chatId);
        }
    }

    /** How far the share's transfer has come, in percent. */
    public int getShareProgress(String shareId) {
        synchronized (lock) {
            Integer progress = shareProgress.get(shareId);
            return progress != null ? progress : 0;
        }
    }

    /**
     * A part (FLP, Base64) of a share the server sends: the parts go in order to the share's
     * download, which writes them to its file and reports its state.
     */
    public void saveMediaRecord(String shareId, int partCount, int partIndex, String data) {
        BlockingQueue<String> queue;
        boolean start = false;
        synchronized (lock) {
            queue = shareDownloads.get(shareId);
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
                shareDownloads.put(shareId, queue);
                start = true;
            }
            if (partIndex >= partCount - 1) {
                shareDownloads.remove(shareId);
            }
        }
        if (start) {
            new MediaFiles.MediaDownloadTask(GoApp.getInstance().getContentResolver(), queue, shareId, partCount).start();
        }
        queue.add(data);
    }

    /** A share's file was written: the share keeps it. */
    public void onDownloadComplete(String shareId, String fileName, FileHandle media) {
        ChatDatabase.updateShareFile(shareId, fileName, media);
        String chatId = ChatDatabase.getChatIdForShare(shareId);
        if (chatId != null) {
            onChatChanged(chatId);
        }
    }

    /** A share's thumbnail was made from its file. */
    public void updateMessageFile(String shareId, String thumbnailName) {
        ChatDatabase.setShareThumbnail(shareId, thumbnailName);
        String chatId = ChatDatabase.getChatIdForShare(shareId);
        if (chatId != null) {
            onChatChanged(chatId);
        }
    }

    /**
     * Downloads a voice note's file from the server (VD): fileId and key as received; the share
     * holds the file once it is complete.
     */
    public void downloadShare(Jid peer, String fileId, String key, String shareId) {
        File target = mediaFile(parseId(fileId), "m4a");
        target.getParentFile().mkdirs();
        updateShareState(shareId, ChatShareItem.ShareState.DOWNLOADING, 0);
        MediaSessionManager.getInstance().startWith(new FileDownloadTask(resolver(), fileId, key,
                new FileHandle(target.getAbsolutePath()), 0) {
            @Override
            public void onDownloadFailed(String id, String url, int error) {
                updateShareState(shareId, ChatShareItem.ShareState.DOWNLOAD_FAILED, 0);
            }

            @Override
            public void onDownloadComplete(String id, String url, FileHandle downloaded) {
                ChatModel.this.onDownloadComplete(shareId, target.getName(), downloaded);
                updateShareState(shareId, ChatShareItem.ShareState.DOWNLOADED, 100);
            }

            @Override
            public void onDownloadProgress(String id, int progress, int total) {
                updateShareState(shareId, ChatShareItem.ShareState.DOWNLOADING, total > 0 ? (int) (100L * progress / total) : 0);
            }
        }, peer);
    }

    /**
     * Downloads a message's image or video (IG2) into {@link #mediaFile}; the chat is told, and
     * onDone (if any) given the file, when it is complete.
     */
    public void downloadMedia(String chatId, long fileId, String key, String extension, Consumer<File> onDone) {
        File target = mediaFile(fileId, extension);
        download(chatId, String.valueOf(fileId), key, target, 1, onDone);
    }

    /** Downloads a message's thumbnail (IG2) into {@link #thumbFile}. */
    public void downloadThumbnail(String chatId, String thumbnailFileId, String key) {
        download(chatId, thumbnailFileId, key, thumbFile(parseId(thumbnailFileId)), 0, null);
    }

    private void download(String chatId, String fileName, String key, File target, int mode, Consumer<File> onDone) {
        if (MediaSessionManager.getInstance().isActive(fileName, mode)) {
            return;
        }
        target.getParentFile().mkdirs();
        MediaSessionManager.getInstance().enqueue(new FileDownloadTask(resolver(), fileName, key,
                new FileHandle(target.getAbsolutePath()), 0) {
            @Override
            public void onDownloadFailed(String id, String url, int error) {
                target.delete();
            }

            @Override
            public void onDownloadComplete(String id, String url, FileHandle downloaded) {
                synchronized (lock) {
                    thumbnails.remove(parseId(id));
                }
                if (onDone != null) {
                    onDone.accept(target);
                }
                onChatChanged(chatId);
            }

            @Override
            public void onDownloadProgress(String id, int progress, int total) {
            }
        }, mode, ImageUtils.getThumbnailQuality());
    }

    private static ContentResolver resolver() {
        return GoApp.getInstance().getContentResolver();
    }

    /** Where a message's media file (image "jpg", video "mp4" ...) is kept. */
    public static File mediaFile(long fileId, String extension) {
        return new File(new File(GoApp.getInstance().getFilesDir(), "media"), fileId + "." + extension);
    }

    /** Where a message's thumbnail is kept. */
    public static File thumbFile(long fileId) {
        return new File(new File(GoApp.getInstance().getFilesDir(), "media"), fileId + "_thumb.jpg");
    }

    /** The thumbnail with this file id, read from its file once and then held; null while missing. */
    public Bitmap getCachedBitmap(long thumbnailFileId) {
        synchronized (lock) {
            Bitmap bitmap = thumbnails.get(thumbnailFileId);
            if (bitmap != null) {
                return bitmap;
            }
        }
        File file = thumbFile(thumbnailFileId);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap != null) {
            synchronized (lock) {
                thumbnails.put(thumbnailFileId, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * A thumbnail that came inline as Base64 (with a message or its history) is written to
     * {@link #thumbFile}; an empty or malformed one is dropped.
     */
    public void saveBase64Media(String thumbnailFileId, String base64, String source, long messageId) {
        long fileId = parseId(thumbnailFileId);
        if (fileId <= 0 || !ViewUtils.hasLength(base64)) {
            return;
        }
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return;
        }
        File file = thumbFile(fileId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            file.delete();
        }
    }

    public boolean shouldAutoDownloadShares() {
        return autoDownload("auto_download_shares");
    }

    public boolean shouldAutoDownloadVideo(long fileSize) {
        return autoDownload("auto_download_videos");
    }

    /** Whether the user lets this kind of file download by itself on the network now in use. */
    private static boolean autoDownload(String prefix) {
        return ConnectionManager.isWifiNetwork() ? AppPrefs.getBooleanPref(prefix + "_wifi", false)
                : ConnectionManager.isMobileNetwork() && AppPrefs.getBooleanPref(prefix + "_mobile", false);
    }

    // ---- Voice note playback ----

    /** Where playback of a voice note stands (ms); the note's row shows it. */
    public void updateChatStatus(long messageId, int positionMs) {
        synchronized (lock) {
            voiceNotePositions.put(messageId, positionMs);
        }
        String chatId = ChatDatabase.getChatIdForMessage(messageId);
        if (chatId != null) {
            notifyListeners(new ContentChangeEvent<>(chatId, ContentChangeEvent.Type.MESSAGE_PRIVATE));
        }
    }

    /** Playback of the voice note stopped: its row starts from the beginning again. */
    public void onReadSynced(long messageId) {
        updateChatStatus(messageId, 0);
    }

    public int getVoiceNotePosition(long messageId) {
        synchronized (lock) {
            Integer position = voiceNotePositions.get(messageId);
            return position != null ? position : 0;
        }
    }

    // ---- Edits and deletions the server reports ----

    /** The sender edited its message (ME); the stored text changes. */
    public void editMessageLocal(long messageId, String sender, String text, long timestamp) {
        String chatId = ChatDatabase.getChatIdForMessage(messageId);
        if (chatId != null && ChatDatabase.editMessage(chatId, messageId, text, timestamp)) {
            onChatChanged(chatId);
        }
    }

    /** The sender deleted its message for everyone (MDA); it is removed from the chat. */
    public void deleteMessage(long messageId, String value) {
        String chatId = ChatDatabase.getChatIdForMessage(messageId);
        if (chatId != null && ChatDatabase.deleteMessage(chatId, messageId)) {
            onChatChanged(chatId);
        }
    }

    // ---- Sending ----

    /**
     * Sends an image the server already holds (one being forwarded) to a contact as M2I, in the
     * form the contact receives it, and stores it as sent. Runs off the main thread.
     */
    public void sendImageShare(String recipientJid, String hash, long fileMetadataId, long fileSize, int width, int height,
                               long thumbnailFileMetadataId, String thumbnailHash, long replyToMessageId, String caption,
                               boolean forwarded) {
        Jid localUser = AccountManager.getLocalUserId();
        Jid peer = Jid.parse(recipientJid);
        long localId = IdleTimer.getInstance().getTimeLeft();
        if (localUser == null || localId <= 0) {
            return;
        }
        String chatId = peer.toString();
        long rowId = ChatDatabase.insertImageMessage(localId, chatId, localUser, System.currentTimeMillis(),
                MessageState.ChatItemListener.OUTGOING_UNSENT, true, hash, fileMetadataId, fileSize, width, height,
                thumbnailFileMetadataId, thumbnailHash, replyToMessageId, caption, forwarded);
        if (rowId < 0) {
            return;
        }
        ChatDatabase.saveActiveChat(chatId);
        CommandDispatcher.sendWithCallbacks(null,
                () -> {
                    ChatDatabase.updateMessageState(rowId, chatId, MessageState.ChatItemListener.OUTGOING_ERROR, false);
                    onChatChanged(chatId);
                },
                ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.LOW_PRIORITY, "M2I",
                String.valueOf(ServerRequests.ShareMode.DEFAULT.code), peer.getLocalPart(), String.valueOf(localId), hash,
                String.valueOf(fileMetadataId), String.valueOf(fileSize), String.valueOf(width), String.valueOf(height),
                thumbnailHash, String.valueOf(thumbnailFileMetadataId), String.valueOf(replyToMessageId),
                caption != null ? caption : "", forwarded ? "1" : "0");
        onChatChanged(chatId);
    }

    /**
     * Sends (M2) each stored text message of ours that has no id yet, under the next ids of the
     * message id range, and notes the attempt on the unsent messages. While the range gives no id a
     * new range has been asked for (M2GIR), and its arrival calls this again.
     */
    public synchronized void sendPendingMessages() {
        Cursor cursor = ChatDatabase.getPendingMessagesCursor();
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                MessageState parsed = messageFromCursor(cursor);
                if (!(parsed instanceof PrivateChatMessage) || parsed.getMessageType() != MessageType.CHAT_SENT
                        || parsed.getState() != MessageState.ChatItemListener.OUTGOING_UNSENT
                        || ((PrivateChatMessage) parsed).getMessageId() != 0) {
                    continue;
                }
                PrivateChatMessage message = (PrivateChatMessage) parsed;
                long localId = IdleTimer.getInstance().getTimeLeft();
                if (localId <= 0) {
                    break;
                }
                String chatId = message.getChatId();
                long rowId = message.getRowId();
                ChatDatabase.setMessageId(rowId, localId);
                ServerRequests.sendMessageWithFlag(ServerRequests.ShareMode.DEFAULT, Jid.parse(chatId), localId,
                        message.getText(), message.getReplyToMessageId(), message.isForwarded(), null, () -> {
                            ChatDatabase.updateMessageState(rowId, chatId, MessageState.ChatItemListener.OUTGOING_ERROR, false);
                            onChatChanged(chatId);
                        });
                synchronized (lock) {
                    lastLines.put(chatId, ChatPreview.create(message.getText(), System.currentTimeMillis(),
                            MessageState.ChatItemListener.OUTGOING_SENT));
                }
                onChatChanged(chatId);
            }
        } finally {
            cursor.close();
        }
        ChatDatabase.markSentMessagesUpdated();
    }

    /**
     * Sends a recorded voice note to peer: stored as sending, with its share, under the next id of
     * the message id range, and uploaded (VOICE_NOTE_FRIEND_TO_FRIEND); once the server holds the
     * file the share is complete and the note goes out (M2V), the server's report (M2VR) marking
     * it sent. While no id is at hand (one is then asked for), the note takes its id when the
     * upload completes. Runs off the main thread.
     */
    public boolean sendVoiceNote(Jid peer, FileHandle file, long durationMillis) {
        Jid localUser = AccountManager.getLocalUserId();
        if (localUser == null) {
            return false;
        }
        long localId = IdleTimer.getInstance().getTimeLeft();
        String chatId = peer.toString();
        String shareId = voiceNoteShareId(localUser, System.currentTimeMillis());
        VoiceNoteMessage note = new VoiceNoteMessage(chatId, shareId, localUser, System.currentTimeMillis(),
                file.lengthJvm(resolver()).blockingGet(), file.nameJvm(resolver()).blockingGet(), file,
                ChatShareItem.ShareState.SENDING, MessageType.VOICE_NOTE_SENT, MessageState.ChatItemListener.OUTGOING_UNSENT,
                durationMillis);
        long rowId = ChatDatabase.saveVoiceNoteMessage(localId, note, true);
        if (rowId < 0) {
            return false;
        }
        ChatDatabase.saveActiveChat(chatId);
        Runnable failed = () -> {
            ChatDatabase.setShareState(shareId, ChatShareItem.ShareState.SEND_FAILED);
            ChatDatabase.updateMessageState(rowId, chatId, MessageState.ChatItemListener.OUTGOING_ERROR, false);
            onChatChanged(chatId);
        };
        UploadManager.getInstance().upload(file, ServerRequests.UploadType.VOICE_NOTE_FRIEND_TO_FRIEND, new UploadListener() {
            @Override
            public void onUploadStarted() {
            }

            @Override
            public void onUploadStartError(int error) {
                failed.run();
            }

            @Override
            public void onUploadError(int error) {
                failed.run();
            }

            @Override
            public void onFileError(int error) {
                failed.run();
            }

            @Override
            public void onUploadProgressChanged(int progress) {
                updateShareState(shareId, ChatShareItem.ShareState.SENDING, progress);
            }

            @Override
            public void onUploadComplete(String fileId, String hash, long fileSize) {
                ChatDatabase.completeShareUpload(shareId, fileId, hash);
                long messageId = localId > 0 ? localId : IdleTimer.getInstance().getTimeLeft();
                if (messageId <= 0) {
                    failed.run();
                    return;
                }
                if (messageId != localId) {
                    ChatDatabase.setMessageId(rowId, messageId);
                }
                ServerRequests.sendMessageWithMetadata(ServerRequests.ShareMode.DEFAULT, peer, messageId, fileId, hash,
                        durationMillis, fileSize, false, null, failed);
                onChatChanged(chatId);
            }
        });
        onChatChanged(chatId);
        return true;
    }

    // ---- Messages a push announced ----

    /**
     * A push says the server holds a message for us that the connection has not brought yet: it
     * is notified unless its chat is open.
     */
    public void notifyMessageSaved(ServerRequests.ShareMode mode, Jid sender, Jid receiver, long messageId, String rawText,
                                   String message, String notificationTapId) {
        String chatId = sender.toString();
        if (!isChatActive(chatId) && !ChatDatabase.hasMessageFrom(messageId, sender)) {
            NotificationHelper.getInstance().notifyIncrementedAsync(GoApp.getInstance(), chatId,
                    ViewUtils.hasLength(message) ? message : rawText, notificationTapId);
        }
    }

    /** A push announces a voice note: it is notified unless its chat is open. */
    public void receiveVoiceNote(Jid sender, long messageId, String fileId, String hash, long fileSize, long length,
                                 String notificationTapId) {
        String chatId = sender.toString();
        if (!isChatActive(chatId) && !ChatDatabase.hasMessageFrom(messageId, sender)) {
            NotificationHelper.getInstance().notifyTypedIncrementedAsync(GoApp.getInstance(), chatId,
                    ChatShareItem.ShareType.VOICE_NOTE, kindWord(ChatShareItem.ShareType.VOICE_NOTE), notificationTapId);
        }
    }

    // ---- Stored messages ----

    /**
     * The row of a stored message, from a cursor over the Message table (joined with Share for
     * shares and voice notes), or null for a row of unknown type or state.
     */
    public static MessageState messageFromCursor(Cursor c) {
        MessageType type;
        MessageState.ChatItemListener state;
        try {
            type = MessageType.valueOf(ChatDatabase.getStringColumn(c, "msgType", ""));
            state = MessageState.ChatItemListener.valueOf(ChatDatabase.getStringColumn(c, "msgState", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
        long rowId = ChatDatabase.getLongColumn(c, "_id", -1L);
        String chatId = ChatDatabase.getStringColumn(c, "chatId", null);
        Jid sender = Jid.parseOrNull(ChatDatabase.getStringColumn(c, "senderId", null));
        long timestamp = ChatDatabase.getLongColumn(c, "timestamp", 0L);
        long messageId = ChatDatabase.getLongColumn(c, "messageId", 0L);
        long replyTo = ChatDatabase.getLongColumn(c, "replyToMessageId", 0L);
        boolean forwarded = ChatDatabase.getBooleanColumn(c, "isForwarded", false);
        boolean edited = ChatDatabase.getBooleanColumn(c, "isEdited", false);
        long editTimestamp = ChatDatabase.getLongColumn(c, "editTimestamp", 0L);
        String text = ChatDatabase.getStringColumn(c, "messageText", null);
        String hash = ChatDatabase.getStringColumn(c, "hash", null);
        long fileId = ChatDatabase.getLongColumn(c, "fileMetadataId", 0L);
        long fileSize = ChatDatabase.getLongColumn(c, "fileSizeBytes", 0L);
        int width = ChatDatabase.getIntColumn(c, "mediaWidth", 0);
        int height = ChatDatabase.getIntColumn(c, "mediaHeight", 0);
        long thumbId = ChatDatabase.getLongColumn(c, "thumbnailFileMetadataId", 0L);
        String thumbHash = ChatDatabase.getStringColumn(c, "thumbnailHash", null);
        switch (type) {
            case CHAT_SENT:
            case CHAT_RECEIVED: {
                PrivateChatMessage message = new PrivateChatMessage(rowId, chatId, sender, text, timestamp, type, state, messageId);
                message.setQuoteId(replyTo);
                message.setForwarded(forwarded);
                String url = ChatDatabase.getStringColumn(c, "linkPreviewUrl", null);
                if (url != null) {
                    message.setLinkPreview(new LinkPreview(url, ChatDatabase.getStringColumn(c, "linkPreviewTitle", null),
                            ChatDatabase.getStringColumn(c, "linkPreviewDescription", null),
                            ChatDatabase.getStringColumn(c, "linkPreviewSiteName", null),
                            ChatDatabase.getStringColumn(c, "linkPreviewImageUrl", null)));
                }
                return message;
            }
            case IMAGE_SENT:
            case IMAGE_RECEIVED: {
                ChatImageItem image = new ChatImageItem(chatId, sender, timestamp, type, state, hash, fileId, fileSize, width,
                        height, thumbId, thumbHash);
                image.setRowId(rowId);
                image.setMessageId(messageId);
                image.setCaption(text);
                image.setQuotedId(replyTo);
                image.setForwarded(forwarded);
                image.setEdited(edited);
                image.setEditTime(editTimestamp);
                image.setLocalPath(ChatDatabase.getStringColumn(c, "localThumbnailPath", null));
                return image;
            }
            case VIDEO_SENT:
            case VIDEO_RECEIVED:
            case SELFIE_VIDEO_SENT:
            case SELFIE_VIDEO_RECEIVED: {
                ChatVideoItem video = new ChatVideoItem(chatId, sender, timestamp, type, state, hash, fileId, fileSize,
                        ChatDatabase.getLongColumn(c, "mediaDuration", 0L), width, height, thumbId, thumbHash,
                        ChatDatabase.getBooleanColumn(c, "isSelfieVideo", false));
                video.setRowId(rowId);
                video.setMessageId(messageId);
                video.setCaption(text);
                video.setQuotedMessageId(replyTo);
                video.setForwarded(forwarded);
                video.setEdited(edited);
                video.setEditTime(editTimestamp);
                video.setLocalPath(ChatDatabase.getStringColumn(c, "localThumbnailPath", null));
                return video;
            }
            case GIF_SENT:
            case GIF_RECEIVED: {
                GifMessageItem gif = new GifMessageItem(chatId, sender, timestamp, type, state,
                        ChatDatabase.getIntColumn(c, "gifSourceType", 0), ChatDatabase.getStringColumn(c, "gifSourceId", null));
                gif.setRowId(rowId);
                gif.setMessageId(messageId);
                gif.setQuotedId(replyTo);
                gif.setForwarded(forwarded);
                return gif;
            }
            case VOICE_NOTE_SENT:
            case VOICE_NOTE_RECEIVED: {
                String shareId = ChatDatabase.getStringColumn(c, "shareId", null);
                VoiceNoteMessage note = new VoiceNoteMessage(rowId, chatId, shareId, sender, timestamp,
                        parseId(ChatDatabase.getStringColumn(c, "detail", "0")),
                        ChatDatabase.getStringColumn(c, "filename", null),
                        ChatDatabase.getBackgroundFileHandle(c, "filePath", "fileHandle"), shareState(c), type, state,
                        ChatDatabase.getLongColumn(c, "length", 0L), messageId,
                        ChatDatabase.getStringColumn(c, "fileId", null), hash);
                note.setQuotedMessageId(replyTo);
                note.setForwarded(forwarded);
                note.setPositionMs(getInstance().getVoiceNotePosition(messageId));
                return note;
            }
            case SHARE_SENT:
            case SHARE_RECEIVED: {
                ChatShareItem.ShareType shareType;
                try {
                    shareType = ChatShareItem.ShareType.fromCode(ChatDatabase.getStringColumn(c, "shareType", ""));
                } catch (IllegalArgumentException e) {
                    return null;
                }
                String shareId = ChatDatabase.getStringColumn(c, "shareId", null);
                ChatShareItem share = new ChatShareItem(chatId, shareId, sender, timestamp, shareType,
                        ChatDatabase.getStringColumn(c, "detail", null), ChatDatabase.getStringColumn(c, "filename", null),
                        ChatDatabase.getBackgroundFileHandle(c, "filePath", "fileHandle"),
                        ChatDatabase.getStringColumn(c, "thumbFilename", null), shareState(c), type, state);
                share.setRowId(rowId);
                share.setStateAndProgress(share.getShareState(), getInstance().getShareProgress(shareId));
                return share;
            }
            case UPDATE: {
                UpdateType updateType;
                try {
                    updateType = UpdateType.valueOf(ChatDatabase.getStringColumn(c, "updateType", ""));
                } catch (IllegalArgumentException e) {
                    return null;
                }
                return new UpdateMessage(chatId, sender, updateType, ChatDatabase.getStringColumn(c, "updateDetail", null),
                        timestamp, state);
            }
            default:
                return null;
        }
    }

    private static ChatShareItem.ShareState shareState(Cursor c) {
        try {
            return ChatShareItem.ShareState.valueOf(ChatDatabase.getStringColumn(c, "shareState", ""));
        } catch (IllegalArgumentException e) {
            return ChatShareItem.ShareState.NEW_OFFER;
        }
    }
}
