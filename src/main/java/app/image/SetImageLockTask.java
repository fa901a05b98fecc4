/*
 * Clears the deleting flag of one slot when the album is ready, reloads the album for jid when
 * loading is skipped, and does nothing on sync.
 */
package app.image;

import app.db.Jid;

class SetImageLockTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final Jid jid;
	final int imageIndex;

	public SetImageLockTask(ImageCacheManager owner, Jid key, int imageIndex, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.imageIndex = imageIndex;
		this.jid = jid;
	}

	@Override
	public void onSynced() {
	}

	@Override
	public void onLoadSkipped() {
		owner.reloadAlbum(jid);
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		set.updateDeleting(imageIndex, false);
	}
}
