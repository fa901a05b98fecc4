package app.chat.room;

import android.net.Uri;

import app.collection.DefaultTwoWayMap;
import app.collection.TwoWayMap;
import app.command.ServerRequests;

import im.twogo.godroid.activities.ReceivedRoomInviteReportUserActivity;
import im.twogo.godroid.activities.RenneFenReportUserActivity;

import app.db.Jid;
import app.db.StarLevel;
import app.reaction.ReactionCount;
import app.reaction.ReactionDetail;
import app.model.vip.VipStatus;
import text.ColorParser;

import java.util.Objects;

import java.util.LinkedList;
import java.util.List;

public abstract class RoomCommands
{
    private static final TwoWayMap<RoomPath, VersionedRoomId> roomCache = new DefaultTwoWayMap<RoomPath, VersionedRoomId>();
    
    public static boolean runIfCachedWithText(final RoomPath roomId, final ControlNick seqNum, final int type, final String text, final Runnable successCB, final Runnable failureCB) {
        final VersionedRoomId versionedId = getCachedRoom(roomId);
        if (versionedId != null) {
            ServerRequests.sendCreateRoomUpdate(versionedId, seqNum, type, text, successCB, failureCB);
            return true;
        }
        return false;
    }
    
    public static boolean runIfCachedWithCode(final RoomPath roomId, final ControlNick nickname, final int code, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(roomId);
        if (cached != null) {
            ServerRequests.sendCreateRoomUpdateNoText(cached, nickname, code, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static boolean runIfCachedWithPayload(final RoomPath roomId, final Jid jid, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId versionedRoomId = getCachedRoom(roomId);
        if (versionedRoomId != null) {
            ServerRequests.sendCreatePhotoInfo(versionedRoomId, jid, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static void removeRoomByName(final String roomName) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().reloadRoomAsync(roomPath);
        }
    }
    
    public static boolean runIfCachedWithPasscode(final String passcode, final ControlNick controlNickname, final String otherNickname, final RoomPath roomId, final String deviceId) {
        final VersionedRoomId versionedRoomId = getCachedRoom(roomId);
        if (versionedRoomId != null) {
            ServerRequests.sendCreateRoomBlock(passcode, controlNickname, otherNickname, versionedRoomId, deviceId);
            return true;
        }
        return false;
    }
    
    public static void clearCache() {
        synchronized (RoomCommands.roomCache) {
            RoomCommands.roomCache.clear();
        }
    }
    
    public static boolean runIfCachedWithStringInt(final RoomPath roomId, final String text1, final int type, final String text2) {
        final VersionedRoomId versionedId = getCachedRoom(roomId);
        if (versionedId != null) {
            ServerRequests.sendCreateRoomChatDetails(versionedId, text1, type, text2);
            return true;
        }
        return false;
    }
    
    public static void deliverMessage(final ReactionDetail detail) {
        RoomManager.getInstance().onReactionRemoved(detail);
    }
    
    public static VersionedRoomId getCachedRoom(final RoomPath path) {
        synchronized (RoomCommands.roomCache) {
            return RoomCommands.roomCache.valueFor(path);
        }
    }
    
    public static RoomPath findRoomId(final VersionedRoomId roomId) {
        synchronized (RoomCommands.roomCache) {
            return RoomCommands.roomCache.keyFor(roomId);
        }
    }
    
    public static boolean runIfCachedWithSecret(final RoomPath roomId, final ControlNick seqNum, final Runnable successCB, final Runnable failureCB) {
        final VersionedRoomId versionedId = getCachedRoom(roomId);
        if (versionedId != null) {
            ServerRequests.sendCreatePhotoKey(versionedId, seqNum, successCB, failureCB);
            return true;
        }
        return false;
    }
    
    public static boolean runIfCachedWithCallback(final RoomPath roomPath, final ServerRequests.ViewSource payload) {
        final VersionedRoomId cached = getCachedRoom(roomPath);
        if (cached != null) {
            ServerRequests.sendCreateRoomP2(cached, payload);
            return true;
        }
        return false;
    }
    
    @Deprecated
    public static void joinRoomFromArgs(final String... array) {
        final String roomId = array[0];
        final DisplayNick displayNick = new DisplayNick(array[1]);
        final int length = array.length;
        String imageId = "0";
        ControlNick controlNick = null;
        String statusText = "";
        String messageText;
        if (length == 3) {
            messageText = array[2];
            imageId = "0";
            controlNick = null;
            statusText = "";
        }
        else if (array.length == 4) {
            messageText = array[2];
            if (!displayNick.isDefault()) {
                controlNick = new ControlNick(array[3]);
            }
            statusText = "";
        }
        else if (array.length != 5) {
            imageId = array[2];
            messageText = array[3];
            if (!displayNick.isDefault()) {
                controlNick = new ControlNick(array[4]);
                statusText = array[5];
            }
        }
        else {
            imageId = array[2];
            messageText = array[3];
            if (!displayNick.isDefault()) {
                controlNick = new ControlNick(array[4]);
            }
            statusText = "";
        }
        Objects.requireNonNull(messageText);
        sendRoomUpdate(null, roomId, displayNick, controlNick, imageId, messageText, statusText, false, new LinkedList<ReactionCount>(), false, null, VipStatus.IS_NOT_VIP, null, null, null, null);
    }
    
    public static void hideRoom(final String roomName) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().onIdleKick(roomPath);
        }
    }
    
    public static void updateRoomTitle(final String roomName, final String message) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().onKicked(roomPath, message);
        }
    }
    
