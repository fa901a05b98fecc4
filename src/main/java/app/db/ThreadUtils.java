/*
 * Runs work on the main thread through a shared handler or in the background through the task
 * scheduler, and tells threads apart. The main thread is found from the main looper, while the UI
 * thread is whatever setUiThread last stored, so isUiThread is false until that call is made.
 */
package app.db;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public abstract class ThreadUtils {

    private static Thread uiThread;

    private static final TaskScheduler backgroundExecutor;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static long currentThreadId() {
        return Thread.currentThread().getId();
    }

    public static void runInBackground(final Runnable r) {
        backgroundExecutor.execute(r);
    }

    public static boolean isUiThread() {
        return uiThread == Thread.currentThread();
    }

    public static boolean isMainThread() {
        // From API 23 the looper can answer directly; older releases compare against the looper's
        // thread.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Looper.getMainLooper().isCurrentThread();
        }
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public static void postToMainDelayed(final Runnable r, final long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    public static void postToMain(final Runnable r) {
        mainHandler.post(r);
    }

    public static void runOffMainThread(final Runnable r) {
        if (isMainThread()) {
            backgroundExecutor.execute(r);
        } else if (isUiThread()) {
            backgroundExecutor.execute(r);
        } else {
            // The caller is neither the main thread nor the UI thread, so the runnable runs on it
            // synchronously.
            r.run();
        }
    }

    public static void runOnMainThread(final Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    public static void setUiThread(Thread uiThread) {
        ThreadUtils.uiThread = uiThread;
    }

    static {
        backgroundExecutor = TaskScheduler.getInstance();
    }
}
