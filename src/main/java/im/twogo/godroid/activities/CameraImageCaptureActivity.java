/*
 * Runs a full-screen camera that takes a single photo and returns it to the caller as a JSON file
 * handle. onCreate wires the close, flip and shutter buttons and pinch-to-zoom, then either binds
 * the camera or first asks for the camera permission. bindCamera asynchronously binds a preview
 * and an ImageCapture use case for the current lens to this activity's lifecycle. It also sets the
 * camera and imageCapture fields that the zoom gesture and capturePhoto depend on. capturePhoto
 * writes a JPEG into the cache directory and finishes with RESULT_OK once it is saved; a failed
 * capture re-enables the controls so the user can retry.
 */
package im.twogo.godroid.activities;

import androidx.camera.core.ZoomState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.Preview;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import app.resources.StringResources;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import app.db.ThemeUtils;

import utils.file.FileHandle;

public class CameraImageCaptureActivity extends GoActivity {
    /**
     * Matched in onRequestPermissionsResult to recognise the camera permission reply.
     */
    private static final int CAMERA_PERMISSION_CODE = 1201;

    private ProcessCameraProvider cameraProvider;
    private ImageCapture imageCapture;
    private PreviewView previewView;
    /**
     * Null until the asynchronous binding completes, so zoom gestures before that are ignored.
     */
    private Camera camera;
    // 1 = back camera, 0 = front camera
    private int lensFacing = 1;
    /**
     * True from takePicture until its callback, blocking a second shutter press.
     */
    private boolean captureInProgress = false;

    public static void startActivityForResult(Activity parentActivity, int requestCode) {
        Intent intent = new Intent(parentActivity, CameraImageCaptureActivity.class);
        parentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before the content view is set so the layout inflates with the no-action-bar
        // theme.
        ThemeUtils.applyThemeNoActionBar(this);
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_camera_image_capture);

        previewView = findViewById(ViewIds.camera_capture_preview);
        findViewById(ViewIds.camera_capture_close).setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        // Toggling the lens rebinds every use case, since bindCamera unbinds whatever was bound
        // before.
        findViewById(ViewIds.camera_capture_flip).setOnClickListener(view -> {
            lensFacing = lensFacing == 1
                    ? 0
                    : 1;
            bindCamera();
        });
        findViewById(ViewIds.camera_capture_shutter).setOnClickListener(view -> capturePhoto());

        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // Gestures arriving before binding finishes or after a failed bind are
                        // consumed without effect.
                        if (camera == null) {
                            return true;
                        }

                        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
                        if (zoomState == null) {
                            return true;
                        }

                        // The new value is getZoomRatio() scaled by the pinch factor, then clamped to [getMinZoomRatio(),
                        // getMaxZoomRatio()]. For example, with getZoomRatio() at 2, a factor of 1.5 and getMaxZoomRatio() at 2.5, the
                        // result is 2.5 rather than 3.
                        float zoomRatio = zoomState.getZoomRatio() * detector.getScaleFactor();
                        camera.getCameraControl().setZoomRatio(
                                Math.max(zoomState.getMinZoomRatio(),
                                        Math.min(zoomRatio, zoomState.getMaxZoomRatio())));
                        return true;
                    }
                });

        // Returning true consumes every touch, so the detector receives the full gesture sequence.
        previewView.setOnTouchListener((view, event) -> {
            scaleGestureDetector.onTouchEvent(event);
            return true;
        });

        // The permission request is asynchronous; in that case binding happens later in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        } else {
            bindCamera();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the camera; nulling the field avoids unbinding twice.
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_CODE) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial and closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                bindCamera();
            } else {
                Toast.makeText(this, StringResources.live_chat_failed_to_capture_image_no_permissions, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    /**
     * The listener runs on the main executor, so the view and Toast calls inside it run on the
     * main thread.
     */
    private void bindCamera() {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                // Clears the previous binding so a lens flip does not leave the old use cases
                // attached.
                cameraProvider.unbindAll();
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                imageCapture = new ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build();

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(lensFacing)
                        .build();
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
            } catch (Throwable ignore) {
                // Any binding failure, such as a device without a camera for the requested lens,
                // shows a Toast; a front-lens failure gets its own message.
                int errorStringResourceId = lensFacing == 0
                        ? StringResources.live_chat_failed_to_capture_image_no_front_facing_camera
                        : StringResources.live_chat_failed_to_capture_image;
                Toast.makeText(this, errorStringResourceId, Toast.LENGTH_SHORT).show();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void capturePhoto() {
        if (captureInProgress || imageCapture == null) {
            return;
        }

        // The millisecond timestamp in the name gives each capture its own file in the app cache
        // directory.
        File outputFile = new File(getCacheDir(), "camera_capture_" + System.currentTimeMillis() + ".jpg");
        ImageCapture.OutputFileOptions outputOptions = new ImageCapture.OutputFileOptions.Builder(outputFile).build();

        // Controls are disabled so close or flip cannot run while a picture is being saved.
        captureInProgress = true;
        setCaptureControlsEnabled(false);
        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this),
                new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        Intent result = new Intent();
                        // The caller receives the saved file's absolute path wrapped in a
                        // FileHandle and serialised to JSON.
                        result.putExtra("extra_result_file_handle", new FileHandle(outputFile.getAbsolutePath()).toJson());
                        setResult(RESULT_OK, result);
                        finish();
                    }

                    @Override
                    public void onError(ImageCaptureException imageCaptureError) {
                        // Clears the guard and restores the controls so another shot can be taken.
                        captureInProgress = false;
                        setCaptureControlsEnabled(true);
                        Toast.makeText(CameraImageCaptureActivity.this, StringResources.live_chat_failed_to_capture_image, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Disabled close and flip buttons are dimmed to 0.4 alpha and the shutter to 0.6; enabling
     * restores all three to full opacity.
     */
    private void setCaptureControlsEnabled(boolean enabled) {
        findViewById(ViewIds.camera_capture_close).setEnabled(enabled);
        findViewById(ViewIds.camera_capture_flip).setEnabled(enabled);
        findViewById(ViewIds.camera_capture_shutter).setEnabled(enabled);
        findViewById(ViewIds.camera_capture_close).setAlpha(enabled ? 1f : 0.4f);
        findViewById(ViewIds.camera_capture_flip).setAlpha(enabled ? 1f : 0.4f);
        findViewById(ViewIds.camera_capture_shutter).setAlpha(enabled ? 1f : 0.6f);
    }
}
