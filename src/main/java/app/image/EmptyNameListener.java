/*
 * Image-id task whose two callbacks are empty, so it takes no action of its own whether the id
 * loads or is missing.
 */
package app.image;

class EmptyNameListener extends ImageCacheManager.OwnImageIdTask {

	final ImageCacheManager owner;

	public EmptyNameListener(ImageCacheManager owner) {
		owner.super();
		this.owner = owner;
	}

	@Override
	public void onImageIdMissing() {
	}

	@Override
	public void onImageIdLoaded(String name) {
	}
}
