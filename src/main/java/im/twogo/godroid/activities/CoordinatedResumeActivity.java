package im.twogo.godroid.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import utils.PostPermissionAction;

import im.twogo.godroid.GoApp;

/**
 * Activity that coordinates onResume with permission request results and
 * activity results.
 */
public abstract class CoordinatedResumeActivity extends AppCompatActivity {

    /**
     * Coordinates onResume with onRequestPermissionsResult. When a permission
     * request is pending, the latch is released once both callbacks have been
     * called; otherwise it is released on resume.
     */
    public abstract static class PermissionsAndResumeLatch {

        /**
         * Each latch counts resumes and results. The counts stay equal whenever nothing is
         * awaited, and the latch releases when they meet again. This lets a result that arrives
         * either before or after the resume release exactly once.
         */
        private int onResumeCounter;
        private int onRequestPermissionsResultCounter;
        private boolean expectOnRequestPermission;
        private int requestCode;

        public PermissionsAndResumeLatch() {
            onResumeCounter = 0;
            onRequestPermissionsResultCounter = 0;
            expectOnRequestPermission = false;
        }

        private void onRequestPermissionsResult(int requestCode) {
            onRequestPermissionsResultCounter++;
            this.requestCode = requestCode;
            // If the result comes after its resume, the counts are now equal and the result
            // releases. If it comes first, they differ by one and the next onResume releases.
            if (onResumeCounter == onRequestPermissionsResultCounter) {
                expectOnRequestPermission = false;
                releaseLatch(requestCode, true);
            }
        }

        private void onResume() {
            onResumeCounter++;
            // When a result is awaited but not yet in, neither branch runs and the resume waits.
            if (onResumeCounter == onRequestPermissionsResultCounter &&
                    expectOnRequestPermission) {
                expectOnRequestPermission = false;
                releaseLatch(requestCode, true);
            } else if (!expectOnRequestPermission) {
                // A plain resume bumps the result count too, keeping both counts in step for the
                // next request.
                onRequestPermissionsResultCounter++;
                requestCode = -1;
                releaseLatch(requestCode, false);
            }
        }

        private void setExpectOnRequestPermission() {
            expectOnRequestPermission = true;
            // This stays -1 until the real request code arrives with the result.
            requestCode = -1;
        }

        private boolean expectsOnRequestPermissionResult() {
            return expectOnRequestPermission;
        }

        public abstract void releaseLatch(int requestCode, boolean onRequestPermissionResult);
    }

    private final PermissionsAndResumeLatch permissionsAndResumeLatch = new PermissionsAndResumeLatch() {

        @Override
        public void releaseLatch(int requestCode, boolean onRequestPermissionResult) {
            onCoordinatedResumeInternal(requestCode, onRequestPermissionResult, false);
        }
    };

    /**
     * Runs the pending post permission action if a permission result arrived,
     * then calls onCoordinatedResume().
     *
     * @param onRequestPermissionResult true if onRequestPermissionResult was called.
     */
    private void onCoordinatedResumeInternal(int requestCode, boolean onRequestPermissionResult, boolean onActivityResult) {
        if (onRequestPermissionResult) {
            // The stored action runs before onCoordinatedResume, so subclasses see its effects.
            GoApp.executePostPermissionAction();
        }
        onCoordinatedResume(requestCode, onRequestPermissionResult, onActivityResult);
    }

    public abstract static class ActivityResultAndResumeLatch {

        private int onResumeCounter;
        private int onActivityResultCounter;
        private boolean expectOnActivityResult;
        private int requestCode;

        public ActivityResultAndResumeLatch() {
            onResumeCounter = 0;
            onActivityResultCounter = 0;
            expectOnActivityResult = false;
        }

        private void onActivityResult(int requestCode) {
            onActivityResultCounter++;
            this.requestCode = requestCode;
            if (onResumeCounter == onActivityResultCounter) {
                expectOnActivityResult = false;
                releaseLatch(requestCode, true);
            }
        }

        private void onResume() {
            onResumeCounter++;
            if (onResumeCounter == onActivityResultCounter && expectOnActivityResult) {
                expectOnActivityResult = false;
                releaseLatch(requestCode, true);
            } else if (!expectOnActivityResult) {
                onActivityResultCounter++;
                requestCode = -1;
                releaseLatch(requestCode, false);
            }
        }

