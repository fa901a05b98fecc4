package room.members.pager

import app.chat.room.RoomPath
import app.chat.room.RoomUserKey
import app.chat.room.VersionedRoomId
import app.db.Either
import app.image.ImageCacheManager
import room.profile.RoomMemberProfileAndAlbum
import room.profile.RoomMemberProfileUnavailable

/**
 * One page of room member profiles, as [MembersPager] loads it: each member is either a full
 * profile with its album or the note that the profile is not available. [number] counts pages from
 * the member the pager began with; [morePagesAvailable] says whether a further page exists.
 */
data class MembersPage(
    val number: Int,
    val roomPath: RoomPath,
    val roomId: VersionedRoomId,
    val members: List<Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable>>,
    val morePagesAvailable: Boolean,
) {
    /**
     * Called once the page has joined the pager's loaded pages: the album state held for each of
     * its members (loaded with the page) is shown again to its listeners, so cards show the albums
     * that came with this page.
     */
    fun notifyLoaded() {
        val imageCacheManager = ImageCacheManager.getInstance()
        members.forEach { member ->
            val controlNickname = member.getLeft()?.profile?.controlNickname ?: member.requireRight().controlNickname
            val album = ImageCacheManager.getRoomAlbumOf(imageCacheManager, RoomUserKey(roomPath, controlNickname))
            ImageCacheManager.refreshAlbumOf(imageCacheManager, album.serialNumber)
        }
    }
}
