package app.rennefen;

import app.db.Either;
import app.db.Nullable;

/**
 * The answer to a room member's album request (CRPAIG): the album on the left, or on the right
 * the error the server gave for it.
 */
public final class RenneFenAlbumResult {
    private final Either<RenneFenAlbum, RenneFenAlbumError> result;

    public RenneFenAlbumResult(Either<RenneFenAlbum, RenneFenAlbumError> result) {
        this.result = result;
    }

    public Either<RenneFenAlbum, RenneFenAlbumError> getResult() {
        return result;
    }

    /**
     * The album, or an empty value when the server answered with an error.
     */
    public Nullable<RenneFenAlbum> getAlbum() {
        return new Nullable<>(result.getLeft());
    }
}
