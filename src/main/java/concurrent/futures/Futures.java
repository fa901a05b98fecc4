/*
 * Connects a future to a callback: addCallback registers a CallbackListener on the future with the
 * given executor, and when that listener runs it reads the completed value through getDone and
 * routes it to onSuccess or onFailure. getDone rejects a future that is not done yet, so the
 * listener is meant to run only after completion; if it ran earlier, the resulting
 * IllegalStateException would reach onFailure.
 */
package concurrent.futures;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends GwtFuturesCatchingSpecialization {

    public static void addCallback(ListenableFuture future, FutureCallback callback, Executor executor) {
        // A null callback fails here, at registration, instead of later on the executor when the
        // listener fires.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Throws IllegalStateException with the future in the message if the future has not
        // completed.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    public static final class CallbackListener implements Runnable {
        public final Future future;
        public final FutureCallback callback;

        public CallbackListener(Future future, FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override
        public void run() {
            Future future = this.future;
            Object result;
            try {
                result = Futures.getDone(future);
            } catch (ExecutionException e) {
                callback.onFailure(e.getCause());
                return;
            } catch (Throwable e) {
                callback.onFailure(e);
                return;
            }
            // onSuccess is called outside the try block, so an exception thrown by the callback
            // itself is not routed back into onFailure.
            callback.onSuccess(result);
        }

        @Override
        public String toString() {
            // Only the callback is shown, not the future.
            return MoreObjects.toStringHelper(this).addValue(callback).toString();
        }
    }
}
