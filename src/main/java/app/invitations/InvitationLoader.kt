/*
 * Fetches an inviter's friend-request profile and album, then merges them into one FriendProfile
 * through InvitationZipper. A failed album request becomes an empty album, but a failed
 * friend-request lookup still fails the result.
 */
package app.invitations

import app.command.CommandRegistry
import app.db.Either
import app.image.ImageCacheManager
import app.profile.album.ProfileAlbum
import app.profile.album.ProfileAlbumResult
import app.db.Jid
import io.reactivex.rxjava3.core.Single

object InvitationLoader {
    fun zipInvitation(requestHandler: CommandRegistry, inviter: Jid): Single<FriendProfile> {
        val friendRequest = FriendRequestProfileLoader.load(requestHandler, inviter)
        val albumSingle = ImageCacheManager.getInstance().createAlbumObservable(inviter)
                .onErrorReturn { errorResult(inviter, it as Throwable) }

        // List order matters, because the zipper reads index 0 as the details and index 1 as the
        // album result.
        return Single.zip(listOf(friendRequest, albumSingle), InvitationZipper)
    }

    // Falls back to an empty album when the album request fails
    fun errorResult(inviter: Jid, it: Throwable) =
            ProfileAlbumResult(Either.factory.leftOf(ProfileAlbum(inviter, 0, listOf())))
}
