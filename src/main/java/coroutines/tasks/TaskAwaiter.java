/*
 * Suspends a Kotlin coroutine until a Google Play services Task finishes, then returns its result.
 * A task that has already finished is resolved on the spot without suspending. Otherwise a
 * cancellable continuation is resumed from a completion listener, which runs directly on whichever
 * thread completes the task.
 */
package coroutines.tasks;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import kotlin.coroutines.Continuation;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

import kotlin.Result;
import kotlin.ResultKt;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public abstract class TaskAwaiter {
    public static final Object awaitImpl(Task task, final CancellationToken cancellationToken, Continuation continuation) {
        // Fast path: a failure is rethrown as is, a cancelled task becomes a
        // CancellationException, and otherwise the result returns with no suspension.
        if (task.isComplete()) {
            Exception exception = task.getException();
            if (exception != null) {
                throw sneakyThrow(exception);
            }
            if (!task.isCanceled()) {
                return task.getResult();
            }
            throw new CancellationException("Task " + task + " was cancelled normally.");
        }
        CancellableContinuationImpl cancellableContinuationImpl = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        final CancellableContinuation cancellableContinuation = cancellableContinuationImpl;
        // Links the continuation to the caller's job before it is used, so cancelling the
        // coroutine also ends this wait.
        cancellableContinuationImpl.initCancellability();
        task.addOnCompleteListener(DirectExecutor.instance, new OnCompleteListener() {
            @Override
            public final void onComplete(Task task2) {
                Exception exception2 = task2.getException();
                if (exception2 == null) {
                    // A cancelled task with no exception cancels the coroutine, mirroring the fast
                    // path.
                    if (task2.isCanceled()) {
                        CancellableContinuation.DefaultImpls.cancel$default(cancellableContinuation, null, 1, null);
                        return;
                    } else {
                        Result.Companion companion = Result.INSTANCE;
                        cancellableContinuation.resumeWith(Result.box(task2.getResult()));
                        return;
                    }
                }
                Continuation continuation2 = cancellableContinuation;
                Result.Companion companion = Result.INSTANCE;
                continuation2.resumeWith(Result.box(ResultKt.createFailure(exception2)));
            }
        });
        // Gives back the value if the listener has already resumed, or the suspended marker that
        // tells the caller the coroutine is now waiting.
        Object result = cancellableContinuationImpl.getResult();
        if (result == IntrinsicsKt.getCoroutineSuspended()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
        }
        return result;
    }

    public static final Object await(Task task, Continuation continuation) {
        return awaitImpl(task, null, continuation);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
