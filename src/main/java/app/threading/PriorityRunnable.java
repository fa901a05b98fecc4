/*
 * Wraps a Runnable so the calling thread's priority is reset to the default before the wrapped
 * task runs.
 */
package app.threading;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final Runnable delegate;

    public PriorityRunnable(final Runnable delegate, final int priority) {
        this.delegate = delegate;
    }

    public final void run() {
        // Run the task at the default thread priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        this.delegate.run();
    }
}