        private void setExpectOnActivityResult() {
            expectOnActivityResult = true;
            requestCode = -1;
        }

        private boolean expectsActivityResult() {
            return expectOnActivityResult;
        }

        public abstract void releaseLatch(int requestCode, boolean onActivityResult);
    }

    private final ActivityResultAndResumeLatch activityResultAndResumeLatch = new ActivityResultAndResumeLatch() {

        @Override
        public void releaseLatch(int requestCode, boolean onActivityResult) {
            onCoordinatedResumeInternal(requestCode, false, onActivityResult);
        }
    };

    /**
     * These are volatile so reads from other threads see the latest lifecycle state.
     */
    private volatile boolean isActivityResumed;
    private volatile boolean dontLaunchFragments;

    /**
     * Called on resume once the latches have been released.
     *
     * @param requestCode               code of the request, or -1 if none
     * @param onRequestPermissionResult true when onRequestPermissionResult has been called
     * @param onActivityResult          true when onActivityResult has been called
     */
    public abstract void onCoordinatedResume(int requestCode, boolean onRequestPermissionResult, boolean onActivityResult);

    /**
     * @see #isActivityResumed()
     */
    @Deprecated
    public abstract void onResumeStatusChanged(boolean isResumed);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only request codes above 1 set the expectation, so only their results are counted.
        if (requestCode > 1) {
            activityResultAndResumeLatch.onActivityResult(requestCode);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment transactions committed after onSaveInstanceState throw IllegalStateException.
        // This flag is true from then until onResumeFragments.
        dontLaunchFragments = false;
        isActivityResumed = false;
        onResumeStatusChanged(isActivityResumed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isActivityResumed = false;
        dontLaunchFragments = true;
        onResumeStatusChanged(isActivityResumed);
    }

    @Override
    public void onPause() {
        super.onPause();
        isActivityResumed = false;
        dontLaunchFragments = true;
        onResumeStatusChanged(isActivityResumed);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        permissionsAndResumeLatch.onRequestPermissionsResult(requestCode);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        dontLaunchFragments = false;
        isActivityResumed = true;
        onResumeStatusChanged(isActivityResumed);
        // A pending permission result takes precedence over a pending activity result. If neither
        // is pending, the permission latch releases a plain resume with requestCode -1.
        if (permissionsAndResumeLatch.expectsOnRequestPermissionResult()) {
            permissionsAndResumeLatch.onResume();
        } else if (activityResultAndResumeLatch.expectsActivityResult()) {
            activityResultAndResumeLatch.onResume();
        } else {
            permissionsAndResumeLatch.onResume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        dontLaunchFragments = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityResumed = false;
        dontLaunchFragments = true;
        onResumeStatusChanged(isActivityResumed);
    }

    /**
     * Requests the given permissions at runtime.
     *
     * @param permissions          permissions to request
     * @param requestCode          code of the permissions request
     * @param postPermissionAction runs after the permission result arrived.
     */
    public void requestPermissionsInternal(Activity activity, String[] permissions, int requestCode, PostPermissionAction postPermissionAction) {
        // The expectation and action are stored before the request, because the dialog pauses the
        // activity and the result may arrive before or after the next resume.
        permissionsAndResumeLatch.setExpectOnRequestPermission();
        GoApp.setPostPermissionAction(postPermissionAction);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Starts the activity; request codes above 1 make the latch wait for
     * onActivityResult().
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Request codes of 1 or less never make the resume wait for onActivityResult.
        if (requestCode > 1) {
            activityResultAndResumeLatch.setExpectOnActivityResult();
        }
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * @return true if fragments must not be launched right now
     */
    public boolean dontLaunchFragments() {
        return dontLaunchFragments;
    }

    /**
     * @return true if an activity result is expected to release the latch
     */
    public boolean expectsActivityResult() {
        return activityResultAndResumeLatch.expectsActivityResult();
    }

    /**
     * @return true if a request permission result is expected to release the latch
     */
    public boolean expectsOnRequestPermissionResult() {
        return permissionsAndResumeLatch.expectsOnRequestPermissionResult();
    }

    /**
     * @return true if the activity is resumed and not finishing
     */
    public boolean isActivityResumed() {
        // A finishing activity never counts as resumed, even between onResumeFragments and
        // onPause.
        return isActivityResumed && !isFinishing();
    }

}
