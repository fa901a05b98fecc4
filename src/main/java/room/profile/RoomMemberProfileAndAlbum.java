/*
 * Immutable pair of a member profile and that member's album, where the album may be null. equals,
 * hashCode and toString cover both fields, and copy with copy$default builds modified instances.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.rennefen.RenneFenAlbum;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoomMemberProfileAndAlbum {

    public final RoomMemberProfile profile;
    /**
     * Left null when the album request failed and the loader fell back to the profile alone.
     */
    public final RenneFenAlbum album; // nullable

    public RoomMemberProfileAndAlbum(@NotNull RoomMemberProfile profile, @Nullable RenneFenAlbum album) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        this.profile = profile;
        this.album = album;
    }

    @NotNull
    public final RoomMemberProfileAndAlbum copy(@NotNull RoomMemberProfile profile, @Nullable RenneFenAlbum album) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        return new RoomMemberProfileAndAlbum(profile, album);
    }

    /**
     * Bit 1 keeps the current profile, bit 2 the current album. Example: mask = 2 replaces only the
     * profile and keeps the album.
     */
    public static /* synthetic */ RoomMemberProfileAndAlbum copy$default(RoomMemberProfileAndAlbum roomMemberProfileAndAlbum, RoomMemberProfile roomMemberProfile, RenneFenAlbum renneFenAlbum, int mask, Object marker) {
        // The two bits are tested independently: mask 3 keeps both and returns an instance equal
        // to this one, and mask 0 uses both arguments.
        if ((mask & 1) != 0) {
            roomMemberProfile = roomMemberProfileAndAlbum.profile;
        }
        if ((mask & 2) != 0) {
            renneFenAlbum = roomMemberProfileAndAlbum.album;
        }
        return roomMemberProfileAndAlbum.copy(roomMemberProfile, renneFenAlbum);
    }

    @Nullable
    public final RenneFenAlbum getAlbum() {
        return this.album;
    }

    @NotNull
    public final RoomMemberProfile getProfile() {
        return this.profile;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RoomMemberProfileAndAlbum)) return false;
        if (!Intrinsics.areEqual(this.profile, ((RoomMemberProfileAndAlbum) obj).profile)) return false;
        // Albums compare with null-tolerant areEqual, so two pairs with no album and equal
        // profiles are equal.
        if (!Intrinsics.areEqual(this.album, ((RoomMemberProfileAndAlbum) obj).album)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // A null album hashes as 0, so a profile with hash 7 and no album gives 7 * 31 = 217.
        return this.profile.hashCode() * 31 + (this.album == null ? 0 : this.album.hashCode());
    }

    @NotNull
    @Override
    public String toString() {
        return "RoomMemberProfileAndAlbum(profile=" + this.profile + ", album=" + this.album + ")";
    }
}
