/*
 * Merges the zipped details and album results into a FriendProfile, matching them by their
 * position in the array.
 */
package app.invitations

import app.profile.album.ProfileAlbum
import app.profile.album.ProfileAlbumResult
import io.reactivex.rxjava3.functions.Function

object InvitationZipper : Function<Array<Any>, FriendProfile> {
    override fun apply(o: Array<Any>): FriendProfile = combine(o)

    fun combine(results: Array<Any>): FriendProfile {
        val friendRequest = results[0] as ProfileDetails
        val albumResult = results[1] as ProfileAlbumResult

        // Reads the left side, which is also where the loader's empty-album fallback puts its
        // album.
        return FriendProfile(friendRequest, albumResult.result.left as ProfileAlbum)
    }
}
