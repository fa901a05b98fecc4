/*
 * Clears one slot of a contact's album: onAlbumReady remembers the slot's old image id and resets
 * it, onLoadSkipped deletes its database row and the old id's files, and onSynced refreshes and
 * reloads the album.
 */
package app.image;

import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;

class ImageNameTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;

	final int imageIndex;

	private int position;

	private String imageName;

	final Jid jid;

	public ImageNameTask(ImageCacheManager owner, Jid key, int imageIndex, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.imageIndex = imageIndex;
		this.jid = jid;
	}

	@Override
	public void onSynced() {
		ImageCacheManager.refreshAlbumOf(owner, position);
		owner.reloadAlbum(jid);
		ImageCacheManager.requestAlbumLoadOf(owner, jid);
	}

	@Override
	public void onLoadSkipped() {
		ChatDatabase.deleteProfileAlbumImage(jid, imageIndex);
		// When the slot was empty in onAlbumReady, imageName stays null and no files are deleted.
		if (ViewUtils.hasLength(imageName)) {
			ImageCacheManager.deleteAlbumImageFilesOf(owner, imageName);
		}
		owner.reloadAlbum(jid);
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		ProfileAlbumImageState image = set.findById(imageIndex);
		position = set.serialNumber;
		if (image != null) {
			imageName = image.image.imageId;
		}
		set.addNewItem(imageIndex);
		set.updateDeleting(imageIndex, false);
	}
}
