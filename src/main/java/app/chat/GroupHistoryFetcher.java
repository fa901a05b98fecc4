/*
 * Fetches a group chat's history from the server and merges it into the local message database.
 * fetchHistory and fetchHistorySince build a GCH/GCHR request through requestHistory. The reply
 * goes to parseResponse, which may re-request from the server's cursor through requestHistoryRetry
 * while pages come back empty. Otherwise it hands the parsed events to storeHistory, then to
 * markOwnMessages and updateLastIncomingRead, and finally reports to the HistoryCallback. The
 * class keeps no mutable fields, so the single shared instance carries no state between fetches.
 */
package app.chat;

import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.Request;
import app.command.RequestException;
import app.contacts.ChatModel;
import app.db.ChatDatabase;
import app.db.Jid;

import android.os.SystemClock;

import app.chat.MessageState;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;

public final class GroupHistoryFetcher {
    private static final GroupHistoryFetcher instance = new GroupHistoryFetcher();

    /**
     * Each path through parseResponse ends in one of these two calls or in a retry that ends in
     * one; a null callback simply gets no report.
     */
    public interface HistoryCallback {
        void onHistoryFetchFailed(String error);

        /**
         * insertedCount counts only new rows; existing messages that were updated, and own
         * messages that only got an id attached, are not counted. floor and nextCursor are passed
         * through exactly as the server sent them.
         */
        void onHistoryFetched(int insertedCount, boolean hasMore, long floor, long nextCursor);
    }

    private GroupHistoryFetcher() {
    }

