/*
 * Carries which friend's album to open, the owner's profile image id and the album index to start
 * at, and passes them through an Android Parcel. writeToParcel and CREATOR must use the same field
 * order: owner, then profile image id, then start index. equals and hashCode cover all three
 * fields, and a null image id hashes to 0.
 */
package app.profile.album2;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;

public final class FriendProfileAlbum implements Parcelable {
    public final Jid owner;
    public final String ownerProfileImageId;
    public final int startIndex;

    public static final Parcelable.Creator<FriendProfileAlbum> CREATOR =
            new Parcelable.Creator<FriendProfileAlbum>() {
                public FriendProfileAlbum createFromParcel(Parcel parcel) {
                    Intrinsics.checkNotNullParameter(parcel, "parcel");
                    // Reads must follow writeToParcel's order; reading the int before the string
                    // would shift every later value.
                    return new FriendProfileAlbum((Jid)parcel.readParcelable(FriendProfileAlbum.class.getClassLoader()),
                            parcel.readString(), parcel.readInt());
                }

                public FriendProfileAlbum[] newArray(int size) {
                    return new FriendProfileAlbum[size];
                }
            };

    public FriendProfileAlbum(Jid owner, String ownerProfileImageId, int startIndex) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        this.owner = owner;
        // May be null; only owner is null-checked.
        this.ownerProfileImageId = ownerProfileImageId;
        // AlbumViewModel treats -1 as no requested start image and opens the first page.
        this.startIndex = startIndex;
    }

    public final Jid getOwner() {
        return owner;
    }

    public final String getOwnerProfileImageId() {
        return ownerProfileImageId;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FriendProfileAlbum)) {
            return false;
        } else {
            FriendProfileAlbum of = (FriendProfileAlbum) other;
            if (!Intrinsics.areEqual(owner, of.owner)) {
                return false;
            } else if (!Intrinsics.areEqual(ownerProfileImageId, of.ownerProfileImageId)) {
                return false;
            } else {
                return startIndex == of.startIndex;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example with a null image id: owner hash h and start index 2 give (h*31 + 0)*31 + 2.
        return (owner.hashCode() * 31 +
                (ownerProfileImageId == null ? 0 : ownerProfileImageId.hashCode())) * 31 +
                Integer.hashCode(startIndex);
    }

    @Override
    public String toString() {
        return "FriendProfileAlbum(owner=" + owner + ", ownerProfileImageId=" +
                ownerProfileImageId + ", startIndex=" + startIndex + ")";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        // The owner is written as a Parcelable and read back with this class's class loader.
        dest.writeParcelable(owner, flags);
        dest.writeString(ownerProfileImageId);
        dest.writeInt(startIndex);
    }
}
