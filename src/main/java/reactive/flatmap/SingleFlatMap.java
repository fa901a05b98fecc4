/*
 * Observable that waits for one value from a Single, maps it to an ObservableSource, and then
 * relays every event from that source downstream. One observer object serves both stages. It first
 * subscribes to the Single, then subscribes itself to the mapped source, and its atomic reference
 * holds the disposable of the current stage, so disposing downstream cancels the right upstream.
 * Errors from either stage or from the mapper end the stream through onError.
 */
package reactive.flatmap;

import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.exceptions.Exceptions;

import io.reactivex.rxjava3.functions.Function;

import io.reactivex.rxjava3.internal.disposables.DisposableHelper;

import java.util.Objects;

import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.core.SingleObserver;
import io.reactivex.rxjava3.core.SingleSource;

public final class SingleFlatMap extends Observable {
    public final Function mapper;
    public final SingleSource source;

    public static final class SingleFlatMapObserver extends AtomicReference implements Observer, SingleObserver, Disposable {
        public final Observer downstream;
        public final Function mapper;

        public SingleFlatMapObserver(Observer actionSink, Function function) {
            this.downstream = actionSink;
            this.mapper = function;
        }

        @Override
        public boolean isDisposed() {
            return DisposableHelper.isDisposed((Disposable) get());
        }

        @Override
        public void onComplete() {
            this.downstream.onComplete();
        }

        @Override
        public void onError(Throwable e) {
            this.downstream.onError(e);
        }

        @Override
        public void onNext(Object obj) {
            this.downstream.onNext(obj);
        }

        @Override
        public void onSubscribe(Disposable disposable) {
            // replace swaps in the new stage's disposable without disposing the Single's, which
            // has already delivered; if the observer was disposed in between, the new disposable
            // is disposed at once.
            DisposableHelper.replace(this, disposable);
        }

        @Override
        public void onSuccess(Object obj) {
            ObservableSource observableSource;
            try {
                Object mapped = this.mapper.apply(obj);
                Objects.requireNonNull(mapped, "The mapper returned a null Publisher");
                observableSource = (ObservableSource) mapped;
            } catch (Throwable e) {
                // Fatal errors propagate; others, including a null mapper result, go to
                // downstream.onError.
                Exceptions.throwIfFatal(e);
                this.downstream.onError(e);
                return;
            }
            // Skips the mapped source if downstream disposed while the Single was running.
            if (!isDisposed()) {
                observableSource.subscribe(this);
            }
        }

        @Override
        public void dispose() {
            DisposableHelper.dispose(this);
        }
    }

    public SingleFlatMap(SingleSource singleSource, Function function) {
        this.source = singleSource;
        this.mapper = function;
    }

    @Override
    public void subscribeActual(Observer actionSink) {
        SingleFlatMapObserver observer = new SingleFlatMapObserver(actionSink, this.mapper);
        // Downstream receives the disposable before the Single is subscribed, so it can cancel
        // even a source that emits synchronously.
        actionSink.onSubscribe(observer);
        this.source.subscribe(observer);
    }
}
