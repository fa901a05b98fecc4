/*
 * Lets views inside an activity subscribe to update keys. Each key maps to a list of weak
 * references to n callbacks, and the activity itself registers with goService for every key in
 * that map. When onUpdate arrives, the activity's own handling runs first, then each still-live
 * view callback for the key gets the same arguments. Every access to the map locks on it.
 * Registration with goService happens in registerCallbacks, or at once in registerViewCallback
 * when callbacksRegistered is already set.
 */
package im.twogo.godroid.activities;

import c.n;
import c.o;

import g.am;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GoViewActivity extends GoActivity implements o {

    private static final String LOG_TAG = "GoViewActivity";

    /**
     * Weak references let a view be garbage collected without deregistering. Cleared entries stay
     * in the lists and are skipped on dispatch.
     */
    private final Map<String, List<WeakReference<n>>> viewCallbackMap;

    /**
     * Grows by one per generated id, giving ids such as the activity id followed by "_GoView_0",
     * then "_GoView_1".
     */
    private volatile int viewCallbackIdSuffix = 0;

    public GoViewActivity() {
        super();

        viewCallbackMap = new HashMap<String, List<WeakReference<n>>>();
    }

    @Override
    public final void registerCallbacks() {
        // Registers this activity, not each view, with goService once per key. If goService is
        // null the loop stops with no key registered, but super.registerCallbacks() still runs.
        synchronized (viewCallbackMap) {
            for (String key : this.viewCallbackMap.keySet()) {
                if (goService == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Service is NULL! ");
                    sb.append(this.getCallbackId());
                    break;
                } else {
                    goService.a(key, this);
                }
            }
        }
        super.registerCallbacks();
    }

    @Override
    public final void deregisterCallbacks() {
        // Drops this activity's goService registration for every view key by its callback id. The
        // view lists are kept, so a later registerCallbacks can restore every key.
        if (goService != null) {
            synchronized (viewCallbackMap) {
                for (String key : this.viewCallbackMap.keySet()) {
                    if (goService != null) {
                        goService.a(key, this.getCallbackId());
                    }
                }
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Service is NULL! ");
            sb.append(this.getCallbackId());
        }
        super.deregisterCallbacks();
    }

    private void deregisterViewCallbacks() {

        synchronized (viewCallbackMap) {
            for (String key : this.viewCallbackMap.keySet()) {
                if (goService != null) {
                    goService.a(key, this.getCallbackId());
                }
            }
        }
    }

    @Override
    public final void deregisterViewCallback(String key, String callbackId) {
        StringBuilder sb = new StringBuilder();
        sb.append("Deregistering view callback for : ");
        sb.append(key);
        sb.append("-");
        sb.append(callbackId);
        synchronized (viewCallbackMap) {
            // Only the last matching live callback is removed. If none matches, remove(null) finds
            // nothing, because the list holds no null elements. The activity stays registered with
            // goService for the key even when its list becomes empty.
            if (this.viewCallbackMap.containsKey(key)) {
                List<WeakReference<n>> callbacks = this.viewCallbackMap.get(key);
                WeakReference<n> viewCallbackToRemove = null;
                for (WeakReference<n> viewCallbackRef : callbacks) {
                    n callback = viewCallbackRef.get();
                    if (callback != null && callback.getCallbackId().equals(callbackId)) {
                        viewCallbackToRemove = viewCallbackRef;
                    }
                }
                callbacks.remove(viewCallbackToRemove);
            }
        }
    }

    @Override
    public void onUpdate(final String key, final String... args) {
        // The parent's handling runs before any view callback.
        super.onUpdate(key, args);
        List<WeakReference<n>> viewCallbackRefs = null;

        synchronized (viewCallbackMap) {
            if (this.viewCallbackMap.containsKey(key)) {

                // Copying under the lock lets callbacks run without holding it. A callback can
                // then register or deregister views without a ConcurrentModificationException on
                // the live list.
                viewCallbackRefs = new ArrayList<WeakReference<n>>(this.viewCallbackMap.get(key));
            }
        }
        if (viewCallbackRefs != null) {
            for (WeakReference<n> viewCallbackRef : viewCallbackRefs) {
                n callback = viewCallbackRef.get();
                if (callback != null) {
                    callback.onUpdate(key, args);
                }
            }
        }

    }

    @Override
    public final void registerViewCallback(String key, n viewCallback) {
        // A view whose id am.a rejects gets a generated id built from the activity's id.
        // Duplicates are judged by id, so the view keeps that id across later registrations.
        if (!am.a((CharSequence) viewCallback.getCallbackId())) {
            viewCallback.setCallbackId(this.getCallbackId() + "_GoView_" + viewCallbackIdSuffix++);
        }
        synchronized (viewCallbackMap) {
            List<WeakReference<n>> callbackList = this.viewCallbackMap.get(key);
            if (callbackList == null) {

                callbackList = new ArrayList<WeakReference<n>>();
                callbackList.add(new WeakReference<n>(viewCallback));
                this.viewCallbackMap.put(key, callbackList);
            } else {
                boolean isAlreadyRegistered = false;
                for (WeakReference<n> viewCallbackRef : callbackList) {
                    n callback = viewCallbackRef.get();
                    // A duplicate is any live callback with the same id, so a different object
                    // reusing an existing id is not added.
                    if (callback != null && callback.getCallbackId().equals(viewCallback.getCallbackId())) {
                        isAlreadyRegistered = true;
                    }
                }
                if (!isAlreadyRegistered) {
                    callbackList.add(new WeakReference<n>(viewCallback));
                } else {
                    StringBuilder sb = new StringBuilder();
                    sb.append("%s already registered for %s");
                    String.format(sb.toString(), viewCallback.getCallbackId(), key);
                }
            }
        }

        // When the activity is already registered, the key goes to goService at once. Otherwise
        // registerCallbacks picks it up later by walking the map.
        if (callbacksRegistered) {
            if (goService != null) {
                goService.a(key, this);
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("Service is NULL! ");
                sb.append(this.getCallbackId());
            }

        }
    }
}
