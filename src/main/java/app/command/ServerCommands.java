package app.command;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import account.AccountManager;
import app.auth.ConnectionManager;
import app.chat.ChatActions;
import app.chat.ChatCacheManager;
import app.chat.room.BrowserPath;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomCommands;
import app.chat.room.RoomListLoader;
import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.contacts.AdManager;
import app.contacts.AdsInitializer;
import app.contacts.ChatModel;
import app.contacts.ChatRoomSettings;
import app.contacts.ContactUpdates;
import app.contacts.ContactItem;
import app.contacts.ContactManager;
import app.contacts.ContactRequestQueue;
import app.contacts.EmoticonModel;
import app.contacts.EmoticonPackManager;
import app.contacts.IdleTimer;
import app.contacts.ImageRequestQueue;
import app.contacts.InfoMessageQueue;
import app.contacts.NamePair;
import app.contacts.MediaSessionManager;
import app.contacts.ProfileEditModel;
import app.contacts.ProfileSettings;
import app.contacts.RoomInviteProfile;
import app.contacts.UploadManager;
import reporting.ErrorReporter;
import app.db.AlertAction;
import app.db.AppPrefs;
import app.db.AuthErrorAction;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.DisplayNameEditAction;
import app.db.InfoDialogAction;
import app.db.Jid;
import app.db.NewVersionAction;
import app.db.PhonebookAddAction;
import app.db.RoomInfoMessage;
import app.db.SmsInfoAction;
import app.db.StarLevel;
import app.db.ThreadUtils;
import app.db.TimeSyncAction;
import app.gif.GifProviderSettings;
import app.image.ImageCacheManager;
import app.location.LocationTracker;
import app.model.vip.VipStatus;
import app.news.NewsItem;
import app.news.NewsManager;
import text.ColorParser;
import androidx.core.util.Pair;
import app.reaction.Reaction;
import app.reaction.ReactionCount;
import app.reaction.ReactionDetail;
import app.reaction.Reactions;
import app.resources.AppStateMonitor;
import app.resources.StringResources;
import app.rewards.RewardsInfoMessage;
import app.session.LoginController;
import W8.SmsCodeManager;
import logging.ErrorLogger;
import app.analytics.RatingLogger;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.identity.ChatBotIdentityVerificationMessage;
import im.twogo.godroid.identity.ChatBotIdentityVerificationOutcomeMessage;
import im.twogo.godroid.linkopen.LinkOpenInfoMessage;
import im.twogo.godroid.rewards.optin.RewardsOptInMessage;
import im.twogo.godroid.ui.rating.RatingPromptMessage;

