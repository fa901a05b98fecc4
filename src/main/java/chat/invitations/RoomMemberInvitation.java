/*
 * Immutable value pairing a room invite with an optional album, with equality, hashing and copying
 * over both fields; InvitationStore uses copyWithDefaults$default to replace the invite while
 * keeping the album.
 */
package chat.invitations;

import app.contacts.RoomInvite;
import app.rennefen.RenneFenAlbum;

import kotlin.jvm.internal.Intrinsics;

public final class RoomMemberInvitation {
    public final RoomInvite profile;
    public final RenneFenAlbum album;

    public RoomMemberInvitation(RoomInvite roomInvite, RenneFenAlbum renneFenAlbum) {
        Intrinsics.checkNotNullParameter(roomInvite, "profile");
        this.profile = roomInvite;
        this.album = renneFenAlbum;
    }

    /**
     * Each set bit in mask keeps that field from the source: bit 1 keeps the invite, bit 2 the
     * album. For example, mask 2 takes the passed invite and the source's album, while mask 0 uses
     * both arguments as given.
     */
    public static RoomMemberInvitation copyWithDefaults$default(RoomMemberInvitation roomMemberInvitation, RoomInvite roomInvite, RenneFenAlbum renneFenAlbum, int mask, Object marker) {
        if ((mask & 1) != 0) {
            roomInvite = roomMemberInvitation.profile;
        }
        if ((mask & 2) != 0) {
            renneFenAlbum = roomMemberInvitation.album;
        }
        return roomMemberInvitation.copy(roomInvite, renneFenAlbum);
    }

    public final RoomMemberInvitation copy(RoomInvite profile, RenneFenAlbum album) {
        Intrinsics.checkNotNullParameter(profile, "profile");
        return new RoomMemberInvitation(profile, album);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RoomMemberInvitation)) {
            return false;
        }
        RoomMemberInvitation roomMemberInvitation = (RoomMemberInvitation) other;
        return Intrinsics.areEqual(this.profile, roomMemberInvitation.profile) && Intrinsics.areEqual(this.album, roomMemberInvitation.album);
    }

    public final RenneFenAlbum getAlbum() {
        return this.album;
    }

    public final RoomInvite getProfile() {
        return this.profile;
    }

    @Override
    public int hashCode() {
        // Computes 31 times the invite hash plus the album hash, with a missing album counting as
        // 0, matching equals over the same two fields.
        int hash = this.profile.hashCode() * 31;
        RenneFenAlbum renneFenAlbum = this.album;
        return hash + (renneFenAlbum == null ? 0 : renneFenAlbum.hashCode());
    }

    @Override
    public String toString() {
        return "RoomMemberInvitationAndAlbum(profile=" + this.profile + ", album=" + this.album + ")";
    }
}
