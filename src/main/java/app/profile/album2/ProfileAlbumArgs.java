/*
 * Carries the arguments for opening an album: a friend album or a room member album, plus the
 * owner jid or room owner copied out of whichever is set. In a Parcel, a 0/1 flag comes before
 * each album. The factory reads isRoomMember to pick the view model.
 */
package app.profile.album2;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;
import app.chat.room.RoomUserKey;

public final class ProfileAlbumArgs implements Parcelable {
    public final FriendProfileAlbum friend;
    public final RoomMemberProfileAlbum roomMember;
    public final Jid ownerJid;
    public final RoomUserKey roomOwner;

    public static final Parcelable.Creator<ProfileAlbumArgs> CREATOR = new Parcelable.Creator<ProfileAlbumArgs>() {
        public ProfileAlbumArgs createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Each flag is read just before its album, as writeToParcel writes them; flag 0 means
            // that album was null and nothing else follows for it.
            return new ProfileAlbumArgs(parcel.readInt() == 0 ? null : FriendProfileAlbum.CREATOR.createFromParcel(parcel),
                    parcel.readInt() == 0 ? null : RoomMemberProfileAlbum.CREATOR.createFromParcel(parcel));
        }

        public ProfileAlbumArgs[] newArray(int size) {
            return new ProfileAlbumArgs[size];
        }
    };

    // Exactly one of the two albums is expected; at least one is required.
    public ProfileAlbumArgs(FriendProfileAlbum friend, RoomMemberProfileAlbum roomMember) {
        this.friend = friend;
        this.roomMember = roomMember;
        if (!(this.friend == null && this.roomMember == null)) {
            // Each owner field is null when its album is absent; both are derived here and are not
            // written to the parcel.
            this.ownerJid = this.friend != null ? this.friend.getOwner() : null;
            this.roomOwner = this.roomMember != null ? this.roomMember.getOwner() : null;
        } else {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public ProfileAlbumArgs(FriendProfileAlbum friend) {
        // A null argument already fails in the two-argument constructor with
        // IllegalArgumentException, before this null check runs.
        this(friend, null);
        Intrinsics.checkNotNullParameter(friend, "friend");
    }

    public ProfileAlbumArgs(RoomMemberProfileAlbum roomMember) {
        this(null, roomMember);
        Intrinsics.checkNotNullParameter(roomMember, "roomMember");
    }

    public final FriendProfileAlbum getFriend() {
        return this.friend;
    }

    public final RoomMemberProfileAlbum getRoomMember() {
        return this.roomMember;
    }

    public final boolean isRoomMember() {
        return this.roomMember != null;
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Example: an object holding only a friend album writes 1, then the friend's fields, then 0.
     */
    public final void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        FriendProfileAlbum friend = this.friend;
        if (friend == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            friend.writeToParcel(parcel, i);
        }
        RoomMemberProfileAlbum roomMember = this.roomMember;
        if (roomMember == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        roomMember.writeToParcel(parcel, i);
    }
}