    public static void updateRoomImage(final String roomName, final Uri uri) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().onPrivateRoomImageSelected(roomPath, uri);
        }
    }
    
    public static void sendRoomJoinRequest(final String serverMessageId, final String roomName, final DisplayNick displayNick, final ControlNick controlNick, final String imageId, final String statusText, final boolean isAdmin, final List<ReactionCount> reactions, final boolean canReact, final StarLevel starLevel, final VipStatus vipStatus, final int gifIndex, final String gifId, final String replyToId, final String replyNick, final String replyType, final String replyPreview) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().onGifMessage(serverMessageId, roomPath, displayNick, controlNick, imageId, statusText, isAdmin, reactions, canReact, starLevel, vipStatus, gifIndex, gifId, replyToId, replyNick, replyType, replyPreview);
        }
    }
    
    public static void deliverMessageWithFlag(final ReactionDetail detail, final boolean remote, final String nodeId) {
        RoomManager.getInstance().onReactionReceived(detail, remote, nodeId);
    }
    
    public static void sendRoomInvite(final Jid jid, final ControlNick controlNick, final DisplayNick displayNick, final String roomName, final String message) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().addPendingInvite(jid, controlNick, displayNick, roomPath, message);
        }
    }
    
    public static void pushRoomEvents(final int n, final String[] array) {
        final VersionedRoomId versionedId = new VersionedRoomId(array[0]);
        if (array.length == 1) {
            return;
        }
        final RoomPath roomPath = findRoomId(versionedId);
        if (roomPath != null) {
            final LinkedList<RoomMemberEvent> list = new LinkedList<RoomMemberEvent>();
            final long currentTimeMillis = System.currentTimeMillis();
            for (int i = 1; i < array.length; ++i) {
                final String[] split = array[i].split(String.valueOf('\u0002'));
                try {
                    final long userIdHigh = ColorParser.parseLong(split[0]);
                    final long userIdLow = ColorParser.parseLong(split[1]);
                    final DisplayNick title = new DisplayNick(split[2]);
                    final String text = split[3];
                    final int roleCode = ColorParser.parseInt(split[4]);
                    final boolean isPinned = "1".equals(split[5]);
                    final boolean isHidden = "1".equals(split[6]);
                    VipStatus vipStatus = VipStatus.IS_NOT_VIP;
                    ControlNick passcode = null;
                    if (n == 0) {
                        passcode = new ControlNick(split[7]);
                        vipStatus = VipStatus.fromCode(split[8]);
                    }
                    final StarLevel role = StarLevel.of(roleCode);
                    list.add(new RoomMemberEvent(n, roomPath, currentTimeMillis, userIdHigh, userIdLow, title, passcode, text, role, isPinned, isHidden, vipStatus));
                }
                catch (ColorParser.ColorParseException ex) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            if (list.size() != 0) {
                RoomManager.getInstance().onRoomEvents(currentTimeMillis, roomPath, list);
            }
        }
    }
    
    public static void sendRoomUpdate(final String serverMessageId, final String roomId, final DisplayNick displayNick, final ControlNick controlNick, final String imageId, final String text, final String statusText, final boolean isAdmin, final List<ReactionCount> reactions, final boolean canReact, final StarLevel starLevel, final VipStatus vipStatus, final String replyToId, final String replyNick, final String replyType, final String replyPreview) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomId));
        if (roomPath != null) {
            RoomManager.getInstance().onMessage(serverMessageId, roomPath, displayNick, controlNick, imageId, text, statusText, isAdmin, reactions, canReact, starLevel, vipStatus, replyToId, replyNick, replyType, replyPreview);
        }
    }
    
    public static void setRoomFlag(final String roomName, final String roomId) {
        final RoomPath roomPath = findRoomId(new VersionedRoomId(roomName));
        if (roomPath != null) {
            RoomManager.getInstance().onTopic(roomPath, roomId);
        }
    }
    
    public static void cacheRoom(final RoomPath roomId, final VersionedRoomId versionedId) {
        synchronized (RoomCommands.roomCache) {
            RoomCommands.roomCache.put(roomId, versionedId);
        }
    }
    
    public static void uncacheRoom(final RoomPath roomId) {
        synchronized (RoomCommands.roomCache) {
            RoomCommands.roomCache.removeByKey(roomId);
        }
    }
    
    public static boolean runIfCachedWithPayloadCode(final Jid id, final ControlNick nickname, final RoomPath roomId, final int type, final String text, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(roomId);
        if (cached != null) {
            ServerRequests.sendCreateRoomPhotoReport(id, nickname, cached, type, text, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static boolean runIfSessionWithInviteReasons(final RoomUserKey userKey, final ReceivedRoomInviteReportUserActivity.RoomInviteProfileAlbumImageReportingReasons albumReason, final String text1, final String albumImagePath, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(userKey.roomPath);
        if (cached != null) {
            ServerRequests.sendCreateAlbumImageReport(userKey.controlNickname, cached, albumReason, text1, albumImagePath, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static boolean runIfSessionWithProfileReasons(final RoomUserKey userKey, final RenneFenReportUserActivity.RenneFenAlbumImageReportingReasons albumReason, final String text1, final String albumImagePath, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(userKey.roomPath);
        if (cached != null) {
            ServerRequests.sendCreateProfileAlbumImageReport(userKey.controlNickname, cached, albumReason, text1, albumImagePath, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static boolean runIfSessionWithReasons(final RoomUserKey userKey, final int type, final String text, final List<String> reasons, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(userKey.roomPath);
        if (cached != null) {
            ServerRequests.sendCreateRoomUserReport(userKey.controlNickname, cached, type, text, reasons, successCb, failureCb);
            return true;
        }
        return false;
    }
    
    public static boolean runIfSessionWithList(final RoomUserKey userKey, final int type, final List<String> reasons, final Runnable successCb, final Runnable failureCb) {
        final VersionedRoomId cached = getCachedRoom(userKey.roomPath);
        if (cached != null) {
            ServerRequests.sendCreateRoomUserReportNoReason(userKey.controlNickname, cached, type, reasons, successCb, failureCb);
            return true;
        }
        return false;
    }
}
