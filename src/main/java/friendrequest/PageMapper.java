/*
 * Used by FriendRequestPagingSource as an Rx map step, it keeps the load's params so that the next
 * page key can be derived from the key that was requested.
 */
package friendrequest;

import app.invitations.FriendProfile;

import friends.invitations.pager.ProfilePage;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import io.reactivex.rxjava3.functions.Function;

import androidx.paging.PagingSource;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Turns one ProfilePage into a paging Page of FriendRequestItem rows.
 */
public final class PageMapper implements Function {
    public final PagingSource.LoadParams params;

    public PageMapper(PagingSource.LoadParams params) {
        this.params = params;
    }

    public final PagingSource.LoadResult toLoadResult(ProfilePage page) {
        Intrinsics.checkNotNullParameter(page, "page");
        Iterable<FriendProfile> items = (Iterable<FriendProfile>) page.getItems();
        // The capacity hint is the collection's size, or 10 when items is not a Collection.
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(items, 10));
        Iterator<FriendProfile> it = items.iterator();
        while (it.hasNext()) {
            arrayList.add(new FriendRequestItem(it.next()));
        }
        Integer nextKey = null;
        // With more pages, the key 2 gives 3 and a null key (the first load, page 0) gives 1.
        // Without more pages, nextKey stays null and appending stops.
        if (page.hasMore()) {
            Integer num = (Integer) this.params.getKey();
            nextKey = num != null ? Integer.valueOf(num.intValue() + 1) : 1;
        }
        // prevKey is always null, so the pager never loads backwards from a page.
        return new PagingSource.LoadResult.Page(arrayList, null, nextKey);
    }

    @Override
    public Object apply(Object o) {
        // Any upstream value that is not a ProfilePage causes a ClassCastException here.
        return toLoadResult((ProfilePage) o);
    }
}
