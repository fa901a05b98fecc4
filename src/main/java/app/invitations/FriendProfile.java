package app.invitations;

import java.util.Objects;

import app.profile.album.ProfileAlbum;

/**
 * A friend request's card: the requester's profile and their profile album (empty when it could
 * not be loaded).
 */
public final class FriendProfile {
    private final ProfileDetails details;
    private final ProfileAlbum album;

    public FriendProfile(ProfileDetails details, ProfileAlbum album) {
        this.details = details;
        this.album = album;
    }

    public ProfileDetails getDetails() {
        return details;
    }

    public ProfileAlbum getAlbum() {
        return album;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof FriendProfile && Objects.equals(details, ((FriendProfile) other).details)
                && Objects.equals(album, ((FriendProfile) other).album);
    }

    @Override
    public int hashCode() {
        return Objects.hash(details, album);
    }

    @Override
    public String toString() {
        return "FriendProfile(details=" + details + ", album=" + album + ")";
    }
}
