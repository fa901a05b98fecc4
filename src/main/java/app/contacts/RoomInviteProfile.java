/*
 * Holds the profile details shown for a room user as an immutable Parcelable value, with a copy
 * that can replace selected fields and value-based equality and hashing. The constructor requires
 * jid, displayName, age, instructionalMessage, starLevel, verified and vip. profileImageId,
 * status, gender, location and ignoreId may be null, and equals, hashCode and parceling each
 * handle that. writeToParcel and the creator walk the fields in the same fixed order, so a field
 * added to one must be added to the other at the same position.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import app.model.vip.VipStatus;

import app.db.Jid;
import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

public final class RoomInviteProfile
    implements Parcelable {

    public final boolean isIgnored;
    public final String age, displayName;
    public final String gender, instructionalMessage, location, status;
    public final String profileImageId, ignoreId;
    public final String verified;
    public final StarLevel starLevel;
    public final VipStatus vip;
    public final int relationShipStatus, lookingForStatus;
    public final Jid jid;

    /**
     * Android finds this field by name when unparceling; it is also called directly when a
     * RoomInvite reads its embedded profile.
     */
    public static final Parcelable.Creator<RoomInviteProfile> CREATOR = new RoomInviteProfileCreator();

    public static final class RoomInviteProfileCreator implements Parcelable.Creator<RoomInviteProfile> {
        @Override
        public RoomInviteProfile createFromParcel(final Parcel parcel) {
            // Reads fields in exactly the order writeToParcel writes them. Parcel has no field
            // tags, so one missing or reordered read shifts every later value. A null string
            // written by writeString comes back as null from readString.
            return new RoomInviteProfile(
                    Jid.CREATOR.createFromParcel(parcel),
                    parcel.readString(), // profileImageId
                    parcel.readString(), // displayName
                    parcel.readString(), // status
                    parcel.readString(), // gender
                    parcel.readString(), // age
                    parcel.readString(), // location
                    parcel.readInt(), // relationShipStatus
                    parcel.readInt(), // lookingForStatus
                    parcel.readString(), // instructionalMessage
                    StarLevel.CREATOR.createFromParcel(parcel),
                    parcel.readString(), // verified
                    VipStatus.CREATOR.createFromParcel(parcel),
                    parcel.readInt() != 0, // isIgnored
                    parcel.readString()); // ignoreId
        }

        @Override
        public RoomInviteProfile[] newArray(final int size) {
            return new RoomInviteProfile[size];
        }
    }

    /**
     * Seven arguments are checked for null in declaration order, so the first null one is the one
     * named in the exception message. The remaining object arguments are stored as given.
     */
    public RoomInviteProfile(final Jid jid, final String profileImageId,
            final String displayName, final String status,
            final String gender, final String age, final String location,
            final int relationShipStatus, final int lookingForStatus,
            final String instructionalMessage,
            final StarLevel starLevel, final String verified, final VipStatus vip,
            final boolean isIgnored, final String ignoreId) {
        if (jid == null) {
            throw new IllegalArgumentException("jid == null");
        }
        if (displayName == null) {
            throw new IllegalArgumentException("displayName == null");
        }
        if (age == null) {
            throw new IllegalArgumentException("age == null");
        }
        if (instructionalMessage == null) {
            throw new IllegalArgumentException("instructionalMessage == null");
        }
        if (starLevel == null) {
            throw new IllegalArgumentException("starLevel == null");
        }
        if (verified == null) {
            throw new IllegalArgumentException("verified == null");
        }
        if (vip == null) {
            throw new IllegalArgumentException("vip == null");
        }
        this.jid = jid;
        this.displayName = displayName;
        this.gender = gender;
        this.status = status;
        this.profileImageId = profileImageId;
        this.age = age;
        this.relationShipStatus = relationShipStatus;
        this.location = location;
        this.lookingForStatus = lookingForStatus;
        this.instructionalMessage = instructionalMessage;
        this.starLevel = starLevel;
        this.verified = verified;
        this.vip = vip;
        this.isIgnored = isIgnored;
        this.ignoreId = ignoreId;
    }

    // each bit of mask selects this instance's value instead of the argument
    public static RoomInviteProfile copy$default(final RoomInviteProfile profile, final Jid jid,
            final String profileImageId, final String displayName, final String status,
            final String gender, final String age, final String location,
            final int relationShipStatus, final int lookingForStatus,
            final String instructionalMessage, final StarLevel starLevel, final String verified,
            final VipStatus vip, final boolean isIgnored, final String ignoreId,
            final int mask, final Object unused) {
        // With mask 0x2004, bits 0x4 and 0x2000 are set, so displayName and isIgnored come from
        // profile and the other thirteen values come from the arguments. The result still goes
        // through the constructor, so a null required value taken from the arguments throws.
        return profile.copy(
                (mask & 1) != 0 ? profile.jid : jid,
                (mask & 2) != 0 ? profile.profileImageId : profileImageId,
                (mask & 4) != 0 ? profile.displayName : displayName,
                (mask & 8) != 0 ? profile.status : status,
                (mask & 0x10) != 0 ? profile.gender : gender,
                (mask & 0x20) != 0 ? profile.age : age,
                (mask & 0x40) != 0 ? profile.location : location,
                (mask & 0x80) != 0 ? profile.relationShipStatus : relationShipStatus,
                (mask & 0x100) != 0 ? profile.lookingForStatus : lookingForStatus,
                (mask & 0x200) != 0 ? profile.instructionalMessage : instructionalMessage,
                (mask & 0x400) != 0 ? profile.starLevel : starLevel,
                (mask & 0x800) != 0 ? profile.verified : verified,
                (mask & 0x1000) != 0 ? profile.vip : vip,
                (mask & 0x2000) != 0 ? profile.isIgnored : isIgnored,
                (mask & 0x4000) != 0 ? profile.ignoreId : ignoreId);
    }

    /**
     * Builds a new instance and shares no state with this one apart from the referenced objects
     * passed in.
     */
    public RoomInviteProfile copy(final Jid jid, final String profileImageId,
            final String displayName, final String status,
            final String gender, final String age, final String location,
            final int relationShipStatus, final int lookingForStatus,
            final String instructionalMessage,
            final StarLevel starLevel, final String verified, final VipStatus vip,
            final boolean isIgnored, final String ignoreId) {
        return new RoomInviteProfile(jid, profileImageId, displayName, status, gender, age,
                location, relationShipStatus, lookingForStatus, instructionalMessage, starLevel,
                verified, vip, isIgnored, ignoreId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Checks fields in declaration-like order and returns false at the first mismatch.
        // areEqual treats two nulls as equal, so nullable fields such as status compare as equal
        // when both are null.
        if (o instanceof RoomInviteProfile) {
            final RoomInviteProfile rhs = (RoomInviteProfile) o;
            if (!Intrinsics.areEqual(jid, rhs.jid)) {
                return false;
            }
            if (!Intrinsics.areEqual(profileImageId, rhs.profileImageId)) {
                return false;
            }
            if (!Intrinsics.areEqual(displayName, rhs.displayName)) {
                return false;
            }
            if (!Intrinsics.areEqual(status, rhs.status)) {
                return false;
            }
            if (!Intrinsics.areEqual(gender, rhs.gender)) {
                return false;
            }
            if (!Intrinsics.areEqual(age, rhs.age)) {
                return false;
            }
            if (!Intrinsics.areEqual(location, rhs.location)) {
                return false;
            }
            // Integer fields are compared with != directly; no boxing takes place.
            if (relationShipStatus != rhs.relationShipStatus) {
                return false;
            }
            if (lookingForStatus != rhs.lookingForStatus) {
                return false;
            }
            if (!Intrinsics.areEqual(instructionalMessage, rhs.instructionalMessage)) {
                return false;
            }
            if (!Intrinsics.areEqual(starLevel, rhs.starLevel)) {
                return false;
            }
            if (!Intrinsics.areEqual(verified, rhs.verified)) {
                return false;
            }
            if (vip != rhs.vip) {
                return false;
            }
            if (isIgnored != rhs.isIgnored) {
                return false;
            }
            if (!Intrinsics.areEqual(ignoreId, rhs.ignoreId)) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = jid.hashCode();
        // A nullable field contributes 0 when null, matching equals, where two nulls are equal.
        result = 31 * result + (profileImageId == null ? 0 : profileImageId.hashCode());
        result = 31 * result + displayName.hashCode();
        result = 31 * result + (status == null ? 0 : status.hashCode());
        result = 31 * result + (gender == null ? 0 : gender.hashCode());
        result = 31 * result + age.hashCode();
        result = 31 * result + (location == null ? 0 : location.hashCode());
        result = 31 * result + relationShipStatus;
        result = 31 * result + lookingForStatus;
        result = 31 * result + instructionalMessage.hashCode();
        result = 31 * result + starLevel.hashCode();
        result = 31 * result + verified.hashCode();
        result = 31 * result + vip.hashCode();
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = 31 * result + Boolean.hashCode(isIgnored);
        result = 31 * result + (ignoreId == null ? 0 : ignoreId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists all fifteen fields in declaration-like order. Nullable fields print as "null".
        return "RoomInviteProfileParameters(jid=" + jid + ", profileImageId=" + profileImageId +
                ", displayName=" + displayName + ", status=" + status + ", gender=" + gender +
                ", age=" + age + ", location=" + location +
                ", relationShipStatus=" + relationShipStatus + ", lookingForStatus=" + lookingForStatus +
                ", instructionalMessage=" + instructionalMessage + ", starLevel=" + starLevel +
                ", verified=" + verified + ", vip=" + vip + ", isIgnored=" + isIgnored +
                ", ignoreId=" + ignoreId + ")";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The jid writes itself first, because the creator reads it first through Jid.CREATOR.
        jid.writeToParcel(dest, flags);
        dest.writeString(profileImageId);
        dest.writeString(displayName);
        dest.writeString(status);
        dest.writeString(gender);
        dest.writeString(age);
        dest.writeString(location);
        dest.writeInt(relationShipStatus);
        dest.writeInt(lookingForStatus);
        dest.writeString(instructionalMessage);
        starLevel.writeToParcel(dest, flags);
        dest.writeString(verified);
        vip.writeToParcel(dest, flags);
        // The boolean is stored as an int, 1 or 0, and the creator treats any non-zero value as
        // true.
        dest.writeInt(isIgnored ? 1 : 0);
        dest.writeString(ignoreId);
    }

}
