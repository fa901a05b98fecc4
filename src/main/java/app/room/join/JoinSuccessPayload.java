/*
 * Immutable value that a finished room join hands to RoomJoinListener.onJoined: the room's path
 * and id, four display flags, a mute flag, optional share data, tip limits and a live-chat flag.
 * The joiners in this package build it from a tip reply and pass it through
 * RoomJoinBase.setJoined. Equality, hashing and text cover all ten fields, so two payloads match
 * only when every field matches.
 */
package app.room.join;

import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.share.ShareLinkData;
import kotlin.jvm.internal.Intrinsics;

public final class JoinSuccessPayload {
    /**
     * Path of the room as held by the joiner that built this payload.
     */
    private final RoomPath truncatedRoomPath;
    private final VersionedRoomId roomId;
    private final boolean showOnlineProfileStars;
    private final boolean showOfflineProfileStars;
    private final boolean showBiggerProfilePics;
    private final boolean showOfflineProfiles;
    private final boolean muted;
    /**
     * The only reference field that may be null, because the constructor does not check it; every
     * joiner in this package passes null here.
     */
    private final ShareLinkData shareRoomInformation;
    private final TipInformation tipInformation;
    private final boolean liveChat;

    /**
     * A null room path, room id or tip information fails at once with a null-check exception,
     * while the flags and share data are stored as given.
     */
    public JoinSuccessPayload(RoomPath truncatedRoomPath, VersionedRoomId roomId, boolean showOnlineProfileStars, boolean showOfflineProfileStars, boolean showBiggerProfilePics, boolean showOfflineProfiles, boolean muted, ShareLinkData shareRoomInformation, TipInformation tipInformation, boolean liveChat) {
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
        this.truncatedRoomPath = truncatedRoomPath;
        this.roomId = roomId;
        this.showOnlineProfileStars = showOnlineProfileStars;
        this.showOfflineProfileStars = showOfflineProfileStars;
        this.showBiggerProfilePics = showBiggerProfilePics;
        this.showOfflineProfiles = showOfflineProfiles;
        this.muted = muted;
        this.shareRoomInformation = shareRoomInformation;
        this.tipInformation = tipInformation;
        this.liveChat = liveChat;
    }

    public final boolean isMuted() {
        return this.muted;
    }

    public final VersionedRoomId getRoomId() {
        return this.roomId;
    }

    public final ShareLinkData getShareRoomInformation() {
        return this.shareRoomInformation;
    }

    public final boolean isShowBiggerProfilePics() {
        return this.showBiggerProfilePics;
    }

    public final boolean isShowOfflineProfileStars() {
        return this.showOfflineProfileStars;
    }

    public final boolean isShowOnlineProfileStars() {
        return this.showOnlineProfileStars;
    }

    public final TipInformation getTipInformation() {
        return this.tipInformation;
    }

    public final boolean isLiveChat() {
        return this.liveChat;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JoinSuccessPayload)) return false;
        JoinSuccessPayload otherSuccess = (JoinSuccessPayload) other;
        // Reference fields are compared with Intrinsics.areEqual, which treats two nulls as equal,
        // so two payloads with no share data can still match.
        if (!Intrinsics.areEqual(this.truncatedRoomPath, otherSuccess.truncatedRoomPath)) return false;
        if (!Intrinsics.areEqual(this.roomId, otherSuccess.roomId)) return false;
        if (this.showOnlineProfileStars != otherSuccess.showOnlineProfileStars) return false;
        if (this.showOfflineProfileStars != otherSuccess.showOfflineProfileStars) return false;
        if (this.showBiggerProfilePics != otherSuccess.showBiggerProfilePics) return false;
        if (this.showOfflineProfiles != otherSuccess.showOfflineProfiles) return false;
        if (this.muted != otherSuccess.muted) return false;
        if (!Intrinsics.areEqual(this.shareRoomInformation, otherSuccess.shareRoomInformation)) return false;
        if (!Intrinsics.areEqual(this.tipInformation, otherSuccess.tipInformation)) return false;
        if (this.liveChat != otherSuccess.liveChat) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with the usual 31 multiplier, and any field added
        // to equals must be added here too so that equal payloads keep equal hashes.
        // Boolean.hashCode gives 1231 for true and 1237 for false, so flipping muted shifts the
        // value by 6 at that step, and the three later steps multiply that by 31 each time (6 ×
        // 29791 = 178746), with int overflow wrapping silently.
        int result = (this.truncatedRoomPath.hashCode()) * 31 + (this.roomId.hashCode());
        int temp = result * 31 + (Boolean.hashCode(this.showOnlineProfileStars));
        temp = temp * 31 + (Boolean.hashCode(this.showOfflineProfileStars));
        temp = temp * 31 + (Boolean.hashCode(this.showBiggerProfilePics));
        temp = temp * 31 + (Boolean.hashCode(this.showOfflineProfiles));
        temp = temp * 31 + (Boolean.hashCode(this.muted));
        result = temp;
        ShareLinkData share = this.shareRoomInformation;
        // Null share data adds 0, which matches equals treating two nulls as equal.
        result = result * 31 + ((share != null) ? share.hashCode() : 0);
        result = result * 31 + (this.tipInformation.hashCode());
        result = result * 31 + (Boolean.hashCode(this.liveChat));
        return result;
    }

    @Override
    public String toString() {
        RoomPath truncatedRoomPath = this.truncatedRoomPath;
        VersionedRoomId roomId = this.roomId;
        boolean showOnlineProfileStars = this.showOnlineProfileStars;
        boolean showOfflineProfileStars = this.showOfflineProfileStars;
        boolean showBiggerProfilePics = this.showBiggerProfilePics;
        boolean showOfflineProfiles = this.showOfflineProfiles;
        boolean muted = this.muted;
        ShareLinkData shareRoomInformation = this.shareRoomInformation;
        TipInformation tipInformation = this.tipInformation;
        boolean liveChat = this.liveChat;
        return "SuccessPayload(truncatedRoomPath=" + truncatedRoomPath + ", roomId=" + roomId + ", showOnlineProfileStars=" + showOnlineProfileStars + ", showOfflineProfileStars=" + showOfflineProfileStars + ", showBiggerProfilePics=" + showBiggerProfilePics + ", showOfflineProfiles=" + showOfflineProfiles + ", muted=" + muted + ", shareRoomInformation=" + shareRoomInformation + ", tipInformation=" + tipInformation + ", isLiveChat=" + liveChat + ")";
    }
}
