/*
 * Adapts a friend's profile album to the shared album view model. The owner, start image and
 * profile image id come from the FriendProfileAlbum, and the listener is registered with
 * ImageCacheManager under the owner jid as soon as the model is built.
 */
package app.profile.album2;

import kotlin.jvm.internal.Intrinsics;

import account.AccountManager;
import app.db.Jid;
import app.image.ImageCacheManager;
import app.chat.room.DisplayNick;
import app.chat.room.RoomUserKey;

public final class FriendAlbumViewModel extends AlbumViewModel {
    public final FriendProfileAlbum album;

    public FriendAlbumViewModel(FriendProfileAlbum album) {
        super();
        Intrinsics.checkNotNullParameter(album, "album");
        this.album = album;
        // Runs after super() has created the listener, so getListener is non-null here.
        ImageCacheManager.getInstance().registerAlbumListener(album.getOwner(), getListener());
    }

    @Override
    public int getStartIndex() {
        return album.getStartIndex();
    }

    @Override
    public DisplayNick getDisplayNickname() {
        return null;
    }

    @Override
    public boolean isOwnedByCurrentUser() {
        // Ownership is decided by comparing the owner jid with the current account.
        return AccountManager.isCurrentUser(album.getOwner());
    }

    @Override
    public Jid getOwnerJid() {
        return album.getOwner();
    }

    @Override
    public RoomUserKey getRoomOwner() {
        return null;
    }

    @Override
    public String getOwnerProfileImageId() {
        return album.getOwnerProfileImageId();
    }

    @Override
    public boolean isInvitationAlbum() {
        return false;
    }

    @Override
    public boolean isRoomMemberAlbum() {
        return false;
    }
}
