/*
 * Keeps a process-wide retry loop around a message group info request and hands out message ids
 * from a range kept in ChatDatabase. When getTimeLeft finds no usable id, or reset clears the
 * range, scheduleIdleTask sends the request. Its success callback schedules an IdleTask on a
 * one-thread executor, which sends the request again, and a failure resets the state. onProgress
 * stores a new range, stops the loop and tells the listener. Shared flags are changed under the
 * instance monitor, which the callbacks take too.
 */
package app.contacts;

import app.command.ServerRequests;
import app.db.ChatDatabase;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdleTimer {

    private static final IdleTimer instance = new IdleTimer();

    private final ScheduledThreadPoolExecutor executor;

    private ScheduledFuture<?> pendingTask;

    private volatile boolean paused;

    /**
     * True from the time a request is sent until the loop is reset; while true, further
     * scheduleIdleTask calls do nothing.
     */
    private volatile boolean scheduled;

    /**
     * Starts at 1; each IdleTask run and each setSuspended(true) adds one, and it feeds the next
     * delay.
     */
    private volatile int retryCount;

    private IdleListener listener;

    private IdleTimer() {
        this.executor = new ScheduledThreadPoolExecutor(1);
        this.paused = false;
        this.scheduled = false;
        this.retryCount = 1;
    }

    public static IdleTimer getInstance() {
        return instance;
    }

    private synchronized void scheduleIdleTask() {
        if (scheduled || paused) {
            return;
        }
        scheduled = true;
        ServerRequests.sendMessageGroupInfoRequest(1, ServerRequests.ShareMode.DEFAULT, new Runnable() {
            @Override
            public void run() {
                synchronized (IdleTimer.this) {
                    // The delay, in milliseconds, is the current retryCount XORed with a fixed
                    // constant, so it changes with each retry.
                    long delay = retryCount ^ 0x3a98L;
                    if (pendingTask != null) {
                        pendingTask.cancel(false);
                    }
                    pendingTask = executor.schedule(new IdleTask(), delay, TimeUnit.MILLISECONDS);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                cancelAndReset();
            }
        });
    }

    public synchronized void onProgress(long first, long last) {
        cancelAndReset();
        if (ChatDatabase.saveMessageIdRange(first, last)) {
            if (listener != null) {
                listener.onIdle();
            }
        }
    }

    public synchronized long getTimeLeft() {
        // Returns the stored current id, and advances it, only when a valid range exists, the id
        // is positive and the advance succeeds; every other path asks the server again and returns
        // 0.
        if (!ChatDatabase.hasValidMessageIdRange()) {
            scheduleIdleTask();
            return 0;
        }
        long current = ChatDatabase.getMessageIdCurrent();
        if (current <= 0) {
            scheduleIdleTask();
            return 0;
        }
        if (ChatDatabase.advanceMessageId()) {
            return current;
        } else {
            scheduleIdleTask();
        }
        return 0;
    }

    public synchronized void reset() {
        ChatDatabase.saveMessageIdRange(0, 0);
        cancelAndReset();
        scheduleIdleTask();
    }

    public synchronized void setSuspended(boolean suspended) {
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
        paused = !suspended;
        scheduled = false;
        if (suspended) {
            retryCount++;
            scheduleIdleTask();
        } else {
            retryCount = 1;
        }
    }

    public synchronized void cancelAndReset() {
        if (pendingTask != null) {
            pendingTask.cancel(false);
        }
        paused = false;
        scheduled = false;
        retryCount = 1;
    }

    public class IdleTask implements Runnable {

        private IdleTask() {
        }

        @Override
        public void run() {
            synchronized (IdleTimer.this) {
                if (paused) {
                    return;
                }
                retryCount++;
                // Past five, the task ends without sending again and leaves scheduled true, so the
                // loop stays stopped until cancelAndReset or setSuspended clears it.
                if (retryCount > 5) {
                    return;
                }
                scheduled = false;
                scheduleIdleTask();
            }
        }

    }

    public void setListener(IdleListener listener) {
        this.listener = listener;
    }

    public interface IdleListener {

        void onIdle();

    }

}
