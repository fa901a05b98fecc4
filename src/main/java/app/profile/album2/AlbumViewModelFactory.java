/*
 * Builds the album view model from the parcelled arguments: a room member album when one is
 * present, otherwise a friend album.
 */
package app.profile.album2;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class AlbumViewModelFactory implements ViewModelProvider.Factory {
    public final ProfileAlbumArgs album;

    public AlbumViewModelFactory(ProfileAlbumArgs album) {
        Intrinsics.checkNotNullParameter(album, "album");
        this.album = album;
    }

    @Override
    public ViewModel create(Class modelClass) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        // The room member album is chosen whenever it is set, even if a friend album is set too;
        // modelClass is only null-checked, never compared.
        if (this.album.isRoomMember()) {
            RoomMemberProfileAlbum roomMember = this.album.getRoomMember();
            if (roomMember != null) {
                return new RoomMemberAlbumViewModel(roomMember);
            }
            throw new IllegalArgumentException("Required value was null.");
        } else {
            FriendProfileAlbum friend = this.album.getFriend();
            if (friend != null) {
                return new FriendAlbumViewModel(friend);
            }
            throw new IllegalArgumentException("Required value was null.");
        }
    }
}
