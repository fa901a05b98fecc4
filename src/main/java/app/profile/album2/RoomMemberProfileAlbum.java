/*
 * Carries what the viewer needs to open a room member's album and passes it through an Android
 * Parcel. That is the room user key and display nickname, an optional owner jid and profile image
 * id, the start image index and the isInvitationProfile flag. writeToParcel and CREATOR must agree
 * on the order: owner, jid, nickname, image id, start index, then the flag. equals and hashCode
 * use all six fields.
 */
package app.profile.album2;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;
import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

public final class RoomMemberProfileAlbum implements Parcelable {
    public final RoomUserKey owner;
    public final DisplayNick ownerDisplayNickname;

    public final Jid ownerJid;
    public final String ownerProfileImageId;
    public final int startIndex;
    public final boolean isInvitationProfile;

    public static final Parcelable.Creator<RoomMemberProfileAlbum> CREATOR = new Parcelable.Creator<RoomMemberProfileAlbum>() {
        public RoomMemberProfileAlbum createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // The three readParcelable calls return owner, jid and nickname in that order, which
            // matches both the constructor's parameters and the writes.
            return new RoomMemberProfileAlbum(parcel.readParcelable(RoomMemberProfileAlbum.class.getClassLoader()),
                    parcel.readParcelable(RoomMemberProfileAlbum.class.getClassLoader()),
                    parcel.readParcelable(RoomMemberProfileAlbum.class.getClassLoader()),
                    parcel.readString(), parcel.readInt(), parcel.readInt() != 0);
        }

        public RoomMemberProfileAlbum[] newArray(int size) {
            return new RoomMemberProfileAlbum[size];
        }
    };

    public RoomMemberProfileAlbum(RoomUserKey owner, Jid ownerJid,
            DisplayNick ownerDisplayNickname, String ownerProfileImageId, int startIndex,
            boolean isInvitationProfile) {
        // Only owner and nickname are required and a null in either throws here, while a null jid
        // or image id is kept.
        Intrinsics.checkNotNullParameter(owner, "owner");
        Intrinsics.checkNotNullParameter(ownerDisplayNickname, "ownerDisplayNickname");
        this.owner = owner;
        this.ownerJid = ownerJid;
        this.ownerDisplayNickname = ownerDisplayNickname;
        this.ownerProfileImageId = ownerProfileImageId;
        // AlbumViewModel compares this with each image's imageIndex to choose the first page, with
        // -1 meaning no requested image.
        this.startIndex = startIndex;
        this.isInvitationProfile = isInvitationProfile;
    }

    public final RoomUserKey getOwner() {
        return owner;
    }

    public final DisplayNick getOwnerDisplayNickname() {
        return ownerDisplayNickname;
    }

    public final Jid getOwnerJid() {
        return ownerJid;
    }

    public final String getOwnerProfileImageId() {
        return ownerProfileImageId;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final boolean isInvitationProfile() {
        return isInvitationProfile;
    }

    public final int describeContents() {
        return 0;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof RoomMemberProfileAlbum)) {
            return false;
        } else {
            RoomMemberProfileAlbum of = (RoomMemberProfileAlbum) other;
            if (!Intrinsics.areEqual(owner, of.owner)) {
                return false;
            } else if (!Intrinsics.areEqual(ownerJid, of.ownerJid)) {
                return false;
            } else if (!Intrinsics.areEqual(ownerDisplayNickname, of.ownerDisplayNickname)) {
                return false;
            } else if (!Intrinsics.areEqual(ownerProfileImageId, of.ownerProfileImageId)) {
                return false;
            } else if (startIndex != of.startIndex) {
                return false;
            } else if (isInvitationProfile != of.isInvitationProfile) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode() {
        int result = owner.hashCode();
        // Nullable fields add 0 to the hash, which matches equals treating two nulls as equal.
        result = result * 31 + (ownerJid == null ? 0 : ownerJid.hashCode());
        result = result * 31 + ownerDisplayNickname.hashCode();
        result = result * 31 + (ownerProfileImageId == null ? 0 : ownerProfileImageId.hashCode());
        result = result * 31 + Integer.hashCode(startIndex);
        // Example for this last step: a running result r and a false flag give r*31 + 1237; a true
        // flag gives r*31 + 1231.
        result = result * 31 + Boolean.hashCode(isInvitationProfile);
        return result;
    }

    public String toString() {
        return "RoomMemberProfileAlbum(owner=" + owner + ", ownerJidIfRoomInvitation=" +
                ownerJid + ", ownerDisplayNickname=" + ownerDisplayNickname +
                ", ownerProfileImageId=" + ownerProfileImageId + ", startIndex=" +
                startIndex + ", isInvitationProfile=" + isInvitationProfile + ")";
    }

    public final void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeParcelable(owner, i);
        // ownerJid may be null; writeParcelable then writes a null marker that readParcelable
        // turns back into null.
        parcel.writeParcelable(ownerJid, i);
        parcel.writeParcelable(ownerDisplayNickname, i);
        parcel.writeString(ownerProfileImageId);
        parcel.writeInt(startIndex);
        parcel.writeInt(isInvitationProfile ? 1 : 0);
    }
}
