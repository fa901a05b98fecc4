package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.db.StarLevel;
import app.model.vip.VipStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Immutable snapshot of a member's room profile. A basic reply leaves status, age, lookingFor and
 * relationship null; an extended reply fills them.
 */
public final class RoomMemberProfile {

    public final ControlNick controlNickname;
    public final DisplayNick displayNickname;
    public final String presenceText;
    public final String profileImageId;
    public final boolean profileImageAvailable;
    public final String gender;
    public final String location;
    @NotNull
    public final StarLevel star;
    public final boolean verified;
    public final boolean isIgnored;
    public final String ignoreId;
    public final String status;
    @NotNull
    public final VipStatus vip;
    /**
     * These three are null for basic replies, so callers must handle a missing age and missing
     * relationship data.
     */
    public final Integer age;
    public final Integer lookingFor;
    public final Integer relationship;

    /**
     * Only the two nicknames, star and vip are checked; all other reference arguments may be null.
     */
    public RoomMemberProfile(@NotNull ControlNick controlNickname, @NotNull DisplayNick displayNickname, @Nullable String presenceText, @Nullable String profileImageId, boolean profileImageAvailable, @Nullable String gender, @Nullable String location, @NotNull StarLevel star, boolean verified, boolean isIgnored, @Nullable String ignoreId, @Nullable String status, @NotNull VipStatus vip, @Nullable Integer age, @Nullable Integer lookingFor, @Nullable Integer relationship) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(displayNickname, "displayNickname");
        Intrinsics.checkNotNullParameter(star, "star");
        Intrinsics.checkNotNullParameter(vip, "vip");
        this.controlNickname = controlNickname;
        this.displayNickname = displayNickname;
        this.presenceText = presenceText;
        this.profileImageId = profileImageId;
        this.profileImageAvailable = profileImageAvailable;
        this.gender = gender;
        this.location = location;
        this.star = star;
        this.verified = verified;
        this.isIgnored = isIgnored;
        this.ignoreId = ignoreId;
        this.status = status;
        this.vip = vip;
        this.age = age;
        this.lookingFor = lookingFor;
        this.relationship = relationship;
    }

    @NotNull
    public final RoomMemberProfile copy(@NotNull ControlNick controlNickname, @NotNull DisplayNick displayNickname, @Nullable String presenceText, @Nullable String profileImageId, boolean profileImageAvailable, @Nullable String gender, @Nullable String location, @NotNull StarLevel star, boolean verified, boolean isIgnored, @Nullable String ignoreId, @Nullable String status, @NotNull VipStatus vip, @Nullable Integer age, @Nullable Integer lookingFor, @Nullable Integer relationship) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(displayNickname, "displayNickname");
        Intrinsics.checkNotNullParameter(star, "star");
        Intrinsics.checkNotNullParameter(vip, "vip");
        return new RoomMemberProfile(controlNickname, displayNickname, presenceText, profileImageId, profileImageAvailable, gender, location, star, verified, isIgnored, ignoreId, status, vip, age, lookingFor, relationship);
    }

    /**
     * Each set bit in i keeps the existing field for that parameter, in declaration order: 1 for
     * controlNickname up to 32768 for relationship. Example: i = 63487 (all sixteen bits except
     * 2048) replaces only status.
     */
    public static /* synthetic */ RoomMemberProfile copy$default(RoomMemberProfile roomMemberProfile, ControlNick controlNick, DisplayNick displayNick, String str, String str2, boolean z, String str3, String str4, StarLevel starLevel, boolean z2, boolean z3, String str5, String str6, VipStatus vipStatus, Integer num, Integer num2, Integer num3, int i, Object obj) {
        return roomMemberProfile.copy((i & 1) != 0 ? roomMemberProfile.controlNickname : controlNick, (i & 2) != 0 ? roomMemberProfile.displayNickname : displayNick, (i & 4) != 0 ? roomMemberProfile.presenceText : str, (i & 8) != 0 ? roomMemberProfile.profileImageId : str2, (i & 16) != 0 ? roomMemberProfile.profileImageAvailable : z, (i & 32) != 0 ? roomMemberProfile.gender : str3, (i & 64) != 0 ? roomMemberProfile.location : str4, (i & 128) != 0 ? roomMemberProfile.star : starLevel, (i & 256) != 0 ? roomMemberProfile.verified : z2, (i & 512) != 0 ? roomMemberProfile.isIgnored : z3, (i & 1024) != 0 ? roomMemberProfile.ignoreId : str5, (i & 2048) != 0 ? roomMemberProfile.status : str6, (i & 4096) != 0 ? roomMemberProfile.vip : vipStatus, (i & 8192) != 0 ? roomMemberProfile.age : num, (i & 16384) != 0 ? roomMemberProfile.lookingFor : num2, (i & 32768) != 0 ? roomMemberProfile.relationship : num3);
    }

    @Nullable
    public final Integer getAge() {
        return this.age;
    }

    @NotNull
    public final ControlNick getControlNickname() {
        return this.controlNickname;
    }

    @NotNull
    public final DisplayNick getDisplayNickname() {
        return this.displayNickname;
    }

    @Nullable
    public final String getGender() {
        return this.gender;
    }

    @Nullable
    public final String getIgnoreId() {
        return this.ignoreId;
    }

    @Nullable
    public final String getLocation() {
        return this.location;
    }

    @Nullable
    public final Integer getLookingFor() {
        return this.lookingFor;
    }

    @Nullable
    public final String getPresenceText() {
        return this.presenceText;
    }

    @Nullable
    public final String getProfileImageId() {
        return this.profileImageId;
    }

    @Nullable
    public final Integer getRelationship() {
        return this.relationship;
    }

    @NotNull
    public final StarLevel getStar() {
        return this.star;
    }

    public final boolean getVerified() {
        return this.verified;
    }

    @NotNull
    public final VipStatus getVip() {
        return this.vip;
    }

    public final boolean isIgnored() {
        return this.isIgnored;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RoomMemberProfile)) return false;
        if (!Intrinsics.areEqual(this.controlNickname, ((RoomMemberProfile) obj).controlNickname)) return false;
        if (!Intrinsics.areEqual(this.displayNickname, ((RoomMemberProfile) obj).displayNickname)) return false;
        if (!Intrinsics.areEqual(this.presenceText, ((RoomMemberProfile) obj).presenceText)) return false;
        if (!Intrinsics.areEqual(this.profileImageId, ((RoomMemberProfile) obj).profileImageId)) return false;
        if (this.profileImageAvailable != ((RoomMemberProfile) obj).profileImageAvailable) return false;
        if (!Intrinsics.areEqual(this.gender, ((RoomMemberProfile) obj).gender)) return false;
        if (!Intrinsics.areEqual(this.location, ((RoomMemberProfile) obj).location)) return false;
        if (!Intrinsics.areEqual(this.star, ((RoomMemberProfile) obj).star)) return false;
        if (this.verified != ((RoomMemberProfile) obj).verified) return false;
        if (this.isIgnored != ((RoomMemberProfile) obj).isIgnored) return false;
        if (!Intrinsics.areEqual(this.ignoreId, ((RoomMemberProfile) obj).ignoreId)) return false;
        if (!Intrinsics.areEqual(this.status, ((RoomMemberProfile) obj).status)) return false;
        // vip is compared with == rather than equals, so two equal profiles must hold the same
        // VipStatus instance.
        if (this.vip != ((RoomMemberProfile) obj).vip) return false;
        if (!Intrinsics.areEqual(this.age, ((RoomMemberProfile) obj).age)) return false;
        if (!Intrinsics.areEqual(this.lookingFor, ((RoomMemberProfile) obj).lookingFor)) return false;
        if (!Intrinsics.areEqual(this.relationship, ((RoomMemberProfile) obj).relationship)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Fields are combined with factor 31 in declaration order, and null fields add 0. Any
        // field added to equals must be added here too.
        int hashCode = ((this.controlNickname.hashCode() * 31) + this.displayNickname.hashCode()) * 31;
        String str = this.presenceText;
        int result = 0;
        int result2 = (hashCode + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.profileImageId;
        int result3 = (((result2 + (str2 == null ? 0 : str2.hashCode())) * 31) + Boolean.hashCode(this.profileImageAvailable)) * 31;
        String str3 = this.gender;
        int result4 = (result3 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.location;
        int result5 = ((((result4 + (str4 == null ? 0 : str4.hashCode())) * 31 + this.star.hashCode()) * 31 + Boolean.hashCode(this.verified)) * 31 + Boolean.hashCode(this.isIgnored)) * 31;
        String str5 = this.ignoreId;
        int result6 = (result5 + (str5 == null ? 0 : str5.hashCode())) * 31;
        String str6 = this.status;
        int result7 = ((result6 + (str6 == null ? 0 : str6.hashCode())) * 31 + this.vip.hashCode()) * 31;
        Integer num = this.age;
        int result8 = (result7 + (num == null ? 0 : num.hashCode())) * 31;
        Integer num2 = this.lookingFor;
        int result9 = (result8 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Integer num3 = this.relationship;
        // result is still 0 here, so a null relationship adds nothing.
        return result9 + (num3 != null ? num3.hashCode() : result);
    }

    @Override
    public String toString() {
        // Field order matches the constructor so logged values line up with its parameters.
        return "RoomMemberProfile(controlNickname=" + this.controlNickname + ", displayNickname=" + this.displayNickname + ", presenceText=" + this.presenceText + ", profileImageId=" + this.profileImageId + ", profileImageAvailable=" + this.profileImageAvailable + ", gender=" + this.gender + ", location=" + this.location + ", star=" + this.star + ", verified=" + this.verified + ", isIgnored=" + this.isIgnored + ", ignoreId=" + this.ignoreId + ", status=" + this.status + ", vip=" + this.vip + ", age=" + this.age + ", lookingFor=" + this.lookingFor + ", relationship=" + this.relationship + ")";
    }
}
