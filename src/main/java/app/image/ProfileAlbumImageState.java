/*
 * Immutable state of one image in a profile album: the key and image plus six flags tracking
 * upload, deletion and the full and thumbnail downloads, with further values derived from key and
 * image at construction. Each with method builds a new state through copyWithDefaults$default,
 * whose mask chooses per field whether the current value is kept or the argument is used, and copy
 * runs the constructor's checks again. Equality and hashing cover the eight stored inputs, and
 * ordering follows the image's slot index.
 */
package app.image;

import app.profile.ProfileAlbumImage;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ProfileAlbumImageState implements Comparable<ProfileAlbumImageState> {
	public final AlbumImageKey key;

	public final ProfileAlbumImage image;

	public final boolean isImageUploading;

	public final boolean isFullImageDownloading;

	public final boolean isImageDeleting;

	public final boolean hasFullImageDownloadFailed;

	public final boolean hasThumbImageDownloadFailed;

	public final boolean isThumbImageDownloading;

	public final int albumId;

	public final int imageIndex;

	public final String thumbUrl;

	public final String fullUrl;

	public final boolean isSelected;

	/**
	 * A null key or image is rejected before any field is set, and an image whose index differs
	 * from the key's album index throws IllegalArgumentException, so imageIndex always agrees with
	 * the key.
	 */
	public ProfileAlbumImageState(AlbumImageKey key, ProfileAlbumImage image, boolean isImageUploading, boolean isFullImageDownloading, boolean isImageDeleting, boolean hasFullImageDownloadFailed, boolean hasThumbImageDownloadFailed, boolean isThumbImageDownloading) {
		Intrinsics.checkNotNullParameter(key, "key");
		Intrinsics.checkNotNullParameter(image, "image");
		this.key = key;
		this.image = image;
		this.isImageUploading = isImageUploading;
		this.isFullImageDownloading = isFullImageDownloading;
		this.isImageDeleting = isImageDeleting;
		this.hasFullImageDownloadFailed = hasFullImageDownloadFailed;
		this.hasThumbImageDownloadFailed = hasThumbImageDownloadFailed;
		this.isThumbImageDownloading = isThumbImageDownloading;
		if (key.albumIndex != image.index) {
			throw new IllegalArgumentException("Failed requirement.");
		}
		// thumbUrl comes from the image's imageId, fullUrl from its imageHash and isSelected from
		// hasImage; equals and hashCode skip these and compare key and image instead.
		this.albumId = key.localId;
		this.imageIndex = image.index;
		this.thumbUrl = image.imageId;
		this.fullUrl = image.imageHash;
		this.isSelected = image.hasImage;
	}

	public final boolean isImageUploading() {
		return this.isImageUploading;
	}

	public final String getImagePath() {
		return this.image.getImageId();
	}

	/**
	 * Mask 3 keeps only key and image, so setting uploading clears every other flag; mask 251 is
	 * 255 minus 4, so clearing it touches only isImageUploading.
	 */
	public final ProfileAlbumImageState withUploading(boolean uploading) {
		if (uploading) {
			return copyWithDefaults$default(this, null, null, true, false, false, false, false, false, 3, null);
		}
		return copyWithDefaults$default(this, null, null, false, false, false, false, false, false, 251, null);
	}

	public final ProfileAlbumImageState withThumbDownloading(boolean downloading) {
		// Mask 127 is 255 minus 128, so only isThumbImageDownloading is replaced by downloading.
		return copyWithDefaults$default(this, null, null, false, false, false, false, false, downloading, 127, null);
	}

	/**
	 * Like withUploading: true sets isImageDeleting and clears all other flags through mask 3,
	 * while false uses 239, 255 minus 16, to clear only that flag.
	 */
	public final ProfileAlbumImageState withDeleting(boolean deleting) {
		if (deleting) {
			return copyWithDefaults$default(this, null, null, false, false, true, false, false, false, 3, null);
		}
		return copyWithDefaults$default(this, null, null, false, false, false, false, false, false, 239, null);
	}

	/**
	 * Mask 195 keeps key, image and both thumbnail flags, so marking failure also clears
	 * uploading, deleting and full downloading; mask 223, 255 minus 32, clears only the failure
	 * flag.
	 */
	public final ProfileAlbumImageState withFullFailed(boolean failed) {
		if (failed) {
			return copyWithDefaults$default(this, null, null, false, false, false, true, false, false, 195, null);
		}
		return copyWithDefaults$default(this, null, null, false, false, false, false, false, false, 223, null);
	}

	/**
	 * With mask 195, starting a full download clears uploading, deleting and the full failure flag
	 * but keeps the thumbnail flags; mask 247, 255 minus 8, stops only the download flag. Example:
	 * a state with hasFullImageDownloadFailed true becomes one with isFullImageDownloading true
	 * and the failure flag false.
	 */
	public final ProfileAlbumImageState withFullDownloading(boolean downloading) {
		if (downloading) {
			return copyWithDefaults$default(this, null, null, false, true, false, false, false, false, 195, null);
		}
		return copyWithDefaults$default(this, null, null, false, false, false, false, false, false, 247, null);
	}

	/**
	 * Mask 191 is 255 minus 64, so only hasThumbImageDownloadFailed is replaced by failed.
	 */
	public final ProfileAlbumImageState withThumbFailed(boolean failed) {
		return copyWithDefaults$default(this, null, null, false, false, false, false, failed, false, 191, null);
	}

	/**
	 * Each set mask bit keeps the state's own value for that field, while a clear bit uses the
	 * argument: bit 1 key, 2 image, 4 uploading, 8 full downloading, 16 deleting, 32 full failed,
	 * 64 thumb failed, 128 thumb downloading. Mask 255 reproduces the state; the result is built
	 * through copy.
	 */
	public static /* synthetic */ ProfileAlbumImageState copyWithDefaults$default(ProfileAlbumImageState state, AlbumImageKey key, ProfileAlbumImage image, boolean isImageUploading, boolean isFullImageDownloading, boolean isImageDeleting, boolean hasFullImageDownloadFailed, boolean hasThumbImageDownloadFailed, boolean isThumbImageDownloading, int mask, Object marker) {
		if ((mask & 1) != 0) {
			key = state.key;
		}
		if ((mask & 2) != 0) {
			image = state.image;
		}
		if ((mask & 4) != 0) {
			isImageUploading = state.isImageUploading;
		}
		if ((mask & 8) != 0) {
			isFullImageDownloading = state.isFullImageDownloading;
		}
		if ((mask & 16) != 0) {
			isImageDeleting = state.isImageDeleting;
		}
		if ((mask & 32) != 0) {
			hasFullImageDownloadFailed = state.hasFullImageDownloadFailed;
		}
		if ((mask & 64) != 0) {
			hasThumbImageDownloadFailed = state.hasThumbImageDownloadFailed;
		}
		if ((mask & 128) != 0) {
			isThumbImageDownloading = state.isThumbImageDownloading;
		}
		return state.copy(key, image, isImageUploading, isFullImageDownloading, isImageDeleting, hasFullImageDownloadFailed, hasThumbImageDownloadFailed, isThumbImageDownloading);
	}

	public final ProfileAlbumImageState copy(AlbumImageKey key, ProfileAlbumImage image, boolean isImageUploading, boolean isFullImageDownloading, boolean isImageDeleting, boolean hasFullImageDownloadFailed, boolean hasThumbImageDownloadFailed, boolean isThumbImageDownloading) {
		Intrinsics.checkNotNullParameter(key, "key");
		Intrinsics.checkNotNullParameter(image, "image");
		return new ProfileAlbumImageState(key, image, isImageUploading, isFullImageDownloading, isImageDeleting, hasFullImageDownloadFailed, hasThumbImageDownloadFailed, isThumbImageDownloading);
	}

	@Override
	public String toString() {
		return "ProfileAlbumImageState(key=" + this.key + ", image=" + this.image + ", isImageUploading=" + this.isImageUploading + ", isFullImageDownloading=" + this.isFullImageDownloading + ", isImageDeleting=" + this.isImageDeleting + ", hasFullImageDownloadFailed=" + this.hasFullImageDownloadFailed + ", hasThumbImageDownloadFailed=" + this.hasThumbImageDownloadFailed + ", isThumbImageDownloading=" + this.isThumbImageDownloading + ')';
	}

	/**
	 * A 31-multiplier fold over the same eight fields equals compares, so equal states hash alike.
	 */
	@Override
	public int hashCode() {
		return (((((((((((((this.key.hashCode() * 31) + this.image.hashCode()) * 31) + Boolean.hashCode(this.isImageUploading)) * 31) + Boolean.hashCode(this.isFullImageDownloading)) * 31) + Boolean.hashCode(this.isImageDeleting)) * 31) + Boolean.hashCode(this.hasFullImageDownloadFailed)) * 31) + Boolean.hashCode(this.hasThumbImageDownloadFailed)) * 31) + Boolean.hashCode(this.isThumbImageDownloading);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ProfileAlbumImageState)) {
			return false;
		}
		ProfileAlbumImageState profileAlbumImageState = (ProfileAlbumImageState) obj;
		if (!Intrinsics.areEqual(this.key, profileAlbumImageState.key)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.image, profileAlbumImageState.image)) {
			return false;
		}
		if (this.isImageUploading != profileAlbumImageState.isImageUploading) {
			return false;
		}
		if (this.isFullImageDownloading != profileAlbumImageState.isFullImageDownloading) {
			return false;
		}
		if (this.isImageDeleting != profileAlbumImageState.isImageDeleting) {
			return false;
		}
		if (this.hasFullImageDownloadFailed != profileAlbumImageState.hasFullImageDownloadFailed) {
			return false;
		}
		if (this.hasThumbImageDownloadFailed != profileAlbumImageState.hasThumbImageDownloadFailed) {
			return false;
		}
		return this.isThumbImageDownloading == profileAlbumImageState.isThumbImageDownloading;
	}

	/**
	 * Orders by imageIndex alone, so sorting lists states in slot order; two states for the same
	 * slot compare as 0 even when equals is false.
	 */
	@Override
	public int compareTo(ProfileAlbumImageState other) {
		Intrinsics.checkNotNullParameter(other, "other");
		int index = this.imageIndex;
		int otherIndex = other.imageIndex;
		if (index < otherIndex) {
			return -1;
		}
		return index > otherIndex ? 1 : 0;
	}

	// Flags whose bit is set in mask fall back to false.
	public ProfileAlbumImageState(AlbumImageKey key, ProfileAlbumImage image, boolean isImageUploading, boolean isFullImageDownloading, boolean isImageDeleting, boolean hasFullImageDownloadFailed, boolean hasThumbImageDownloadFailed, boolean isThumbImageDownloading, int mask, DefaultConstructorMarker marker) {
		this(key, image, (mask & 4) != 0 ? false : isImageUploading, (mask & 8) != 0 ? false : isFullImageDownloading, (mask & 16) != 0 ? false : isImageDeleting, (mask & 32) != 0 ? false : hasFullImageDownloadFailed, (mask & 64) != 0 ? false : hasThumbImageDownloadFailed, (mask & 128) != 0 ? false : isThumbImageDownloading);
	}
}
