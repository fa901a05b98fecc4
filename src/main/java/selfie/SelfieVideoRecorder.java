package selfie;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;

/**
 * Records a selfie video with the front camera (CameraX), into the cache directory. The camera is
 * bound to the lifecycle owner when the recorder is made; a recording asked for before that starts
 * once it is bound. A recording stopped within a second is thrown away as too short. Every
 * callback runs on the main thread.
 */
public final class SelfieVideoRecorder {

    /**
     * Hears how a recording goes: started, then exactly one of completed, cancelled, too short or
     * error.
     */
    public interface RecorderListener {
        void onRecordingStarted();

        void onRecordingCompleted(File file);

        void onRecordingCancelled();

        void onRecordingTooShort();

        void onRecordingError(String message);
    }

    static final long MIN_DURATION_MILLIS = 1000L;

    private final Context context;
    private final LifecycleOwner lifecycleOwner;
    private final RecorderListener listener;
    private final Preview preview = new Preview.Builder().build();

    private ProcessCameraProvider cameraProvider;
    private VideoCapture<Recorder> videoCapture;
    private Recording recording;
    private File outputFile;
    private long startTime;
    private boolean recordingActive;
    private boolean startPending;
    private boolean cancelled;
    private boolean tooShort;
    private boolean released;

    public SelfieVideoRecorder(Context context, LifecycleOwner lifecycleOwner, RecorderListener listener) {
        this.context = context;
        this.lifecycleOwner = lifecycleOwner;
        this.listener = listener;
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(context);
        providerFuture.addListener(() -> bindCamera(providerFuture), ContextCompat.getMainExecutor(context));
    }

    private void bindCamera(ListenableFuture<ProcessCameraProvider> providerFuture) {
        if (released) {
            return;
        }
        try {
            cameraProvider = providerFuture.get();
            Recorder recorder = new Recorder.Builder()
                    .setQualitySelector(QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                    .build();
            videoCapture = VideoCapture.withOutput(recorder);
            cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, videoCapture);
        } catch (Throwable e) {
            videoCapture = null;
            startPending = false;
            listener.onRecordingError(String.valueOf(e.getMessage()));
            return;
        }
        if (startPending) {
            startPending = false;
            begin();
        }
    }

    public void setPreviewView(PreviewView previewView) {
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    public void startRecording() {
        if (released || recordingActive) {
            return;
        }
        if (videoCapture == null) {
            startPending = true;
            return;
        }
        begin();
    }

    @SuppressLint("MissingPermission")
    private void begin() {
        outputFile = new File(context.getCacheDir(), "selfie_video_" + System.currentTimeMillis() + ".mp4");
        cancelled = false;
        tooShort = false;
        try {
            PendingRecording pending = videoCapture.getOutput()
                    .prepareRecording(context, new FileOutputOptions.Builder(outputFile).build());
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                pending = pending.withAudioEnabled();
            }
            recording = pending.start(ContextCompat.getMainExecutor(context), this::onRecordEvent);
        } catch (RuntimeException e) {
            deleteOutput();
            listener.onRecordingError(String.valueOf(e.getMessage()));
            return;
        }
        recordingActive = true;
        startTime = System.currentTimeMillis();
    }

    private void onRecordEvent(VideoRecordEvent event) {
        if (event instanceof VideoRecordEvent.Start) {
            listener.onRecordingStarted();
        } else if (event instanceof VideoRecordEvent.Finalize) {
            VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
            recordingActive = false;
            recording = null;
            if (cancelled) {
                deleteOutput();
                listener.onRecordingCancelled();
            } else if (tooShort) {
                deleteOutput();
                listener.onRecordingTooShort();
            } else if (finalize.hasError() || !outputFile.exists() || outputFile.length() == 0) {
                deleteOutput();
                listener.onRecordingError(String.valueOf(finalize.getCause() == null ? finalize.getError() : finalize.getCause().getMessage()));
            } else {
                listener.onRecordingCompleted(outputFile);
            }
        }
    }

    /** Ends the recording; one shorter than a second is reported as too short. */
    public void stopRecording() {
        startPending = false;
        if (!recordingActive || recording == null) {
            return;
        }
        tooShort = getElapsedMillis() < MIN_DURATION_MILLIS;
        recording.stop();
    }

    /** Ends the recording and throws the file away. */
    public void cancelRecording() {
        startPending = false;
        if (!recordingActive || recording == null) {
            return;
        }
        cancelled = true;
        recording.stop();
    }

    /** Cancels a running recording and frees the camera. */
    public void release() {
        cancelRecording();
        released = true;
        if (cameraProvider != null && videoCapture != null) {
            cameraProvider.unbind(preview, videoCapture);
        }
    }

    public boolean isRecording() {
        return recordingActive;
    }

    public long getElapsedMillis() {
        return recordingActive ? System.currentTimeMillis() - startTime : 0L;
    }

    private void deleteOutput() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
    }
}
