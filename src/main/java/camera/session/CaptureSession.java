/*
 * Declares the contract for a camera2 capture session: single and burst capture requests,
 * aborting, preparing, closing and releasing, plus accessors for the device, settings and an
 * asynchronously delivered session configuration. CaptureSessionFactory stores the executors,
 * handler, device state and two completers and passes them to every CaptureSessionImpl it builds,
 * so all sessions from one factory share those same objects. StateCallback lets observers follow
 * the session lifecycle, while SessionImpl is the narrower surface for opening a session, starting
 * a repeating request, submitting captures and stopping.
 */
package camera.session;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.view.Surface;

import compat.SessionSettings;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import params.SessionParams;

public interface CaptureSession {

    class CaptureSessionFactory {
        public final CameraDeviceState deviceState;
        public final Executor executor;
        public final Handler handler;
        public final Completer captureCompleter;
        public final ScheduledExecutorService scheduler;
        public final Completer stateCompleter;

        /**
         * The fifth argument becomes stateCompleter and the sixth captureCompleter, so callers
         * have to pass them in that order.
         */
        public CaptureSessionFactory(
                Executor executor,
                ScheduledExecutorService scheduledExecutorService,
                Handler handler,
                CameraDeviceState cameraDeviceState,
                Completer completer,
                Completer completer2) {
            this.executor = executor;
            this.scheduler = scheduledExecutorService;
            this.handler = handler;
            this.deviceState = cameraDeviceState;
            this.stateCompleter = completer;
            this.captureCompleter = completer2;
        }

        public SessionImpl newSession() {
            // Arguments go in the order state completer, capture completer, device state,
            // executor, scheduler, handler, which differs from this factory's own constructor
            // order.
            return new CaptureSessionImpl(
                    this.stateCompleter,
                    this.captureCompleter,
                    this.deviceState,
                    this.executor,
                    this.scheduler,
                    this.handler);
        }
    }

    abstract void abortCaptures() throws CameraAccessException;

    abstract int capture(CaptureRequest captureRequest, CameraCaptureSession.CaptureCallback captureCallback)
            throws CameraAccessException;

    abstract int captureBurst(List list, CameraCaptureSession.CaptureCallback captureCallback)
            throws CameraAccessException;

    abstract void close();

    abstract CameraDevice getCameraDevice();

    abstract SessionSettings getOptions();

    abstract ListenableFuture getSessionConfig();

    abstract StateCallback getStateCallback();

    abstract void prepare() throws CameraAccessException;

    abstract void release();

    abstract void setMode(int mode);

    /**
     * onActive, onClosing, onOpened and onSurfacePrepared default to doing nothing, so a subclass
     * has to implement only onClosed, onConfigureFailed, onConfigured and onReleased.
     */
    public static abstract class StateCallback {
        public void onActive(CaptureSession captureSession) {
        }

        public abstract void onClosed(CaptureSession captureSession);

        public void onClosing(CaptureSession captureSession) {
        }

        public abstract void onConfigureFailed(CaptureSession captureSession);

        public abstract void onConfigured(CaptureSession captureSession);

        public void onOpened(CaptureSession captureSession) {
        }

        public abstract void onReleased(CaptureSession captureSession);

        public void onSurfacePrepared(CaptureSession captureSession, Surface surface) {
        }
    }

    public interface SessionImpl {
        Executor getExecutor();

        ListenableFuture openSession(CameraDevice cameraDevice, SessionParams sessionParams, List list);

        SessionParams startRepeating(int i, List list, StateCallback stateCallback);

        ListenableFuture submitCaptures(List list, long duration);

        boolean stop();
    }
}
