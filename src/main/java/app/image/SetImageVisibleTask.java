/*
 * Marks one slot as deleting when the album is ready; when loading is skipped it reloads jid's
 * album and then sends a paid purchase request for that slot with the given callback, and on sync
 * it requests an album load.
 */
package app.image;

import app.command.ServerRequests;
import app.db.Jid;

class SetImageVisibleTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final Jid jid;
	final int imageIndex;
	final Runnable callback;

	public SetImageVisibleTask(ImageCacheManager owner, Jid key, int imageIndex, Jid jid, Runnable callback) {
		owner.super(key);
		this.owner = owner;
		this.imageIndex = imageIndex;
		this.jid = jid;
		this.callback = callback;
	}

	@Override
	public void onSynced() {
		ImageCacheManager.requestAlbumLoadOf(owner, jid);
	}

	@Override
	public void onLoadSkipped() {
		owner.reloadAlbum(jid);
		ServerRequests.sendPaidPurchase("", imageIndex, null, callback);
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		set.updateDeleting(imageIndex, true);
	}
}
