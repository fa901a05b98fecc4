/*
 * Replaces the image in one slot of a contact's album: onAlbumReady writes the new urls into the
 * slot and keeps the old image's max file handle, and onLoadSkipped deletes that file, starts
 * downloads of the new max and thumbnail files and refreshes the album.
 */
package app.image;

import android.annotation.SuppressLint;

import app.db.ViewUtils;
import app.db.Jid;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.util.List;

import utils.file.FileHandle;

class SetImageTask extends ImageCacheManager.AlbumSyncTask {

	final ImageCacheManager owner;
	final int index;
	final String thumbUrl;
	final String fullUrl;
	final Jid jid;
	private ProfileAlbumImageState image;
	private List<ProfileAlbumImageState> images;
	private int albumId, position;
	private FileHandle thumbSource;

	public SetImageTask(ImageCacheManager owner, Jid key, int index, String thumbUrl, String fullUrl, Jid jid) {
		owner.super(key);
		this.owner = owner;
		this.index = index;
		this.thumbUrl = thumbUrl;
		this.fullUrl = fullUrl;
		this.jid = jid;
	}

	@Override
	public void onSynced() {
		ImageCacheManager.requestAlbumLoadOf(owner, jid);
	}

	@SuppressLint("CheckResult")
	@Override
	public void onLoadSkipped() {
		// image is set only by onAlbumReady, so if that never ran nothing is deleted or
		// downloaded.
		if (image == null) {
			return;
		}
		if (thumbSource != null) {
			// blockingGet waits on this thread for the deletion, run on RxJava's io scheduler, so
			// the old file is gone before the new downloads begin; the result is not used, hence
			// the lint suppression.
			thumbSource.deleteJvm(GoApp.getAppInstance().getContentResolver()).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).blockingGet();
		}
		String max2xKey = ImageSpec.ig2MaxKey(thumbUrl);
		FileHandle filterKey = Ig2Image.maxImage(thumbUrl);
		ImageCacheManager.downloadAlbumImageOf(owner, max2xKey, image.albumId, image.imageIndex, image.image.imageId, image.image.imageHash, filterKey, 1);
		String thumb2xKey = ImageSpec.ig2ThumbKey(thumbUrl);
		FileHandle filterThumb = Ig2Image.thumbImage(thumbUrl);
		ImageCacheManager.downloadAlbumImageOf(owner, thumb2xKey, image.albumId, image.imageIndex, image.image.imageId, image.image.imageHash, filterThumb, 0);
		ImageCacheManager.refreshAlbumItemsOf(owner, albumId, position, images);
	}

	@Override
	public void onAlbumReady(ImageSet set) {
		// The slot must already exist, or requireNonNull throws before anything changes.
		ProfileAlbumImageState existing = set.findById(index);
		Objects.requireNonNull(existing);
		String originalName = existing.image.imageId;
		if (ViewUtils.hasText(originalName)) {
			thumbSource = Ig2Image.maxImage(originalName);
		} else {
			thumbSource = null;
		}
		set.addItem(index, thumbUrl, fullUrl);
		image = set.findById(index);
		images = set.getItems();
		position = set.imageCount;
		albumId = set.serialNumber;
	}
}