import java.util.Collections;
import java.util.Objects;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ServerCommands {
    public static final Map commandHandlers = createCommandTable();

    public static void runCommandText(String command) {
        splitAndInvoke(command);
    }

    public static void handleIntPair(DataInputStream data) throws IOException {
        data.readInt();
        data.readInt();
    }

    public static void handleIntTriple(DataInputStream data) throws IOException {
        data.readInt();
        data.readInt();
        data.readInt();
    }

    public static void handleBatchUpdate(DataInputStream data) throws IOException {
        int groupId = data.readInt();
        int count = data.readInt();

        for (int i = 0; i < count; ++i) {
            int first = data.readInt();
            int second = data.readInt();
            EmoticonModel.getInstance().updateEmoticon(groupId, first, second);
        }

    }

    public static void invokeCommand(String name, String[] args) {
        if (!CommandQueue.getInstance().handleResponse(name, args)) {
            ResponseHandler handler = (ResponseHandler) commandHandlers.get(name);
            if (handler != null) {
                handler.handle(args);
            } else {
                String.format("Unknown command received - %s, forwarding to RequestResponseModel.", name);
            }
        }

        CommandQueue.getInstance().dispatch(name, args);
    }

    public static void handleBytesPayload(DataInputStream data) throws IOException {
        String sessionId = readString(data);
        int index = data.readInt();
        byte[] payload = new byte[data.readInt()];
        data.readFully(payload);
        MediaSessionManager.getInstance().appendData(sessionId, index, payload);
    }

    public static void handleInviteEvent(DataInputStream data, boolean local) throws IOException {
        Jid jid = Jid.fromUsername(readString(data));
        String first = readString(data);
        String second = readString(data);
        long imageId = data.readLong();
        short starLevel = data.readShort();
        data.readLong();
        short vipCode = data.readShort();
        ContactRequestQueue.sendOnlineRequest(jid, first, second, String.valueOf(imageId), ContactItem.ContactType.INVITE, starLevel, VipStatus.fromCode(String.valueOf(vipCode)));
        if (!local) {
            forwardEncoded(readByteArray(data));
        }

    }

    public static void handleJoinEvent(DataInputStream data, boolean local) throws IOException {
        Jid jid = Jid.fromUsername(readString(data));
        String first = readString(data);
        String second = readString(data);
        String third = readString(data);
        long imageId = data.readLong();
        short starLevel = data.readShort();
        short vipCode = data.readShort();
        ContactRequestQueue.addOfflineContact(jid, String.valueOf(imageId), first, second, third, starLevel, VipStatus.fromCode(String.valueOf(vipCode)));
        if (!local) {
            forwardEncoded(readByteArray(data));
        }

    }

    public static void handleResync(DataInputStream data) throws IOException {
        ContactRequestQueue.flushPresenceUpdates();
        forwardEncoded(readByteArray(data));
        ConnectionManager.getInstance().onSocketConnected();
        ChatCacheManager.getInstance().refresh();
        RoomListLoader.getInstance().refresh();
    }

    public static void handleKeepAlive(DataInputStream data) throws IOException {
        data.readShort();
        ContactRequestQueue.deferRequests();
    }

    public static boolean handlePacket(byte[] packet, int length) {
        try {
            try (DataInputStream stream = new DataInputStream(new ByteArrayInputStream(packet))) {
                short type = stream.readShort();
                if (type == 0) {
                    return false;
                }
                if (type == 1) {
                    handleIncomingMessage(stream, length - 2);
                    return true;
                }
                if (type == 8) {
                    handleJoinEvent(stream, true);
                    return true;
                }
                if (type == 9) {
                    handleJoinEvent(stream, false);
                    return true;
                }
                if (type == 10) {
                    handleInviteEvent(stream, true);
                    return true;
                }
                if (type == 11) {
                    handleInviteEvent(stream, false);
                    return true;
                }
                if (type == 12) {
                    handleRemoveContact(stream, true);
                    return true;
                }
                if (type == 13) {
                    handleRemoveContact(stream, false);
                    return true;
                }
                if (type == 14) {
                    handleProfileUpdate(stream, true);
                    return true;
                }
                if (type == 15) {
                    handleProfileUpdate(stream, false);
                    return true;
                }
                if (type == 16) {
                    handleKeepAlive(stream);
                    return true;
                }
                if (type == 17) {
                    handleResync(stream);
                    return true;
                }
                if (type == 18) {
                    handleNoop(stream);
                    return true;
                }
                if (type == 19) {
                    handleRefresh(stream);
                    return true;
                }
                if (type == 25) {
                    handleBlobUpload(stream);
                    return true;
                }
                if (type == 26) {
                    handleBatchUpdate(stream);
                    return true;
                }
                if (type == 27) {
                    handleIntTriple(stream);
                    return true;
                }
                if (type == 28) {
                    handleIntPair(stream);
                    return true;
                }
                if (type == 29) {
                    handleBlobUpload(stream);
                    return true;
                }
                if (type == 30) {
                    handleBytesPayload(stream);
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
        }
        return false;
    }

    public static void handleIncomingMessage(DataInputStream data, int length) {
        try {
            long messageId = data.readLong();
            ImageRequestQueue.ImageSize size = ImageRequestQueue.ImageSize.fromIndex(data.readByte());
            short width = data.readShort();
            short height = data.readShort();
            int total = data.readInt();
            int payloadLength = length - 17;
            byte[] payload = new byte[payloadLength];
            data.read(payload, 0, payloadLength);
            String id = Long.toString(messageId);
            ImageCacheManager.getInstance().saveImageData(id, size, width, height, total, payload);
        } catch (IOException e) {
            ErrorLogger.logException(e);
        }
    }

    public static void splitAndInvoke(String command) {
        if (command.endsWith(";")) {
            String body = command.substring(0, command.length() - 1);
            String name = extractCommandName(body);
            if (name == null) {
                return;
            }

            String[] args = splitArguments(body);

            try {
                invokeCommand(name, args);
            } catch (ArrayIndexOutOfBoundsException e) {
                ErrorLogger.logError(command);
                ErrorLogger.logException(e);
                ServerRequests.sendRoomLeave(command, null, null);
            }
        }

    }

    public static String[] splitArguments(String command) {
        if (ViewUtils.isBlank(command)) {
            return null;
        } else {
            int separator = command.indexOf(1);
            return separator != -1 ? command.substring(separator + 1).split(String.valueOf('\u0001'), -1) : null;
        }
    }

    public static String extractCommandName(String command) {
        if (ViewUtils.isBlank(command)) {
            return null;
        } else {
            int separator = command.indexOf(1);
            return separator != -1 ? command.substring(0, separator) : command;
        }
    }

    public static Map createCommandTable() {
        HashMap handlers = new HashMap<>();
        handlers.put("MW", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("UM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("E", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String title;
                String message;
                if (args != null && args.length == 1) {
                    title = GoApp.getInstance().getString(StringResources.error_title);
                    message = args[0];
                } else {
                    title = args[0];
                    message = args[1];
                }

                AlertAction action = new AlertAction(title, message);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("RI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length >= 3) {
                    if (!ViewUtils.isBlank(args[0])) {
                        VersionedRoomId roomId = new VersionedRoomId(args[0]);
                        String title = args[1];
                        String message = args[2];
                        if (!ViewUtils.isBlank(message)) {
                            RoomPath roomPath = RoomCommands.findRoomId(roomId);
                            if (roomPath != null) {
                                InfoMessageQueue.getInstance().enqueue(new RoomInfoMessage(roomPath, title, message));
                            }
                        }
                    }
                }
            }
        });
        handlers.put("I", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length >= 2) {
                    String title = args[0];
                    String message = args[1];
                    if (ViewUtils.hasText(title) && ViewUtils.hasText(message)) {
                        AlertAction action = new AlertAction(title, message);
                        InfoMessageQueue.getInstance().enqueue(action);
                    }
                }
            }
        });
        handlers.put("IC", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                String fourth = args[3];
                String fifth = args.length > 4 ? args[4] : null;

                InfoDialogAction action = new InfoDialogAction(first, second, third, fourth, fifth);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("SMSR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length >= 3) {
                    String requestId = args[0];
                    String recipient = args[1];
                    String message = args[2];
                    if (ViewUtils.hasText(requestId) && ViewUtils.hasText(recipient) && ViewUtils.hasText(message)) {
                        SmsCodeManager.getInstance().sendSmsInBackground(requestId, recipient, message);
                    }
                }
            }
        });
        handlers.put("SMSICR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length >= 7) {
                    String first = args[0];
                    String second = args[1];
                    String third = args[2];
                    String fourth = args[3];
                    String fifth = args[4];
                    String sixth = args[5];
                    String seventh = args[6];
                    if (ViewUtils.hasText(first) && ViewUtils.hasText(second) && ViewUtils.hasText(third) && ViewUtils.hasText(fourth) && ViewUtils.hasText(fifth) && ViewUtils.hasText(sixth) && ViewUtils.hasText(seventh)) {
                        SmsInfoAction action = new SmsInfoAction(first, second, third, fourth, fifth, sixth, seventh);
                        InfoMessageQueue.getInstance().enqueue(action);
                    }
                }
            }
        });
        handlers.put("CTID", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args[0].equals("0")) {
                    AppPrefs.setStringPref("tracker_id", args[1]);
                }

                AppPrefs.getStringPref("tracker_id", "null");
            }
        });
        handlers.put("PINTR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("CLG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                LoginController.login(args[0]);
            }
        });
        handlers.put("0L", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                LoginController.onLoginCompleted();
            }
        });
        handlers.put("BM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("Z", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                ConnectionManager.getInstance().stopHeartbeat();
            }
        });
        handlers.put("Z2", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                ServerRequests.sendPreLoginZ2(args[0]);
            }
        });
        handlers.put("IPR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String[] hostAndPort = args[0].split(":", -1);
                LoginController.setLoginPair(hostAndPort[0], Integer.parseInt(hostAndPort[1]));
            }
        });
        handlers.put("LO", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(args[0]));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GoApp.getInstance().startActivity(intent);
            }
        });
        handlers.put("SEG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    ChatRoomSettings.applySettings(ColorParser.parseInt(args[0]), new DisplayNick(args[1]), "1".equals(args[2]), "1".equals(args[8]), "1".equals(args[9]));
                } catch (ColorParser.ColorParseException e) {
                    ErrorLogger.logException(e);
                }
            }
        });
        handlers.put("ACS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int maxActive = Integer.parseInt(args[0]);
                int listingLimit = Integer.parseInt(args[1]);
                long decayTime = Integer.parseInt(args[2]) * 60000L;
                AppPrefs.setIntPref("rooms_max_active", maxActive);
                AppPrefs.setIntPref("rooms_listing_limit", listingLimit);
                AppPrefs.setLongPref("rooms_decay_time", decayTime);
            }
        });
        handlers.put("SUS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("SUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("NIU", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                NewsManager.getInstance().reset();
            }
        });
        handlers.put("MOR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                ProfileSettings.setModerator("1".equals(args[0]));
            }
        });
        handlers.put("UAP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                PhonebookAddAction action = new PhonebookAddAction();
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("AE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int code = Integer.parseInt(args[0]);
                String title = GoApp.getInstance().getString(StringResources.general_error);
                String message = args[1];
                AccountManager.setCurrentUser(null);
                if (code == 0) {
                    LoginController.clearSession();
                } else {
                    LoginController.logoutAsync(true);
                }

                InfoMessageQueue.getInstance().clear();
                AuthErrorAction action = new AuthErrorAction(title, message, 99);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("FE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Integer.parseInt(args[0]);
                String message = ViewUtils.hasText(args[1]) ? args[1] : GoApp.getInstance().getString(StringResources.error_fatal_message);

                Integer.parseInt(args[2]);
                LoginController.logoutAsync(true);
                InfoMessageQueue.getInstance().clear();
                String title = GoApp.getInstance().getString(StringResources.general_error);
                AuthErrorAction action = new AuthErrorAction(title, message, 98);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("CE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int code = Integer.parseInt(args[0]);
                String title = GoApp.getInstance().getString(StringResources.general_error);
                String message = args[1];
                if (code == 0) {
                    LoginController.logoutAsync(false);
                    InfoMessageQueue.getInstance().clear();
                }

                AuthErrorAction action = new AuthErrorAction(title, message, 100);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("REGCLG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("REGCD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("REGSLG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                ProfileEditModel.getInstance().onStateOptionsLoaded(args);
            }
        });
        handlers.put("REGRC", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("REGSS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("REGSF", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("REGSFU", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("PFR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("SST", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    AppPrefs.setLongPref("session_start_timestamp", Long.parseLong(args[0]));
                } catch (NumberFormatException e) {
                }

            }
        });
        handlers.put("SCP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    if (Integer.parseInt(args[0]) == 1) {
                        ChatModel.getInstance().syncOnStart();
                    }
                } catch (NumberFormatException e) {
                }

            }
        });
        handlers.put("MMD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    ServerRequests.ShareMode.fromCode(Integer.parseInt(args[0]));
                    ContactRetrievalResult result = ContactRetrievalResult.fromCode(Integer.parseInt(args[1]));
                    long messageId = Long.parseLong(args[2]);
                    if (result == ContactRetrievalResult.SUCCESS) {
                        String username = args[3];
                        long deliveredAt = Long.parseLong(args[4]);
                        long readAt = Long.parseLong(args[5]);
                        long timestamp = Long.parseLong(args[6]);
                        ChatModel.getInstance().onReadReport(messageId, result, Jid.fromUsername(username), deliveredAt, readAt, timestamp);
                    }
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2GIRR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    switch (RetrievalResult.fromCode(Integer.parseInt(args[1]))) {
                        case SUCCESS: {
                            long first = Long.parseLong(args[2]);
                            long second = Long.parseLong(args[3]);
                            IdleTimer.getInstance().onProgress(first, second);
                            break;
                        }
                        case RETRIEVAL_FAILED_RETRY:
                            IdleTimer.getInstance().setSuspended(true);
                            break;
                        case RETRIEVAL_FAILED_ABORT:
                            IdleTimer.getInstance().setSuspended(false);
                            break;
                        default:
                            break;
                    }
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2R", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    int resultCode = Integer.parseInt(args[3]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    MessageSendResult result = MessageSendResult.fromCode(resultCode);
                    long serverId = result == MessageSendResult.SUCCESS ? Long.parseLong(args[4]) : 0L;

                    ChatModel.getInstance().onSendReport(mode, Jid.fromUsername(username), messageId, result, serverId);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    long timestamp = Long.parseLong(args[3]);
                    String text = args[4];
                    long replyToMessageId = args.length > 5 ? Long.parseLong(args[5]) : 0L;

                    boolean forwarded = args.length > 6 && "1".equals(args[6]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    ChatModel.getInstance().receiveMessage(mode, Jid.fromUsername(username), messageId, timestamp, text, replyToMessageId, forwarded, null);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2V", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    long timestamp = Long.parseLong(args[3]);
                    String fileId = args[4];
                    String hash = args[5];
                    long length = Long.valueOf(args[6]);
                    long size = Long.valueOf(args[7]);
                    long replyToMessageId = args.length > 8 ? Long.parseLong(args[8]) : 0L;

                    boolean forwarded = args.length > 9 && "1".equals(args[9]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    ChatModel.getInstance().receiveVoiceNoteMessage(mode, Jid.fromUsername(username), messageId, timestamp, fileId, hash, length, size, replyToMessageId, forwarded, null);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("ME", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    long messageId = Long.parseLong(args[1]);
                    String sender = args[2];
                    String text = args[3];
                    long timestamp = Long.parseLong(args[4]);
                    ChatModel.getInstance().editMessageLocal(messageId, sender, text, timestamp);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.getMessage();
                }

            }
        });
        handlers.put("MDA", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    long messageId = Long.parseLong(args[1]);
                    String value = args[2];
                    ChatModel.getInstance().deleteMessage(messageId, value);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.getMessage();
                }

            }
        });
        handlers.put("M2I", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String username = args[0];
                    long messageId = Long.parseLong(args[1]);
                    long timestamp = Long.parseLong(args[2]);
                    String hash = args[3];
                    long fileMetadataId = Long.parseLong(args[4]);
                    long fileSize = Long.parseLong(args[5]);
                    int width = Integer.parseInt(args[6]);
                    int height = Integer.parseInt(args[7]);
                    String thumbnailHash = args[8];
                    long thumbnailFileMetadataId = Long.parseLong(args[9]);
                    long replyToMessageId = args.length > 10 ? Long.parseLong(args[10]) : 0L;
                    String caption = null;
                    if (args.length > 11 && args[11] != null && !args[11].isEmpty()) {
                        caption = args[11];
                    }

                    boolean forwarded = args.length > 12 && "1".equals(args[12]);
                    String thumbnailBase64 = null;
                    if (args.length > 13) {
                        String candidate = args[13];
                        if (candidate != null && !candidate.isEmpty()) {
                            thumbnailBase64 = args[13];
                        }
                    }

                    ChatModel.getInstance().receiveImage(Jid.fromUsername(username), messageId, timestamp, hash, fileMetadataId, fileSize, width, height, thumbnailHash, thumbnailFileMetadataId, replyToMessageId, caption, forwarded, thumbnailBase64, null);
                } catch (NumberFormatException e) {
                    e.getMessage();
                } catch (IndexOutOfBoundsException e) {
                    e.getMessage();
                }

            }
        });
        handlers.put("M2VD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String username = args[0];
                    long messageId = Long.parseLong(args[1]);
                    long timestamp = Long.parseLong(args[2]);
                    String hash = args[3];
                    long fileMetadataId = Long.parseLong(args[4]);
                    long fileSize = Long.parseLong(args[5]);
                    long duration = Long.parseLong(args[6]);
                    int width = Integer.parseInt(args[7]);
                    int height = Integer.parseInt(args[8]);
                    String thumbnailHash = args[9];
                    long thumbnailFileMetadataId = Long.parseLong(args[10]);
                    boolean selfie = args.length > 11 && "1".equals(args[11]);
                    long replyToMessageId = args.length > 12 ? Long.parseLong(args[12]) : 0L;

                    String caption = null;
                    if (args.length > 13 && args[13] != null && !args[13].isEmpty()) {
                        caption = args[13];
                    }

                    boolean forwarded = args.length > 14 && "1".equals(args[14]);
                    String thumbnailBase64 = null;
                    if (args.length > 15) {
                        String candidate = args[15];
                        if (candidate != null && !candidate.isEmpty()) {
                            thumbnailBase64 = args[15];
                        }
                    }

                    ChatModel.getInstance().receiveVideo(Jid.fromUsername(username), messageId, timestamp, hash, fileMetadataId, fileSize, duration, width, height, thumbnailHash, thumbnailFileMetadataId, selfie, replyToMessageId, caption, forwarded, thumbnailBase64, null);
                } catch (NumberFormatException e) {
                    e.getMessage();
                } catch (IndexOutOfBoundsException e) {
                    e.getMessage();
                }

            }
        });
        handlers.put("M2G", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String username = args[0];
                    long messageId = Long.parseLong(args[1]);
                    long timestamp = Long.parseLong(args[2]);
                    int sourceType = Integer.parseInt(args[3]);
                    String sourceId = args[4];
                    long replyToMessageId = args.length > 5 ? Long.parseLong(args[5]) : 0L;

                    boolean forwarded = args.length > 6 && "1".equals(args[6]);
                    ChatModel.getInstance().receiveGif(Jid.fromUsername(username), messageId, timestamp, sourceType, sourceId, replyToMessageId, forwarded, null);
                } catch (NumberFormatException e) {
                    e.getMessage();
                } catch (IndexOutOfBoundsException e) {
                    e.getMessage();
                }

            }
        });
        handlers.put("M2DE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    long timestamp = Long.parseLong(args[3]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    ChatModel.getInstance().onMessageDelivered(mode, Jid.fromUsername(username), messageId, timestamp);
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2RER", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    int resultCode = Integer.parseInt(args[3]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    MessageSendResult result = MessageSendResult.fromCode(resultCode);
                    long serverId = result == MessageSendResult.SUCCESS ? Long.parseLong(args[4]) : 0L;

                    ChatModel.getInstance().onDeliveryReport(mode, Jid.fromUsername(username), messageId, result, serverId);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2RE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    long timestamp = Long.parseLong(args[3]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    ChatModel.getInstance().onMessageRead(mode, Jid.fromUsername(username), messageId, timestamp);
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                }

            }
        });
        handlers.put("FUBR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int first = Integer.parseInt(args[0]);
                    int second = Integer.parseInt(args[1]);
                    UploadManager.getInstance().applyAction(first, second);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("FUER", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int uploadId = Integer.parseInt(args[0]);
                    int status = Integer.parseInt(args[1]);
                    long size;
                    String first;
                    String second;
                    if (status == 0) {
                        first = args[2];
                        second = args[3];
                        size = Long.parseLong(args[4]);
                    } else {
                        size = -1L;
                        first = null;
                        second = null;
                    }

                    UploadManager.getInstance().onUploadEvent(status, uploadId, first, second, size);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("VDR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String first = args[0];
                    String second = args[1];
                    if (args.length == 3) {
                        int value = Integer.valueOf(args[2]);
                        MediaSessionManager.getInstance().endSession(first, second, 0, value);
                        return;
                    }
                    int value = Integer.valueOf(args[2]);
                    int nextValue = Integer.valueOf(args[3]);
                    if (args.length > 4) {
                        int state = Integer.valueOf(args[4]);
                        MediaSessionManager.getInstance().updateState(first, second, value, state);
                        return;
                    }
                    MediaSessionManager.getInstance().endSession(first, second, value, nextValue);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("VDE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String sessionId = args[0];
                    MediaSessionManager.getInstance().release(sessionId);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("IVDR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String first = args[0];
                    String second = args[1];
                    String third = args[2];
                    int status = ColorParser.parseInt(args[3]);
                    if (status == 0 && args.length > 5) {
                        ColorParser.parseLong(args[4]);
                        int progress = ColorParser.parseInt(args[5]);
                        MediaSessionManager.getInstance().updateProgress(first, second, third, progress);
                        return;
                    }
                    MediaSessionManager.getInstance().endTransfer(first, second, third, status);
                } catch (ColorParser.ColorParseException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("IVDE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String sessionId = args[0];
                    MediaSessionManager.getInstance().discard(sessionId);
                } catch (IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M2VR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int modeCode = Integer.parseInt(args[0]);
                    String username = args[1];
                    long messageId = Long.parseLong(args[2]);
                    int resultCode = Integer.parseInt(args[3]);
                    ServerRequests.ShareMode mode = ServerRequests.ShareMode.fromCode(modeCode);
                    MessageSendResult result = MessageSendResult.fromCode(resultCode);
                    long serverId = result == MessageSendResult.SUCCESS ? Long.parseLong(args[4]) : 0L;

                    ChatModel.getInstance().onSendReport(mode, Jid.fromUsername(username), messageId, result, serverId);
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                }

            }
        });
        handlers.put("M", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                long now = System.currentTimeMillis();
                Jid jid = Jid.parse(args[0]);
                ContactRequestQueue.sendRequestToServer(jid.toString(), jid.toString(), args[1], now, false);
            }
        });
        handlers.put("OMT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                long timestamp = Long.parseLong(args[2]);
                ContactRequestQueue.sendRequestToServer(Jid.parse(args[0]).toString(), args[0], args[1], timestamp, true);
            }
        });
        handlers.put("MTS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel.getInstance().setTyping(jid, true);
            }
        });
        handlers.put("MTC", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel.getInstance().setTyping(jid, false);
            }
        });
        handlers.put("LPG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String displayName = args[1];
                int starLevel = Integer.parseInt(args[2]);
                boolean flag = "1".equals(args[3]);
                VipStatus vipStatus = VipStatus.fromCode(args[4]);
                ChatDatabase.updateContact(jid, "", displayName, "", null, "", starLevel, vipStatus);
                ChatDatabase.saveContactProfile(jid, "", -1, "", "", 0, 0, starLevel, flag, vipStatus);
            }
        });
        handlers.put("PG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String first = args[1];
                String second = args[2];
                String third = args[3];
                String fourth = args[4];
                String fifth = args[5];
                String sixth = args[6];
                String eighth = args[8];
                int ninth = Integer.parseInt(args[9]);
                int tenth = Integer.parseInt(args[10]);
                int starLevel = Integer.parseInt(args[11]);
                long timestamp = Long.parseLong(args[12]);
                boolean flag = "1".equals(args[13]);
                VipStatus vipStatus = VipStatus.fromCode(args[14]);
                ContactManager.getInstance().updateTimestamp(jid, timestamp);
                ChatDatabase.updateContact(jid, first, second, null, ContactItem.ContactType.FULL, third, starLevel, vipStatus);
                ChatDatabase.saveContactProfile(jid, fourth, Integer.parseInt(fifth), sixth, eighth, ninth, tenth, starLevel, flag, vipStatus);
            }
        });
        handlers.put("CRUPCR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int viewingCost = Integer.parseInt(args[0]);
                    int addingCost = Integer.parseInt(args[1]);
                    RoomManager.getInstance().setRoomCosts(viewingCost, addingCost);
                } catch (NumberFormatException e) {
                    ErrorLogger.logException(e);
                }

            }
        });
        handlers.put("CRI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String value = args[0];
                RoomPath roomPath = RoomCommands.findRoomId(new VersionedRoomId(value));
                if (roomPath != null) {
                    RoomManager.getInstance().showNotice(roomPath);
                }
            }
        });
        handlers.put("CCS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String nick = args[1];
                String username = args[2];
                String controlNick = args[3];
                String last = ViewUtils.nullIfBlank(args[4]);
                RoomCommands.sendRoomInvite(Jid.fromUsername(username), new ControlNick(controlNick), new DisplayNick(nick), first, last);
            }
        });
        handlers.put("CRPG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String first = ViewUtils.nullIfBlank(args[1]);
                String second = args[2];
                String third = ViewUtils.nullIfBlank(args[3]);
                String fourth = ViewUtils.nullIfBlank(args[4]);
                String fifth = args[5];
                String sixth = ViewUtils.nullIfBlank(args[6]);
                int firstLevel = Integer.parseInt(args[7]);
                int secondLevel = Integer.parseInt(args[8]);
                String ninth = args[9];
                String starLevel = args[10];
                String eleventh = args[11];
                VipStatus vipStatus = VipStatus.fromCode(args[12]);
                RoomInviteProfile profile = new RoomInviteProfile(jid, first, second, third, fourth, fifth, sixth, Math.max(Math.min(firstLevel, 5), 0), Math.max(Math.min(secondLevel, 3), 0), ninth, StarLevel.parse(starLevel), eleventh, vipStatus, false, null);
                RoomManager.getInstance().onInviteProfile(profile);
            }
        });
        handlers.put("RAAR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                int value = Integer.parseInt(args[1]);
                ContactManager.getInstance().sendInvite(jid, jid.getLocalPart(), value);
            }
        });
        handlers.put("CRJ2", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.pushRoomEvents(0, args);
            }
        });
        handlers.put("CRP2", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.pushRoomEvents(1, args);
            }
        });
        handlers.put("CRB", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.removeRoomByName(args[0]);
            }
        });
        handlers.put("CRM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String roomName = args[0];
                DisplayNick nick = new DisplayNick(args[1]);

                try {
                    if (nick.isDefault()) {
                        String text = args[2];
                        Objects.requireNonNull(text);
                        RoomCommands.sendRoomUpdate(null, roomName, nick, null, "", text, "", false, new LinkedList<>(), false, null, VipStatus.IS_NOT_VIP, null, null, null, null);
                        return;
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(String.join("|", args));
                    ErrorLogger.setTag("messageType", "CRM");
                    ErrorLogger.setTag("failureLevel", "1");
                    ErrorLogger.logException(e);

                    try {
                        RoomCommands.joinRoomFromArgs(args);
                    } catch (Exception retryError) {
                        ErrorLogger.logError(String.join("|", args));
                        ErrorLogger.setTag("messageType", "CRM");
                        ErrorLogger.setTag("failureLevel", "2");
                        ErrorLogger.logException(retryError);
                    }

                }
            }
        });
        handlers.put("CRM2", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String roomName = args[0];
                DisplayNick nick = new DisplayNick(args[1]);
                String second = args[2];
                String text = args[3];
                ControlNick controlNick = new ControlNick(args[4]);
                boolean firstFlag = "1".equals(args[5]);
                String sixth = args[6];
                String seventh = args[7];
                boolean secondFlag = "1".equals(args[8]);
                StarLevel starLevel;
                if (nick.isDefault()) {
                    starLevel = null;
                } else if (!"-1".equals(args[9]) && ViewUtils.hasText(args[9])) {
                    starLevel = StarLevel.parse(args[9]);
                } else {
                    starLevel = null;
                }

                String reactionsText = args[10];
                List<ReactionCount> reactions = new LinkedList<>();
                if (ViewUtils.hasText(reactionsText.trim())) {
                    String[] entries = reactionsText.split(String.valueOf('\u0002'));
                    for (String entry : entries) {
                        String[] parts = entry.split(String.valueOf('\u0003'));
                        Reaction reaction = (Reaction) Reactions.getById().get(Integer.parseInt(parts[0]));
                        if (reaction != null) {
                            int count = Integer.parseInt(parts[1]);
                            reactions.add(new ReactionCount(reaction, count));
                        }
                    }
                }

                VipStatus vipStatus = VipStatus.fromCode(args[11]);
                String fourthOptional;
                String thirdOptional;
                String secondOptional;
                String firstOptional;
                if (args.length > 15) {
                    firstOptional = ViewUtils.hasText(args[12]) ? args[12] : null;
                    secondOptional = ViewUtils.hasText(args[13]) ? args[13] : null;
                    thirdOptional = ViewUtils.hasText(args[14]) ? args[14] : null;
                    fourthOptional = ViewUtils.hasText(args[15]) ? args[15] : null;
                } else {
                    firstOptional = null;
                    secondOptional = null;
                    thirdOptional = null;
                    fourthOptional = null;
                }

                Objects.requireNonNull(text);
                RoomCommands.sendRoomUpdate(seventh, roomName, nick, controlNick, second, text, sixth, secondFlag, reactions, firstFlag, starLevel, vipStatus, firstOptional, secondOptional, thirdOptional, fourthOptional);
            }
        });
        handlers.put("CRGIF", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String roomName = args[0];
                DisplayNick nick = new DisplayNick(args[1]);
                String second = args[2];
                ControlNick controlNick = new ControlNick(args[3]);
                boolean firstFlag = "1".equals(args[4]);
                String fifth = args[5];
                String sixth = args[6];
                boolean secondFlag = "1".equals(args[7]);
                StarLevel starLevel;
                if (nick.isDefault()) {
                    starLevel = null;
                } else if (!"-1".equals(args[8]) && ViewUtils.hasText(args[8])) {
                    starLevel = StarLevel.parse(args[8]);
                } else {
                    starLevel = null;
                }

                String reactionsText = args[9];
                List<ReactionCount> reactions = new LinkedList<>();
                if (ViewUtils.hasText(reactionsText.trim())) {
                    String[] entries = reactionsText.split(String.valueOf('\u0002'));
                    for (String entry : entries) {
                        String[] parts = entry.split(String.valueOf('\u0003'));
                        Reaction reaction = (Reaction) Reactions.getById().get(Integer.parseInt(parts[0]));
                        if (reaction != null) {
                            int count = Integer.parseInt(parts[1]);
                            reactions.add(new ReactionCount(reaction, count));
                        }
                    }
                }

                VipStatus vipStatus = VipStatus.fromCode(args[10]);

                int gifId;
                try {
                    gifId = Integer.parseInt(args[11]);
                } catch (NumberFormatException e) {
                    return;
                }

                String gifUrl = args[12];
                String fourthOptional;
                String thirdOptional;
                String secondOptional;
                String firstOptional;
                if (args.length > 16) {
                    firstOptional = ViewUtils.hasText(args[13]) ? args[13] : null;
                    secondOptional = ViewUtils.hasText(args[14]) ? args[14] : null;
                    thirdOptional = ViewUtils.hasText(args[15]) ? args[15] : null;
                    fourthOptional = ViewUtils.hasText(args[16]) ? args[16] : null;
                } else {
                    firstOptional = null;
                    secondOptional = null;
                    thirdOptional = null;
                    fourthOptional = null;
                }

                RoomCommands.sendRoomJoinRequest(sixth, roomName, nick, controlNick, second, fifth, secondFlag, reactions, firstFlag, starLevel, vipStatus, gifId, gifUrl, firstOptional, secondOptional, thirdOptional, fourthOptional);
            }
        });
        handlers.put("CPK", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.updateRoomTitle(args[0], args[1]);
            }
        });
        handlers.put("CRPI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.hideRoom(args[0]);
            }
        });
        handlers.put("CPI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String username = args[0];
                String nick = args[1];
                Jid jid = Jid.fromUsername(username);
                RoomManager.getInstance().onPrivateRoomInvite(nick, jid);
            }
        });
        handlers.put("CPO", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String roomName = args[0];
                String image = ViewUtils.nullIfBlank(args[1]);
                if (image == null) {
                    RoomCommands.updateRoomImage(roomName, null);
                    return;
                }
                RoomCommands.updateRoomImage(roomName, Uri.parse(image));
            }
        });
        handlers.put("SLC", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String type = args[1];
                String key = args[2];
                if (args.length > 3) {
                    String[] entries = new String[args.length - 3];

                    for (int i = 3; i < args.length; ++i) {
                        entries[i - 3] = args[i];
                    }

                    if (type.equals("EMOTICON")) {
                        EmoticonPackManager.getInstance().parseEntries(key, entries);
                    }
                }

            }
        });
        handlers.put("BUY", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String type = args[0];
                    int first = Integer.valueOf(args[2]);
                    int second = Integer.valueOf(args[3]);
                    String message = args[4];
                    if (type.equals("EMOTICON")) {
                        EmoticonPackManager.getInstance().onPurchaseResult(first, second, message);
                    }
                } catch (NumberFormatException e) {
                }

            }
        });
        handlers.put("PRV", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String type = args[0];
                    int packId = Integer.valueOf(args[2]);
                    int index = Integer.valueOf(args[3]);
                    String itemId = args[4];
                    String title = args[5];
                    int quantity = Integer.parseInt(args[6]);
                    if (type.equals("EMOTICON")) {
                        EmoticonPackManager.getInstance().updatePack(packId, index, itemId, title, quantity);
                    }
                } catch (NumberFormatException e) {
                }

            }
        });
        handlers.put("PFE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String[] fields = new String[args.length - 1];

                for (int i = 1; i < args.length; ++i) {
                    fields[i - 1] = args[i];
                }

                ProfileEditModel.getInstance().initFields(fields);
            }
        });
        handlers.put("PFW", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length > 3) {
                    ProfileEditModel.getInstance().setSecondaryTexts(args[1], args[2], args[3]);
                }

            }
        });
        handlers.put("PFNEE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null && args.length > 3) {
                    ProfileEditModel.getInstance().setLocationTexts(args[1], args[2], args[3]);
                }

            }
        });
        handlers.put("PFU", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String field = args[1];
                int result = Integer.parseInt(args[2]);
                String first;
                String second;
                if (args.length > 4) {
                    first = args[3];
                    second = args[4];
                } else {
                    first = "";
                    second = "";
                }

                ProfileEditModel.getInstance().onFieldUpdateResult(field, result, first, second);
            }
        });
        handlers.put("PFVG", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int result = Integer.parseInt(args[0]);
                String[] fields = new String[args.length - 1];

                for (int i = 1; i < args.length; ++i) {
                    fields[i - 1] = args[i];
                }

                ProfileEditModel.getInstance().onFieldsUpdated(result, fields);
            }
        });
        handlers.put("LLGR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args == null) {
                    ProfileEditModel.getInstance().onRoomLanguagesLoaded(new LinkedList<>());
                    return;
                }

                List<NamePair> languages = new LinkedList<>();

                for (int i = 1; i < args.length; ++i) {
                    String[] parts = args[i].split(String.valueOf('\u0002'));
                    languages.add(new NamePair(parts[0], parts[1]));
                }

                ProfileEditModel.getInstance().onRoomLanguagesLoaded(languages);
            }
        });
        handlers.put("P", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args != null) {
                    Arrays.toString(args);
                }

                ContactItem.Presence presence = ContactItem.Presence.fromCode(args[0]);
                if (args.length == 1) {
                    Objects.toString(presence);
                    ContactItem.Presence away = ContactItem.Presence.AWAY;
                    if (presence == away) {
                        ContactItem.Presence localPresence = GoApp.getPresence();
                        if (localPresence != away) {
                            presence = ContactItem.Presence.AUTO_AWAY;
                            Objects.toString(localPresence);
                        }
                    }

                    GoApp.updateOwnPresence(presence, null, true);
                    return;
                }

                Jid contact = Jid.parse(args[1]);
                Jid self = AccountManager.getLocalUserId();
                if (self == null) {
                    return;
                }

                if (self.equals(contact)) {
                    Objects.toString(contact);
                    return;
                }

                long timestamp;
                if (args.length == 3 && ViewUtils.hasText(args[2])) {
                    try {
                        timestamp = Long.parseLong(args[2]);
                    } catch (NumberFormatException e) {
                        String rawTimestamp = args[2];
                        timestamp = 0L;
                    }
                } else {
                    timestamp = 0L;
                }

                Objects.toString(contact);
                Objects.toString(presence);
                if (timestamp > 0L) {
                    new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(timestamp));
                }

                ContactRequestQueue.requestPresence(contact, presence, timestamp);
            }
        });
        handlers.put("RRE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args.length < 5) {
                    return;
                }
                ContactRequestQueue.addRobotContact(Jid.parse(args[0]), args[1], args[2], args[3], args[4]);

            }
        });
        handlers.put("RD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ContactManager.getInstance().removeContactLocal(jid, true);
            }
        });
        handlers.put("SPL", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("SUE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String extra = args.length > 4 ? args[4] : null;

                Jid jid = Jid.fromUsername(args[2]);
                ChatModel.getInstance().receiveShare(args[0], args[1], jid, args[3], extra, null);
            }
        });
        handlers.put("SM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.fromUsername(args[0]);
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.SIMPLE_INFORMATIONAL;
                ChatModel.getInstance().receiveChatUpdate(jid, type, args[1], 0L);
            }
        });
        handlers.put("FLP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String shareId = args[0];
                String partId = args[1];
                String parts = args[2];
                String.format("Received share part - shareId: %s, parts: %s, partId: %s", shareId, parts, partId);
                int partIndex = Integer.parseInt(partId);
                int partCount = Integer.parseInt(parts);
                ChatModel.getInstance().saveMediaRecord(shareId, partCount, partIndex, args[3]);
            }
        });
        handlers.put("LDN", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("NIS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                NewsManager.getInstance().beginUpdate();
            }
        });
        handlers.put("NI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    boolean read = args[2].toLowerCase(Locale.US).equals("r");
                    int id = ColorParser.parseInt(args[0]);
                    NewsItem item = new NewsItem(id, args[1], read);
                    NewsManager.getInstance().addItem(item);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("NIT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                NewsManager.getInstance().refresh();
            }
        });
        handlers.put("NT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int id = ColorParser.parseInt(args[0]);
                    String subtitle = args[1];
                    String title = args[2];
                    String description = args[3];
                    NewsManager.getInstance().updateItem(id, subtitle, title, description);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("PIUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.PROFILE_PIC;
                chatModel.receiveChatUpdate(jid, type, args[1], Long.parseLong(args[2]));
                if (jid.equals(AccountManager.getLocalUserId())) {
                    ContactManager.getInstance().applyProfileField(jid, type, args[1]);
                    ImageCacheManager.getInstance().setOwnProfileImage(args[1]);
                }

            }
        });
        handlers.put("STUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String status = args[1];
                long timestamp = Long.parseLong(args[2]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.STATUS;
                chatModel.receiveChatUpdate(jid, type, status, timestamp);
                if (jid.equals(AccountManager.getLocalUserId())) {
                    ContactManager.getInstance().applyProfileField(jid, type, status);
                }

            }
        });
        handlers.put("RSUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.RELATIONSHIP;
                chatModel.receiveChatUpdate(jid, type, args[1], Long.valueOf(args[2]));
                ContactManager.getInstance().applyProfileField(jid, type, args[1]);
            }
        });
        handlers.put("DNUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String mode = args[1];
                String oldName = args[2];
                String newName = args[3];
                long timestamp = Long.valueOf(args[4]);
                ContactItem contact = ContactManager.getInstance().loadContact(jid);
                String previousName;
                String contactName;
                if (contact != null) {
                    previousName = contact.getPreviousName();
                    contactName = contact.getNonEmptyName();
                } else {
                    previousName = null;
                    contactName = null;
                }

                if ("0".equals(mode)) {
                    if (!ViewUtils.hasText(previousName) || newName.equals(previousName)) {
                        oldName = jid.getLocalPart();
                    } else {
                        oldName = previousName;
                    }
                } else if ("1".equals(mode)) {
                    if (!ViewUtils.hasText(previousName)) {
                        oldName = ViewUtils.hasText(contactName) ? !newName.equals(contactName) ? contactName : jid.getLocalPart() : jid.getLocalPart();
                    } else if (newName.equals(previousName)) {
                        oldName = jid.getLocalPart();
                    } else {
                        oldName = previousName;
                    }
                }

                String text = GoApp.getInstance().getString(StringResources.chat_update_display_name, oldName, newName);
                ChatModel.getInstance().receiveChatUpdate(jid, ContactUpdates.UpdateType.DISPLAY_NAME, text, timestamp);
            }
        });
        handlers.put("DNUOT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String mode = args[1];
                String oldName = args[2];
                String newName = args[3];
                long timestamp = Long.valueOf(args[4]);
                ContactItem contact = ContactManager.getInstance().loadContact(jid);
                String previousName;
                String contactName;
                if (contact != null) {
                    previousName = contact.getPreviousName();
                    contactName = contact.getNonEmptyName();
                } else {
                    previousName = null;
                    contactName = null;
                }

                if ("0".equals(mode)) {
                    if (!ViewUtils.hasText(previousName) || newName.equals(previousName)) {
                        oldName = jid.getLocalPart();
                    } else {
                        oldName = previousName;
                    }
                } else if ("1".equals(mode)) {
                    if (!ViewUtils.hasText(previousName)) {
                        oldName = ViewUtils.hasText(contactName) ? !newName.equals(contactName) ? contactName : jid.getLocalPart() : jid.getLocalPart();
                    } else if (newName.equals(previousName)) {
                        oldName = jid.getLocalPart();
                    } else {
                        oldName = previousName;
                    }
                }

                String text = GoApp.getInstance().getString(StringResources.chat_update_display_name, oldName, newName);
                ChatModel.getInstance().receiveChatUpdate(jid, ContactUpdates.UpdateType.DISPLAY_NAME, text, timestamp);
            }
        });
        handlers.put("PIUOT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.PROFILE_PIC;
                chatModel.receiveChatUpdate(jid, type, args[1], Long.valueOf(args[2]));
                if (jid.equals(AccountManager.getLocalUserId())) {
                    ContactManager.getInstance().applyProfileField(jid, type, args[1]);
                }

            }
        });
        handlers.put("STUOT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                String status = args[1];
                long timestamp = Long.parseLong(args[2]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.STATUS;
                chatModel.receiveChatUpdate(jid, type, status, timestamp);
                if (jid.equals(AccountManager.getLocalUserId())) {
                    ContactManager.getInstance().applyProfileField(jid, type, status);
                }

            }
        });
        handlers.put("RSUOT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                Jid jid = Jid.parse(args[0]);
                ChatModel chatModel = ChatModel.getInstance();
                ContactUpdates.UpdateType type = ContactUpdates.UpdateType.RELATIONSHIP;
                chatModel.receiveChatUpdate(jid, type, args[1], Long.valueOf(args[2]));
                ContactManager.getInstance().applyProfileField(jid, type, args[1]);
            }
        });
        handlers.put("SS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int sequence = ColorParser.parseInt(args[0]);
                    if ("1".equals(args[1])) {
                        ChatRoomSettings.revertPending(sequence);
                    } else {
                        ChatRoomSettings.clearPendingIfSequence(sequence);
                    }
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("SPP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("SPT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("DNNS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                String fourth = args[3];
                DisplayNameEditAction action = new DisplayNameEditAction(first, second, third, fourth);
                InfoMessageQueue.getInstance().enqueue(action);
            }
        });
        handlers.put("STR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                long serverTime = Long.valueOf(args[1]);
                long now = System.currentTimeMillis();
                if ((serverTime - now > 300000L || now - serverTime > 660000L) && !AppPrefs.getBooleanPref("dont_show_time_descrepancy", false)) {
                    TimeSyncAction action = new TimeSyncAction();
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("ERL", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                boolean enabled = Integer.parseInt(args[0]) == 1;
                AppStateMonitor.getInstance().setLoggingEnabled(enabled);
            }
        });
        handlers.put("LVCRS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
            }
        });
        handlers.put("LVCRF", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[1];
                String version = args[2];
                String third = args[3];
                String fourth = args.length > 4 ? args[4] : null;

                if (!AppPrefs.getStringPref("latest_client_version", "").equals(version)) {
                    NewVersionAction action = new NewVersionAction(first, version, third, fourth);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("ASSGRD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String groups = args[0];
                AdsInitializer.getInstance().onAssignGroupsResponse(groups);
                AppStateMonitor.getInstance().log("CommandReceiver", "ASSGRD response");
            }
        });
        handlers.put("ASSGR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                AppStateMonitor.getInstance().logEntry("CommandReceiver", "ASSGR resonse");
                String group = args[0];

                for (int i = 1; i < args.length; ++i) {
                    String[] parts = args[i].split(String.valueOf('\u0002'));
                    int slot = Integer.parseInt(parts[0]);
                    int flag = Integer.parseInt(parts[1]);
                    AdsInitializer.getInstance().enableSlotWithFlag(group, slot, flag);
                    AppStateMonitor.getInstance().log("CommandReceiver", "ASSGR payload - " + args[i]);
                }

                AppStateMonitor.getInstance().logExit("CommandReceiver", "ASSGR resonse");
            }
        });
        handlers.put("ASD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                AdsInitializer.getInstance().resetAds();
                AppStateMonitor.getInstance().log("CommandReceiver", "ASD prompt");
            }
        });
        handlers.put("ASSU", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                if (args == null) {
                    return;
                }

                AppStateMonitor.getInstance().logEntry("CommandReceiver", "ASSU prompt");

                for (int i = 0; i < args.length; ++i) {
                    String[] parts = args[i].split(String.valueOf('\u0002'));
                    int slot = Integer.parseInt(parts[0]);
                    int flag = Integer.parseInt(parts[1]);
                    AdsInitializer.getInstance().enableSlot(slot, flag);
                    AppStateMonitor.getInstance().log("CommandReceiver", "ASSU payload - " + args[i]);
                }

                AppStateMonitor.getInstance().logExit("CommandReceiver", "ASSU prompt");
            }
        });
        handlers.put("AUCGR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String slotName = args[0];
                    int slotId = ColorParser.parseInt(args[1]);
                    String unitId = args[2].trim();
                    long interval = ColorParser.parseLong(args[3]);
                    float first = ColorParser.parseFloat(args[4]);
                    float second = ColorParser.parseFloat(args[5]);
                    int third = ColorParser.parseInt(args[6]);
                    AdManager.AdProvider provider;
                    if ("0".equals(args[7])) {
                        provider = AdManager.AdProvider.PUBLISHER;
                    } else {
                        if (!"1".equals(args[7])) {
                            return;
                        }

                        provider = AdManager.AdProvider.ADMOB;
                    }

                    List<Pair> targeting = new LinkedList<>();
                    if (args.length > 8) {
                        String[] parts = args[8].split(String.valueOf('\u0002'));

                        for (int i = 0; i < parts.length; i += 2) {
                            if (ViewUtils.hasText(parts[i])) {
                                int valueIndex = i + 1;
                                if (valueIndex < parts.length && ViewUtils.hasText(parts[valueIndex])) {
                                    targeting.add(Pair.create(parts[i], parts[valueIndex]));
                                }
                            }
                        }
                    }

                    AdsInitializer.getInstance().updateSlot(slotName, slotId, unitId, interval, first, second, third, targeting, provider);
                } catch (ColorParser.ColorParseException e) {
                    for (String arg : args) {
                        arg.replaceAll(String.valueOf('\u0001'), " | ").replaceAll(String.valueOf('\u0002'), ",")
                                .replaceAll(String.valueOf('\u001f'), "(037)");
                    }

                    ErrorReporter.getInstance().reportException(e);
                }

                AppStateMonitor.getInstance().logMessages("CommandReceiver", "AUCGR response", args);
            }
        });
        handlers.put("IG2R", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String first = args[0];
                    String second = args[1];
                    String third = args[2];
                    int fourth = ColorParser.parseInt(args[3]);
                    int fifth = ColorParser.parseInt(args[4]);
                    int status = ColorParser.parseInt(args[5]);
                    if (status == 0 && args.length > 6) {
                        int left = ColorParser.parseInt(args[6]);
                        int top = ColorParser.parseInt(args[7]);
                        int right = ColorParser.parseInt(args[8]);
                        int bottom = ColorParser.parseInt(args[9]);
                        Rect rect = new Rect(left, top, right, bottom);
                        ColorParser.parseLong(args[10]);
                        int last = ColorParser.parseInt(args[11]);
                        MediaSessionManager.getInstance().display(first, second, third, fourth, fifth, rect, last);
                        return;
                    }
                    MediaSessionManager.getInstance().finishTransfer(first, second, third, fourth, fifth, status);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("IG2RE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String requestId = args[0];
                MediaSessionManager.getInstance().stop(requestId);
            }
        });
        handlers.put("CRPRR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String name = args[0];
                String message = args[1];
                String title = GoApp.getInstance().getString(StringResources.room_invite_profile_report_user_reported_title, name);
                if (ViewUtils.hasText(message) && ViewUtils.hasText(name)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("CRAAIRR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                DisplayNick nick = new DisplayNick(args[2]);
                String message = args[4];
                String title = GoApp.getInstance().getString(StringResources.room_profile_report_user_reported_title, nick);
                new ControlNick(args[5]);
                if (ViewUtils.hasText(message)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("CRPAIRR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                DisplayNick nick = new DisplayNick(args[2]);
                String message = args[4];
                String title = GoApp.getInstance().getString(StringResources.room_profile_report_user_reported_title, nick.toString());
                new ControlNick(args[5]);
                if (ViewUtils.hasText(message)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("CRURPR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                DisplayNick nick = new DisplayNick(args[1]);
                String message = args[2];
                String title = GoApp.getInstance().getString(StringResources.room_profile_report_user_reported_title, nick.toString());
                new ControlNick(args[3]);
                if (ViewUtils.hasText(message)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("RFRRPR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String name = args[0];
                String message = args[1];
                String title = GoApp.getInstance().getString(StringResources.profile_report_user_reported_title, name);
                if (ViewUtils.hasText(message)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("CRRUR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                DisplayNick nick = new DisplayNick(args[2]);
                String message = args[1];
                String title = GoApp.getInstance().getString(StringResources.room_profile_report_user_reported_title, nick.toString());
                new ControlNick(args[3]);
                if (ViewUtils.hasText(message)) {
                    AlertAction action = new AlertAction(title, message);
                    InfoMessageQueue.getInstance().enqueue(action);
                }

            }
        });
        handlers.put("CRNS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomManager.getInstance().setOwnIdentity(new DisplayNick(args[0]), new ControlNick(args[1]));
            }
        });
        handlers.put("CRAR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String roomName = args[0];
                String avatar = ViewUtils.nullIfBlank(args[1]);
                RoomManager.getInstance().onAboutRoomsMessage(roomName, avatar);
            }
        });
        handlers.put("IGR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String requestId = args[0];
                    ImageRequestQueue.ImageSize size = "T".equals(args[1]) ? ImageRequestQueue.ImageSize.THUMBNAIL : ImageRequestQueue.ImageSize.MAXIMISED;
                    int left = ColorParser.parseInt(args[2]);
                    int top = ColorParser.parseInt(args[3]);
                    int right = ColorParser.parseInt(args[4]);
                    int bottom = ColorParser.parseInt(args[5]);
                    Rect rect = new Rect(left, top, right, bottom);
                    ImageCacheManager.getInstance().storeCropRegion(requestId, size, rect);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("PAIUR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String imageId = args[0];
                String oldIndex = args[1];

                try {
                    int newIndex = ColorParser.parseInt(args[2]);
                    ImageCacheManager.getInstance().onUploadConfirmed(imageId, oldIndex, newIndex);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("PAIUT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    Jid jid = Jid.parse(args[0]);
                    int index = ColorParser.parseInt(args[1]);
                    String first = args[2];
                    String second = args[3];
                    long timestamp = ColorParser.parseLong(args[4]);
                    ImageCacheManager.getInstance().onAlbumImageUploaded(jid, index, first, second, timestamp);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("PAIUOT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    Jid jid = Jid.parse(args[0]);
                    int index = ColorParser.parseInt(args[1]);
                    String first = args[2];
                    String second = args[3];
                    long timestamp = ColorParser.parseLong(args[4]);
                    ImageCacheManager.getInstance().onAlbumImageUploaded(jid, index, first, second, timestamp);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("PAIDR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    String albumId = args[0];
                    int first = ColorParser.parseInt(args[1]);
                    int second = ColorParser.parseInt(args[2]);
                    ImageCacheManager.getInstance().onAlbumEvent(albumId, first, second);
                } catch (ColorParser.ColorParseException e) {
                }

            }
        });
        handlers.put("CRL2R", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    if ("0".equals(args[1])) {
                        RoomListingManager.getInstance().onTreeLoadCancelled(requestId);
                    } else if ("1".equals(args[1])) {
                        RoomListingManager.getInstance().onRecommendedStarted(requestId);
                    } else if ("2".equals(args[1])) {
                        RoomListingManager.getInstance().onTreeLoadFailed(requestId);
                    }
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRL2S", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String cursor = args[1];
                BrowserPath path = new BrowserPath(args[2]);

                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onTreeCursorUpdated(requestId, cursor, path);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRL2E", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomPath roomPath = new RoomPath(args[1]);
                String title = args[2];
                LinkedList tags;
                if (args.length > 3) {
                    String[] parts = args[3].split(String.valueOf('\u0002'));
                    tags = new LinkedList<>(Arrays.asList(parts));
                } else {
                    tags = null;
                }

                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onTreeRoomAdded(requestId, roomPath, null, title, tags);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRL2VE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomPath roomPath = new RoomPath(args[1]);
                String title = args[2];
                BrowserPath browserPath = new BrowserPath(args[3]);
                LinkedList tags;
                if (args.length > 4) {
                    String[] parts = args[4].split(String.valueOf('\u0002'));
                    tags = new LinkedList<>(Arrays.asList(parts));
                } else {
                    tags = null;
                }

                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onTreeRoomAdded(requestId, roomPath, browserPath, title, tags);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRL2T", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onTreeLoaded(requestId);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRRLGR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    if ("0".equals(args[1])) {
                        RoomListingManager.getInstance().onRecommendedListingReady(requestId);
                    } else if ("1".equals(args[1])) {
                        RoomListingManager.getInstance().onTreeProgress(requestId);
                    } else if ("2".equals(args[1])) {
                        RoomListingManager.getInstance().onRecommendedRequiresLanguage(requestId, args[2]);
                    } else if ("3".equals(args[1])) {
                        RoomListingManager.getInstance().onRecommendedLoadingCancelled(requestId);
                    } else if ("4".equals(args[1])) {
                        RoomListingManager.getInstance().onRecommendedNotAvailable(requestId);
                    }
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRRLGS", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int seconds;
                try {
                    seconds = ColorParser.parseInt(args[1]);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                    return;
                }

                long millis = seconds * 1000L;
                String cursor = args[2];

                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onRecommendedCursorUpdated(requestId, millis, cursor);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRRLGE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomPath roomPath = new RoomPath(args[1]);

                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onRecommendedRoomAdded(requestId, roomPath);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRRLGT", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    int requestId = ColorParser.parseInt(args[0]);
                    RoomListingManager.getInstance().onRecommendedRefresh(requestId);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

            }
        });
        handlers.put("CRLO", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomListingManager.getInstance().reloadListing();
            }
        });
        handlers.put("CRRLO", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomListingManager.getInstance().reloadRecommended();
            }
        });
        handlers.put("CRTM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                RoomCommands.setRoomFlag(args[0], args[1]);
            }
        });
        handlers.put("DLR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                LocationTracker.getInstance().reset();
            }
        });
        handlers.put("USRP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];

                int rating = 3;
                try {
                    rating = ColorParser.parseInt(args[3]);
                } catch (ColorParser.ColorParseException e) {
                    ErrorReporter.getInstance().reportException(e);
                }

                RatingLogger.logRateUsShown();
                InfoMessageQueue.getInstance().enqueue(new RatingPromptMessage(first, second, third, rating));
            }
        });
        handlers.put("LOP", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                Uri uri = Uri.parse(args[3]);
                String fourth = args[4];
                InfoMessageQueue.getInstance().enqueue(new LinkOpenInfoMessage(first, second, third, fourth, uri));

            }
        });
        handlers.put("CRREA", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                VersionedRoomId roomId = new VersionedRoomId(args[0]);
                String messageId = args[1];
                DisplayNick nick = new DisplayNick(args[2]);
                String text = ViewUtils.hasText(args[3].trim()) ? args[3].trim() : null;
                ControlNick controlNick = new ControlNick(args[4]);
                boolean added = "1".equals(args[5]);
                int reactionId = Integer.parseInt(args[6]);
                double amount = ViewUtils.isNumeric(args[7]) ? Double.parseDouble(args[7]) : 0.0;

                boolean flag = "1".equals(args[8]);
                String last = args[9];
                Reaction reaction = (Reaction) Reactions.getById().get(reactionId);
                if (reaction == null) {
                    return;
                }

                RoomPath roomPath = RoomCommands.findRoomId(roomId);
                if (roomPath == null) {
                    return;
                }

                RoomCommands.deliverMessageWithFlag(new ReactionDetail(reaction, nick, controlNick, text, added, roomPath, messageId, amount), flag, last);
            }
        });
        handlers.put("CRREAD", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                VersionedRoomId roomId = new VersionedRoomId(args[0]);
                String messageId = args[1];
                DisplayNick nick = new DisplayNick(args[2]);
                ControlNick controlNick = new ControlNick(args[3]);
                boolean added = "1".equals(args[4]);
                int reactionId = Math.abs(Integer.parseInt(args[5]));
                double amount = Double.parseDouble(args[6]);
                Reaction reaction = (Reaction) Reactions.getById().get(reactionId);
                if (reaction == null) {
                    return;
                }

                RoomPath roomPath = RoomCommands.findRoomId(roomId);
                if (roomPath == null) {
                    return;
                }

                RoomCommands.deliverMessage(new ReactionDetail(reaction, nick, controlNick, null, added, roomPath, messageId, amount));
            }
        });
        handlers.put("REWE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                String fourth = args[3];
                String fifth = args[4];
                RewardsOptInMessage message = new RewardsOptInMessage(first, second, third, fourth, fifth);
                InfoMessageQueue.getInstance().enqueue(message);

            }
        });
        handlers.put("REWI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                RewardsInfoMessage message = new RewardsInfoMessage(first, second, third);
                InfoMessageQueue.getInstance().enqueue(message);

            }
        });
        handlers.put("SSRM", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String value = args[0];
                RoomManager.getInstance().setStarLevelVisible(value.trim().equals("1"));
            }
        });
        handlers.put("IDI", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                Jid jid = Jid.parse(args[3]);
                String last = args[4];
                ThreadUtils.runOffMainThread(() -> {
                    ContactItem contact = ContactManager.getInstance().loadContact(jid);
                    if (contact == null) {
                        ErrorLogger.logException(new Throwable("Received IDI for " + jid + ", but could not find it on the roster - had to abort! (hint: This is a back-end issue)"));
                        return;
                    }
                    InfoMessageQueue.getInstance().enqueue(new ChatBotIdentityVerificationMessage(first, second, third, jid, contact.getNonEmptyName(), contact.getImageId(), last));
                });
            }
        });
        handlers.put("IDII", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                String first = args[0];
                String second = args[1];
                String third = args[2];
                InfoMessageQueue.getInstance().enqueue(new ChatBotIdentityVerificationOutcomeMessage(first, second, third));
            }
        });
        handlers.put("MRE", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                try {
                    long reactedMessageId = Long.parseLong(args[0]);
                    long reactor = Long.parseLong(args[1]);
                    String peer = args[2];
                    String emoji = args[3];
                    int action = Integer.parseInt(args[4]);
                    long timestamp = Long.parseLong(args[5]);
                    ChatActions.getInstance().onRemoteEvent(reactedMessageId, reactor, peer, emoji, action, timestamp);
                } catch (Exception e) {
                }

            }
        });
        handlers.put("GIFPR", new ResponseHandler() {
            @Override
            public void handle(String... args) {
                int defaultProvider = 0;
                try {
                    GifProviderSettings.saveSettings(args != null && args.length >= 1 ? Integer.parseInt(args[0]) : defaultProvider,
                            args != null && args.length >= 2 ? args[1] : null);
                } catch (Exception e) {
                }

            }
        });
        return Collections.unmodifiableMap(handlers);
    }

    public static String readString(DataInputStream data) throws IOException {
        short length = data.readShort();
        byte[] bytes = new byte[length];
        data.readFully(bytes, 0, length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] readByteArray(DataInputStream data) throws IOException {
        byte length = data.readByte();
        byte[] bytes = new byte[length];
        data.readFully(bytes, 0, length);
        return bytes;
    }

    public static void handleRemoveContact(DataInputStream data, boolean local) throws IOException {
        ContactRequestQueue.removeContact(Jid.fromUsername(readString(data)));
        if (!local) {
            forwardEncoded(readByteArray(data));
        }

    }

    public static void handleProfileUpdate(DataInputStream data, boolean local) throws IOException {
        Jid jid = Jid.fromUsername(readString(data));
        byte count = data.readByte();

        for (byte i = 0; i < count; ++i) {
            byte field = data.readByte();
            if (field != 0) {
                if (field != 1) {
                    if (field != 2) {
                        if (field != 3) {
                            if (field != 4) {
                                if (field == 5) {
                                    short vip = data.readShort();
                                    ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.VIP, String.valueOf(vip)));
                                }
                            } else {
                                short starLevel = data.readShort();
                                ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.STAR_LEVEL, String.valueOf(starLevel)));
                            }
                        } else {
                            long imageId = data.readLong();
                            ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.PROFILE_IMAGE_ID, String.valueOf(imageId)));
                        }
                    } else {
                        String status = readString(data);
                        ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.STATUS_TEXT, status));
                    }
                } else {
                    String displayName = readString(data);
                    ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.DISPLAY_NAME, displayName));
                }
            } else {
                String groupName = readString(data);
                ContactRequestQueue.updateProfile(new ContactRequestQueue.ProfileUpdate(jid, ContactRequestQueue.ProfileUpdate.ProfileUpdateType.GROUP_NAME, groupName));
            }
        }

        if (!local) {
            forwardEncoded(readByteArray(data));
        }

    }

    public static void handleRefresh(DataInputStream data) throws IOException {
        ContactRequestQueue.flushAll();
        forwardEncoded(readByteArray(data));
        ConnectionManager.getInstance().onSocketConnected();
        ChatCacheManager.getInstance().refresh();
        RoomListLoader.getInstance().refresh();
    }

    public static void handleNoop(DataInputStream data) throws IOException {
        data.readShort();
        ContactRequestQueue.deferAll();
    }

    public static void handleBlobUpload(DataInputStream data) throws IOException {
        int first = data.readInt();
        int second = data.readInt();
        int third = data.readInt();
        int fourth = data.readInt();
        String name = readString(data);
        int length = data.readInt();
        byte[] payload = new byte[length];
        data.read(payload, 0, length);
        EmoticonModel.getInstance().saveDownloadedEmoticon(first, third, fourth, name, second, payload);
    }

    public static void forwardEncoded(byte[] data) {
        ProfileSettings.setRosterVerificationToken(Base64.encodeToString(data, 0));
    }

    public static class BinaryCommand implements Command {
        public final byte[] payload;

        public BinaryCommand(byte[] payload) {
            this.payload = payload;
        }

        @Override
        public void run() {
            byte[] data = payload;
            ServerCommands.handlePacket(data, data.length);
        }
    }

    public static class TextCommand implements Command {
        public final String command;

        public TextCommand(String command) {
            this.command = command;
        }

        @Override
        public void run() {
            ServerCommands.runCommandText(command);
        }
    }

    public interface Command {
        void run();
    }

    public enum ResendResult {
        SUCCESSFUL(0),
        FAILED_CEASE(1),
        FAILED_RETRY(2);

        public final int code;

        ResendResult(int code) {
            this.code = code;
        }

        public static ResendResult[] allValues() {
            return new ResendResult[]{SUCCESSFUL, FAILED_CEASE, FAILED_RETRY};
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum UploadResult {
        SUCCESSFUL(0),
        UPLOAD_TOO_LARGE(1),
        ERROR_RETRY(2),
        ERROR_NO_RETRY(3);

        public final int code;

        UploadResult(int code) {
            this.code = code;
        }

        public static UploadResult[] allValues() {
            return new UploadResult[]{SUCCESSFUL, UPLOAD_TOO_LARGE, ERROR_RETRY, ERROR_NO_RETRY};
        }

        public static UploadResult fromCode(int code) {
            for (UploadResult value : values()) {
                if (code == value.code) {
                    return value;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return this.code;
        }
    }

    public enum ContactRetrievalResult {
        SUCCESS(0),
        NOT_FOUND(1),
        RETRIEVAL_FAILED_RETRY(2),
        RETRIEVAL_FAILED_ABORT(3),
        INVALID_CONTACT_TYPE(4);

        public final int code;

        ContactRetrievalResult(int code) {
            this.code = code;
        }

        public static ContactRetrievalResult[] allValues() {
            return new ContactRetrievalResult[]{SUCCESS, NOT_FOUND, RETRIEVAL_FAILED_RETRY, RETRIEVAL_FAILED_ABORT, INVALID_CONTACT_TYPE};
        }

        public static ContactRetrievalResult fromCode(int code) {
            if (code < 0) {
                throw new IllegalArgumentException();
            }
            for (ContactRetrievalResult value : values()) {
                if (code == value.getCode()) {
                    return value;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return this.code;
        }

        @Override
        public String toString() {
            return String.valueOf(getCode());
        }
    }

    public enum RetrievalResult {
        SUCCESS(0),
        INVALID_CONTACT_TYPE(1),
        RETRIEVAL_FAILED_RETRY(2),
        RETRIEVAL_FAILED_ABORT(3);

        public final int code;

        RetrievalResult(int code) {
            this.code = code;
        }

        public static RetrievalResult[] allValues() {
            return new RetrievalResult[]{SUCCESS, INVALID_CONTACT_TYPE, RETRIEVAL_FAILED_RETRY, RETRIEVAL_FAILED_ABORT};
        }

        public static RetrievalResult fromCode(int code) {
            if (code < 0) {
                throw new IllegalArgumentException();
            }
            for (RetrievalResult value : values()) {
                if (code == value.getCode()) {
                    return value;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return this.code;
        }

        @Override
        public String toString() {
            return String.valueOf(getCode());
        }
    }

    public enum MessageSendResult {
        SUCCESS(0),
        INVALID_CONTACT_TYPE(1),
        INVALID_MSG_ID(2),
        INVALID_CONTACT(3),
        MSG_FAILED_RETRY(4),
        MSG_FAILED_ABORT(5);

        public final int code;

        MessageSendResult(int code) {
            this.code = code;
        }

        public static MessageSendResult[] allValues() {
            return new MessageSendResult[]{SUCCESS, INVALID_CONTACT_TYPE, INVALID_MSG_ID, INVALID_CONTACT, MSG_FAILED_RETRY, MSG_FAILED_ABORT};
        }

        public static MessageSendResult fromCode(int code) {
            if (code < 0) {
                throw new IllegalArgumentException();
            }
            for (MessageSendResult value : values()) {
                if (code == value.getCode()) {
                    return value;
                }
            }

            throw new IllegalArgumentException();
        }

        public int getCode() {
            return this.code;
        }

        @Override
        public String toString() {
            return String.valueOf(getCode());
        }
    }
}
