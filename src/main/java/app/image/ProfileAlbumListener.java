/*
 * Receiver of profile album events, from showing or hiding the album with its image states to
 * per-image deletion and save results.
 */
package app.image;

import java.util.List;

public interface ProfileAlbumListener {
	void hideProfileAlbum(int animationId);

	void onImageDeletionFailed(int index, int reason);

	void onImageSavedToPublicStorage(int index, int animationId, boolean isAnimated);

	void setLocalAlbumId(int animationId);

	void showProfileAlbum(int index, int animationId, List<ProfileAlbumImageState> images);
}
