/*
 * Supplies pages of friend requests to the paging library. Each load asks the view model for a
 * page number, runs that request on the io scheduler, converts the result with PageMapper and
 * turns any error into an error result instead of failing the stream. Keys are integer page
 * numbers starting at 0, and getRefreshKey picks a key next to the page nearest the current scroll
 * position.
 */
package friendrequest;

import io.reactivex.rxjava3.core.Single;

import kotlin.jvm.internal.Intrinsics;

import androidx.paging.PagingSource;
import androidx.paging.PagingState;

import androidx.paging.rxjava3.RxPagingSource;

import schedulers.AppSchedulers;

public final class FriendRequestPagingSource extends RxPagingSource {
    public final FriendRequestViewModel viewModel;

    public FriendRequestPagingSource(FriendRequestViewModel viewModel) {
        Intrinsics.checkNotNullParameter(viewModel, "viewModel");
        this.viewModel = viewModel;
    }

    public static final PagingSource.LoadResult toErrorResult(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        return new PagingSource.LoadResult.Error(error);
    }

    @Override
    public Single loadSingle(PagingSource.LoadParams params) {
        Intrinsics.checkNotNullParameter(params, "params");
        FriendRequestViewModel friendRequestViewModel = this.viewModel;
        // The first load has no key, so it requests page 0.
        Integer num = (Integer) params.getKey();
        // onErrorReturn means the Single never errors, so the paging library receives an Error
        // result it can show and retry.
        Single result = friendRequestViewModel.loadPage(num != null ? num.intValue() : 0).subscribeOn(AppSchedulers.io()).map(new PageMapper(params)).onErrorReturn(error -> toErrorResult((Throwable) error));
        Intrinsics.checkNotNullExpressionValue(result, "onErrorReturn(...)");
        return result;
    }

    @Override
    public Integer getRefreshKey(PagingState state) {
        Integer pagingKey;
        Intrinsics.checkNotNullParameter(state, "state");
        Number anchorPosition = state.getAnchorPosition();
        // With no anchor nothing is displayed yet, so null lets the pager fall back to its initial
        // key.
        if (anchorPosition == null) {
            return null;
        }
        int position = anchorPosition.intValue();
        PagingSource.LoadResult.Page closestPageToPosition = state.closestPageToPosition(position);
        // Prefers prevKey + 1, then nextKey - 1. For example, prevKey 2 gives 3, and a null
        // prevKey with nextKey 4 gives 3. Pages built by PageMapper always have a null prevKey, so
        // the nextKey branch applies; on the last page both keys are null and the result is null.
        return (closestPageToPosition == null || (pagingKey = (Integer) closestPageToPosition.getPrevKey()) == null) ? (closestPageToPosition == null || (pagingKey = (Integer) closestPageToPosition.getNextKey()) == null) ? null : Integer.valueOf(pagingKey.intValue() - 1) : Integer.valueOf(pagingKey.intValue() + 1);
    }
}
