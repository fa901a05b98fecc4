/*
 * Records a selfie video and hands the file path back to the caller. If the camera permission is
 * missing, it asks for camera and audio and builds the recorder only after the user grants it. The
 * record button toggles between start and stop using isRecording, which only the recorder's
 * listener callbacks change. onRecordingStarted starts a self-repeating timer; completion returns
 * the file's absolute path under EXTRA_VIDEO_PATH and finishes. Error, cancel and too-short stop
 * the timer, and back press cancels any active recording and returns RESULT_CANCELED.
 */
package im.twogo.godroid.activities;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import selfie.SelfieVideoRecorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.camera.view.PreviewView;

import java.io.File;
import java.util.Locale;

import app.db.ThemeUtils;

/**
 * Activity for capturing selfie videos.
 * Returns the video file path as a String extra.
 */
public class SelfieVideoActivity extends GoActivity
        implements SelfieVideoRecorder.RecorderListener {

    public static final String EXTRA_VIDEO_PATH = "extra_video_path";
    private static final int CAMERA_PERMISSION_CODE = 100;

    private SelfieVideoRecorder recorder;
    private TextView timerView;
    private View recordButton;

    private final android.os.Handler timerHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Set only from the recorder callbacks, not from the button click, so the toggle follows what
     * the recorder has reported rather than what was last tapped.
     */
    private boolean isRecording = false;

    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends itself once isRecording is false or no recorder exists; each stopping
            // callback also removes any pending post.
            if (recorder != null && isRecording) {
                long duration = recorder.getElapsedMillis();
                // Example: 125400 ms gives 125 seconds, so 2 minutes and 5 remaining, shown as
                // "2:05"; Locale.US keeps the digits ASCII.
                int seconds = (int)(duration / 1000);
                int minutes = seconds / 60;
                int remaining = seconds % 60;
                timerView.setText(String.format(Locale.US, "%d:%02d", minutes, remaining));
                // Reposting every 500 ms keeps the shown second at most half a second behind the
                // recorder's elapsed time.
                timerHandler.postDelayed(this, 500);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_selfie_video);

        timerView = findViewById(ViewIds.selfie_timer);
        recordButton = findViewById(ViewIds.selfie_record_button);

        // Set up record button
        recordButton.setOnClickListener(v -> {
            if (!isRecording) {
                startRecording();
            } else {
                stopRecording();
            }
        });

        // Check camera permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Only CAMERA is checked, but both permissions are requested; initCamera then runs
            // from onRequestPermissionsResult instead of here.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                CAMERA_PERMISSION_CODE);
        } else {
            initCamera();
        }
    }

    private void initCamera() {
        recorder = new SelfieVideoRecorder(this, this, this);
        PreviewView previewView = findViewById(ViewIds.selfie_camera_preview);
        recorder.setPreviewView(previewView);
    }

    private void startRecording() {
        // The recorder stays null until permission is granted, so taps before then do nothing.
        if (recorder == null) return;
        recorder.startRecording();
    }

    private void stopRecording() {
        if (recorder == null) return;
        recorder.stopRecording();
    }

    @Override
    public void onRecordingStarted() {
        isRecording = true;
        recordButton.setAlpha(0.5f);
        timerHandler.post(timerRunnable);
    }

    @Override
    public void onRecordingCompleted(File videoFile) {
        isRecording = false;
        timerHandler.removeCallbacks(timerRunnable);
        // Return the video file path to the caller
        Intent result = new Intent();
        // Callers read this String extra with the EXTRA_VIDEO_PATH key after a RESULT_OK.
        result.putExtra(EXTRA_VIDEO_PATH, videoFile.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onRecordingError(String message) {
        isRecording = false;
        timerHandler.removeCallbacks(timerRunnable);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRecordingCancelled() {
        isRecording = false;
        timerHandler.removeCallbacks(timerRunnable);
        timerView.setText("0:00");
        recordButton.setAlpha(1.0f);
    }

    @Override
    public void onRecordingTooShort() {
        isRecording = false;
        timerHandler.removeCallbacks(timerRunnable);
        timerView.setText("0:00");
        recordButton.setAlpha(1.0f);
        Toast.makeText(this, "Recording too short (min 1 second)", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        // Stopping the timer before release keeps a queued tick from reading a released recorder.
        timerHandler.removeCallbacks(timerRunnable);
        if (recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Cancel recording first if active, then finish
        if (isRecording) {
            // isRecording is true only after onRecordingStarted, which can only arrive once
            // initCamera has created the recorder, so recorder is non-null here.
            recorder.cancelRecording();
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String[] permissions,
                                            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // Only the first result, the camera, is checked; an empty array from an interrupted
            // request counts as denial and closes the activity.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initCamera();
            } else {
                Toast.makeText(this, "Camera permission required",
                    Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }
}
