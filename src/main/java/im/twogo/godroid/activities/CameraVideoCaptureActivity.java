/*
 * Records a short video clip from the device camera with CameraX and hands the saved file back to
 * the calling activity. onCreate wires the controls and asks for camera and microphone permission,
 * after which bindCamera attaches a preview and a Recorder-backed VideoCapture to this activity's
 * lifecycle. startRecording writes to a new MP4 in the cache directory and starts a half-second
 * duration timer and a 60-second auto-stop. stopRecording, cancelRecording and the Finalize event
 * then decide whether the file is returned, discarded or reported as an error. The isRecording and
 * isCancelled flags are shared by these paths and the recording event listener, which all run on
 * the main thread.
 */
package im.twogo.godroid.activities;

import androidx.camera.core.ZoomState;
import androidx.camera.core.Preview;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;

import androidx.camera.lifecycle.ProcessCameraProvider;

import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.video.QualitySelector;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;
import app.resources.StringResources;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import java.io.File;
import java.util.Locale;

import app.db.ThemeUtils;
import utils.file.FileHandle;

import com.google.common.util.concurrent.ListenableFuture;

import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;

/**
 * In-chat video capture using CameraX VideoCapture (Recorder API).
 * Single-tap to start recording, tap again to stop. Long-press also starts
 * recording. Hard cap at 60 seconds.
 * Returns a handle to the recorded video file via the "extra_result_file_handle" intent extra.
 */
public class CameraVideoCaptureActivity extends GoActivity {
    private static final String LOG_TAG = "CameraVideoCapture";
    /**
     * Intent extra key; when true the activity opens on the front lens instead of the back one.
     */
    private static final String EXTRA_FRONT_CAMERA = "extra_front_camera";
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_CODE = 1202;
    /**
     * Recordings stopped before this many milliseconds are discarded by stopRecording instead of
     * returned.
     */
    private static final long MIN_RECORDING_DURATION_MS = 1000L;
    /**
     * Delay after which the auto-stop runnable calls stopRecording, capping a clip at one minute.
     */
    private static final long MAX_RECORDING_DURATION_MS = 60_000L;

    private PreviewView previewView;
    private View shutterButton;
    private View shutterFill;
    private TextView durationText;
    private TextView hintText;

    private ProcessCameraProvider cameraProvider;
    /**
     * Set by bindCamera on success and reset to null on failure; startRecording refuses to record
     * while it is null.
     */
    private VideoCapture<Recorder> videoCapture;
    /**
     * Non-null only between a successful start and the next stop, close or error Finalize event.
     */
    private Recording activeRecording;
    /**
     * Bound camera, read and driven by the pinch gesture for zoom; null until bindCamera succeeds.
     */
    private Camera camera;
    // 1 = back camera, 0 = front camera
    private int lensFacing = 1;

    /**
     * True from the moment start returns until a stop, cancel or error; it gates the shutter
     * toggle, the flip button and both timers.
     */
    private boolean isRecording = false;
    /**
     * Set before a recording is closed on purpose so its Finalize event is ignored rather than
     * treated as a result or an error; cleared by each startRecording.
     */
    private boolean isCancelled = false;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Current MP4 target; cleanupFile deletes it and sets it to null.
     */
    private File outputFile;
    /**
     * Wall-clock start in milliseconds, used both for the on-screen duration and for the
     * minimum-length check.
     */
    private long recordingStartTime;
    private Handler timerHandler;
    private Runnable timerRunnable;
    private Handler autoStopHandler;
    private Runnable autoStopRunnable;

