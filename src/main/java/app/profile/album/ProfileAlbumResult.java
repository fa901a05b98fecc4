package app.profile.album;

import app.db.Either;
import app.db.Nullable;

/**
 * The answer to an account's album request (PAIG): the album on the left, or on the right the
 * error the server gave for it.
 */
public final class ProfileAlbumResult {
    private final Either<ProfileAlbum, ProfileAlbumError> result;

    public ProfileAlbumResult(Either<ProfileAlbum, ProfileAlbumError> result) {
        this.result = result;
    }

    public Either<ProfileAlbum, ProfileAlbumError> getResult() {
        return result;
    }

    /**
     * The album, or an empty value when the server answered with an error.
     */
    public Nullable<ProfileAlbum> getAlbum() {
        return new Nullable<>(result.getLeft());
    }
}