    /**
     * Sends chatId, the resolved end timestamp and the page size as string arguments with a 15
     * second timeout, only while logged in. A reply enters parseResponse with attempt 0 through
     * handleResponse.
     */
    private void requestHistory(final String chatId, long endTs, int count, final HistoryCallback callback) {
        final long resolvedTs = resolveTimestamp(endTs);
        final long startTime = SystemClock.uptimeMillis();
        CommandQueue.getInstance().createDefaultRequest().setCommandName("GCH").addArg("GCHR").setPrefixed(true).setRequiredState(ConnectionManager.LoginState.LOGGED_IN).addStringArg(chatId).addStringArg(String.valueOf(resolvedTs)).addStringArg(String.valueOf(count)).setTimeoutMillis(15000L).setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(RequestException e) {
                super.onRequestFailed(e);
                long elapsed = SystemClock.uptimeMillis() - startTime;
                e.getMessage();
                e.getMessage();
                HistoryCallback historyCallback = callback;
                if (historyCallback != null) {
                    historyCallback.onHistoryFetchFailed(e.getMessage());
                }
            }

            @Override
            public boolean onResponse(String response, String[] args) {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                if (args != null) {
                    Integer.valueOf(args.length);
                }
                GroupHistoryFetcher.this.handleResponse(chatId, args, callback);
                return true;
            }
        }).send();
    }

    /**
     * Same request as requestHistory, but the reply goes to parseResponse with the given attempt
     * number, which is how the empty-page retry chain is bounded.
     */
    private void requestHistoryRetry(final String chatId, long endTs, int count, final HistoryCallback callback, final int attempt) {
        long resolvedTs = resolveTimestamp(endTs);
        CommandQueue.getInstance().createDefaultRequest().setCommandName("GCH").addArg("GCHR").setPrefixed(true).setRequiredState(ConnectionManager.LoginState.LOGGED_IN).addStringArg(chatId).addStringArg(String.valueOf(resolvedTs)).addStringArg(String.valueOf(count)).setTimeoutMillis(15000L).setListener(new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String response, String[] args) {
                GroupHistoryFetcher.this.parseResponse(chatId, args, callback, attempt);
                return true;
            }

            @Override
            public void onRequestFailed(RequestException e) {
                super.onRequestFailed(e);
                e.getMessage();
                HistoryCallback historyCallback = callback;
                if (historyCallback != null) {
                    historyCallback.onHistoryFetchFailed(e.getMessage());
                }
            }
        }).send();
    }

    public static GroupHistoryFetcher getInstance() {
        return instance;
    }

    /**
     * Returns 0 without touching the database when there is no local user id. Events by the local
     * user are stored under the user's own jid; all other events are stored under the group jid,
     * not under the member who sent them. The existence check, edit, hash and insert calls all key
     * on the event's sender value as the message id.
     */
    private int storeHistory(String chatId, List<HistoryEvent> events) {
        MessageState.ChatItemListener state;
        Jid myJid = AccountManager.getLocalUserId();
        if (myJid == null) {
            return 0;
        }
        String myLocalPart = myJid.getLocalPart();
        Jid groupJid = Jid.fromUsername(chatId);
        String chatKey = groupJid.toString();
        long lastRead = ChatDatabase.getLastReadTimestamp(chatKey);
        int inserted = 0;
        for (HistoryEvent e : events) {
            boolean isFromMe = e.getFromJid().equalsIgnoreCase(myLocalPart);
            Jid senderJid = isFromMe ? myJid : groupJid;
            boolean exists = ChatDatabase.hasMessageFrom(e.getSender(), senderJid);
            if (!exists) {
                e.getSender();
                senderJid.toString();
                e.getType();
                e.getText();
            }
            if (exists) {
                // A message that already exists is only updated: flagged events rewrite its text
                // and sort key, and system events with a media URL set its hash. Every existing
                // message then gets the event's timestamp.
                if (e.isFlagged()) {
                    ChatDatabase.editMessage(chatKey, e.getSender(), e.getText(), e.getSortKey());
                    e.getSender();
                }
                if (e.isSystemEvent() && e.getMediaUrl() != null && !e.getMediaUrl().isEmpty()) {
                    ChatDatabase.setMessageHash(chatKey, e.getSender(), e.getMediaUrl());
                }
                ChatDatabase.updateMessageTimestamp(chatKey, e.getSender(), senderJid, e.getTimestamp());
                if (!e.isFlagged() && !e.isSystemEvent()) {
                    e.getSender();
                }
            } else {
                // Own messages already stored locally only get their server id attached
                if (isFromMe) {
                    // For own messages not yet known by id, this tries to match a locally stored
                    // copy and attach the server id instead of inserting a duplicate. Missed-call
                    // events with a positive receivedAt match a file message by that time.
                    if (e.isMissedCall() && e.getReceivedAt() > 0) {
                        if (ChatDatabase.hasFileMessage(chatKey, e.getReceivedAt())) {
                            ChatDatabase.setMessageIdForFile(chatKey, e.getReceivedAt(), e.getSender());
                            e.getReceivedAt();
                            continue;
                        }
                    } else {
                        // Deleted events with a positive server time match a file message by that
                        // time. Other events only match when isReaction is set and the payload is
                        // non-empty, in which case the match is a gif message with that payload.
                        if (!e.isDeleted() || e.getServerTime() <= 0) {
                            if (e.isReaction()) {
                                if (e.getPayload() != null && !e.getPayload().isEmpty()) {
                                    if (ChatDatabase.hasGifInChat(chatKey, e.getPayload())) {
                                        ChatDatabase.updateGifMessageId(chatKey, e.getPayload(), e.getSender());
                                        e.getPayload();
                                        continue;
                                    }
                                }
                            }
                        } else if (ChatDatabase.hasFileMessage(chatKey, e.getServerTime())) {
                            ChatDatabase.setMessageIdForFile(chatKey, e.getServerTime(), e.getSender());
                            e.getServerTime();
                            continue;
                        }
                    }
                }
                // Incoming events are unread only when a read mark exists and the event is newer.
                // For example, with lastRead 1000 an event at 1500 is unread and one at 900 is
                // read; with lastRead 0 every incoming event is stored as read.
                if (isFromMe) {
                    state = MessageState.ChatItemListener.OUTGOING_SENT;
                } else if (lastRead > 0 && e.getTimestamp() > lastRead) {
                    state = MessageState.ChatItemListener.INCOMING_UNREAD;
                } else {
                    state = MessageState.ChatItemListener.INCOMING_READ;
                }
                // The type checks run in this order and the first true one decides how the event
                // is stored. An event matching none of them is skipped. A row id of zero or less
                // counts as not inserted.
                if (e.isTextMessage()) {
                    long rowId = ChatDatabase.insertTextMessage(e.getSender(), chatKey, senderJid, e.getText(), e.getTimestamp(), state, isFromMe, e.getEdited(), e.isFlagged(), e.getSortKey(), e.isPinned());
                    if (rowId <= 0) {
                        continue;
                    }
                    inserted++;
                } else if (e.isSystemEvent()) {
                    // The hash is derived from the sender value, so sender 42 gives "gch_vn_42".
                    String msgHash = "gch_vn_" + e.getSender();
                    long rowId2 = ChatDatabase.insertVoiceNoteMessage(e.getSender(), chatKey, senderJid, e.getTimestamp(), state, msgHash, e.getDeliveredAt(), e.getMediaUrl(), e.getReadAt(), e.getExpiresAt(), isFromMe, e.getEdited(), e.isFlagged(), e.getSortKey(), e.isPinned());
                    if (rowId2 <= 0) {
                        continue;
                    }
                    inserted++;
                } else if (e.isReaction()) {
                    long rowId3 = ChatDatabase.insertReceivedGifMessage(e.getSender(), chatKey, senderJid, e.getTimestamp(), state, isFromMe, e.getKind(), e.getPayload(), e.getEdited(), e.isFlagged(), e.getSortKey(), e.isPinned());
                    if (rowId3 <= 0) {
                        continue;
                    }
                    inserted++;
                } else if (e.isMissedCall()) {
                    // Both sizes are narrowed to int. An empty text is stored as a null caption
                    // rather than an empty string.
                    long rowId4 = ChatDatabase.insertReceivedImageMessage(e.getSender(), chatKey, senderJid, e.getTimestamp(), state, isFromMe, e.getMediaUrl(), e.getReceivedAt(), e.getSeenAt(), (int) e.getAttachmentSize(), (int) e.getSize(), e.getLabel(), e.getTitle(), e.getEdited(), e.isFlagged(), e.getSortKey(), e.getText().isEmpty() ? null : e.getText(), e.isPinned());
                    if (rowId4 <= 0) {
                        continue;
                    } else {
                        inserted++;
                        // Inline media only arrives through the ref field and is saved after the
                        // row exists, tagged with the label and the sender value.
                        if (e.getRef() != null) {
                            ChatModel.getInstance().saveBase64Media(String.valueOf(e.getLabel()), e.getRef(), "GCHR_IMAGE", e.getSender());
                        }
                    }
                } else if (e.isDeleted()) {
                    long rowId5 = ChatDatabase.insertReceivedVideoMessage(e.getSender(), chatKey, senderJid, e.getTimestamp(), state, isFromMe, e.getMediaUrl(), e.getServerTime(), e.getSeenTime(), e.getExpiresAt(), (int) e.getAttachmentSize(), (int) e.getSize(), e.getLabel(), e.getTitle(), e.isEdited(), e.getEdited(), e.isFlagged(), e.getSortKey(), e.getText().isEmpty() ? null : e.getText(), e.isPinned());
                    if (rowId5 <= 0) {
                        continue;
                    }
                    inserted++;
                    if (e.getRef() != null) {
                        ChatModel.getInstance().saveBase64Media(String.valueOf(e.getLabel()), e.getRef(), "GCHR_VIDEO", e.getSender());
                    }
                } else {
                    e.getType();
                    e.getSender();
                }
            }
        }
        events.size();
        return inserted;
    }

    /**
     * Long.MAX_VALUE, which fetchHistory passes, and any non-positive value both mean "up to now".
     * For example, a reference of 0 becomes the current time.
     */
    private long resolveTimestamp(long requested) {
        if (requested == Long.MAX_VALUE || requested <= 0) {
            return System.currentTimeMillis();
        }
        return requested;
    }

    private void handleResponse(String chatId, String[] args, HistoryCallback callback) {
        parseResponse(chatId, args, callback, 0);
    }

    // Response layout: hasMore flag, floor, next cursor, event count, the events, then optionally "RS" and its payload
    private void parseResponse(String chatId, String[] args, HistoryCallback callback, int attempt) {
        // Four header fields are required before any event: the hasMore flag, floor, next cursor
        // and event count.
        if (args == null || args.length < 4) {
            if (callback != null) {
                callback.onHistoryFetchFailed("Invalid GCHR response");
            }
            return;
        }
        try {
            boolean hasMore = Integer.parseInt(args[0]) == 1;
            long floor = Long.parseLong(args[1]);
            long nextCursor = Long.parseLong(args[2]);
            int count = Integer.parseInt(args[3]);
            // A count of -1 is the server's error signal and ends the fetch before the floor is
            // applied.
            if (count == -1) {
                if (callback != null) {
                    callback.onHistoryFetchFailed("Server returned error");
                }
                return;
            }
            // Only a positive floor is applied: the chat's messages before it are deleted. A zero
            // or negative floor leaves them.
            if (floor > 0) {
                ChatDatabase.deleteMessagesBefore(Jid.fromUsername(chatId).toString(), floor);
            }
            // A page that is empty but claims more history triggers a re-request from nextCursor
            // for 30 items. The retries run as attempts 1 to 10; when attempt reaches 10, the
            // fetch reports zero inserted with the server's hasMore and cursor so the caller can
            // continue paging itself.
            if (hasMore && count == 0 && nextCursor > 0) {
                if (attempt < 10) {
                    requestHistoryRetry(chatId, nextCursor, 30, callback, attempt + 1);
                    return;
                }
                if (callback != null) {
                    callback.onHistoryFetched(0, hasMore, floor, nextCursor);
                }
                return;
            }
            List<HistoryEvent> events = new ArrayList<>();
            // Events sit at args[4] through args[count+3]. A reply shorter than count is read only
            // as far as it goes, and events that fail to parse are dropped, so the list can be
            // shorter than count.
            for (int i = 0; i < count; i++) {
                int index = i + 4;
                if (index >= args.length) {
                    break;
                }
                HistoryEvent event = HistoryEvent.parse(args[index]);
                if (event != null) {
                    events.add(event);
                }
            }
            events.size();
            // The optional marker is located from the declared count, not from the number of
            // parsed events. For example, with count 2 the events are at 4 and 5, "RS" is at 6 and
            // its payload at 7.
            int markerIndex = count + 4;
            if (markerIndex < args.length && "RS".equals(args[markerIndex])) {
                int payloadIndex = count + 5;
                if (payloadIndex < args.length) {
                    GroupStateStore.getInstance().update(chatId, args[payloadIndex]);
                }
            }
            SystemClock.uptimeMillis();
            // Events are stored before receipts are sent and before the callback fires, so a
            // callback that reads the database already sees the new rows.
            int inserted = storeHistory(chatId, events);
            SystemClock.uptimeMillis();
            events.size();
            markOwnMessages(chatId, events);
            updateLastIncomingRead(chatId, events);
            if (callback != null) {
                callback.onHistoryFetched(inserted, hasMore, floor, nextCursor);
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onHistoryFetchFailed("Parse error: " + e.getMessage());
            }
        }
    }

    /**
     * Gathers the sender value of every event sent by the local user, matched case-insensitively,
     * and passes them to sendReadReceipts in one call. Nothing is sent when there are none or when
     * there is no local user.
     */
    private void markOwnMessages(String chatId, List<HistoryEvent> events) {
        Jid myJid = AccountManager.getLocalUserId();
        if (myJid == null) {
            return;
        }
        String myLocal = myJid.getLocalPart();
        List<Long> readIds = new ArrayList<>();
        for (HistoryEvent e : events) {
            if (e.getFromJid().equalsIgnoreCase(myLocal)) {
                readIds.add(Long.valueOf(e.getSender()));
            }
        }
        if (!readIds.isEmpty()) {
            readIds.size();
            ChatModel.getInstance().sendReadReceipts(readIds);
        }
    }

    /**
     * Picks the incoming event with the greatest timestamp; because the comparison is strict, the
     * first of equal timestamps wins, and events with timestamp 0 or less never qualify. That
     * event's sender value is queued as a read receipt for the group jid; if none qualifies,
     * nothing is queued.
     */
    private void updateLastIncomingRead(String chatId, List<HistoryEvent> events) {
        Jid myJid = AccountManager.getLocalUserId();
        if (myJid == null) {
            return;
        }
        String myLocal = myJid.getLocalPart();
        long maxTs = 0;
        long latestId = 0;
        for (HistoryEvent e : events) {
            if (!e.getFromJid().equalsIgnoreCase(myLocal) && e.getTimestamp() > maxTs) {
                maxTs = e.getTimestamp();
                latestId = e.getSender();
            }
        }
        if (latestId > 0) {
            Jid groupJid = Jid.fromUsername(chatId);
            ChatModel.getInstance().queueReadReceipt(groupJid, latestId);
        }
    }

    /**
     * Requests the newest page, ending now, with the caller's limit.
     */
    public void fetchHistory(String chatId, int limit, HistoryCallback callback) {
        requestHistory(chatId, Long.MAX_VALUE, limit, callback);
    }

    /**
     * Requests a page of 30 ending at referenceTs; a reference of 0 or less behaves like
     * fetchHistory.
     */
    public void fetchHistorySince(String chatId, long referenceTs, HistoryCallback callback) {
        requestHistory(chatId, referenceTs, 30, callback);
    }
}
