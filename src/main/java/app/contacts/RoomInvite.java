/*
 * Pairs a room user's profile with the room entry it was reached from, in one immutable Parcelable
 * value. The constructor rejects a null part, then copies fields from both parts into public
 * finals, so callers can read one flat object. Equality, hashing, copying and parceling all work
 * on the two parts alone, because every other field is derived from them. A parcel holds the
 * profile followed by the user, and the creator reads them back in that order.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;
import app.chat.room.RoomUser;

import app.model.vip.VipStatus;

import app.db.Jid;
import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

public final class RoomInvite
    implements Parcelable {

    public final boolean isVerified;
    public final DisplayNick nick;
    public final RoomPath roomCategory;
    public final String inviteMessage;
    public final String age, displayName, gender, location, status;
    public final String instructionalMessage;
    public final String profileImageId, ignoreId;
    public final String verified;
    public final StarLevel starLevel;
    public final VipStatus vip;
    public final int relationShipStatus, lookingForStatus;
    public final Jid jid;
    public final ControlNick roomType;
    public final boolean isIgnored;
    private final RoomInviteProfile profile;
    private final RoomUser precursor;

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<RoomInvite> CREATOR = new RoomInviteCreator();

    public static final class RoomInviteCreator implements Parcelable.Creator<RoomInvite> {
        @Override
        public RoomInvite createFromParcel(final Parcel parcel) {
            // The read order must match writeToParcel, which writes the profile first and the user
            // second; swapping them would misread every field.
            return new RoomInvite(
                    RoomInviteProfile.CREATOR.createFromParcel(parcel),
                    RoomUser.CREATOR.createFromParcel(parcel));
        }

        @Override
        public RoomInvite[] newArray(final int size) {
            return new RoomInvite[size];
        }
    }

    /**
     * Both parts are required; a null part throws IllegalArgumentException before any field is
     * set, so profile and precursor are non-null for the object's whole life.
     */
    public RoomInvite(final RoomInviteProfile profile, final RoomUser precursor) {
        if (profile == null) {
            throw new IllegalArgumentException("profile == null");
        }
        if (precursor == null) {
            throw new IllegalArgumentException("precursor == null");
        }
        this.profile = profile;
        this.precursor = precursor;
        // delegate everything to the backing parameters.
        jid = precursor.jid;
        profileImageId = profile.profileImageId;
        displayName = profile.displayName;
        status = profile.status;
        gender = profile.gender;
        age = profile.age;
        location = profile.location;
        relationShipStatus = profile.relationShipStatus;
        lookingForStatus = profile.lookingForStatus;
        instructionalMessage = profile.instructionalMessage;
        starLevel = profile.starLevel;
        verified = profile.verified;
        // isVerified is true only when verified is exactly "1". Any other text, such as "true" or
        // "0", gives false, and areEqual does not throw on null.
        isVerified = Intrinsics.areEqual("1", verified);
        vip = profile.vip; // never null
        nick = precursor.nick;
        // Room type and room category both come from the user's key, so two invites with equal
        // precursors always agree on them.
        roomType = precursor.userKey.controlNickname;
        roomCategory = precursor.userKey.roomPath;
        inviteMessage = precursor.inviteMessage;
        isIgnored = profile.isIgnored;
        ignoreId = profile.ignoreId;
    }

    /**
     * Bit 1 of mask keeps this invite's profile and bit 2 keeps its precursor; a clear bit takes
     * the argument. For example, mask 2 builds an invite from the given profile and the existing
     * precursor. The final Object argument is not read.
     */
    public static RoomInvite copy$default(final RoomInvite invite, final RoomInviteProfile profile,
            final RoomUser precursor, final int mask, final Object unused) {
        return invite.copy((mask & 1) != 0 ? invite.profile : profile,
                (mask & 2) != 0 ? invite.precursor : precursor);
    }

    public RoomInvite copy(final RoomInviteProfile profile, final RoomUser precursor) {
        return new RoomInvite(profile, precursor);
    }

    public RoomUser getPrecursor() {
        return precursor;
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
        // Only the two parts are compared, because every public field is copied from them in the
        // constructor.
        if (o instanceof RoomInvite) {
            final RoomInvite rhs = (RoomInvite) o;
            if (!Intrinsics.areEqual(profile, rhs.profile)) {
                return false;
            }
            if (!Intrinsics.areEqual(precursor, rhs.precursor)) {
                return false;
            }
            return true;
        }
        return false;
    }

    public RoomInviteProfile getProfile() {
        return profile;
    }

    @Override
    public int hashCode() {
        // Neither part can be null here, since the constructor rejects null, so no null guard is
        // needed.
        return 31 * profile.hashCode() + precursor.hashCode();
    }

    @Override
    public String toString() {
        return "RoomInviteProfile(profile=" + profile + ", precursor=" + precursor + ")";
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Delegates to each part's own writer in the order the creator reads them back.
        profile.writeToParcel(dest, flags);
        precursor.writeToParcel(dest, flags);
    }

}
