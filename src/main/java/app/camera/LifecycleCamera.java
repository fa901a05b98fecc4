/*
 * Exposes a CameraUseCaseAdapter as a Camera whose running state follows a LifecycleOwner:
 * ON_START calls the adapter's q() and ON_STOP its A(), unless the camera is suspended or
 * released. The constructor makes one of those calls at once to match the owner's current state,
 * then subscribes to the events. Use-case changes, suspend, resume and the start, stop and destroy
 * handlers all hold the one lock, so none of them interleave; the resume and pause handlers only
 * call j() on API 24 and above and take no lock.
 */
package app.camera;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraControl;
import androidx.camera.core.UseCase;

import androidx.camera.core.internal.CameraUseCaseAdapter;

import android.os.Build;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.Collections;

import java.util.Collection;
import java.util.List;

public final class LifecycleCamera implements LifecycleObserver, Camera {

    public final LifecycleOwner lifecycleOwner;

    public final CameraUseCaseAdapter cameraUseCaseAdapter;

    /**
     * Guards the flags and every use-case call on the adapter.
     */
    public final Object lock = new Object();

    /**
     * Volatile, so a read outside the lock sees the latest value written under it.
     */
    public volatile boolean started = false;

    /**
     * Set by suspend and cleared by resume; while true, ON_START and ON_STOP leave the adapter
     * alone.
     */
    public boolean suspended = false;

    /**
     * While true, the start and stop handlers do nothing.
     */
    public boolean released = false;

    public LifecycleCamera(LifecycleOwner lifecycleOwner, CameraUseCaseAdapter cameraUseCaseAdapter) {
        this.lifecycleOwner = lifecycleOwner;
        this.cameraUseCaseAdapter = cameraUseCaseAdapter;

        // Brings the adapter in line with the owner's state before any lifecycle event arrives.
        if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            cameraUseCaseAdapter.q();
        } else {
            cameraUseCaseAdapter.A();
        }

        // Subscribed only after both fields are assigned, since every handler uses them.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    public LifecycleOwner getLifecycleOwner() {
        synchronized (lock) {
            return lifecycleOwner;
        }
    }

    @Override
    public CameraControl a() {
        return cameraUseCaseAdapter.a();
    }

    public CameraControl getCameraControlInternal() {
        return cameraUseCaseAdapter.G();
    }

    @Override
    public CameraInfo b() {
        return cameraUseCaseAdapter.b();
    }

    /**
     * Forwards the whole collection to m() under the lock; a CameraUseCaseAdapter.a_2 thrown there
     * reaches the caller unchanged.
     */
    public void addUseCases(Collection<UseCase> useCases) throws CameraUseCaseAdapter.a_2 {
        synchronized (lock) {
            cameraUseCaseAdapter.m(useCases);
        }
    }

    public List<UseCase> getUseCases() {
        synchronized (lock) {
            // Callers cannot modify the list through the returned wrapper.
            return Collections.unmodifiableList(cameraUseCaseAdapter.J());
        }
    }

    public boolean containsUseCase(UseCase useCase) {
        synchronized (lock) {
            return cameraUseCaseAdapter.J().contains(useCase);
        }
    }

    /**
     * Suspends the camera by stopping it.
     *
     * <p>Will do nothing when called on an already-suspended camera.
     */
    public void suspend() {
        synchronized (lock) {
            if (suspended) {
                return;
            }
            // onStop runs before the flag is set because onStop does nothing once suspended is
            // true; the nested synchronized on the same lock is allowed since Java monitors are
            // reentrant.
            onStop(lifecycleOwner);
            suspended = true;
        }
    }

    public void resume() {
        synchronized (lock) {
            if (!suspended) {
                return;
            }
            // Cleared first for the same reason, since onStart skips while suspended. If the owner
            // is below STARTED the camera stays stopped until the next ON_START.
            suspended = false;
            if (lifecycleOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                onStart(lifecycleOwner);
            }
        }
    }

    public void removeAllUseCases() {
        synchronized (lock) {
            // Same call as onDestroy, available to callers without a lifecycle event.
            cameraUseCaseAdapter.X(cameraUseCaseAdapter.J());
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart(LifecycleOwner owner) {
        synchronized (lock) {
            if (!suspended && !released) {
                cameraUseCaseAdapter.q();
                started = true;
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop(LifecycleOwner owner) {
        synchronized (lock) {
            if (!suspended && !released) {
                cameraUseCaseAdapter.A();
                started = false;
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(LifecycleOwner owner) {
        synchronized (lock) {
            // Unlike start and stop, this runs whether or not the camera is suspended or released.
            cameraUseCaseAdapter.X(cameraUseCaseAdapter.J());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume(LifecycleOwner owner) {
        // Below API 24 resume and pause events have no effect.
        if (Build.VERSION.SDK_INT >= 24) {
            cameraUseCaseAdapter.j(true);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause(LifecycleOwner owner) {
        if (Build.VERSION.SDK_INT >= 24) {
            cameraUseCaseAdapter.j(false);
        }
    }

    public CameraUseCaseAdapter getCameraUseCaseAdapter() {
        return cameraUseCaseAdapter;
    }
}
