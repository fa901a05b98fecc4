/*
 * Orders ProfileAlbumImage objects by ascending index through Kotlin's compareValues; any argument
 * that is not a ProfileAlbumImage fails the cast.
 */
package app.profile.album;

import kotlin.comparisons.ComparisonsKt;

import app.profile.ProfileAlbumImage;

import java.util.Comparator;

public final class ImageOrderComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object obj2) {
        return ComparisonsKt.compareValues(((ProfileAlbumImage) obj).index, ((ProfileAlbumImage) obj2).index);
    }
}
