/*
 * Thread base whose cancellation is its interrupt flag; run() only resets the priority to the
 * default, so subclasses get that by calling super.run().
 */
package app.db;

import android.os.Process;

public abstract class CancellableThread extends Thread {

    public void cancel() {
        interrupt();
    }

    public boolean isCancelled() {
        return isInterrupted();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
    }
}
