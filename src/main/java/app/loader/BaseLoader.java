package app.loader;

import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.Loader;

import java.util.HashMap;
import java.util.Map;

/**
 * A data source (the chat list, the contacts, the emoticons ...) that screens watch through
 * loaders. A screen registers its {@link LoaderCallbacks} under a loader id; the source creates the
 * screen's loader, starts it, and hands each result to the callbacks together with the reason code
 * of the last change. notifyDataChanged(id, code) makes the loader registered under id load again.
 */
public abstract class BaseLoader<T> {

    /** A screen watching a data source. */
    public interface LoaderCallbacks<T> {
        Loader<T> onCreateLoader(int id);

        /** code is the reason given with the change that caused this load, 0 for the first. */
        void onLoaderFinished(int id, T data, int code);
    }

    private final Object loadersLock = new Object();
    private final Map<Integer, Registration<T>> registrations = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final class Registration<T> {
        final LoaderCallbacks<T> callbacks;
        final Loader<T> loader;
        final Loader.OnLoadCompleteListener<T> listener;
        volatile int code;

        Registration(int id, LoaderCallbacks<T> callbacks, Loader<T> loader) {
            this.callbacks = callbacks;
            this.loader = loader;
            this.listener = (finished, data) -> callbacks.onLoaderFinished(id, data, code);
        }
    }

    /**
     * Creates the loader of callbacks under id and starts it; a loader already registered under id
     * is destroyed first.
     */
    public void initLoader(final int id, final LoaderCallbacks<T> callbacks) {
        destroyLoader(id);
        final Loader<T> loader = callbacks.onCreateLoader(id);
        if (loader == null) {
            return;
        }
        final Registration<T> registration = new Registration<>(id, callbacks, loader);
        synchronized (loadersLock) {
            registrations.put(id, registration);
        }
        runOnMain(() -> {
            loader.registerListener(id, registration.listener);
            loader.startLoading();
        });
    }

    /** Stops and forgets the loader registered under id, if any. */
    public void destroyLoader(final int id) {
        final Registration<T> registration;
        synchronized (loadersLock) {
            registration = registrations.remove(id);
        }
        if (registration != null) {
            runOnMain(() -> {
                registration.loader.stopLoading();
                registration.loader.unregisterListener(registration.listener);
                registration.loader.reset();
            });
        }
    }

    /** Makes the loader registered under id load again, passing code on with its result. */
    public void notifyDataChanged(final int id, final int code) {
        final Registration<T> registration;
        synchronized (loadersLock) {
            registration = registrations.get(id);
        }
        if (registration != null) {
            registration.code = code;
            runOnMain(registration.loader::onContentChanged);
        }
    }

    /** Same as notifyDataChanged: a screen asks for a fresh load. */
    public void restartLoader(int id, int code) {
        notifyDataChanged(id, code);
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
