// Stand-in for androidx.paging.rxjava3.PagingRx (androidx.paging:paging-rxjava3, which no registry serves here):
// a Pager's stream of PagingData as an RxJava 3 Observable.
@file:JvmName("PagingRx")

package androidx.paging.rxjava3

import androidx.paging.Pager
import androidx.paging.PagingData
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.rx3.asObservable

/** The Pager's PagingData stream; a slow observer sees the latest value. */
val <Key : Any, Value : Any> Pager<Key, Value>.observable: Observable<PagingData<Value>>
    get() = flow.conflate().asObservable()
