package im.twogo.godroid.activities;

import android.os.Parcel;
import android.os.Parcelable;

import app.chat.room.RoomUserKey;

/**
 * One room message picked for an abuse report: its local row, the room user who sent it, its server
 * id when it has one, and what the review screen shows (sender, text, time). Parcelable, so a set
 * of them travels to ReportRoomMessagesActivity in an intent.
 */
public final class ReportableRoomMessage implements Parcelable {
    public static final Creator<ReportableRoomMessage> CREATOR = new ReportableRoomMessageCreator();

    private final long messageRowId;
    private final RoomUserKey roomUser;
    private final String messageId;
    private final String senderDisplayName;
    private final String messageText;
    private final long timestamp;

    /**
     * messageId is null for a message the server has not numbered; such a message is still marked
     * read locally but is left out of what is sent.
     */
    public ReportableRoomMessage(long messageRowId, RoomUserKey roomUser, String messageId,
            String senderDisplayName, String messageText, long timestamp) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(roomUser, "roomUser");
        this.messageRowId = messageRowId;
        this.roomUser = roomUser;
        this.messageId = messageId;
        this.senderDisplayName = senderDisplayName;
        this.messageText = messageText;
        this.timestamp = timestamp;
    }

    public long getMessageRowId() {
        return messageRowId;
    }

    public RoomUserKey getRoomUser() {
        return roomUser;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderDisplayName() {
        return senderDisplayName;
    }

    public String getMessageText() {
        return messageText;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is row id, room user inline, server id, sender, text, time. createFromParcel reads
     * back in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(messageRowId);
        roomUser.writeToParcel(dest, flags);
        dest.writeString(messageId);
        dest.writeString(senderDisplayName);
        dest.writeString(messageText);
        dest.writeLong(timestamp);
    }

    public static final class ReportableRoomMessageCreator implements Parcelable.Creator<ReportableRoomMessage> {
        @Override
        public ReportableRoomMessage createFromParcel(Parcel source) {
            long messageRowId = source.readLong();
            RoomUserKey roomUser = RoomUserKey.CREATOR.createFromParcel(source);
            String messageId = source.readString();
            String senderDisplayName = source.readString();
            String messageText = source.readString();
            long timestamp = source.readLong();
            return new ReportableRoomMessage(messageRowId, roomUser, messageId, senderDisplayName,
                    messageText, timestamp);
        }

        @Override
        public ReportableRoomMessage[] newArray(int size) {
            return new ReportableRoomMessage[size];
        }
    }
}
