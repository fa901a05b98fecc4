package app.chat.room;

import android.os.Parcel;
import android.os.Parcelable;

import app.db.Jid;

public final class RoomUser implements Parcelable {

    public static final Parcelable.Creator<RoomUser> CREATOR = new RoomUserCreator();
    public final Jid jid;
    public final RoomUserKey userKey;
    public final DisplayNick nick;
    public final String inviteMessage;

    public RoomUser(Jid jid, RoomUserKey userKey, DisplayNick nick, String inviteMessage) {
        this.jid = jid;
        this.userKey = userKey;
        this.nick = nick;
        this.inviteMessage = inviteMessage;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * The fields are read back in exactly this order (jid, key, nick, message), so a change here
     * must be mirrored in createFromParcel. jid, userKey and nick are written directly and must be
     * non-null; inviteMessage may be null.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        jid.writeToParcel(dest, flags);
        userKey.writeToParcel(dest, flags);
        nick.writeToParcel(dest, flags);
        dest.writeString(inviteMessage);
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
