/*
 * Supplies pages of room member profiles to the Paging library through RxJava. Each load pairs the
 * current user's VIP status, which falls back to not-VIP on error, with one members page from the
 * view model. Every member then becomes an item carrying its manage permission. Page keys are
 * zero-based integers, and any failure ends as an error result rather than a failed Single.
 */
package rooms.profiles

import io.reactivex.rxjava3.schedulers.Schedulers
import app.db.Either
import io.reactivex.rxjava3.core.Single
import app.model.vip.VipStatus as Vip
import io.reactivex.rxjava3.functions.Function
import room.profile.RoomMemberProfileAndAlbum
import room.profile.RoomMemberProfileUnavailable
import room.members.pager.MembersPage
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.rxjava3.RxPagingSource

class RenneFenPagerSource internal constructor(
        private val viewModel: RoomMemberProfilesViewModel)
    : RxPagingSource<Int, RoomMemberProfileItem>() {

    private fun errorResult(error: Throwable): PagingSource.LoadResult<Int, RoomMemberProfileItem> {
        return PagingSource.LoadResult.Error(error)
    }


    override fun loadSingle(params: PagingSource.LoadParams<Int>): Single<PagingSource.LoadResult<Int, RoomMemberProfileItem>> {

        // A null key marks the initial load, so it starts at page 0.
        val page = params.key ?: 0

        val vipStatus = viewModel.vipStatus()
                .onErrorReturnItem(Vip.IS_NOT_VIP)

        val pageLoad = viewModel.profilePage(page)
        // zipArray waits for both Singles and passes their values to PairMapper in argument order,
        // so index 0 is the VIP status and index 1 is the page.
        return Single.zipArray<Any, Pair<Vip, MembersPage>>(PairMapper, vipStatus, pageLoad)
                .subscribeOn(Schedulers.computation())
                .map<PagingSource.LoadResult<Int, RoomMemberProfileItem>> { it: Pair<Vip, MembersPage> ->
                    val (vipStatus, pageLoadAsResult) = it

                    // Only the leading entry (the member the screen began with) when the view
                    // model shows a single profile
                    val profiles =
                        if (viewModel.hasSelfProfile()) pageLoadAsResult.members.take(1)
                       else pageLoadAsResult.members


                    // The nickname given to canManage comes from the full profile when present,
                    // otherwise from the unavailable entry. Each item's own nickname starts as
                    // null.
                    val items = profiles.map { p: Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable> ->
                        RoomMemberProfileItem(
                                p,
                                vipStatus,
                                viewModel.canManage(
                                    p.left?.profile?.displayNickname ?: p.requireRight().displayNickname
                                ) ,
                                null
                        )
                    }


                        // prevKey is always null, so loading only moves forward. nextKey is the
                        // key plus one while more pages exist; for example, page 2 with more
                        // available gives 3. In single-profile mode nextKey is null, which ends
                        // paging after the first load.
                        PagingSource.LoadResult.Page(
                            items,
                            null,
                            if (viewModel.hasSelfProfile()) null
                            else (if (pageLoadAsResult.morePagesAvailable) ((params.key ?: 0) + 1) else null)
                        )
                }
                .onErrorReturn(::errorResult)
    }

    /**
     * This adds one to prevKey, or subtracts one from nextKey when prevKey is null. For example, a
     * prevKey of 4 gives 5.
     */
    override fun getRefreshKey(state: PagingState<Int, RoomMemberProfileItem>): Int? {

        // The result is null when there is no anchor position or no loaded page near it.
        return state.anchorPosition?.let { anchorPosition ->
            val anchorPage = state.closestPageToPosition(anchorPosition)
            anchorPage?.let { page ->
                page.prevKey?.inc() ?: page.nextKey?.dec()
            }
        }
    }

    /**
     * The casts are unchecked, so the value order must match the sources passed to zipArray.
     */
    private object PairMapper : Function<Array<Any>, Pair<Vip, MembersPage>> {
        override fun apply(values: Array<Any>): Pair<Vip, MembersPage>
                = Pair((values[0] as Vip), (values[1] as MembersPage))
    }
}
