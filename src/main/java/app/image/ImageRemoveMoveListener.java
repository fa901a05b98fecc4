/*
 * Album load callback that, unlike ImageRemoveListener, also asks for a reload when a loaded
 * result is stale; either way it then refreshes the items, and an unloaded album is reported as
 * changed after any stale reload request.
 */
package app.image;

import app.db.Jid;

import java.util.List;

class ImageRemoveMoveListener extends ImageCacheManager.AlbumLoadTask {

	final ImageCacheManager owner;
	final Jid jid;

	public ImageRemoveMoveListener(ImageCacheManager owner, Jid key, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.jid = jid;
	}

	@Override
	public void onAlbumNotLoaded(int albumId, boolean isStale) {
		if (isStale) {
			ImageCacheManager.requestAlbumLoadOf(owner, jid);
		}
		ImageCacheManager.notifyAlbumChangedOf(owner, albumId);
	}

	@Override
	public void onAlbumLoaded(int imageIndex, int albumId, List<ProfileAlbumImageState> images, boolean isStale) {
		if (isStale) {
			ImageCacheManager.requestAlbumLoadOf(owner, jid);
		}
		ImageCacheManager.refreshAlbumItemsOf(owner, imageIndex, albumId, images);
	}
}
