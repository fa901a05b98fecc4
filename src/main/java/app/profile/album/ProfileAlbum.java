/*
 * Holds a fetched profile album: the Jid it belongs to, a size cap, and the image list exactly as
 * passed to the constructor. Equality and hashing cover all three fields, and toString prints them
 * as ProfileAlbum(jid=..., sizeCap=..., images=...).
 */
package app.profile.album;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import app.db.Jid;
import app.profile.ProfileAlbumImage;

public final class ProfileAlbum {
    public final Jid jid;
    public final int sizeCap;
    public final List<ProfileAlbumImage> images;

    public ProfileAlbum(Jid jid, int sizeCap, List<ProfileAlbumImage> images) {
        Intrinsics.checkNotNullParameter(jid, "jid");
        Intrinsics.checkNotNullParameter(images, "images");
        this.jid = jid;
        this.sizeCap = sizeCap;
        this.images = images;
    }

    public final List<ProfileAlbumImage> getImages() {
        return images;
    }

    public final int getSizeCap() {
        return sizeCap;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfileAlbum)) {
            return false;
        }

        ProfileAlbum profileAlbum = (ProfileAlbum) other;
        if (!Intrinsics.areEqual(this.jid, profileAlbum.jid)) {
            return false;
        }
        if (this.sizeCap != profileAlbum.sizeCap) {
            return false;
        }
        // The lists are compared with their own equals, so both element order and element equality
        // matter.
        return Intrinsics.areEqual(this.images, profileAlbum.images);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 31; for example, a jid hash of 1, a sizeCap of 4 and
        // an images hash of 0 give (1*31+4)*31+0 = 1085.
        return (this.jid.hashCode() * 31 + this.sizeCap) * 31 + this.images.hashCode();
    }

    @Override
    public String toString() {
        Jid jid = this.jid;
        int sizeCap = this.sizeCap;
        List<ProfileAlbumImage> list = this.images;
        StringBuilder sb = new StringBuilder("ProfileAlbum(jid=");
        sb.append(jid);
        sb.append(", sizeCap=");
        sb.append(sizeCap);
        sb.append(", images=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }
}
