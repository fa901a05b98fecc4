/*
 * Image-id task that reloads the album for jid once the image id loads, and does nothing when the
 * id is missing.
 */
package app.image;

import app.db.Jid;

class NameCallbackListener extends ImageCacheManager.OwnImageIdTask {

	final ImageCacheManager owner;
	final Jid jid;

	public NameCallbackListener(ImageCacheManager owner, Jid jid) {
		owner.super();
		this.owner = owner;
		this.jid = jid;
	}

	@Override
	public void onImageIdMissing() {
	}

	@Override
	public void onImageIdLoaded(String name) {
		owner.reloadAlbum(jid);
	}
}
