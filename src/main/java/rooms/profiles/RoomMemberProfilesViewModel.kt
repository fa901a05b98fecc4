package rooms.profiles

import androidx.lifecycle.ViewModel
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.rxjava3.observable
import app.chat.room.ControlNick
import app.chat.room.DisplayNick
import app.chat.room.RoomManager
import app.chat.room.RoomPath
import app.db.Nullable
import app.model.vip.VipInformation
import app.model.vip.VipStatus
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import room.members.pager.MembersPage
import vip.VipManager

/**
 * State of the room member profiles screen: the room, the member the cards begin with and whether
 * only that one profile is shown. Pages of profiles come from the room's member pager
 * (RoomManager.loadMemberProfile); the local user's VIP status from VipManager.
 */
class RoomMemberProfilesViewModel(
    val roomPath: RoomPath,
    val beginWith: ControlNick,
    private val singleProfile: Boolean,
) : ViewModel() {

    /** Told when the cost of adding a member as a contact should be explained. */
    fun interface CostDialogListener {
        fun onCostDialogRequested(payForFirstSegment: Int, payForSecondSegment: Int)
    }

    var onCostDialogRequested: CostDialogListener? = null

    /** The nick chosen on the screen started for a result (null when it was cancelled). */
    var selectedNick: String? = null

    fun selectNick(nick: String) {
        selectedNick = nick
    }

    /** The local user's VIP status, as the VIP state last known gives it. */
    fun vipStatus(): Single<VipStatus> {
        @Suppress("UNCHECKED_CAST")
        val vipFlow = VipManager.INSTANCE.vipFlow as Observable<Nullable<VipInformation>>
        return vipFlow.firstOrError().map { it.value?.vip ?: VipStatus.IS_NOT_VIP }
    }

    /** Page [page] of the room's member profiles, counted from [beginWith]. */
    fun profilePage(page: Int): Single<MembersPage> {
        @Suppress("UNCHECKED_CAST")
        return RoomManager.getInstance().loadMemberProfile(roomPath, beginWith, page) as Single<MembersPage>
    }

    /** The profile cards, page after page from [RenneFenPagerSource]. */
    val profiles: Observable<PagingData<RoomMemberProfileItem>> =
        Pager(PagingConfig(pageSize = 10)) { RenneFenPagerSource(this) }.observable

    /** Whether the screen shows only the profile it began with, with no further pages. */
    fun hasSelfProfile(): Boolean = singleProfile

    /** Whether the profile is the local user's own, which the card shows with its own actions. */
    fun canManage(displayNick: DisplayNick): Boolean = RoomManager.getInstance().isOwnNick(displayNick)
}
