/*
 * Sorts album images in ascending order of their index field, so the album request can order
 * parsed entries.
 */
package app.rennefen;

import app.profile.ProfileAlbumImage;

import java.util.Comparator;

/* Orders album images by their index. */
public final class ImageOrderComparator implements Comparator {
	@Override
	public final int compare(Object first, Object second) {
		return kotlin.comparisons.ComparisonsKt.compareValues(((ProfileAlbumImage)first).index, ((ProfileAlbumImage)second).index);
	}
}
