/*
 * Deletes a contact's profile album: onAlbumReady captures its items and serial number, then
 * onLoadSkipped removes the selected images' files, the database rows, and both map entries.
 */
package app.image;

import app.db.ChatDatabase;
import app.db.Jid;

import java.util.List;

class DeleteImagesTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final Jid jid;
	int albumId;
	List<ProfileAlbumImageState> images;

	public DeleteImagesTask(ImageCacheManager owner, Jid key, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.jid = jid;
	}

	@Override
	public void onSynced() {
	}

	@Override
	public void onLoadSkipped() {
		// images comes only from onAlbumReady, so that callback must run first or this loop throws
		// on null.
		for (ProfileAlbumImageState image : images) {
			if (image.isSelected) {
				ImageCacheManager.deleteAlbumImageFilesOf(owner, image.image.getImageId());
			}
		}
		ChatDatabase.deleteProfileAlbumImages(jid);
		ChatDatabase.deleteProfileAlbum(jid);
		synchronized (ImageCacheManager.lockOf(owner)) {
			ImageCacheManager.albumsByIdOf(owner).remove(albumId);
			ImageCacheManager.albumsByAccountOf(owner).remove(jid);
		}

	}

	@Override
	public void onAlbumReady(ImageSet set) {
		images = set.getItems();
		albumId = set.serialNumber;
	}
}
