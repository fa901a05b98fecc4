/*
 * Base for an image source that exposes text values and images through numbered slots: subclasses
 * must supply the title, path, default and main images, while the other getters return null unless
 * overridden. loadImageForIndex turns a text slot into a cached image through the shared
 * ImageCacheManager.
 */
package app.image;

import app.image2.RecyclingBitmapDrawable;
import loading.Identifiable;

public abstract class ImageSourceBase {
	public abstract RecyclingBitmapDrawable getDefaultImage(Identifiable identifiable);

	public abstract RecyclingBitmapDrawable getMainImage(Identifiable identifiable);

	public abstract String getPath();

	public abstract String getTitle();

	public RecyclingBitmapDrawable getBadgeImage(Identifiable identifiable) {
		return null;
	}

	public RecyclingBitmapDrawable getFullImage(Identifiable identifiable) {
		return null;
	}

	public RecyclingBitmapDrawable getOverlayImage(Identifiable identifiable) {
		return null;
	}

	public RecyclingBitmapDrawable getPreviewImage(Identifiable identifiable) {
		return null;
	}

	public RecyclingBitmapDrawable getThumbImage(Identifiable identifiable) {
		return null;
	}

	public String getCaption() {
		return null;
	}

	public String getDescription() {
		return null;
	}

	public String getKey() {
		return null;
	}

	public String getSubtitle() {
		return null;
	}

	public String getTag() {
		return null;
	}

	/**
	 * Index 1, for example, yields getPath() and looks that string up in the cache; a null value,
	 * including any index outside 0 to 6, returns null without a lookup.
	 */
	public final RecyclingBitmapDrawable loadImageForIndex(int index) {
		String valueAt = getValueAt(index);
		if (valueAt == null) {
			return null;
		}
		return ImageCacheManager.getInstance().getCachedImagePublic(valueAt);
	}

	/**
	 * Kinds 0 and 1 always reach the abstract getters; kinds 2 to 6 return null unless a subclass
	 * overrides them, and any other kind returns null.
	 */
	public final RecyclingBitmapDrawable getImageForKind(Identifiable identifiable, int kind) {
		switch (kind) {
			case 0:
				return getDefaultImage(identifiable);
			case 1:
				return getMainImage(identifiable);
			case 2:
				return getThumbImage(identifiable);
			case 3:
				return getBadgeImage(identifiable);
			case 4:
				return getPreviewImage(identifiable);
			case 5:
				return getOverlayImage(identifiable);
			case 6:
				return getFullImage(identifiable);
			default:
				return null;
		}
	}

	private String getValueAt(int index) {
		switch (index) {
			case 0:
				return getTitle();
			case 1:
				return getPath();
			case 2:
				return getKey();
			case 3:
				return getCaption();
			case 4:
				return getDescription();
			case 5:
				return getTag();
			case 6:
				return getSubtitle();
			default:
				return null;
		}
	}
}
