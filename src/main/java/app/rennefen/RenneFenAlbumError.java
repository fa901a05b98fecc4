/*
 * Reports a failed album fetch for one room and control nickname, together with its result code.
 * RenneFenAlbumRequest creates it as the right side of its Either. It uses the response's nonzero
 * code, or 3 when a zero-code response has fewer than four values. Equality and hashing cover all
 * four fields.
 */
package app.rennefen;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

public final class RenneFenAlbumError {
    public final RoomPath roomPath;
    public final VersionedRoomId roomId;
    public final ControlNick controlNickname;
    /**
     * Where the request parser builds this, the code is never zero: it is either the parsed third
     * value or 3.
     */
    public final int resultCode;

    public RenneFenAlbumError(RoomPath roomPath, VersionedRoomId roomId, ControlNick controlNickname, int resultCode) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        this.roomPath = roomPath;
        this.roomId = roomId;
        this.controlNickname = controlNickname;
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        RoomPath path = roomPath;
        VersionedRoomId id = roomId;
        ControlNick nickname = controlNickname;
        int code = resultCode;
        return "RenneFenAlbumError(roomPath=" + path + ", roomId=" + id + ", controlNickname=" + nickname + ", resultCode=" + code + ")";
    }

    @Override
    public int hashCode() {
        int result = roomPath.hashCode();
        result = result * 31 + roomId.hashCode();
        result = result * 31 + controlNickname.hashCode();
        result = result * 31 + resultCode;
        return result;
    }

    /**
     * Checks identity first, then type, then each field in declaration order, and returns false at
     * the first mismatch.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof RenneFenAlbumError)) return false;
        RenneFenAlbumError error = (RenneFenAlbumError)other;
        if (!Intrinsics.areEqual(roomPath, error.roomPath)) return false;
        if (!Intrinsics.areEqual(roomId, error.roomId)) return false;
        if (!Intrinsics.areEqual(controlNickname, error.controlNickname)) return false;
        if (resultCode != error.resultCode) return false;
        return true;
    }
}
