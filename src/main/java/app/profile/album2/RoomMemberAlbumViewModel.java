/*
 * Adapts a room member's album to the shared album view model. Every getter reads the
 * RoomMemberProfileAlbum, and the listener is registered with ImageCacheManager under the room
 * user key when the model is built.
 */
package app.profile.album2;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;
import app.image.ImageCacheManager;
import app.chat.room.DisplayNick;
import app.chat.room.RoomManager;
import app.chat.room.RoomUserKey;

public final class RoomMemberAlbumViewModel extends AlbumViewModel {
    public final RoomMemberProfileAlbum album;

    public RoomMemberAlbumViewModel(RoomMemberProfileAlbum album) {
        super();

        Intrinsics.checkNotNullParameter(album, "album");
        this.album = album;

        ImageCacheManager.getInstance().registerRoomAlbumListener(album.getOwner(), getListener());
    }

    @Override
    public int getStartIndex() {
        return album.getStartIndex();
    }

    @Override
    public DisplayNick getDisplayNickname() {
        return album.getOwnerDisplayNickname();
    }

    @Override
    public boolean isOwnedByCurrentUser() {
        // Ownership is decided by whether RoomManager treats the display nickname as the current
        // user's own.
        return RoomManager.getInstance().isOwnNick(album.getOwnerDisplayNickname());
    }

    @Override
    public Jid getOwnerJid() {
        // May be null; the room path of the listener keys the main picture by profile image id and
        // does not call requireOwnerJid.
        return album.getOwnerJid();
    }

    @Override
    public RoomUserKey getRoomOwner() {
        return album.getOwner();
    }

    @Override
    public String getOwnerProfileImageId() {
        return album.getOwnerProfileImageId();
    }

    @Override
    public boolean isInvitationAlbum() {
        return album.isInvitationProfile();
    }

    @Override
    public boolean isRoomMemberAlbum() {
        return true;
    }
}
