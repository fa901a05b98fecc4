/*
 * Adapts an album result into a ProfileAndAlbumResult by pairing it with the profile result
 * captured at construction; apply is the RxJava Function entry point and only casts and delegates.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function;

import app.db.Either;
import app.rennefen.RenneFenAlbumResult;

import org.jetbrains.annotations.NotNull;

// Combines a loaded profile with the album that was fetched for it.
public final class ProfileAlbumMapper implements Function {

    public final ProfileResult profileResult;

    public ProfileAlbumMapper(final ProfileResult profileResult) {
        this.profileResult = profileResult;
    }

    @NotNull
    public final ProfileAndAlbumResult toProfileAndAlbum(@NotNull RenneFenAlbumResult albumResult) {
        Intrinsics.checkNotNullParameter(albumResult, "albumResult");
        // The profile side is taken with requireLeft, so this mapper is built only for an
        // available profile; the album slot gets the album result's left value, and the profile's
        // response time is kept.
        return new ProfileAndAlbumResult(
                Either.factory.leftOf(
                        new RoomMemberProfileAndAlbum(
                                profileResult.getResult().requireLeft(),
                                albumResult.getResult().getLeft()
                        )
                ),
                profileResult.getResponseReceived()
        );
    }

    @Override
    public Object apply(Object obj) {
        return toProfileAndAlbum((RenneFenAlbumResult) obj);
    }
}
