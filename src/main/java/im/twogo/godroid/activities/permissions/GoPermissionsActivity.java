package im.twogo.godroid.activities.permissions;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelLazy;

import com.google.android.material.snackbar.Snackbar;

import im.twogo.godroid.activities.GoLifecycleCompatibilityActivity;

import java.util.Arrays;

import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import permissions.DenialState;
import permissions.PermissionListener;
import permissions.PermissionResult;
import permissions.PermissionResults;
import permissions.PermissionsViewModel;

import app.resources.StringResources;

import app.db.StoragePermissions;

/**
 * {@link GoLifecycleCompatibilityActivity} which provides access to the {@link PermissionsViewModel}.
 */
public abstract class GoPermissionsActivity extends GoLifecycleCompatibilityActivity {

    /**
     * View model providing access to the application permissions accessor.
     */
    private final Lazy permissionViewModelDelegate = new ViewModelLazy(
            Reflection.getOrCreateKotlinClass(PermissionsViewModel.class),
            new ViewModelStoreProvider(this),
            new DefaultViewModelFactoryProvider(this),
            new ViewModelExtrasProvider(null, this)
    );

    private final PermissionsViewModel getPermissionViewModel() {
        return (PermissionsViewModel) permissionViewModelDelegate.getValue();
    }

    /**
     * Checks CAMERA alone from Android 11, and adds WRITE_EXTERNAL_STORAGE below it. This uses the
     * same split as requestCameraPermissions, so keep the two aligned.
     */
    @NonNull
    public final PermissionResults checkCameraPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Permissions.checkGrantedResults(this, CollectionsKt.listOf(Manifest.permission.CAMERA));
        } else {
            return Permissions.checkGrantedResults(this, CollectionsKt.listOf(new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA }));
        }
    }

    /**
     * Check for notification permission.
     */
    public final PermissionResults checkPostNotificationsPermissions() {
        // Before Android 13 there is no such runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return Permissions.checkGrantedResults(this, CollectionsKt.listOf(Manifest.permission.POST_NOTIFICATIONS));
        } else {
            // Below Android 13 a fixed result is built in place and the OS is never queried. This
            // matches requestPostNotificationsPermission.
            return new PermissionResults(null, new PermissionResult(Manifest.permission.POST_NOTIFICATIONS, false, false, false, DenialState.UNKNOWABLE, true), false);
        }
    }

    /**
     * Root content view of the window, used as the anchor for the permanently-denied snack bar.
     */
    public final View getContentView() {
        return findViewById(android.R.id.content);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results reach the view model before the superclass, so a PermissionsRequestFlow waiting
        // on its listener sees its outcome first.
        getPermissionViewModel().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Check and request permissions required for the camera.
     */
    public final PermissionsRequestFlow requestCameraPermissions(@Nullable PermissionsRequestFlowCallbacks callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return requestPermissionsFlow(new String[] { Manifest.permission.CAMERA }, callback);
        } else {
            return requestPermissionsFlow(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, callback);
        }
    }

    /**
     * Picks the permission by API level. From 13 nothing is requested, on 11 and 12
     * READ_EXTERNAL_STORAGE is requested, and below 11 WRITE_EXTERNAL_STORAGE is.
     */
    public final PermissionsRequestFlow requestExternalStoragePermission(@Nullable PermissionsRequestFlowCallbacks callback) {
        PermissionsRequestFlow requestFlow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 READ_EXTERNAL_STORAGE is not requested, the flow starts already resolved.
            requestFlow = new PermissionsRequestFlow(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, callback, new PermissionResults(null, new PermissionResult(Manifest.permission.READ_EXTERNAL_STORAGE, false, false, false, DenialState.UNKNOWABLE, true), false));
            // A flow built complete hands its fixed outcome straight to the callback, if there is
            // one.
            requestFlow.start();
            return requestFlow;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestFlow = requestPermissionsFlow(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, callback);
        } else {
            requestFlow = requestPermissionsFlow(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, callback);
        }
        return requestFlow;
    }

    /**
     * Unlike requestPermissionsFlow, this flow is not started, so the caller must call start(). An
     * empty array throws from the constructor.
     */
    public final PermissionsRequestFlow requestFlow(String[] permissions, @Nullable PermissionsRequestFlowCallbacks callback) {
        return new PermissionsRequestFlow(this, permissions, callback);
    }

    /**
     * Check and request permissions required to obtain the users location.
     */
    public final PermissionsRequestFlow requestLocationPermissions(@Nullable PermissionsRequestFlowCallbacks callback) {
        // Both location permissions go in one flow. It skips the OS request only when neither is
        // denied.
        return requestPermissionsFlow(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, callback);
    }

    public final void requestPermissions(String[] permissions, @Nullable PermissionListener listener) {
        if (permissions.length == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // The view model gets a copy, so later edits to the caller's array don't change the
        // request.
        getPermissionViewModel().requestPermissions(this, listener, Arrays.copyOf(permissions, permissions.length));
    }

    /**
     * Begin requesting permissions flow.
     *  Once permissions are resolved callback will be invoked otherwise necessary information will be passed to develop the best experience.
     * @param permissions - Permissions to be reviewed.
     * @param callback - Listener for when resolution on the permission request has been achieved.
     */
    public final PermissionsRequestFlow requestPermissionsFlow(String[] permissions, @Nullable PermissionsRequestFlowCallbacks callback) {
        if (permissions.length == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        // start() can call the callback before this method returns, when nothing is denied.
        PermissionsRequestFlow requestFlow = new PermissionsRequestFlow(this, permissions, callback);
        requestFlow.start();
        return requestFlow;
    }

    /**
     * Handle the full flow of requesting permissions for notifications.
     *
     *  Below android 13 the flow is already resolved.
     *  Android 13 and above this will present a typical permissions request.
     */
    public final PermissionsRequestFlow requestPostNotificationsPermission(@Nullable PermissionsRequestFlowCallbacks callback) {
        PermissionsRequestFlow requestFlow;
        // Notification permissions are not requested before Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestFlow = requestPermissionsFlow(new String[] { Manifest.permission.POST_NOTIFICATIONS }, callback);
        } else {
            requestFlow = new PermissionsRequestFlow(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, callback, new PermissionResults(null, new PermissionResult(Manifest.permission.POST_NOTIFICATIONS, false, false, false, DenialState.UNKNOWABLE, true), false));
            // Without a started mark, next() on this flow does nothing, so start() is how its
            // outcome is delivered.
            requestFlow.start();
        }
        return requestFlow;
    }

    /**
     * Show an alert dialog with the given message.
     */
    public final void showAlertDialog(@StringRes int stringRes, @Nullable DialogInterface.OnClickListener onContinueListener) {
        // Shows both pre- and post-request rationale. Only the pre-request use passes a listener,
        // and that listener resumes the paused flow.
        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(stringRes)
                .setPositiveButton(android.R.string.ok, onContinueListener)
                .show();
    }

    /**
     * Display a snack bar letting the user review the application settings.
     */
    public final void showPostPermissionRequestPermanentlyDeniedSnackBar(@StringRes int stringRes) {
        // The action opens the app settings, where a permanently denied permission can still be
        // granted.
        Snackbar snackBar = Snackbar.make(getContentView(), getString(stringRes), Snackbar.LENGTH_LONG);

        snackBar.setAction(StringResources.permission_snackbar_settings, view -> {
            StoragePermissions.openAppSettings(GoPermissionsActivity.this);
        });
        snackBar.show();
    }

    /**
     * Default permission callbacks showing rationale dialogs and a settings snack bar.
     */
    public class DefaultPermissionsRequestFlowCallbacks implements PermissionsRequestFlowCallbacks {

        /**
         * Callback to invoke if the user already has all the permissions.
         */
        private final Runnable actionIfGranted;

        /**
         * Message to present the user about why permissions are required.
         */
        @StringRes
        private final int preRequestRationaleMessage;

        /**
         * Message to display to user if permissions request is denied after the dialog of the message and why its required.
         */
        @StringRes
        private final int postRequestRationaleMessage;

        /**
         * Snackbar message to present the user if permissions were permanently denied.
         */
        @StringRes
        private final int permanentlyDeniedSnackBarMessage;

        /**
         * actionIfGranted may be null, in which case a granted result does nothing. The three
         * messages are string resource ids.
         */
        public DefaultPermissionsRequestFlowCallbacks(@Nullable Runnable actionIfGranted, @StringRes int preRequestRationaleMessage, @StringRes int postRequestRationaleMessage, @StringRes int permanentlyDeniedSnackBarMessage) {
            this.actionIfGranted = actionIfGranted;
            this.preRequestRationaleMessage = preRequestRationaleMessage;
            this.postRequestRationaleMessage = postRequestRationaleMessage;
            this.permanentlyDeniedSnackBarMessage = permanentlyDeniedSnackBarMessage;
        }

        @Override
        public void onPermissionsResult(@NonNull PermissionResults results) {
            // Branches are exclusive and tried in order. When results have both a rationale and a
            // permanent denial, only the rationale dialog shows.
            if (results.allDenialsIrrelevant()) {
                //  No relevant denials, so run the action.
                if (actionIfGranted != null) {
                    actionIfGranted.run();
                    return;
                }
            } else if (results.hasRationale()) {
                //  Explain why the permissions are required.
                showAlertDialog(postRequestRationaleMessage, null);
            } else if (results.hasPermanentlyDenied()) {
                //  Permanently denied, point the user to the settings.
                showPostPermissionRequestPermanentlyDeniedSnackBar(permanentlyDeniedSnackBarMessage);
            }
        }

        @Override
        public void onShowPreRequestRationale(@NonNull PermissionResults results, @NonNull PermissionsRequestFlow requestFlow) {
            // The flow stays paused until OK is pressed. next() then sends the actual OS request.
            showAlertDialog(preRequestRationaleMessage, (dialog, which) -> {
                requestFlow.next();
            });
        }

    }
}
