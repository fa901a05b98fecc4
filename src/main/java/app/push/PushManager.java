/*
 * Connects the push provider to server requests and turns incoming push data maps into
 * notifications and cached chat messages. A single instance owns a FirebasePushManager built from
 * the application context. setPushEnabled, disablePush and isEnabled keep the "push_enabled"
 * preference and report status to the server. fetchToken blocks on the provider's token stream and
 * registers the result through sendToken. onMessageReceived first checks that the push is
 * addressed to the local account, then dispatches on the trimmed "type" value to a rewards
 * summary, a room notification, an announcement, or a branch keyed on the sender. That sender
 * branch parses numeric fields with -1 or 0 defaults before caching or notifying.
 */
package app.push;

import android.database.Cursor;

import account.AccountManager;

import app.command.ServerRequests;

import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.NotificationHelper;

import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.PushMessageCache;
import app.db.ThreadUtils;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.util.List;
import java.util.Map;

import rewards.AmountPair;

import app.chat.room.RoomPath;

import withdrawal.ListParser;
import rewards.WithdrawalInfo;

public final class PushManager {
    /**
     * Built when the class initialises, which also builds provider from GoApp's application
     * context at that moment.
     */
    public static final PushManager instance = new PushManager();

    /**
     * The provider's constructor subscribes its token stream right away, so the
     * stored-or-requested token lookup starts as soon as PushManager is first loaded.
     */
    public final BasePushManager provider = new FirebasePushManager(GoApp.getInstance().getApplicationContext());

    public static PushManager getInstance() {
        return instance;
    }

