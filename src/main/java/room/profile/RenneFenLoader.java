/*
 * Builds the Single that loads a room member's profile and, only when it is available, that
 * member's album. The profile request runs first; flatMap then chooses between an immediate
 * unavailable result and the album request, and an album failure is replaced by the profile with
 * no album. The whole chain is cached, so all subscribers share one set of requests and one
 * outcome.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.image.ImageCacheManager;
import app.command.CommandRegistry;
import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.db.Either;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.functions.Function;

public abstract class RenneFenLoader {

    // Loads the member profile; when it is available the album is loaded too.
    // A failed album request still yields the profile without an album.
    public static final Single<ProfileAndAlbumResult> loadProfileAlbum(
            final CommandRegistry requestHandler,
            final RoomPath roomPath,
            final VersionedRoomId roomId,
            final ControlNick controlNickname
    ) {

        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        // Emits the ProfileResult parsed by RenneFenRequests from the CRUPG reply.
        final Single profileRequest = RenneFenRequests.fetchRenneFen(
                requestHandler,
                roomId,
                controlNickname
        );

        // The album Single is only subscribed inside flatMap, after the profile turns out to be
        // available.
        final Single profileAlbum = ImageCacheManager.getInstance().createRoomAlbumObservable(roomPath, controlNickname, roomId);
        Intrinsics.checkNotNullExpressionValue(profileAlbum, "requestProfileAlbum(...)");

        // cache() subscribes upstream once, on the first subscriber, and replays the same success
        // or error to later ones; a failed profile request is not caught and reaches subscribers.
        final Single cached =
                profileRequest.flatMap(
                        new Function() {

                            // Used by onErrorReturn: any album error becomes a left result with
                            // the profile and a null album, keeping the profile's response time.
                            private final ProfileAndAlbumResult fallbackResult(
                                    final ProfileResult profileResult,
                                    Throwable it
                            ) {
                                Intrinsics.checkNotNullParameter(it, "it");

                                return new ProfileAndAlbumResult(
                                        Either.factory.leftOf(
                                                new RoomMemberProfileAndAlbum(
                                                        profileResult.getResult()
                                                                .requireLeft(),
                                                        null
                                                )
                                        ),
                                        profileResult.getResponseReceived()
                                );
                            }

                            @Override
                            public Object apply(Object obj) {
                                return resolveProfile((ProfileResult) obj);
                            }

                            public final SingleSource resolveProfile(ProfileResult profileResult) {
                                Intrinsics.checkNotNullParameter(profileResult, "profileResult");
                                // Unavailable profile: the right value is rewrapped into the
                                // combined result type and no album request is made.
                                if (profileResult.getResult().isRight()) {
                                    return Single.just(new ProfileAndAlbumResult(Either.factory.rightOf(profileResult.getResult().requireRight()), profileResult.getResponseReceived()));
                                }
                                return profileAlbum.map(new ProfileAlbumMapper(profileResult)).onErrorReturn(error -> fallbackResult(profileResult, (Throwable) error));
                            }
                        }).cache();
        Intrinsics.checkNotNullExpressionValue(cached, "cache(...)");
        return cached;
    }
}
