/*
 * Holds a fetched album for one room and control nickname: the size cap from the response and the
 * images kept after parsing. RenneFenAlbumRequest builds it as the left side of its Either when
 * the result code is zero. Before that, it sorts the images by index and drops entries beyond the
 * cap by count or by index. Equality and hashing cover all five fields, so two albums match only
 * when their image lists are equal element by element.
 */
package app.rennefen;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import java.util.List;

public final class RenneFenAlbum {
    public final RoomPath roomPath;
    public final VersionedRoomId roomId;
    public final ControlNick controlNickname;
    public final int sizeCap;
    public final List images;

    /**
     * Rejects null for the four object fields; sizeCap is a primitive and images is stored as the
     * reference given.
     */
    public RenneFenAlbum(RoomPath roomPath, VersionedRoomId roomId, ControlNick controlNickname, int sizeCap, List images) {
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(images, "images");
        this.roomPath = roomPath;
        this.roomId = roomId;
        this.controlNickname = controlNickname;
        this.sizeCap = sizeCap;
        this.images = images;
    }

    public final RoomPath getRoomPath() {
        return roomPath;
    }


    public final ControlNick getControlNickname() {
        return controlNickname;
    }

    public final int getSizeCap() {
        return sizeCap;
    }

    public final List getImages() {
        return images;
    }

    @Override
    public String toString() {
        RoomPath path = roomPath;
        VersionedRoomId id = roomId;
        ControlNick nickname = controlNickname;
        int cap = sizeCap;
        List imageList = images;
        return "RenneFenAlbum(roomPath=" + path + ", roomId=" + id + ", controlNickname=" + nickname + ", sizeCap=" + cap + ", images=" + imageList + ")";
    }

    @Override
    public int hashCode() {
        // Folds the five field hashes in declaration order with multiplier 31, over the same
        // fields that equals compares.
        int result = roomPath.hashCode();
        result = result * 31 + roomId.hashCode();
        result = result * 31 + controlNickname.hashCode();
        result = result * 31 + sizeCap;
        result = result * 31 + images.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // Checks identity first, then type, then each field in order, and returns false at the
        // first mismatch.
        if (this == other) return true;
        if (!(other instanceof RenneFenAlbum)) return false;
        RenneFenAlbum album = (RenneFenAlbum)other;
        if (!Intrinsics.areEqual(roomPath, album.roomPath)) return false;
        if (!Intrinsics.areEqual(roomId, album.roomId)) return false;
        if (!Intrinsics.areEqual(controlNickname, album.controlNickname)) return false;
        if (sizeCap != album.sizeCap) return false;
        if (!Intrinsics.areEqual(images, album.images)) return false;
        return true;
    }
}
