/*
 * Wraps a friend profile as a card item whose id is the profile's jid as text; equality and
 * hashing compare the profile, that jid and that id together.
 */
package friendrequest

import app.cardstack.Identifiable
import app.invitations.FriendProfile

class FriendRequestItem(
    var profile: FriendProfile
) : Identifiable {
    /**
     * Read once at construction, so assigning a new profile later leaves pageKey and the card id
     * on the old jid.
     */
    val pageKey = profile.details.jid
    private val cardId: String = pageKey.toString()

    override fun getId(): String = cardId

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as FriendRequestItem

        if (profile != other.profile) return false
        if (pageKey != other.pageKey) return false
        if (cardId != other.cardId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = profile.hashCode()
        result = 31 * result + pageKey.hashCode()
        result = 31 * result + cardId.hashCode()
        return result
    }
}
