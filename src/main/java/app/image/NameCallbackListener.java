package app.image;

import app.db.Jid;

/**
 * Reloads the album once the current user is resolved. The name itself is not used.
 */
class NameCallbackListener extends ImageCacheManager.CurrentUserTask {

	final ImageCacheManager owner;
	final Jid jid;

	public NameCallbackListener(ImageCacheManager owner, Jid jid) {
		// No key is passed for current-user lookups.
		owner.super(null);
		this.owner = owner;
		this.jid = jid;
	}

	@Override
	public void onNoUser() {
	}

	@Override
	public void onUserResolved(String name) {
		ImageCacheManager.reloadAlbum(owner, jid);
	}
}
