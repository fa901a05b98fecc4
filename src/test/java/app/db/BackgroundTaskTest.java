package app.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class BackgroundTaskTest {

    @Test
    public void cancelStopsTheRunningWorkAndACancelledTaskNeverStarts() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        BackgroundTask task = new BackgroundTask() {
            @Override
            public void run() {
                super.run();
                running.countDown();
                while (!Thread.currentThread().isInterrupted()) {
                    Thread.onSpinWait();
                }
                stopped.countDown();
            }
        };
        task.start();
        assertTrue(running.await(5, TimeUnit.SECONDS));
        task.cancel();
        assertTrue(task.isCancelled());
        assertTrue(stopped.await(5, TimeUnit.SECONDS));

        AtomicBoolean ran = new AtomicBoolean();
        BackgroundTask cancelled = new BackgroundTask() {
            @Override
            public void run() {
                super.run();
                ran.set(true);
            }
        };
        cancelled.cancel();
        cancelled.start();
        Thread.sleep(100);
        assertFalse(ran.get());
    }
}
