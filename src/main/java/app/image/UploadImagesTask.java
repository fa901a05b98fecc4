/*
 * Applies a full image list to a contact's album: onAlbumReady rewrites the in-memory set, filling
 * unlisted slots with new items and collecting old ids whose files to delete, while prepareImages
 * mirrors the list into the database.
 */
package app.image;

import app.profile.ProfileAlbumImage;
import app.db.ChatDatabase;
import app.db.Jid;

import java.util.LinkedList;
import java.util.List;

class UploadImagesTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final Jid jid;
	final int imageCount;
	final List uploadList;
	final List<String> uploadedNames = new LinkedList<>();
	int albumId;
	List<ProfileAlbumImageState> images;

	public UploadImagesTask(ImageCacheManager owner, Jid key, int imageCount, List uploadList, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.imageCount = imageCount;
		this.uploadList = uploadList;
		this.jid = jid;
	}

	@Override
	public void onSynced() {
		prepareImages();
		owner.reloadAlbum(jid);
	}

	@Override
	public void onLoadSkipped() {
		ImageCacheManager.refreshAlbumItemsOf(owner, albumId, imageCount, images);
		prepareImages();
		deleteUploadedNames();
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		boolean[] positions = new boolean[imageCount];
		albumId = set.serialNumber;
		List presentIds = new LinkedList();
		for (ProfileAlbumImageState pending : set.drainFlagged()) {
			uploadedNames.add(pending.image.imageId);
		}
		for (ProfileAlbumImage upload : (List<ProfileAlbumImage>) uploadList) {
			if (upload.hasImage) {
				presentIds.add(upload.getImageId());
			}
			set.addItem(upload.index, upload.imageId, upload.imageHash);
			// An upload index outside 0 to imageCount minus 1 throws here. Example: count 3 with
			// uploads at 0 and 2 leaves slot 1 for addNewItem below.
			positions[upload.index] = true;
		}
		for (int i = 0; i < imageCount; i++) {
			if (!positions[i]) {
				set.addNewItem(i);
			}
		}
		set.imageCount = imageCount;
		set.setPaused(true);
		// Ids still used by an upload that has an image are kept; removeAll drops every copy of
		// them.
		uploadedNames.removeAll(presentIds);
		images = set.getItems();
	}

	public void deleteUploadedNames() {
		for (String name : uploadedNames) {
			ImageCacheManager.deleteAlbumImageFilesOf(owner, name);
		}
	}

	public void prepareImages() {
		ChatDatabase.saveProfileAlbumSizeCap(jid, imageCount);
		// Zero or negative counts delete every row, which also avoids sizing an array negatively.
		// Example, count 3: slot 0 saves, slot 2 fails, so rows 1 and 2 are deleted.
		if (imageCount > 0) {
			boolean[] positions = new boolean[imageCount];
			for (ProfileAlbumImage upload : (List<ProfileAlbumImage>) uploadList) {
				boolean saved = ChatDatabase.saveProfileAlbumImage(jid, upload.index, upload.imageId, upload.imageHash);
				positions[upload.index] = saved;
			}
			for (int i = 0; i < imageCount; i++) {
				if (!positions[i]) {
					ChatDatabase.deleteProfileAlbumImage(jid, i);
				}
			}
		} else {
			ChatDatabase.deleteProfileAlbumImages(jid);
		}
	}
}
