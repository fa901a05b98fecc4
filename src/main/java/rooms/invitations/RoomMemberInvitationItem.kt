/*
 * Adapts a RoomMemberInvitation into an Identifiable card item whose id is the string form of
 * profile.profile.jid. member, invitation and the id are read once at construction, so reassigning
 * profile later leaves them unchanged.
 */
package rooms.invitations

import app.cardstack.Identifiable
import chat.invitations.RoomMemberInvitation

class RoomMemberInvitationItem (
    var profile: RoomMemberInvitation
): Identifiable {
    val member = profile.profile.roomType
    val invitation = profile.profile.jid
    private val cardId: String = invitation.toString()

    override fun getId(): String = cardId

    /**
     * Two items are equal only when they have the same class and all four fields match; hashCode
     * combines the same fields with multiplier 31.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RoomMemberInvitationItem

        if (profile != other.profile) return false
        if (member != other.member) return false
        if (invitation != other.invitation) return false
        if (cardId != other.cardId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = profile.hashCode()
        result = 31 * result + member.hashCode()
        result = 31 * result + invitation.hashCode()
        result = 31 * result + cardId.hashCode()
        return result
    }
}
