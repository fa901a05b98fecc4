/*
 * Album load callback that acts only on staleness: loaded or not, a stale result makes it ask the
 * owner to load jid's album again, and a fresh one is ignored.
 */
package app.image;

import app.db.Jid;

import java.util.List;

class ImageChangeListener extends ImageCacheManager.AlbumLoadTask {

	final ImageCacheManager owner;
	final Jid jid;

	public ImageChangeListener(ImageCacheManager owner, Jid key, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.jid = jid;
	}

	@Override
	public void onAlbumNotLoaded(int albumId, boolean isStale) {
		if (isStale) {
			ImageCacheManager.requestAlbumLoadOf(owner, jid);
		}
	}

	@Override
	public void onAlbumLoaded(int imageIndex, int albumId, List<ProfileAlbumImageState> images, boolean isStale) {
		if (isStale) {
			ImageCacheManager.requestAlbumLoadOf(owner, jid);
		}
	}
}
