package im.twogo.godroid.activities.permissions;

import androidx.annotation.NonNull;

import permissions.PermissionResults;

/**
 * Collection of callbacks for when a permission request sequence has has an update.
 */
public interface PermissionsRequestFlowCallbacks {

    /**
     * Invoked with the results of the permission request.
     *
     * @param results - Results of the current request.
     */
    void onPermissionsResult(@NonNull PermissionResults results);

    /**
     * Init method for when the permissions were initially shown to have a rationale.
     * It is assumed the use case would be to explain the reasons why the permission is being requested.
     * Once called you should show a explanation for the permission which once the user dismisses you should
     *  call requestFlow.next() so the permissions request sequence can proceed.
     *
     * @param results - Results of the current request.
     * @param requestFlow - Request flow invoking the callback. You should hold onto this for later
     *  so once the user has responded to your rationale you may move onto the next step of the permission request flow.
     *  Read the function description on how to achieve this.
     */
    void onShowPreRequestRationale(@NonNull PermissionResults results, @NonNull PermissionsRequestFlow requestFlow);
}
