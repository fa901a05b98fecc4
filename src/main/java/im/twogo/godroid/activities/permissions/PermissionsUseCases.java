/*
 * Static helpers that choose, by Android SDK level, which permissions the voice note and gallery
 * sharing features need, and then either check them now or run a request flow for them. The check
 * methods return PermissionResults straight from Permissions.checkGrantedResults. The request
 * methods go through GoPermissionsActivity.requestPermissionsFlow, which shows a rationale and
 * asks the OS as needed. Where the code skips a storage permission on newer SDKs, the helpers
 * build a resolved PermissionResults instead of asking, and the request variants wrap it in a flow
 * that is already complete.
 */
package im.twogo.godroid.activities.permissions;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import permissions.DenialState;
import permissions.PermissionResult;
import permissions.PermissionResults;

/**
 * Utility class for handling common application use cases of requesting permissions.
 */
public final class PermissionsUseCases {

    public static final PermissionsUseCases INSTANCE = new PermissionsUseCases();

    private PermissionsUseCases() {
    }

    /**
     * Determine if the permissions are granted for playing voice note chat messages.
     */
    @NonNull
    public static final PermissionResults checkVoiceNotePlaybackPermissions(@NonNull Activity activity) {
        // From Android 13 READ_EXTERNAL_STORAGE is not requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Nothing is checked on the device; a fixed result for READ_EXTERNAL_STORAGE is
            // returned, so callers get the same PermissionResults shape on every SDK.
            return new PermissionResults(null, new PermissionResult(Manifest.permission.READ_EXTERNAL_STORAGE, false, false, false, DenialState.UNKNOWABLE, true), false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 up to 32, only read access is checked.
            return Permissions.checkGrantedResults(activity, CollectionsKt.listOf(Manifest.permission.READ_EXTERNAL_STORAGE));
        } else {
            // Below API 30, write access is checked instead.
            return Permissions.checkGrantedResults(activity, CollectionsKt.listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
    }

    /**
     * Determine if the permissions are granted for recording voice note chat messages.
     */
    @NonNull
    public static final PermissionResults checkVoiceNoteRecordingPermissions(@NonNull Activity activity) {
        // SDK > Q means API 30 and up, where the list is RECORD_AUDIO and READ_PHONE_STATE; on API
        // 29, for example, WRITE_EXTERNAL_STORAGE is added, giving three entries.
        var permissions = ArraysKt.toList(
                Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE
                } : new String[] {
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                });

        return Permissions.checkGrantedResults(activity, permissions);
    }

    /**
     * Request the permissions needed to share from the gallery.
     */
    @NonNull
    public static final PermissionsRequestFlow requestExternalShareFromGalleryPermissions(@NonNull GoPermissionsActivity activity, @Nullable PermissionsRequestFlowCallbacks callbacks) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            // Built with the four-argument constructor, the flow is already complete, so start()
            // only hands the stored outcome to callbacks.onPermissionsResult when callbacks is
            // non-null, and the OS is never asked.
            PermissionsRequestFlow requestFlow = new PermissionsRequestFlow(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, callbacks, new PermissionResults(null, new PermissionResult(Manifest.permission.WRITE_EXTERNAL_STORAGE, false, false, false, DenialState.UNKNOWABLE, true), false));
            requestFlow.start();
            return requestFlow;
        } else {
            // requestPermissionsFlow creates the flow and starts it right away, so callbacks may
            // fire before this returns.
            return activity.requestPermissionsFlow(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, callbacks);
        }
    }

    @NonNull
    public static final PermissionsRequestFlow requestVoiceNotePlaybackPermissions(@NonNull GoPermissionsActivity activity, @Nullable PermissionsRequestFlowCallbacks callbacks) {
        // From Android 13 READ_EXTERNAL_STORAGE is not requested, the flow starts already resolved.
        PermissionsRequestFlow requestFlow;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Same pattern as the gallery case: a completed flow whose start() just replays the
            // fixed outcome.
            requestFlow = new PermissionsRequestFlow(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, callbacks, new PermissionResults(null, new PermissionResult(Manifest.permission.READ_EXTERNAL_STORAGE, false, false, false, DenialState.UNKNOWABLE, true), false));
            requestFlow.start();
            return requestFlow;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return activity.requestPermissionsFlow(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, callbacks);
        } else {
            return activity.requestPermissionsFlow(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, callbacks);
        }
    }

    @NonNull
    public static final PermissionsRequestFlow requestVoiceNoteRecordingPermissions(@NonNull GoPermissionsActivity activity, @Nullable PermissionsRequestFlowCallbacks callbacks) {
        // Uses the same SDK split as checkVoiceNoteRecordingPermissions; the array is never empty,
        // so the empty-array check in requestPermissionsFlow cannot throw here.
        return activity.requestPermissionsFlow(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ? new String[] {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_PHONE_STATE
                } : new String[] {
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE
                }, callbacks);
    }
}
