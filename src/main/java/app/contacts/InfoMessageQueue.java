/*
 * Holds chat actions until a weakly referenced launcher accepts them, retrying on the main thread.
 * enqueue, setLaunchTarget and the drain steps share one pending queue guarded by LOCK. Each of
 * these changes calls scheduleDrain, which cancels any posted main-thread work and posts
 * drainQueue. Draining polls the head and hands it to the launcher; if there is no launcher or it
 * refuses, the action goes back to the tail and a retry is posted one second later. While an
 * AuthErrorAction is pending, no new action is queued.
 */
package app.contacts;

import android.os.Handler;
import android.os.Looper;

import app.db.AuthErrorAction;
import app.db.ChatAction;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public final class InfoMessageQueue {
    private static final Object LOCK = new Object();
    private static final InfoMessageQueue INSTANCE = new InfoMessageQueue();
    private final Queue<ChatAction> pending = new LinkedList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs the same check as drainQueue and reposts itself every 1000 ms while actions remain and
     * delivery keeps failing; a successful delivery ends the loop until the next scheduleDrain.
     */
    private final Runnable drainRunnable = () -> {
        if(InfoMessageQueue.this.hasPending() && !InfoMessageQueue.this.isBusy()) {
            handler.removeCallbacksAndMessages(null);
            // We've got some info messages to try and work on.
            // Wait a bit and then try again.
            handler.postDelayed(InfoMessageQueue.this.drainRunnable, 1000L);
        }
    };
    private WeakReference<InfoMessageLauncher> launchTarget;

    private InfoMessageQueue() {
    }

    private boolean hasPending() {
        synchronized(LOCK) {
            return pending.size() > 0;
        }
    }

    /**
     * Not a pure query: it delivers the next action, so the call in drainQueue consumes one action
     * when it succeeds.
     */
    private boolean isBusy() {
        return deliverNext();
    }

    private boolean deliverNext() {
        final ChatAction action;
        synchronized(LOCK) {
            action = pending.poll();
        }
        // A missing or collected launcher, or one that returns false, puts the action back at the
        // tail, so with pending actions A then B, a refused A is retried after B.
        if(action == null) {
            return false;
        }
        final InfoMessageLauncher target = getLaunchTarget();
        if(target == null) {
            synchronized(LOCK) {
                pending.add(action);
            }
            return false;
        }
        final boolean launched = target.launchInfoMessage(action);
        if(!launched) {
            synchronized(LOCK) {
                pending.add(action);
            }
            return false;
        }
        return true;
    }

    private InfoMessageLauncher getLaunchTarget() {
        synchronized(LOCK) {
            if(launchTarget == null) {
                return null;
            }
            return launchTarget.get();
        }
    }

    public static InfoMessageQueue getInstance() {
        return INSTANCE;
    }

    private void drainQueue() {
        if(hasPending() && !isBusy()) {
            // We've got some info messages to try and work on.
            // Wait a bit and call deliverNext
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(drainRunnable, 1000L);
        }
    }

    private void scheduleDrain() {
        handler.removeCallbacksAndMessages(null);
        handler.post(this::drainQueue);
    }

    public void clear() {
        synchronized(LOCK) {
            pending.clear();
        }
    }

    public void removeNonInfoMessages() {
        synchronized(LOCK) {
            for(Iterator<ChatAction> iterator = pending.iterator(); iterator.hasNext(); ) {
                final ChatAction action = iterator.next();
                if(!(action instanceof AuthErrorAction)) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean enqueue(final ChatAction action) {
        final boolean queued;
        synchronized(LOCK) {
            boolean shouldDiscard = false;
            for(final ChatAction pendingAction : pending) {
                if(pendingAction instanceof AuthErrorAction) {
                    shouldDiscard = true;
                    break;
                }
            }
            // An already pending auth error blocks new actions; a drain is still scheduled so the
            // auth error keeps being retried.
            if(shouldDiscard) {
                scheduleDrain();
                return false;
            }
            // contains relies on ChatAction.equals, so an equal action already waiting is not
            // added twice and false is returned.
            queued = !pending.contains(action);
            if(queued) {
                pending.add(action);
            }
        }
        scheduleDrain();
        return queued;
    }

    public void setLaunchTarget(final InfoMessageLauncher target) {
        synchronized(LOCK) {
            if(target == null) {
                if(launchTarget != null) {
                    launchTarget.clear();
                }
            } else {
                if(launchTarget != null) {
                    launchTarget.clear();
                }
                launchTarget = new WeakReference<>(target);
            }
        }
        scheduleDrain();
    }

    public interface InfoMessageLauncher {
        boolean launchInfoMessage(ChatAction action);
    }
}
