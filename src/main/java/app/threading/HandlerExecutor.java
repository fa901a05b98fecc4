/*
 * Executor that posts each task to a Handler on the given Looper, so tasks run on that looper's
 * thread in posting order.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(final Looper looper) {
        this.handler = new Handler(looper);
    }

    public final void execute(final Runnable task) {
        this.handler.post(task);
    }
}
