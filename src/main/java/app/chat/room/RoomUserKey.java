/*
 * Immutable, parcelable key pairing a room path with a control nickname. Equality and hash code
 * use both fields, so it can key hash-based collections and survive being passed through a Parcel.
 * writeToParcel writes the room path as a nested Parcelable followed by the nickname's own fields,
 * and the creator reads them back in that same order.
 */
package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

public final class RoomUserKey implements Parcelable {
    public final RoomPath roomPath;
    public final ControlNick controlNickname;
    public static final Creator<RoomUserKey> CREATOR = new RoomUserKeyCreator();

    public RoomUserKey(RoomPath roomPath, ControlNick controlNickname) {
        // Both parts are required; a null argument throws NullPointerException, which equals and
        // hashCode rely on.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        this.roomPath = roomPath;
        this.controlNickname = controlNickname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomUserKey)) {
            return false;
        }
        RoomUserKey that = (RoomUserKey) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.roomPath, that.roomPath)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.controlNickname, that.controlNickname);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier combination; equal keys give equal hashes because both fields
        // feed equals as well.
        return (this.roomPath.hashCode() * 31) + this.controlNickname.hashCode();
    }

    @Override
    public String toString() {
        return "RoomUserKey(roomPath=" + this.roomPath + ", controlNickname=" + this.controlNickname + ")";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        // Write order must match createFromParcel: the room path first, with its class recorded,
        // then the nickname.
        dest.writeParcelable(this.roomPath, flags);
        this.controlNickname.writeToParcel(dest, flags);
    }

    public static final class RoomUserKeyCreator implements Parcelable.Creator<RoomUserKey> {
        @Override
        public RoomUserKey createFromParcel(Parcel source) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(source, "parcel");
            // RoomUserKey's class loader is used to find the RoomPath class named in the parcel.
            RoomPath roomPath = (RoomPath) source.readParcelable(RoomUserKey.class.getClassLoader());
            // The nickname was written through its own writeToParcel without a class header, so it
            // is read back directly through its CREATOR.
            ControlNick controlNickname = ControlNick.CREATOR.createFromParcel(source);
            return new RoomUserKey(roomPath, controlNickname);
        }

        @Override
        public RoomUserKey[] newArray(int size) {
            // Required by Parcelable.Creator for building typed arrays; the slots start null.
            return new RoomUserKey[size];
        }
    }
}
