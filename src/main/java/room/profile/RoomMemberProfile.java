/*
 * Immutable value for one member's profile as parsed from a CRUPGR or CRUPEGR reply. It keeps
 * every parsed field, with null standing for a blank text or number field and for the four values
 * the basic format does not carry. equals, hashCode and toString cover all sixteen fields in
 * declaration order, and copy with copy$default builds modified instances.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.db.StarLevel;
import app.model.vip.VipStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoomMemberProfile {

    /**
     * Identity taken from the reply's own nickname field (14 extended, 11 basic), paired with the
     * display nickname from field 2.
     */
    public final ControlNick controlNickname;
    public final DisplayNick displayNickname;
    /**
     * Presence text from field 15 (extended) or 12 (basic).
     */
    public final String presenceText;
    /**
     * profileImageId and profileImageAvailable come from separate reply fields, so one can be set
     * without the other.
     */
    public final String profileImageId;
    public final boolean profileImageAvailable;
    public final String gender;
    public final String location;
    @NotNull
    public final StarLevel star;
    /**
     * verified, profileImageAvailable and isIgnored are true only when their reply field trims to
     * "1".
     */
    public final boolean verified;
    public final boolean isIgnored;
    /**
     * ignoreId comes from field 13 (extended) or 10 (basic), independent of the isIgnored flag.
     */
    public final String ignoreId;
    /**
     * status, age, lookingFor and relationship are filled only from extended replies; basic
     * replies leave all four null.
     */
    public final String status;
    @NotNull
    public final VipStatus vip;
    /**
     * Numeric fields are boxed so that null can mean the reply left them blank.
     */
    public final Integer age;
    public final Integer lookingFor;
    public final Integer relationship;

    /**
     * Rejects a null controlNickname, displayNickname, star or vip with an exception from the null
     * check; every other reference may be null.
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

    /**
     * Builds a new instance from all sixteen arguments, applying the same four null checks as the
     * constructor; nothing is taken from this instance.
     */
    @NotNull
    public final RoomMemberProfile copy(@NotNull ControlNick controlNickname, @NotNull DisplayNick displayNickname, @Nullable String presenceText, @Nullable String profileImageId, boolean profileImageAvailable, @Nullable String gender, @Nullable String location, @NotNull StarLevel star, boolean verified, boolean isIgnored, @Nullable String ignoreId, @Nullable String status, @NotNull VipStatus vip, @Nullable Integer age, @Nullable Integer lookingFor, @Nullable Integer relationship) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(displayNickname, "displayNickname");
        Intrinsics.checkNotNullParameter(star, "star");
        Intrinsics.checkNotNullParameter(vip, "vip");
        return new RoomMemberProfile(controlNickname, displayNickname, presenceText, profileImageId, profileImageAvailable, gender, location, star, verified, isIgnored, ignoreId, status, vip, age, lookingFor, relationship);
    }

    /**
     * Each set bit in mask keeps the existing field for that parameter, in declaration order: 1 for
     * controlNickname up to 32768 for relationship. Example: mask = 63487 (all sixteen bits except
     * 2048) replaces only status.
     */
    public static /* synthetic */ RoomMemberProfile copy$default(RoomMemberProfile roomMemberProfile, ControlNick controlNickname, DisplayNick displayNickname, String presenceText, String profileImageId, boolean profileImageAvailable, String gender, String location, StarLevel star, boolean verified, boolean isIgnored, String ignoreId, String status, VipStatus vip, Integer age, Integer lookingFor, Integer relationship, int mask, Object marker) {
        // Each ternary picks this instance's value when its bit is set, else the argument.
        // Example: mask 0 behaves like copy, and mask 65535 (all sixteen bits) yields an instance
        // equal to this one.
        return roomMemberProfile.copy((mask & 1) != 0 ? roomMemberProfile.controlNickname : controlNickname, (mask & 2) != 0 ? roomMemberProfile.displayNickname : displayNickname, (mask & 4) != 0 ? roomMemberProfile.presenceText : presenceText, (mask & 8) != 0 ? roomMemberProfile.profileImageId : profileImageId, (mask & 16) != 0 ? roomMemberProfile.profileImageAvailable : profileImageAvailable, (mask & 32) != 0 ? roomMemberProfile.gender : gender, (mask & 64) != 0 ? roomMemberProfile.location : location, (mask & 128) != 0 ? roomMemberProfile.star : star, (mask & 256) != 0 ? roomMemberProfile.verified : verified, (mask & 512) != 0 ? roomMemberProfile.isIgnored : isIgnored, (mask & 1024) != 0 ? roomMemberProfile.ignoreId : ignoreId, (mask & 2048) != 0 ? roomMemberProfile.status : status, (mask & 4096) != 0 ? roomMemberProfile.vip : vip, (mask & 8192) != 0 ? roomMemberProfile.age : age, (mask & 16384) != 0 ? roomMemberProfile.lookingFor : lookingFor, (mask & 32768) != 0 ? roomMemberProfile.relationship : relationship);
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

    /**
     * Compares all sixteen fields in declaration order; object fields use null-tolerant areEqual
     * and booleans use !=.
     */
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
        // vip is compared by reference with !=, unlike the other object fields.
        if (this.vip != ((RoomMemberProfile) obj).vip) return false;
        if (!Intrinsics.areEqual(this.age, ((RoomMemberProfile) obj).age)) return false;
        if (!Intrinsics.areEqual(this.lookingFor, ((RoomMemberProfile) obj).lookingFor)) return false;
        if (!Intrinsics.areEqual(this.relationship, ((RoomMemberProfile) obj).relationship)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Multiplier-31 hash over the fields in declaration order, adding 0 for a null field.
        // Example: control hash 3 and display hash 4 give (3 * 31 + 4) * 31 = 3007 here; products
        // overflow and wrap freely.
        int hashCode = ((this.controlNickname.hashCode() * 31) + this.displayNickname.hashCode()) * 31;
        String presenceText = this.presenceText;
        // result stays 0 and is used only as the hash of a null relationship at the end.
        int result = 0;
        int result2 = (hashCode + (presenceText == null ? 0 : presenceText.hashCode())) * 31;
        String profileImageId = this.profileImageId;
        // Booleans contribute Boolean.hashCode, 1231 for true and 1237 for false.
        int result3 = (((result2 + (profileImageId == null ? 0 : profileImageId.hashCode())) * 31) + Boolean.hashCode(this.profileImageAvailable)) * 31;
        String gender = this.gender;
        int result4 = (result3 + (gender == null ? 0 : gender.hashCode())) * 31;
        String location = this.location;
        // location, star, verified and isIgnored are folded in one expression; star is non-null,
        // so its hashCode is called directly.
        int result5 = ((((result4 + (location == null ? 0 : location.hashCode())) * 31 + this.star.hashCode()) * 31 + Boolean.hashCode(this.verified)) * 31 + Boolean.hashCode(this.isIgnored)) * 31;
        String ignoreId = this.ignoreId;
        int result6 = (result5 + (ignoreId == null ? 0 : ignoreId.hashCode())) * 31;
        String status = this.status;
        // vip is non-null and hashed directly, like star.
        int result7 = ((result6 + (status == null ? 0 : status.hashCode())) * 31 + this.vip.hashCode()) * 31;
        Integer age = this.age;
        int result8 = (result7 + (age == null ? 0 : age.hashCode())) * 31;
        Integer lookingFor = this.lookingFor;
        int result9 = (result8 + (lookingFor == null ? 0 : lookingFor.hashCode())) * 31;
        Integer relationship = this.relationship;
        return result9 + (relationship != null ? relationship.hashCode() : result);
    }

    @Override
    public String toString() {
        // Lists every field as name=value in declaration order; null fields print as null.
        return "RoomMemberProfile(controlNickname=" + this.controlNickname + ", displayNickname=" + this.displayNickname + ", presenceText=" + this.presenceText + ", profileImageId=" + this.profileImageId + ", profileImageAvailable=" + this.profileImageAvailable + ", gender=" + this.gender + ", location=" + this.location + ", star=" + this.star + ", verified=" + this.verified + ", isIgnored=" + this.isIgnored + ", ignoreId=" + this.ignoreId + ", status=" + this.status + ", vip=" + this.vip + ", age=" + this.age + ", lookingFor=" + this.lookingFor + ", relationship=" + this.relationship + ")";
    }
}
