/*
 * Album load callback for removals: an unloaded album is reloaded when stale and always reported
 * changed, while a loaded album just has its items refreshed, whatever its last flag.
 */
package app.image;

import app.db.Jid;

import java.util.List;

class ImageRemoveListener extends ImageCacheManager.AlbumLoadTask {

	final ImageCacheManager owner;
	final Jid jid;

	public ImageRemoveListener(ImageCacheManager owner, Jid key, Jid jid) {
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
	public void onAlbumLoaded(int imageIndex, int albumId, List<ProfileAlbumImageState> images, boolean zerosLeadingBit) {
		ImageCacheManager.refreshAlbumItemsOf(owner, imageIndex, albumId, images);
	}
}
