/*
 * Drops a room user's album: onAlbumAvailable captures all items and the serial number; onComplete
 * deletes each item's files, selected or not, then removes the album from both maps under the
 * lock.
 */
package app.image;

import app.chat.room.RoomUserKey;

import java.util.Objects;

import java.util.List;

class RemoveImageTask extends ImageCacheManager.RoomAlbumTask {

	final ImageCacheManager owner;
	final RoomUserKey roomKey;
	int albumId;
	List<ProfileAlbumImageState> pendingImages;

	public RemoveImageTask(ImageCacheManager owner, RoomUserKey key, RoomUserKey roomKey) {
		owner.super(key);
		this.owner = owner;
		this.roomKey = roomKey;
	}

	@Override
	public void onComplete() {
		for (ProfileAlbumImageState pending : pendingImages) {
			// A null image id throws here, before the maps are cleared.
			ImageCacheManager.deleteAlbumImageFilesOf(owner, Objects.requireNonNull(pending.image.imageId));
		}
		synchronized (ImageCacheManager.lockOf(owner)) {
			ImageCacheManager.albumsByIdOf(owner).remove(albumId);
			ImageCacheManager.albumsByRoomOf(owner).remove(roomKey);
		}
	}

	@Override
	public void onAlbumAvailable(ImageSet set) {
		pendingImages = set.getItems();
		albumId = set.serialNumber;
	}
}
