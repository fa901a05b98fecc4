/*
 * Rebuilds a room user's album from a list of uploads: onAlbumAvailable queues the ids of flagged
 * items for deletion, writes each upload into the set while taking its id off the queue, then
 * pauses the set; onComplete refreshes the album and deletes the files still queued.
 */
package app.image;

import app.profile.ProfileAlbumImage;
import app.chat.room.RoomUserKey;

import java.util.LinkedList;
import java.util.List;

class ImageLoadTask extends ImageCacheManager.RoomAlbumTask {

	final ImageCacheManager owner;
	final List imageList;
	final int imageCount;
	final List<String> names = new LinkedList<>();
	int albumId;
	List<ProfileAlbumImageState> images;

	public ImageLoadTask(ImageCacheManager owner, RoomUserKey key, List imageList, int imageCount) {
		owner.super(key);
		this.owner = owner;
		this.imageList = imageList;
		this.imageCount = imageCount;
	}

	@Override
	public void onComplete() {
		ImageCacheManager.refreshAlbumItemsOf(owner, albumId, imageCount, images);
		deleteNames();
	}

	@Override
	public void onAlbumAvailable(ImageSet set) {
		albumId = set.serialNumber;
		for (ProfileAlbumImageState pending : set.drainFlagged()) {
			names.add(pending.image.imageId);
		}
		// imageList is a raw list and must hold ProfileAlbumImage objects, or this loop fails with
		// ClassCastException.
		for (ProfileAlbumImage upload : (List<ProfileAlbumImage>) imageList) {
			// Every queued copy of the name is removed, so no duplicate name stays queued.
			while (names.remove(upload.imageId)) {
			}
			set.addItem(upload.index, upload.imageId, upload.imageHash);
		}
		set.imageCount = imageCount;
		set.setPaused(true);
		images = set.getItems();
	}

	public void deleteNames() {
		for (String name : names) {
			ImageCacheManager.deleteAlbumImageFilesOf(owner, name);
		}
	}
}