    /**
     * Launches capture on the back camera; the result arrives in the caller's onActivityResult
     * under the given request code.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, CameraVideoCaptureActivity.class), requestCode);
    }

    public static void startActivityForResultFrontCamera(Activity activity, int requestCode) {
        Intent i = new Intent(activity, CameraVideoCaptureActivity.class);
        i.putExtra(EXTRA_FRONT_CAMERA, true);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_camera_video_capture);

        // Applied before permissions are requested so the first bindCamera already uses the front
        // lens.
        if (getIntent().getBooleanExtra(EXTRA_FRONT_CAMERA, false)) {
            lensFacing = 0;
        }

        previewView = findViewById(ViewIds.video_capture_preview);
        shutterButton = findViewById(ViewIds.video_capture_shutter);
        shutterFill = findViewById(ViewIds.video_capture_shutter_fill);
        durationText = findViewById(ViewIds.video_capture_duration);
        hintText = findViewById(ViewIds.video_capture_hint);

        // Closing mid-recording goes through cancelRecording first so the partial file is deleted
        // and its Finalize event ignored.
        findViewById(ViewIds.video_capture_close).setOnClickListener(Quality -> {
            if (isRecording) {
                cancelRecording();
            }
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        findViewById(ViewIds.video_capture_flip).setOnClickListener(Quality -> {
            // Switching lenses is blocked while recording, since bindCamera unbinds every use
            // case, including the active VideoCapture.
            if (isRecording) return;
            lensFacing = lensFacing == 1 ? 0 : 1;
            bindCamera();
        });

        // Single-tap to toggle recording, long-press to start recording
        shutterButton.setOnClickListener(Quality -> {
            if (isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        });
        // Returning true consumes the long press, so Android does not also deliver a click that
        // would immediately stop the recording just started.
        shutterButton.setOnLongClickListener(Quality -> {
            if (!isRecording) {
                startRecording();
            }
            return true;
        });

        // Pinch-to-zoom gesture detector
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Pinches that arrive before a camera is bound, or before its zoom state is
                // available, are ignored.
                if (camera == null) return true;
                ZoomState zoom = camera.getCameraInfo().getZoomState().getValue();
                if (zoom == null) return true;
                float newRatio = zoom.getZoomRatio() * detector.getScaleFactor();
                // getMinZoomRatio() acts as the lower bound and getMaxZoomRatio() as the upper bound. For example, a current
                // ratio of 2.0 times a scale factor of 1.5 gives 3.0, which is lowered to getMaxZoomRatio() if
                // getMaxZoomRatio() is smaller.
                newRatio = Math.max(zoom.getMinZoomRatio(), Math.min(newRatio, zoom.getMaxZoomRatio()));
                camera.getCameraControl().setZoomRatio(newRatio);
                return true;
            }
        });
        // All touches on the preview are consumed and used only for pinch zoom.
        previewView.setOnTouchListener((Quality, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });

        // Binding happens either here, when both permissions are already granted, or later from
        // the permission result.
        requestPermissionsIfNeeded();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // A back press mid-recording discards the partial clip the same way as the close button.
        if (isRecording) {
            cancelRecording();
        }
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Pending timer and auto-stop callbacks are removed first so none of them fires after the
        // activity is destroyed.
        cancelTimers();
        if (activeRecording != null) {
            // Exceptions from closing are swallowed so teardown still reaches the camera unbinding
            // below.
            try { activeRecording.close(); } catch (Exception ex) { /* ignore */ }
            activeRecording = null;
        }
        if (cameraProvider != null) {
            // Releases the use cases bound to this activity's lifecycle.
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        super.onDestroy();
    }

    private void requestPermissionsIfNeeded() {
        boolean cameraGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
        boolean audioGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;

        // Both permissions are requested together whenever either is missing; a camera grant alone
        // is enough to continue in onRequestPermissionsResult.
        if (!cameraGranted || !audioGranted) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                    PERMISSION_CODE);
        } else {
            bindCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_CODE) {
            boolean cameraGranted = false;
            // An empty result leaves cameraGranted false, and the activity closes. A RECORD_AUDIO
            // denial is tolerated; startRecording then skips pending.withAudioEnabled().
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i])
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    cameraGranted = true;
                    break;
                }
            }
            if (cameraGranted) {
                bindCamera();
            } else {
                Toast.makeText(this, StringResources.live_chat_failed_to_capture_image_no_permissions, Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    private void bindCamera() {
        // The provider is obtained asynchronously; the listener runs on the main executor so views
        // and fields are touched on the UI thread.
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(() -> {
            try {
                cameraProvider = providerFuture.get();
                // Clears any earlier binding, which is how a lens flip replaces the old camera
                // with the new one.
                cameraProvider.unbindAll();

                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());

                // Asks for HD and, where the device cannot provide it, falls back to SD or,
                // failing that, the nearest quality above SD, following CameraX's fallback rule.
                Recorder recorder = new Recorder.Builder()
                        .setQualitySelector(QualitySelector.from(
                                Quality.HD,
                                FallbackStrategy.higherQualityOrLowerThan(Quality.SD)))
                        .build();
                videoCapture = VideoCapture.withOutput(recorder);

                CameraSelector selector = new CameraSelector.Builder().requireLensFacing(lensFacing).build();
                // Binding to this activity's lifecycle lets CameraX start and stop the camera with
                // it; this throws when no camera matches the requested lens.
                camera = cameraProvider.bindToLifecycle(this, selector, preview, videoCapture);
            } catch (Throwable ex) {
                // With videoCapture null, startRecording shows an error instead of recording; the
                // front-camera message is chosen when the failed lens was the front one.
                videoCapture = null;
                Toast.makeText(this, lensFacing == 0
                                ? StringResources.live_chat_failed_to_capture_image_no_front_facing_camera
                                : StringResources.error_unable_to_capture_video,
                        Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    // --- Recording Logic ---

    private void startRecording() {
        if (videoCapture == null) {
            Toast.makeText(this, StringResources.error_unable_to_capture_video, Toast.LENGTH_SHORT).show();
            return;
        }
        // Duplicate starts, such as a long press followed by a click, are ignored.
        if (isRecording) return;

        try {
            File outputDir = getCacheDir();
            // A timestamped name in the app cache gives each attempt its own file.
            outputFile = new File(outputDir, "video_capture_" + System.currentTimeMillis() + ".mp4");
            // Cleared so that a Finalize from this new recording is acted on even if the previous
            // one was cancelled.
            isCancelled = false;

            FileOutputOptions outputOptions = new FileOutputOptions.Builder(outputFile).build();

            PendingRecording pending = videoCapture.getOutput().prepareRecording(this, outputOptions);

            // Audio is optional. pending.withAudioEnabled() is applied only when RECORD_AUDIO is granted, so a
            // camera-only grant still records.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                pending = pending.withAudioEnabled();
            }

            // Events arrive on the main thread; only Finalize, sent when the recording ends, is
            // handled.
            activeRecording = pending.start(ContextCompat.getMainExecutor(this), event -> {
                if (event instanceof VideoRecordEvent.Finalize) {
                    VideoRecordEvent.Finalize finalize = (VideoRecordEvent.Finalize) event;
                    // Cancelled and too-short recordings were already closed and their file
                    // deleted, so their Finalize is dropped.
                    if (isCancelled) {
                        return;
                    }
                    // On error the state is reset here because no stop or cancel call did it, and
                    // the partial file is removed.
                    if (finalize.hasError()) {
                        finalize.getError();
                        isRecording = false;
                        activeRecording = null;
                        cancelTimers();
                        onRecordingStateChanged();
                        cleanupFile();
                        Toast.makeText(this, StringResources.error_unable_to_capture_video, Toast.LENGTH_SHORT).show();
                    } else {
                        // A Finalize without error but with a missing or empty file is reported as
                        // a failure rather than returned.
                        if (outputFile != null && outputFile.exists() && outputFile.length() > 0) {
                            returnRecordedVideo();
                        } else {
                            cleanupFile();
                            Toast.makeText(this, StringResources.error_unable_to_capture_video, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            // State is marked only after start returns, so a throw from start leaves isRecording
            // false and lands in the catch.
            isRecording = true;
            recordingStartTime = System.currentTimeMillis();
            onRecordingStateChanged();

            // Start timer
            timerHandler = new Handler(Looper.getMainLooper());
            // Refreshes the duration text every 500 ms and stops rescheduling itself once
            // isRecording turns false.
            timerRunnable = new Runnable() {
                @Override
                public void run() {
                    if (isRecording) {
                        updateDurationDisplay();
                        timerHandler.postDelayed(this, 500);
                    }
                }
            };
            timerHandler.postDelayed(timerRunnable, 500);

            // Auto-stop at max duration
            autoStopHandler = new Handler(Looper.getMainLooper());
            // Example: a recording left running reaches 60,000 ms, this calls stopRecording,
            // elapsed is above the minimum so stop() is used and the file comes back through
            // Finalize.
            autoStopRunnable = () -> {
                if (isRecording) {
                    stopRecording();
                }
            };
            autoStopHandler.postDelayed(autoStopRunnable, MAX_RECORDING_DURATION_MS);
        } catch (Exception ex) {
            // A failure while preparing or starting deletes the target file so no empty clip is
            // left in the cache.
            cleanupFile();
            Toast.makeText(this, StringResources.error_unable_to_capture_video, Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecording() {
        long elapsed = System.currentTimeMillis() - recordingStartTime;
        if (!isRecording || activeRecording == null) return;
        isRecording = false;
        cancelTimers();

        // Example: a second tap at 600 ms gives elapsed 600, below 1000, so the clip is closed as
        // cancelled, deleted and the too-short message shown; at 1,500 ms stop() is used instead.
        if (elapsed < MIN_RECORDING_DURATION_MS) {
            isCancelled = true;
            activeRecording.close();
            activeRecording = null;
            cleanupFile();
            onRecordingStateChanged();
            Toast.makeText(this, StringResources.selfie_video_too_short, Toast.LENGTH_SHORT).show();
        } else {
            // stop() finalizes the file asynchronously; the result is returned later from the
            // Finalize event, not here.
            activeRecording.stop();
            activeRecording = null;
            onRecordingStateChanged();
        }
    }

    /**
     * Discards the current recording without a message; does nothing when none is running.
     */
    private void cancelRecording() {
        if (!isRecording || activeRecording == null) return;
        isRecording = false;
        isCancelled = true;
        cancelTimers();

        activeRecording.close();
        activeRecording = null;
        cleanupFile();
        onRecordingStateChanged();
    }

    /**
     * Handlers and runnables are nulled after removal, so repeated calls, as from stopRecording
     * and then onDestroy, do nothing more.
     */
    private void cancelTimers() {
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
        timerHandler = null;
        timerRunnable = null;
        if (autoStopHandler != null && autoStopRunnable != null) {
            autoStopHandler.removeCallbacks(autoStopRunnable);
        }
        autoStopHandler = null;
        autoStopRunnable = null;
    }

    private void cleanupFile() {
        if (outputFile != null && outputFile.exists()) {
            // The delete result is not checked; outputFile is cleared either way, so
            // returnRecordedVideo then finds nothing to return.
            outputFile.delete();
        }
        outputFile = null;
    }

    /**
     * Syncs the shutter icon, hint, duration label and flip button with isRecording; each change
     * to that flag is followed by a call here.
     */
    private void onRecordingStateChanged() {
        if (isRecording) {
            shutterFill.setBackgroundResource(DrawableIds.camera_video_record_stop);
            hintText.setText(StringResources.video_capture_hint_recording);
            durationText.setVisibility(View.VISIBLE);
            updateDurationDisplay();
            // The flip button is disabled and dimmed while recording, matching the guard in its
            // click listener.
            findViewById(ViewIds.video_capture_flip).setEnabled(false);
            findViewById(ViewIds.video_capture_flip).setAlpha(0.4f);
        } else {
            shutterFill.setBackgroundResource(DrawableIds.camera_video_record_fill);
            hintText.setText(StringResources.video_capture_hint);
            durationText.setVisibility(View.GONE);
            findViewById(ViewIds.video_capture_flip).setEnabled(true);
            findViewById(ViewIds.video_capture_flip).setAlpha(1.0f);
        }
    }

    private void updateDurationDisplay() {
        // Example: 75,400 ms elapsed gives 75 seconds, shown as 1:15; Locale.US keeps the digits
        // ASCII.
        long elapsed = System.currentTimeMillis() - recordingStartTime;
        int totalSeconds = (int) (elapsed / 1000);
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        durationText.setText(String.format(java.util.Locale.US, "%d:%02d", minutes, seconds));
    }

    /**
     * Hands the clip back as a FileHandle serialized to JSON in the extra_result_file_handle extra
     * and closes the activity; nothing happens if the file is gone.
     */
    private void returnRecordedVideo() {
        if (outputFile != null && outputFile.exists()) {
            String filePath = new FileHandle(outputFile.getAbsolutePath()).toJson();
            Intent result = new Intent();
            result.putExtra("extra_result_file_handle", filePath);
            setResult(Activity.RESULT_OK, result);
            finish();
        }
    }
}
