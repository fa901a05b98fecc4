// Stand-in for androidx.paging.rxjava3.RxPagingSource (androidx.paging:paging-rxjava3, which no registry serves here):
// a PagingSource whose pages come from an RxJava 3 Single.
package androidx.paging.rxjava3

import androidx.paging.PagingSource
import io.reactivex.rxjava3.core.Single
import kotlinx.coroutines.rx3.await

/** A PagingSource that loads each page through [loadSingle]. */
abstract class RxPagingSource<Key : Any, Value : Any> : PagingSource<Key, Value>() {
    abstract fun loadSingle(params: LoadParams<Key>): Single<LoadResult<Key, Value>>

    final override suspend fun load(params: LoadParams<Key>): LoadResult<Key, Value> = loadSingle(params).await()
}
