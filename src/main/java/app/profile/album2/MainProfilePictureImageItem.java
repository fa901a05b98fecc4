/*
 * Represents the owner's main profile picture as a page, loaded through ImageCacheManager by its
 * profile image id rather than from album state. Its busy flag is fixed by the caller when the
 * item is built. equals and hashCode compare position, busy flag and id, so a page whose loading
 * has ended compares unequal and is bound again.
 */
package app.profile.album2;

import kotlin.jvm.internal.Intrinsics;

import app.image.ImageCacheManager;
import loading.Identifiable;

public final class MainProfilePictureImageItem extends ImageItem {
    public final int position;
    public final boolean isBusy;
    public final String profileImageId;

    public MainProfilePictureImageItem(int position, boolean isBusy, String profileImageId) {
        super(position, isBusy);
        // Runs after super; a null id throws here, before any load.
        Intrinsics.checkNotNullParameter(profileImageId, "profileImageId");
        this.position = position;
        this.isBusy = isBusy;
        this.profileImageId = profileImageId;
    }

    @Override
    public void load(Identifiable loader) {
        Intrinsics.checkNotNullParameter(loader, "loader");
        ImageCacheManager.getInstance().setProfileImage(profileImageId, loader, 1);
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean isBusy() {
        return isBusy;
    }

    public final String getProfileImageId() {
        return profileImageId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof MainProfilePictureImageItem)) {
            return false;
        } else {
            final MainProfilePictureImageItem of = (MainProfilePictureImageItem) other;
            if (position != of.position) {
                return false;
            } else if (isBusy != of.isBusy) {
                return false;
            } else if (!Intrinsics.areEqual(profileImageId, of.profileImageId)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public int hashCode() {
        // Example: position 0, not busy, id hash h gives (0*31 + 1237)*31 + h, which is 38347 + h.
        return (position * 31 + Boolean.hashCode(isBusy)) * 31 + profileImageId.hashCode();
    }

    @Override
    public String toString() {
        return "MainProfilePictureImageItem(position=" + position + ", isBusy=" +
                isBusy + ", profileImageId=" + profileImageId + ")";
    }
}
