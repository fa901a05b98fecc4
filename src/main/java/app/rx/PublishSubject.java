/*
 * Acts as a Completable that is also an observer. It relays one terminal event, completion or
 * error, to every observer subscribed at that moment and replays it to later ones. Subscribers
 * live in a copy-on-write array swapped by compare-and-set. The TERMINATED sentinel marks that the
 * event has fired, and done lets only the first onComplete or onError through. Each
 * PublishSubscription points back at the subject until disposed, which removes it from the array.
 */
package app.rx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.disposables.Disposable;

public final class PublishSubject extends Completable implements CompletableObserver {
    public static final PublishSubscription[] EMPTY_SUBSCRIBERS = new PublishSubscription[0];
    /**
     * This is a separate zero-length array from EMPTY_SUBSCRIBERS, so identity checks tell "no
     * subscribers yet" apart from "already terminated".
     */
    public static final PublishSubscription[] TERMINATED = new PublishSubscription[0];
    public Throwable error;
    public final AtomicBoolean done = new AtomicBoolean();
    public final AtomicReference<PublishSubscription[]> subscribers = new AtomicReference<>(EMPTY_SUBSCRIBERS);

    public static final class PublishSubscription extends AtomicReference<PublishSubject> implements Disposable {
        public final CompletableObserver downstream;

        public PublishSubscription(CompletableObserver actual, PublishSubject parent) {
            this.downstream = actual;
            lazySet(parent);
        }

        @Override
        public void dispose() {
            // getAndSet(null) lets only one dispose call reach remove, and the null parent then
            // makes isDisposed return true.
            PublishSubject p = getAndSet(null);
            if (p != null) {
                p.remove(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return get() == null;
        }
    }

    public static PublishSubject create() {
        return new PublishSubject();
    }

    public boolean add(PublishSubscription ps) {
        PublishSubscription[] array;
        PublishSubscription[] next;
        // The array is never changed in place. A larger copy is built, and the loop retries if
        // another thread swapped the array meanwhile; for example, two entries become a
        // three-entry copy with ps at index 2.
        do {
            array = this.subscribers.get();
            if (array == TERMINATED) {
                return false;
            }
            int n = array.length;
            next = new PublishSubscription[n + 1];
            System.arraycopy(array, 0, next, 0, n);
            next[n] = ps;
        } while (!this.subscribers.compareAndSet(array, next));
        return true;
    }

    public void remove(PublishSubscription ps) {
        boolean replaced;
        PublishSubscription[] array;
        PublishSubscription[] next;
        do {
            array = this.subscribers.get();
            int n = array.length;
            // This also covers TERMINATED, so removal after the terminal event leaves the sentinel
            // in place.
            if (n == 0) {
                return;
            }
            int j = -1;
            for (int i = 0; i < n; i++) {
                if (array[i] == ps) {
                    j = i;
                    break;
                }
            }
            if (j < 0) {
                return;
            }
            if (n == 1) {
                next = EMPTY_SUBSCRIBERS;
            } else {
                // The copy skips index j: with n=3 and j=1, entries 0 and 2 land at indexes 0 and
                // 1 of a two-entry array.
                PublishSubscription[] copy = new PublishSubscription[n - 1];
                System.arraycopy(array, 0, copy, 0, j);
                System.arraycopy(array, j + 1, copy, j, (n - j) - 1);
                next = copy;
            }
            replaced = this.subscribers.compareAndSet(array, next);
        } while (!replaced);
    }

    @Override
    public void onComplete() {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        for (PublishSubscription pst : this.subscribers.getAndSet(TERMINATED)) {
            pst.downstream.onComplete();
        }
    }

    @Override
    public void onError(Throwable t) {
        io.reactivex.rxjava3.internal.util.ExceptionHelper.nullCheck(t, "onError called with a null Throwable.");
        if (!this.done.compareAndSet(false, true)) {
            // A second error is handed to io.reactivex.rxjava3.plugins.RxJavaPlugins.onError instead of reaching subscribers.
            io.reactivex.rxjava3.plugins.RxJavaPlugins.onError(t);
            return;
        }
        // error is stored before the swap to TERMINATED so that late subscribers finding the
        // sentinel can replay it.
        this.error = t;
        for (PublishSubscription pst : this.subscribers.getAndSet(TERMINATED)) {
            pst.downstream.onError(t);
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (this.subscribers.get() == TERMINATED) {
            d.dispose();
        }
    }

    @Override
    public void subscribeActual(CompletableObserver o) {
        PublishSubscription ps = new PublishSubscription(o, this);
        // onSubscribe runs before add, so a dispose inside it finds nothing to remove; the
        // isDisposed check after add cleans that up.
        o.onSubscribe(ps);
        if (add(ps)) {
            if (ps.isDisposed()) {
                remove(ps);
            }
        } else {
            // add fails only after termination; a null error means the subject completed.
            Throwable ex = this.error;
            if (ex != null) {
                o.onError(ex);
            } else {
                o.onComplete();
            }
        }
    }
}
