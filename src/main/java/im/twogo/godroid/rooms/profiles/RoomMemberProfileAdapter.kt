/*
 * Binds paged room-member profile cards and patches single cards in place after profile actions.
 * onCreateViewHolder makes a new RenneFenView for each holder, and onBindViewHolder hands that
 * view the item, the ProfileTappedListener and the holder's binding position. The update methods
 * receive such a position back as itemId. They check that the item still at that index belongs to
 * the expected ControlNick, mutate it, and notify the adapter so that card rebinds.
 */
package im.twogo.godroid.rooms.profiles

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import rooms.profiles.RoomMemberProfileItem
import app.cardstack.CardPagingAdapter
import app.cardstack.CardViewHolder
import app.db.Either
import app.db.ViewUtils
import app.image.ProfileAlbumImageState
import room.profile.RoomMemberProfile
import room.profile.RoomMemberProfileAndAlbum
import app.chat.room.ControlNick
import app.model.vip.VipStatus

class RoomMemberProfileAdapter(
    private val profileTappedListener: ProfileTappedListener
) : CardPagingAdapter() {

    /**
     * The adapter calls none of these itself. Each card receives the listener through bindProfile
     * and reports taps and menu choices through it.
     */
    interface ProfileTappedListener {
        fun onAvatarTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onFollowTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onMessageTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onIgnoreRequested(
            controlNickname: ControlNick?,
            ignoreId: String?,
            position: Int
        )

        fun onProfileTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum,
            position: Int
        )

        fun onMenuItemTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum,
            id: Int
        )

        fun onStatusSelected(
            profileAndAlbum: RoomMemberProfileAndAlbum,
            state: ProfileAlbumImageState
        )

        fun onReportTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onBlockTapped(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onReportRequested(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onProfileSettingsRequested(
            profileAndAlbum: RoomMemberProfileAndAlbum
        )

        fun onMuteRequested(
            profileAndAlbum: RoomMemberProfileAndAlbum,
            position: Int
        )

        fun onUnmuteRequested(
            profileAndAlbum: RoomMemberProfileAndAlbum,
            position: Int
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast is to a nullable type, so an empty slot reaches bindProfile as null rather than
        // failing here.
        val item = getItem(position) as RoomMemberProfileItem?
        val renneFenView = holder.itemView as RenneFenView
        // The binding adapter position is the same kind of index that updateMessage, ignoreUser
        // and unignoreUser expect as itemId.
        renneFenView.bindProfile(item, profileTappedListener, holder.bindingAdapterPosition)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        // Each card gets its own generated id. viewType is ignored, so every row is a
        // RenneFenView, which is what lets onBindViewHolder cast itemView.
        val newId = View.generateViewId()
        val cardView = RenneFenView(parent.context, null, 0).apply {
            id = newId
        }
        return CardViewHolder(cardView)
    }

    /** The profile as it is, but with the given ignore state. */
    private fun withIgnore(p: RoomMemberProfile, isIgnored: Boolean, ignoreId: String?): RoomMemberProfile =
        p.copy(p.controlNickname, p.displayNickname, p.presenceText, p.profileImageId, p.profileImageAvailable, p.gender,
            p.location, p.star, p.verified, isIgnored, ignoreId, p.status, p.vip, p.age, p.lookingFor, p.relationship)

    fun updateStatus(status: VipStatus) {
        // Each item held in the snapshot gets the new status, and null entries are skipped. A full
        // refresh follows because any loaded card may show the status.
        snapshot().forEach { item ->
            (item as RoomMemberProfileItem?)?.currentUserVipStatus = status
        }
        notifyDataSetChanged()
    }

    fun updateMessage(controlNickname: ControlNick, message: String?, itemId: Int) {
        // The nickname check guards against the list having shifted since the position was
        // captured. On a mismatch or NO_POSITION nothing changes. The message is stored in the
        // item's nickname field.
        if (itemId != RecyclerView.NO_POSITION && (peek(itemId) as RoomMemberProfileItem?)?.userInfo == controlNickname) {
            (peek(itemId) as RoomMemberProfileItem?)!!.nickname = message
            notifyItemChanged(itemId)
        }
    }

    fun ignoreUser(controlNickname: ControlNick, ignoreId: String, itemId: Int) {
        if (itemId != RecyclerView.NO_POSITION) {
            ViewUtils.hasText(ignoreId)
            // Only an item whose profile is the left side of the Either and whose user still
            // matches is changed. Otherwise the call does nothing.
            with((peek(itemId) as RoomMemberProfileItem?)) {
                if (this != null && profile.isLeft && userInfo == controlNickname) {
                    // Inside this block, profile and album resolve to the unwrapped value's
                    // fields. The copy therefore keeps the album and swaps in a profile with
                    // isIgnored true and the given ignoreId.
                    with(profile.requireLeft()) {
                        (peek(itemId) as RoomMemberProfileItem?)!!.profile =
                            Either.factory.leftOf(copy(withIgnore(profile, true, ignoreId), album))
                    }
                    notifyItemChanged(itemId)
                }
            }
        }
    }

    fun unignoreUser(controlNickname: ControlNick, itemId: Int) {
        if (itemId != RecyclerView.NO_POSITION) {
            with((peek(itemId) as RoomMemberProfileItem?)) {
                if (this != null && profile.isLeft && userInfo == controlNickname) {
                    // Follows the same path as ignoreUser, but the rebuilt profile has isIgnored
                    // false and ignoreId null.
                    with(profile.requireLeft()) {
                        (peek(itemId) as RoomMemberProfileItem?)!!.profile =
                            Either.factory.leftOf(copy(withIgnore(profile, false, null), album))
                    }
                    notifyItemChanged(itemId)
                }
            }
        }
    }
}
