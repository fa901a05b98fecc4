/*
 * Writes a new image into one slot of a contact's album: onAlbumReady checks the slot and notes
 * any replaced image path, then onLoadSkipped saves it, reloads, publishes a profile album update
 * and deletes the replaced files.
 */
package app.image;

import app.contacts.ChatModel;
import app.contacts.ContactManager;
import app.contacts.ContactUpdates;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.Jid;

class ProfileImageTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final int index;
	final Jid jid;
	final String imageId;
	final String imageName;
	final long timestamp;
	String name;

	public ProfileImageTask(ImageCacheManager owner, Jid key, int index, Jid jid, String imageId, String imageName, long timestamp) {
		owner.super(key);
		this.owner = owner;
		this.index = index;
		this.jid = jid;
		this.imageId = imageId;
		this.imageName = imageName;
		this.timestamp = timestamp;
	}

	@Override
	public void onSynced() {
		ImageCacheManager.requestAlbumLoadOf(owner, jid);
	}

	@Override
	public void onLoadSkipped() {
		ChatDatabase.saveProfileAlbumImage(jid, index, imageId, imageName);
		owner.reloadAlbum(jid);
		ChatModel chatModel = ChatModel.getInstance();
		Jid j = jid;
		ContactUpdates.UpdateType updateType = ContactUpdates.UpdateType.PROFILE_ALBUM;
		chatModel.receiveChatUpdate(j, updateType, String.valueOf(index), timestamp);
		ContactManager.getInstance().applyProfileField(jid, updateType, String.valueOf(index));
		if (ViewUtils.hasLength(name)) {
			ImageCacheManager.deleteAlbumImageFilesOf(owner, name);
		}
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		// For an out-of-range index nothing is added; resetLastTouch(true) is called and a fresh
		// album load is requested instead.
		if (index < 0 || index >= set.imageCount) {
			set.resetLastTouch(true);
			ImageCacheManager.requestAlbumLoadOf(owner, jid);
			return;
		}
		// Example: slot 2 holding selected image a and replaced by b gives name a, whose files are
		// deleted after the save; replacing a with a, or filling an empty or unselected slot,
		// gives null and deletes nothing.
		ProfileAlbumImageState existing = set.findById(index);
		if (existing == null) {
			name = null;
		} else if (!existing.isSelected) {
			name = null;
		} else if (imageId.equals(existing.getImagePath())) {
			name = null;
		} else {
			name = existing.getImagePath();
		}
		set.addItem(index, imageId, imageName);
	}
}
