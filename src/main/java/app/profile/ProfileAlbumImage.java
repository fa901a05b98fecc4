/*
 * Pairs an album slot index with an optional IdAndHash, caching its id, its hash and whether it is
 * present at construction; equality and hashing use only the index and the image.
 */
package app.profile;

import app.media.IdAndHash;

import kotlin.jvm.internal.Intrinsics;

public final class ProfileAlbumImage {
    public final int index;
    public final IdAndHash image;
    public final String imageHash;
    public final String imageId;
    public final boolean hasImage;

    public ProfileAlbumImage(int index, IdAndHash image) {
        this.index = index;
        this.image = image;
        // These cached fields are null when image is null, whereas getImageId throws through
        // requireImage instead.
        this.imageId = image != null ? image.getId() : null;
        this.imageHash = image != null ? image.getHash() : null;
        this.hasImage = image != null;
    }

    public final String getImageId() {
        return requireImage().getId();
    }

    public final IdAndHash requireImage() {
        IdAndHash img = image;
        if (img == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return img;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProfileAlbumImage)) return false;
        ProfileAlbumImage that = (ProfileAlbumImage) other;
        if (index != that.index) return false;
        return Intrinsics.areEqual(image, that.image);
    }

    public int hashCode() {
        // Example: index 2 with no image hashes to 2 * 31 + 0 = 62.
        int result = index * 31;
        IdAndHash img = image;
        return result + (img != null ? img.hashCode() : 0);
    }

    public String toString() {
        return "ProfileAlbumImage(index=" + index + ", image=" + image + ")";
    }
}
