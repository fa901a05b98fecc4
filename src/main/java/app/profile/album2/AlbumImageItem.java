/*
 * Wraps one album image as a pager page whose busy flag is true while that image is being deleted,
 * uploaded or fully downloaded. load hands the image state and the page's loader to the shared
 * ImageCacheManager. equals and hashCode compare position and image state, so a diff can tell when
 * a page must be bound again.
 */
package app.profile.album2;

import kotlin.jvm.internal.Intrinsics;

import app.image.ImageCacheManager;
import app.image.ProfileAlbumImageState;
import loading.Identifiable;

public final class AlbumImageItem extends ImageItem {
    public final int position;
    public final ProfileAlbumImageState albumImage;

    public AlbumImageItem(int position, ProfileAlbumImageState albumImage) {
        // Busy is worked out once, when the item is built, and this class does not override
        // isBusy, so a later change in the image state needs a new item.
        super(position, albumImage.isImageDeleting ||
                albumImage.isImageUploading ||
                albumImage.isFullImageDownloading);
        Intrinsics.checkNotNullParameter(albumImage, "albumImage");
        this.position = position;
        this.albumImage = albumImage;
    }

    @Override
    public void load(Identifiable loader) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        ImageCacheManager.getInstance().setAlbumImage(albumImage, loader, 1);
    }

    @Override
    public int getPosition() {
        return position;
    }

    public final ProfileAlbumImageState getAlbumImage() {
        return albumImage;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AlbumImageItem)) {
            return false;
        } else {
            AlbumImageItem of = (AlbumImageItem) other;
            if (position != of.position) {
                return false;
            } else if (!Intrinsics.areEqual(albumImage, of.albumImage)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal items hash alike.
        int result = Integer.hashCode(position);
        result = result * 31 + albumImage.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "AlbumImageItem(position=" + position + ", albumImage=" + albumImage + ")";
    }
}
