package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.Jid;

public final class RoomUser implements Parcelable {

    public static final Parcelable.Creator<RoomUser> CREATOR = new RoomUserCreator();
    public final Jid jid;
    public final RoomUserKey roomUserKey;
    public final DisplayNick displayNick;
    public final String label;

    public RoomUser(Jid jid, RoomUserKey roomUserKey, DisplayNick displayNick, String label) {
        this.jid = jid;
        this.roomUserKey = roomUserKey;
        this.displayNick = displayNick;
        this.label = label;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The fields are read back in exactly this order (jid, key, nick, label), so a change here
     * must be mirrored in createFromParcel. jid, roomUserKey and displayNick are written directly
     * and must be non-null; label may be null.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        jid.writeToParcel(dest, flags);
        roomUserKey.writeToParcel(dest, flags);
        displayNick.writeToParcel(dest, flags);
        dest.writeString(label);
    }

    public static final class RoomUserCreator implements Parcelable.Creator<RoomUser> {

        @Override
        public final RoomUser createFromParcel(Parcel parcel) {
            // Java evaluates the arguments left to right, which keeps the reads in the same order
            // as writeToParcel.
            return new RoomUser(Jid.CREATOR.createFromParcel(parcel),
                    RoomUserKey.CREATOR.createFromParcel(parcel),
                    DisplayNick.CREATOR.createFromParcel(parcel),
                    parcel.readString());
        }

        @Override
        public final RoomUser[] newArray(int i) {
            return new RoomUser[i];
        }
    }
}
