package im.twogo.godroid.activities.permissions;

import androidx.annotation.NonNull;

import kotlin.collections.ArraysKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import permissions.PermissionListener;
import permissions.PermissionResults;

/**
 * Permission request flow which allows for explaining the permissions to the user and requesting the permission from
 *  the OS with PermissionResults you can determine why the permission was denied or not.
 *
 * @param activity - Activity to be bound to for all permission related operations.
 * @param permissions - Permissions to request from the user.
 * @param callback - Listener to get callbacks for when the permission has been resolved.
 */
public final class PermissionsRequestFlow {

    private final GoPermissionsActivity activity;
    private final String[] permissions;
    private final PermissionsRequestFlowCallbacks callback;

    /**
     * Permission flow has already completed.
     */
    private boolean isComplete;
    /**
     * Permission flow is ready for next() call.
     * Usefull for when we are waiting on a user to perform inputs with the initial dialog.
     */
    private boolean canNext;
    /**
     * Complete permission request.
     * Indicates boolean value of the permissions requested.
     */
    private PermissionResults outcome;
    /**
     * Mark if the sequence has already started once.
     * Prevents someone from calling start() again messing up our already begun flow.
     */
    private boolean started;

    /**
     * Secondary constructor to allow for instantiating an already resolved permissions request.
     * @param activity - Activity to be bound to for all permission related operations.
     * @param permissions - Permissions requested during this flow.
     * @param callback - Invoked if permissions were requested and the result had denials.
     * @param outcome - Result of the permissions
     */
    public PermissionsRequestFlow(@NotNull GoPermissionsActivity activity,
                                  @NotNull String[] permissions,
                                  @Nullable PermissionsRequestFlowCallbacks callback,
                                  @NotNull PermissionResults outcome)  {
        // Marks the flow complete before start(), so the stored outcome is delivered and no OS
        // request is made.
        this(activity, permissions, callback);
        this.isComplete = true;
        this.outcome = outcome;
    }

    public PermissionsRequestFlow(@NotNull GoPermissionsActivity activity, @NotNull String[] permissions, @Nullable PermissionsRequestFlowCallbacks callback)  {
        this.activity = activity;
        this.permissions = permissions;
        this.callback = callback;

        // Every flow holds at least one permission. An empty array throws with
        // IllegalArgumentException.
        if (permissions.length == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        };
    }

    public final GoPermissionsActivity getActivity() {
        return activity;
    }

    public final PermissionsRequestFlowCallbacks getCallback() {
        return callback;
    }

    public final String[] getPermissions() {
        return permissions;
    }

    public final boolean isComplete() {
        return isComplete;
    }

    /**
     * Does nothing before start(). After completion it repeats the stored outcome. Otherwise it
     * asks the OS only once start() has found a denial and set canNext.
     */
    public final void next() {
        if (!started) return;

        if (isComplete) {
            if (callback != null) {
                // outcome is set whenever isComplete is, so this only throws if that pairing is
                // broken.
                if (outcome == null) throw new IllegalArgumentException("Required value was null.");
                callback.onPermissionsResult(outcome);
            }
        } else if (canNext) {
            activity.requestPermissions(permissions, new PermissionListener() {

                @Override
                public void onPermissionsResult(@NonNull PermissionResults results) {
                    // State is updated before the callback runs, so the callback sees a completed
                    // flow. A later start() or next() then replays this outcome.
                    isComplete = true;
                    canNext = false;
                    outcome = results;

                    var callback = getCallback();
                    if (callback != null) callback.onPermissionsResult(results);
                }
            });
        }
    }

    /**
     * A completed flow replays its outcome on every call. Otherwise only the first call acts,
     * because started blocks any repeat.
     */
    public final void start() {
        if (isComplete) {
            // If the permission was already resolved and someone else tries to invoke us just return the previous results.
            if (callback != null) {
                if (outcome == null) throw new IllegalArgumentException("Required value was null.");
                callback.onPermissionsResult(outcome);
            }
        } else if (!(canNext || started)) {
            // Mark as started immediately so no funny business happens afterwards.
            started = true;

            var results = Permissions.INSTANCE.checkGrantedResults(activity, ArraysKt.toList(permissions));
            // When nothing is denied, the check results become the outcome and no OS request is
            // sent.
            if (results.noneDenied()) {
                isComplete = true;
                outcome = results;
                if (callback != null) {
                    callback.onPermissionsResult(results);
                }
            } else {
                // Mark that we can now go to the next step, Incase someone double invokes.
                canNext = true;

                // With a rationale and a callback, the flow pauses here until the callback calls
                // next(). Without a callback the request goes out at once.
                if (results.hasRationale()) {
                    // If we have rationale notify the user without even requesting. so they may inspect
                    //  it and invoke next when ready.
                    if (callback != null) {
                        callback.onShowPreRequestRationale(results, this);
                        return;
                    }
                }
                // started and canNext are both true here, so next() goes straight to the OS
                // request.
                next();
            }
        }
    }
}
