package app.roster;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.db.StarLevel;
import app.model.vip.VipStatus;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * One member of a room's roster, as CRQE2 (online) or ORPGE (offline) lines give it: control nick,
 * display nick, star level, profile image id, whether the local user muted (ignored) the member and
 * the id of that mute, VIP status, and whether the member is online.
 */
public final class MemberData {
    public final ControlNick controlNick;
    public final DisplayNick displayNick;
    public final StarLevel starLevel;
    public final String profileImageId;
    public final boolean muted;
    public final String muteId;
    public final VipStatus vipStatus;
    public final boolean online;

    public MemberData(ControlNick controlNick, DisplayNick displayNick, StarLevel starLevel, String profileImageId, boolean muted, String muteId, VipStatus vipStatus, boolean online) {
        Intrinsics.checkNotNullParameter(controlNick, "controlNick");
        Intrinsics.checkNotNullParameter(displayNick, "displayNick");
        Intrinsics.checkNotNullParameter(starLevel, "starLevel");
        Intrinsics.checkNotNullParameter(vipStatus, "vipStatus");
        this.controlNick = controlNick;
        this.displayNick = displayNick;
        this.starLevel = starLevel;
        this.profileImageId = profileImageId;
        this.muted = muted;
        this.muteId = muteId;
        this.vipStatus = vipStatus;
        this.online = online;
    }

    // Bit 32 of the mask leaves muteId null.
    public MemberData(ControlNick controlNick, DisplayNick displayNick, StarLevel starLevel, String profileImageId, boolean muted, String muteId, VipStatus vipStatus, boolean online, int mask, DefaultConstructorMarker marker) {
        this(controlNick, displayNick, starLevel, profileImageId, muted, (mask & 32) != 0 ? null : muteId, vipStatus, online);
    }

    /**
     * Each bit of mask keeps the member's own value for that parameter (1 controlNick, 2
     * displayNick, 4 starLevel, 8 profileImageId, 16 muted, 32 muteId, 64 vipStatus, 128 online).
     */
    public static MemberData copy$default(MemberData member, ControlNick controlNick, DisplayNick displayNick, StarLevel starLevel, String profileImageId, boolean muted, String muteId, VipStatus vipStatus, boolean online, int mask, Object marker) {
        return new MemberData(
                (mask & 1) != 0 ? member.controlNick : controlNick,
                (mask & 2) != 0 ? member.displayNick : displayNick,
                (mask & 4) != 0 ? member.starLevel : starLevel,
                (mask & 8) != 0 ? member.profileImageId : profileImageId,
                (mask & 16) != 0 ? member.muted : muted,
                (mask & 32) != 0 ? member.muteId : muteId,
                (mask & 64) != 0 ? member.vipStatus : vipStatus,
                (mask & 128) != 0 ? member.online : online);
    }

    public final ControlNick getControlNick() {
        return this.controlNick;
    }

    public final ControlNick getControlNickname() {
        return this.controlNick;
    }

    public final DisplayNick getDisplayNick() {
        return this.displayNick;
    }

    public final StarLevel getStarLevel() {
        return this.starLevel;
    }

    /** The member's profile image id, or null. */
    public final String getName() {
        return this.profileImageId;
    }

    /** Whether the local user muted this member. */
    public final boolean isActive() {
        return this.muted;
    }

    /** The id of the mute, or null while the member is not muted. */
    public final String getSubtitle() {
        return this.muteId;
    }

    public final VipStatus getVipStatus() {
        return this.vipStatus;
    }

    public final boolean isNonVip() {
        return this.vipStatus == VipStatus.IS_NOT_VIP;
    }

    /** Online members but the user itself are listed; offline ones only appear in the paged roster. */
    public final boolean isListed() {
        return this.online && !RoomManager.getInstance().isOwnNick(displayNick);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MemberData)) {
            return false;
        }
        MemberData that = (MemberData) other;
        return Intrinsics.areEqual(controlNick, that.controlNick) && Intrinsics.areEqual(displayNick, that.displayNick)
                && Intrinsics.areEqual(starLevel, that.starLevel) && Intrinsics.areEqual(profileImageId, that.profileImageId)
                && muted == that.muted && Intrinsics.areEqual(muteId, that.muteId) && vipStatus == that.vipStatus && online == that.online;
    }

    @Override
    public int hashCode() {
        int result = controlNick.hashCode();
        result = result * 31 + displayNick.hashCode();
        result = result * 31 + starLevel.hashCode();
        result = result * 31 + (profileImageId == null ? 0 : profileImageId.hashCode());
        result = result * 31 + Boolean.hashCode(muted);
        result = result * 31 + (muteId == null ? 0 : muteId.hashCode());
        result = result * 31 + vipStatus.hashCode();
        return result * 31 + Boolean.hashCode(online);
    }

    @Override
    public String toString() {
        return "MemberData(controlNick=" + controlNick + ", displayNick=" + displayNick + ", starLevel=" + starLevel + ", profileImageId=" + profileImageId + ", muted=" + muted + ", muteId=" + muteId + ", vipStatus=" + vipStatus + ", online=" + online + ")";
    }
}