    /**
     * Returns fallback for null, empty or non-numeric text. For example "42" gives 42, while "4x"
     * or "99999999999" (beyond int range, so parseInt throws) gives fallback.
     */
    public static int parseIntOr(String s, int fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Same rules as parseIntOr, applied to long. For example "-7" gives -7 and "" gives fallback.
     */
    public static long parseLongOr(String s, long fallback) {
        if (s == null || s.isEmpty()) return fallback;
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void setPushEnabled(boolean enabled) {
        // Without provider support it reports false to the server and leaves the preference
        // untouched, whatever enabled is.
        if (!provider.isSupported()) {
            ServerRequests.sendPingStatus(false);
            return;
        }
        
        // Status true is sent before the enabled branch, so it goes out even when push is being
        // turned off.
        ServerRequests.sendPingStatus(true);
        // enabled=false stores false and tells the server, as disablePush does; enabled=true sets
        // the preference to true and fetches a token.
        if (!enabled) {
            disablePush();
            return;
        }
        
        AppPrefs.setBooleanPref("push_enabled", true);
        ServerRequests.sendPendingRequest();
        // fetchToken blocks until the token stream yields a value, so it is moved off the main
        // thread.
        ThreadUtils.runOffMainThread(this::fetchToken);
    }
    
    public void disablePush() {
        // Writes false directly, without the isSupported check that setPushEnabled makes.
        AppPrefs.setBooleanPref("push_enabled", false);
        ServerRequests.sendPendingCount();
    }

    public boolean isAvailable() {
        return provider.isSupported();
    }

    public String getUnavailableReason() {
        return provider.getUnavailableMessage();
    }

    public boolean isEnabled() {
        if (!isAvailable()) return false;
        // A preference that was never written counts as enabled, but only once the provider is
        // supported.
        return AppPrefs.getBooleanPref("push_enabled", true);
    }

    public final void fetchToken() {
        try {
            // blockingFirst returns the replayed or next token. A provider error, or completion
            // with no token, comes out as a RuntimeException and is caught below.
            String token = (String) provider.tokenSingle().blockingFirst();
            sendToken(token);
        }
        catch (RuntimeException exception) {
            // The original exception is kept as the cause beneath a fixed message.
            Throwable throwable = new Throwable("Error listening for push token!", exception);
            throwable.setStackTrace(Thread.currentThread().getStackTrace());
            logging.ErrorLogger.report(throwable);
        }
    }

    public void saveToken(String token) {
        // The token goes into the provider's preference and its token stream.
        provider.saveToken(token);
    }

    public void onMessageReceived(Map<String, String> data) {
        // This "id" value is the push's own id, passed to every notification. The chat database id
        // is read later from the "messageId" key.
        String messageId = data.get("id");
        
        String receiverJidStr = data.get("receiverJid");
        // Pushes with no receiver are dropped before any other parsing.
        if (!ViewUtils.hasLength(receiverJidStr)) return;
        
        Jid receiverJid = Jid.parse(receiverJidStr);

        Objects.toString(receiverJid);
        // Only handle pushes addressed to the signed-in account
        if (!receiverJid.equals(AccountManager.getLocalUserId()))
            return;
        
        String messageType = data.get("type");
        // A missing type drops the push. Trimming lets " 300 " match "300".
        if(messageType == null) return;
        messageType = messageType.trim();

        // Type "500" shows a rewards summary. Every field except title and message must be
        // present, or the push is dropped.
        if ("500".equals(messageType)) {
            String title = data.get("title");
            String message = data.get("message");
            String totalRewards = data.get("totalRewards");
            String totalDisplayRewards = data.get("totalDisplayRewards");
            String withdrawalIntroText = data.get("withdrawalIntroText");
            String minRewardsWithdrawal = data.get("minRewardsWithdrawal");
            String minRewardsWithdrawalDisplay = data.get("minRewardsWithdrawalDisplay");
            String supportedNetworks = data.get("supportedNetworks");
            String rewardsList = data.get("rewardsList");

            if (totalRewards == null || totalDisplayRewards == null || withdrawalIntroText == null
                    || minRewardsWithdrawal == null || minRewardsWithdrawalDisplay == null
                    || supportedNetworks == null || rewardsList == null) {
                return;
            }

            ListParser parser = ListParser.INSTANCE;
            // Both list strings are handed to ListParser, and the resulting lists go into
            // WithdrawalInfo unchanged.
            List supportedNetworkList = parser.parseNetworks(supportedNetworks);
            List rewardsListList = parser.parseRewards(rewardsList);

            // Each AmountPair joins a raw amount with its display text. The last argument is
            // passed as null.
            WithdrawalInfo information = new WithdrawalInfo(
                    new AmountPair(totalRewards, totalDisplayRewards),
                    new AmountPair(minRewardsWithdrawal, minRewardsWithdrawalDisplay),
                    withdrawalIntroText,
                    supportedNetworkList,
                    rewardsListList,
                    null
            );

            Jid myAccountJid = AccountManager.getLocalUserId();
            if (myAccountJid == null) return;

            // The profile's mobileNumber column becomes the reward id. A missing profile row or an
            // empty value drops the notification.
            Cursor c = ChatDatabase.getUserProfileCursor(myAccountJid);
            String rewardID;
            try {
                if (!c.moveToFirst()) return;

                rewardID = ChatDatabase.getStringColumn(c, "mobileNumber", "");
            } finally {
                // The finally block closes the cursor also on the early return taken when the
                // cursor has no row.
                c.close();
            }
            if (!ViewUtils.hasLength(rewardID)) return;

            NotificationHelper.getInstance().showRewardsSummary(GoApp.getAppInstance(),
                    title, message, information, messageId, rewardID);

        } else if ("300".equals(messageType)) {
            // Type "300" shows a room notification. Only roomPath is required; title, message and
            // image id may be null.
            String imageId = data.get("roomImageId");
            String roomPathStr = data.get("roomPath");
            if(roomPathStr == null) return;
            
            RoomPath roomPath = new RoomPath(roomPathStr);
            String title = data.get("title");
            String message = data.get("message");
            
            roomPath.toString();
            NotificationHelper.getInstance().showRoomNotification(GoApp.getAppInstance(), title, message, roomPath, imageId, messageId);
        } else if ("400".equals(messageType)) {
            // Type "400" shows an announcement and needs nothing beyond the receiver check.
            String imageId = data.get("imageId");
            String title = data.get("title");
            String message = data.get("message");
            NotificationHelper.getInstance().showAnnouncement(GoApp.getAppInstance(), title, message, imageId, messageId);
        } else {
            // Every other type needs a sender, and the sender's local part stands in for a missing
            // nickname.
            String senderJidStr = data.get("senderJid");
            if (!ViewUtils.hasLength(senderJidStr)) return;
            
            Jid senderJid = Jid.parse(senderJidStr);
            String title = data.get("title");
            String imageId = data.get("senderImageId");
            String message = data.get("message");

            String nickname = data.get("nickname");
            if (!ViewUtils.hasLength(nickname))
                nickname = senderJid.getLocalPart();

            ServerRequests.ShareMode shareMode = null;
            String contactTypeStr = data.get("contactType");
            // -1 means "not supplied". The checks below compare against it; for example
            // messageDbId must be above 0.
            long messageDbId = -1, fileSize = -1, voiceNoteLength = -1, voiceNoteId = -1;
            String sRawData = data.get("rawMessage");

            String sSentTimestamp = data.get("timestamp");
            long receivedTimestamp = 0;
            String hashCode = data.get("hashCode");
            String sFileSize = data.get("fileSize");
            String sVoiceNoteLength = data.get("voiceNoteLength");
            String sVoiceNoteFileId = data.get("voiceNoteFileId");
            String sVoiceNoteId = data.get("voiceNoteId");

            // A negative code or unparsable text leaves shareMode null, which blocks the chat,
            // media and voice-note branches below.
            if (ViewUtils.hasLength(contactTypeStr)) {
                try {
                    int code = Integer.parseInt(contactTypeStr);
                    if (code > -1) {
                        shareMode = ServerRequests.ShareMode.fromCode(code);
                    }
                }
                catch (NumberFormatException e) { /* Ignore */ }
            }

            String sMessageDbId = data.get("messageId");
            if (ViewUtils.hasLength(sMessageDbId)) {
                try {
                    messageDbId = Long.parseLong(sMessageDbId);
                } catch (NumberFormatException e) { /* Ignore */ }
            }

            if (ViewUtils.hasLength(sVoiceNoteLength)) {
                try {
                    voiceNoteLength = Long.parseLong(sVoiceNoteLength);
                } catch (NumberFormatException e) { /* Ignore */ }
            }
            if (ViewUtils.hasLength(sVoiceNoteId)) {
                try {
                    voiceNoteId = Long.parseLong(sVoiceNoteId);
                } catch (NumberFormatException e) { /* Ignore */ }
            }

            // A missing, unparsable, zero or negative timestamp becomes the current time. For
            // example "abc" leaves 0, which the <= 0 check then replaces.
            if (ViewUtils.hasLength(sSentTimestamp)) {
                try {
                    receivedTimestamp = Long.parseLong(sSentTimestamp);
                } catch (NumberFormatException e) { /* Ignore */ }
                if(receivedTimestamp <= 0) {
                    receivedTimestamp = System.currentTimeMillis();
                }
            }
            else {
                receivedTimestamp = System.currentTimeMillis();
            }

            if (ViewUtils.hasLength(sFileSize)) {
                try {
                    fileSize = Long.parseLong(sFileSize);
                } catch (NumberFormatException e) { /* Ignore */ }
            }

            String.format("Message ID - %s, Message pushType - %s, Image id - %s, Sender - %s, Receiver - %s, Message - %s, Raw Message - %s, Contact pushType - %s",
                            messageDbId, messageType, imageId, senderJid, receiverJid, message, sRawData, shareMode);
            
            final GoApp appInstance = GoApp.getAppInstance();
            if ("0".equals(messageType)) {   // chat message
                // A message is acted on only with a positive messageDbId and a shareMode. The raw
                // text is cached only if non-empty, but ChatModel is notified either way.
                if (messageDbId > 0 && shareMode != null) {
                    if (ViewUtils.hasLength(sRawData)) {
                        PushMessageCache.cacheTextMessage(appInstance, senderJid.toString(), messageDbId, receivedTimestamp,
                                        senderJid.toString(), sRawData);
                    }
                    ChatModel.getInstance().notifyMessageSaved(shareMode, senderJid, receiverJid, messageDbId, sRawData, message, messageId);
                }
            }
            else if ("1".equals(messageType)) {
                // Types "1" and "11" pass the nickname, already defaulted above, together with the
                // sender's image id.
                NotificationHelper.getInstance().showFriendRequest(appInstance, senderJid, nickname, imageId, messageId);
            }
            else if ("2".equals(messageType)) {
                // Types "2" to "5" differ only in the ShareType passed. Types "3", "4" and "5" use
                // the incremented async call and pass no image id.
                NotificationHelper.getInstance().notifyTyped(appInstance, senderJid.toString(), ChatShareItem.ShareType.CONTACT, message, imageId, messageId);
            }
            else if ("3".equals(messageType)) {
                NotificationHelper.getInstance().notifyTypedIncrementedAsync(appInstance, senderJid.toString(), ChatShareItem.ShareType.CREDIT, message, messageId);
            }
            else if ("4".equals(messageType)) {
                NotificationHelper.getInstance().notifyTypedIncrementedAsync(appInstance, senderJid.toString(), ChatShareItem.ShareType.FILE, message, messageId);
            }
            else if ("5".equals(messageType)) {
                NotificationHelper.getInstance().notifyTypedIncrementedAsync(appInstance, senderJid.toString(), ChatShareItem.ShareType.IMAGE, message, messageId);
            }
            else if ("11".equals(messageType)) {
                NotificationHelper.getInstance().showFriendAccept(appInstance, senderJid, nickname, imageId, messageId);
            }
            else if ("13".equals(messageType)) {
                // A voice note needs shareMode, a length of 0 or more, and a positive file size
                // and id. For example a length of 0 passes, but a missing fileSize (-1) drops the
                // push.
                if (shareMode != null && voiceNoteLength > -1 && fileSize > 0 && voiceNoteId > 0) {
                    ChatModel.getInstance().receiveVoiceNote(senderJid, voiceNoteId, sVoiceNoteFileId, hashCode, fileSize, voiceNoteLength, messageId);
                }
            }
            else if ("14".equals(messageType)) {
                if (messageDbId > 0 && shareMode != null) {
                    // Type "14" is an image. Optional numeric metadata goes through parseIntOr and
                    // parseLongOr, so missing or bad values become 0.
                    String thumbnailBase64 = data.get("thumbnailBase64");
                    int mediaWidth = parseIntOr(data.get("mediaWidth"), 0);
                    int mediaHeight = parseIntOr(data.get("mediaHeight"), 0);
                    long fileMetadataId = parseLongOr(data.get("fileMetadataId"), 0);
                    long thumbnailFileMetadataId = parseLongOr(data.get("thumbnailFileMetadataId"), 0);
                    String hash = data.get("hash");
                    String thumbnailHash = data.get("thumbnailHash");
                    String caption = data.get("caption");
                    long replyToMessageId = parseLongOr(data.get("replyToMessageId"), 0);
                    // Only the exact string "1" marks a message as forwarded; "true" or an absent
                    // value gives false.
                    boolean isForwarded = "1".equals(data.get("isForwarded"));

                    // The message is cached before ChatModel is notified, so the cached entry
                    // exists when that call runs.
                    PushMessageCache.cacheImageMessage(appInstance, senderJid.toString(), messageDbId,
                            receivedTimestamp, senderJid.toString(), thumbnailBase64,
                            mediaWidth, mediaHeight, fileMetadataId, thumbnailFileMetadataId,
                            hash, thumbnailHash, caption, replyToMessageId, isForwarded);
                    ChatModel.getInstance().notifyMessageSaved(shareMode, senderJid, receiverJid, messageDbId, sRawData, message, messageId);
                }
            }
            else if ("15".equals(messageType)) {
                if (messageDbId > 0 && shareMode != null) {
                    // Type "15" is a video: the image fields plus duration and the selfie flag,
                    // defaulting to 0 and false. As with images, it is cached before ChatModel is
                    // notified.
                    String thumbnailBase64 = data.get("thumbnailBase64");
                    int mediaWidth = parseIntOr(data.get("mediaWidth"), 0);
                    int mediaHeight = parseIntOr(data.get("mediaHeight"), 0);
                    long fileMetadataId = parseLongOr(data.get("fileMetadataId"), 0);
                    long thumbnailFileMetadataId = parseLongOr(data.get("thumbnailFileMetadataId"), 0);
                    String hash = data.get("hash");
                    String thumbnailHash = data.get("thumbnailHash");
                    String caption = data.get("caption");
                    long durationInSeconds = parseLongOr(data.get("duration"), 0);
                    boolean isSelfieVideo = "1".equals(data.get("isSelfieVideo"));
                    long replyToMessageId = parseLongOr(data.get("replyToMessageId"), 0);
                    boolean isForwarded = "1".equals(data.get("isForwarded"));

                    PushMessageCache.cacheVideoMessage(appInstance, senderJid.toString(), messageDbId,
                            receivedTimestamp, senderJid.toString(), thumbnailBase64,
                            mediaWidth, mediaHeight, fileMetadataId, thumbnailFileMetadataId,
                            hash, thumbnailHash, caption, durationInSeconds, isSelfieVideo,
                            replyToMessageId, isForwarded);
                    ChatModel.getInstance().notifyMessageSaved(shareMode, senderJid, receiverJid, messageDbId, sRawData, message, messageId);
                }
            }
            else if ("16".equals(messageType)) {
                if (messageDbId > 0 && shareMode != null) {
                    // Type "16" is a GIF: it carries a source type and source id instead of media
                    // size and hash fields, with type defaulting to 0.
                    int gifSourceType = parseIntOr(data.get("gifSourceType"), 0);
                    String gifSourceId = data.get("gifSourceId");
                    long replyToMessageId = parseLongOr(data.get("replyToMessageId"), 0);
                    boolean isForwarded = "1".equals(data.get("isForwarded"));

                    PushMessageCache.cacheGifMessage(appInstance, senderJid.toString(), messageDbId,
                            receivedTimestamp, senderJid.toString(), gifSourceType,
                            gifSourceId, replyToMessageId, isForwarded);
                    ChatModel.getInstance().notifyMessageSaved(shareMode, senderJid, receiverJid, messageDbId, sRawData, message, messageId);
                }
            }
        }
    }

    public final void sendToken(final String token) {
        // Registers the token with the server. Here it is reached only from fetchToken, after the
        // token stream yields a value.
        ServerRequests.sendPushRegistration(token);
    }
}
