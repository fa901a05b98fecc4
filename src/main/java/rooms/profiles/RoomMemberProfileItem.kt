/*
 * Holds one room member's card data: either a full profile with album or an unavailable
 * placeholder, plus the viewer's VIP status, a manage flag and an optional nickname. Both
 * nicknames are read once at construction, and the string form of the control nickname becomes the
 * card id.
 */
package rooms.profiles

import app.cardstack.Identifiable
import app.chat.room.ControlNick
import app.chat.room.DisplayNick
import app.db.Either
import app.model.vip.VipStatus as Vip
import room.profile.RoomMemberProfileAndAlbum
import room.profile.RoomMemberProfileUnavailable

class RoomMemberProfileItem(
        var profile: Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable>,
        var currentUserVipStatus: Vip,
        val canManage: Boolean,
        var nickname: String?,

        ) : Identifiable
{
    // Taken from the full profile when present, otherwise from the unavailable placeholder
    val userInfo : ControlNick = run {
        profile.left?.profile?.controlNickname
            ?: profile.requireRight().controlNickname
    }

    // This is computed once, so later reassigning profile changes neither this nor userInfo.
    val profileSettings : DisplayNick = run {
        (profile.left?.profile?.displayNickname
            ?: profile.requireRight().displayNickname)
    }


    // The id is fixed at construction even if profile is replaced later.
    private val cardId: String = userInfo.toString()

    override fun getId(): String = cardId


    // This compares every constructor value plus the card id; userInfo and profileSettings are
    // left out.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RoomMemberProfileItem

        if (profile != other.profile) return false
        if (currentUserVipStatus != other.currentUserVipStatus) return false
        if (canManage != other.canManage) return false
        if (nickname != other.nickname) return false
        if (cardId != other.cardId) return false

        return true
    }

    // It combines the same fields as equals, so equal items always hash equally.
    override fun hashCode(): Int {
        var result = profile.hashCode()
        result = 31 * result + currentUserVipStatus.hashCode()
        result = 31 * result + canManage.hashCode()
        result = 31 * result + (nickname?.hashCode() ?: 0)
        result = 31 * result + cardId.hashCode()
        return result
    }
}
