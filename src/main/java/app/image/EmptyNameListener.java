package app.image;

/**
 * Resolves the current user with no follow-up. Both callbacks do nothing.
 */
class EmptyNameListener extends ImageCacheManager.CurrentUserTask {

	final ImageCacheManager owner;

	public EmptyNameListener(ImageCacheManager owner) {
		owner.super(null);
		this.owner = owner;
	}

	@Override
	public void onNoUser() {
	}

	@Override
	public void onUserResolved(String name) {
	}
}
