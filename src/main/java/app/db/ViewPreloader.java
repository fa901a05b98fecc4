package app.db;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Preloads View instances by inflating them on the main thread while the UI is idle.
 * <p>
 * Inflated views are pooled per layout resource id. The pool is tied to the configuration the first view was inflated with;
 * inflations made for any other configuration are dropped. Views inflated from a screen are released from the pool, and its
 * queued inflations stop, when that screen is destroyed.
 */
public final class ViewPreloader {

    /**
     * Views per layout resource id, kept in inflation order. Every read and write goes through a
     * lock on this map.
     */
    private final Map<Integer, ArrayDeque<View>> viewPool = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 0 means no configuration is pinned yet. The first stored view pins its hash.
     */
    private int configHash = 0;

    private ViewPreloader() {
    }

    private static int computeConfigHash(Context context) {
        Configuration config = context.getResources().getConfiguration();
        int result = config.uiMode;
        // Each field is folded in with the 31 multiplier, so a change to any one of them (for
        // example densityDpi alone) changes the result.
        result = 31 * result + (config.fontScale == 0 ? 0 : Float.floatToIntBits(config.fontScale));
        result = 31 * result + config.getLayoutDirection();
        result = 31 * result + config.densityDpi;
        return result;
    }

    /**
     * Runs as an idle handler. Returning true keeps it queued for the next idle pass, and false
     * removes it. counter[0] is the number of views still to inflate for one preload call.
     */
    private boolean inflateIntoPool(int[] counter, Context context, int resourceId, int hash) {
        try {
            // A count of zero or less, or a configuration changed since the preload call, removes
            // the handler without inflating anything.
            if (counter[0] <= 0 || hash != computeConfigHash(context)) {
                return false;
            }

            // Must be inflated on the main thread; this callback is invoked from the message queue when it's idle, so we will
            // not inflate when the app is busy with other necessities.
            View view = LayoutInflater.from(context).inflate(resourceId, null, false);

            synchronized (this.viewPool) {
                // A mismatch drops the view and removes the handler, so this preload call stops
                // for good and leaves its counter unchanged.
                if (this.configHash != 0 && hash != this.configHash) {
                    // The configuration has changed, drop this stale instance.
                    return false;
                }
                this.configHash = hash;

                ArrayDeque<View> bucket = this.viewPool.get(resourceId);
                if (bucket == null) {
                    ArrayDeque<View> newBucket = new ArrayDeque<>();
                    this.viewPool.put(resourceId, newBucket);
                    bucket = newBucket;
                }
                bucket.addLast(view);
            }

            // For count 3, the handler returns true, true, then false, storing three views over
            // three idle passes.
            counter[0] = counter[0] - 1;
            return counter[0] > 0;
        } catch (Exception ignored) {
            // Any failure during inflation should not crash the app; just skip this instance.
            return false;
        }
    }

    public static ViewPreloader getInstance() {
        return instance;
    }

    /**
     * Enqueues an idle-time inflation for a given layout resource. Views are inflated on the main thread with {@code root = null}
     * and {@code attachToRoot = false} to avoid eager layout passes. When the queue empties, each idle cycle will inflate one view.
     * <p>
     * If the app configuration changes before the warm-up finishes, preloading stops to avoid creating views compatible to the old
     * configuration.
     *
     * @param context
     *            Context used for inflation (activity, service or application context).
     * @param resourceId
     *            The layout resource id to pre-inflate.
     * @param count
     *            Number of instances to inflate. Values <= 0 are ignored.
     */
    public void preload(Context context, int resourceId, int count) {
        // Taken once here at enqueue time. Every inflation from this call compares this value
        // against the current configuration and against the pinned hash.
        int hash = computeConfigHash(context);
        // A one-element array lets every idle run of the lambda share and decrement the same
        // count.
        final int[] counter = { count };
        // Views inflated from a screen hold that screen, so they leave the pool when it is destroyed.
        if (context instanceof LifecycleOwner) {
            ((LifecycleOwner) context).getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onDestroy(@NonNull LifecycleOwner owner) {
                    // A count of zero removes this call's idle handler on its next run.
                    counter[0] = 0;
                    synchronized (viewPool) {
                        ArrayDeque<View> bucket = viewPool.get(resourceId);
                        if (bucket != null) {
                            Iterator<View> it = bucket.iterator();
                            while (it.hasNext()) {
                                if (it.next().getContext() == context) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Run on the main queue's idle handler to avoid scheduling while the UI is busy.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        queue.addIdleHandler(() -> inflateIntoPool(counter, context, resourceId, hash));
    }

    private static final ViewPreloader instance = new ViewPreloader();
}
