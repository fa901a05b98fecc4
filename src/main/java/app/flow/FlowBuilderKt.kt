/*
 * Turns a Kotlin Flow into an RxJava Observable. buildFlow hands each subscriber's emitter to
 * collectFlow, which launches a coroutine that collects the flow into that emitter. The coroutine
 * then ends the emitter in one of three ways: completion, an error, or cancellation.
 */
package app.flow

import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter

/** Turns [flow] into an observable that collects it in a coroutine started with [context]. */
fun <T : Any> buildFlow(
    flow: Flow<T>,
    context: CoroutineContext = EmptyCoroutineContext
): Observable<T> = Observable.i { emitter ->
    collectFlow(context, flow, emitter)
}

fun <T : Any> collectFlow(context: CoroutineContext, flow: Flow<T>, emitter: ObservableEmitter<T>) {
    // Unconfined runs collection on the calling thread up to the first suspension. Any dispatcher
    // in context overrides it, because the right-hand element wins in a plus. ATOMIC makes the
    // body start even if cancelled first, so the try block always runs.
    val job = GlobalScope.launch(Dispatchers.Unconfined + context, CoroutineStart.ATOMIC) {
        try {
            flow.collect { value -> emitter.d(value) }
            emitter.onComplete()
        } catch (e: Throwable) {
            if (e !is CancellationException) {
                if (!emitter.b(e)) {
                    // Reached only when the emitter call returns false for this error.
                    e.handleCoroutineException(coroutineContext)
                }
            } else {
                // cancellation completes the emitter instead of reporting an error
                emitter.onComplete()
            }
        }
    }
    // Runs after launch returns, so an unconfined flow may already have finished by here.
    emitter.a(JobDisposable(job))
}
