/*
 * Tracks runtime permission requests and turns the platform's answers into PermissionResults for a
 * listener. requestPermissions takes a code from requestCounter and skips the call when a request
 * for the same permission set is already pending. It answers at once when nothing is denied or
 * when every permission is remembered as permanently denied; otherwise it stores the request in
 * pendingRequests and asks the platform. onRequestPermissionsResult hands off to processResult,
 * which removes the matching entry, builds one PermissionResult per returned permission and passes
 * them to the stored callback through deliverResults. processResult updates deliverResults'
 * sibling set deniedPermissions and requestPermissions reads it; onCleared empties both
 * collections.
 */
package permissions;

import androidx.core.app.ActivityCompat;

import kotlin.Unit;

import kotlin.collections.SetsKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.internal.Intrinsics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import im.twogo.godroid.activities.GoLifecycleCompatibilityActivity;
import im.twogo.godroid.activities.permissions.Permissions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.db.ViewUtils;

public final class PermissionsViewModel extends ViewModel {
    /**
     * Requests sent to the platform and not yet answered, keyed by request code. processResult
     * removes an entry as soon as it sees the code, whether or not the callback then runs.
     */
    public final Map<Integer, PermissionRequest> pendingRequests;

    /**
     * Source of request codes, starting at 0. Each call to requestPermissions that passes the
     * empty check takes a new code, even when it returns early.
     */
    public final AtomicInteger requestCounter;

    /**
     * Permissions whose last denial came without a rationale. A later grant removes them again.
     */
    public final Set<String> deniedPermissions;

    public PermissionsViewModel() {
        pendingRequests = new LinkedHashMap<>();
        requestCounter = new AtomicInteger(0);
        deniedPermissions = new LinkedHashSet<>();
    }

    /**
     * Handles the result of a permission request once the activity is resumed.
     */
    public final void onRequestPermissionsResult(
             GoLifecycleCompatibilityActivity activity,
             int requestCode,
             String[] permissions,
             int[] grantResults
    ) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");

        // Reverses the orientation lock applied just before the request was sent.
        ViewUtils.unlockOrientation(activity);

        // The orientation unlock above runs unconditionally before this deferred step, so it
        // happens even when processing later returns early.
        activity.withResumed(() -> processResult(activity, requestCode, permissions, grantResults));
    }

    public final void processResult(
            GoLifecycleCompatibilityActivity activity,
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        // Removing first means a second result for the same code finds no entry and is only
        // logged. On every early return below, the request is already gone and its callback is
        // never invoked.
        var pendingRequest = pendingRequests.remove(requestCode);

        if (pendingRequest == null) {
            // Logs only the returned names, comma-joined in brackets such as "[a, b]"; the
            // exception is recorded, not thrown.
            FirebaseCrashlytics.getInstance().log("Permissions: " +
                    '[' +
                    ArraysKt.joinToString(permissions, ", ", "", "", -1, "...", null) +
                    ']');
            FirebaseCrashlytics.getInstance().recordException(
                new PermissionException("Could not match requestCode to a pending permission request!")
            );

            return;
        }

        // Insertion-ordered, so results follow the returned order, or the request's order in the
        // canceled case.
        var results = (Set) new LinkedHashSet();

        // Empty arrays are treated as a canceled request. Each requested permission is reported as
        // not granted and canceled, with its current rationale flag and the UNKNOWABLE denial
        // state set by the four-argument constructor.
        if (permissions.length == 0 || grantResults.length == 0) {
            for (var permission : pendingRequest.getPermissions()) {
                var rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                results.add(new PermissionResult(permission, false, true, rationale));
            }

            activity.withResumed(() -> deliverResults(pendingRequest, requestCode, results));
            return;
        }

        // Lengths that differ cannot be paired index by index, so nothing is delivered.
        if (permissions.length != grantResults.length) {
            FirebaseCrashlytics.getInstance().recordException(
                new PermissionException("Permissions and grantResults are different sized sized arrays!")
            );

            return;
        }

        // Every requested permission must appear in the answer. Extra returned names are allowed
        // and also end up in the results.
        if (!ArraysKt.toList(permissions).containsAll(pendingRequest.getPermissions())) {
            FirebaseCrashlytics.getInstance().recordException(
                new PermissionException("Could not match requested permissions to result permissions!")
            );

            return;
        }

        for (var i = 0; i < permissions.length; i++) {
            var permission = permissions[i];
            PermissionResult result;

            // A grant clears any remembered permanent denial, so later requests no longer count
            // that permission as permanently denied.
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.remove(permission);
                result = new PermissionResult(permission, true, false, false);
            } else {
                var rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                // A denial where ActivityCompat.A returns false is treated as permanent and remembered in
                // deniedPermissions.
                var permDenied = !rationale ? DenialState.PERMANENTLY_DENIED : DenialState.NOT_PERMANENTLY_DENIED;
                if (permDenied == DenialState.PERMANENTLY_DENIED) {
                    deniedPermissions.add(permission);
                }

                // For example, a denial with rationale true gives NOT_PERMANENTLY_DENIED and
                // leaves deniedPermissions unchanged.
                result = new PermissionResult(permission, false, false, rationale, permDenied);
            }

            results.add(result);
        }

        // results is not empty here, because permissions has at least one entry, so the
        // PermissionResults constructor will not throw.
        activity.withResumed(() -> deliverResults(pendingRequest, requestCode, results));
    }

    /**
     * Delivers the results to the callback of the given request.
     */
    private void deliverResults(
            PermissionRequest request,
            int requestCode,
            Set<PermissionResult> results
    ) {
        // userWasPrompted is always true on this path, unlike the immediate answers built in
        // requestPermissions.
        var result = new PermissionResults(requestCode, results, true);
        request.getCallback().invoke(result);
    }

    /**
     * Requests the given permissions, unless an identical request is pending, and passes
     * the results to the listener.
     */
    public final void requestPermissions(
            Activity activity,
            PermissionListener listener,
            String... permissions
    ) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(permissions, "permissions");

        // An empty request is rejected before a code is taken.
        if (permissions.length == 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }

        var requestCode = requestCounter.getAndIncrement();
        var permissionRequest = new PermissionRequest(
                requestCode,
                new Function1() {
                    @Override
                    public Object invoke(Object result) {
                        PermissionListener listener1 = listener;
                        Intrinsics.checkNotNullParameter(result, "results");
                        if (listener1 != null) {
                            listener1.onPermissionsResult((PermissionResults) result);
                        }
                        return Unit.INSTANCE;
                    }
                },
                ArraysKt.toSet(permissions)
        );

        // Finds any pending request with the same permission set, regardless of order or code. If
        // one exists, this call returns without calling its listener, so only the first caller's
        // listener receives the outcome.
        var request = pendingRequests.values().stream()
                .filter(under_test -> under_test.hasSamePermissions(permissionRequest))
                .findFirst().orElse(null);

        if (request != null) {
            // There's already a pending request for these permissions
            return;
        }

        var grantedResults = Permissions.checkGrantedResults(activity, ArraysKt.toList(permissions));
        // When the current state shows no denial, those results go straight to the listener;
        // nothing is stored and no prompt is shown.
        if (grantedResults.noneDenied()) {
            // None of the requested permissions is denied
            if (listener != null) {
                listener.onPermissionsResult(grantedResults);
            }

            return;
        }

        // Copies the arguments into a mutable set, then drops the remembered denials. For example,
        // asking for A and B with A remembered leaves {B}, so the prompt still happens.
        var nonDeniedPermissions = SetsKt.mutableSetOf(Arrays.copyOf(permissions, permissions.length));
        nonDeniedPermissions.removeAll(deniedPermissions);

        if (nonDeniedPermissions.isEmpty()) {
            // All requested permissions were permanently denied before
            if (listener != null) {
                Integer resultRequestCode = requestCode;
                // Each requested name gets a permanently denied result with userWasPrompted false,
                // without prompting. Duplicate arguments yield equal results that collapse in the
                // set.
                var deniedResults = new ArrayList(permissions.length);
                    var  length = permissions.length;
                    for (int i = 0; i < length; i++) {
                        var permission = permissions[i];
                        deniedResults.add(new PermissionResult(permission, false, false, false, DenialState.PERMANENTLY_DENIED));
                    }
                var deniedResultSet = CollectionsKt.toSet(deniedResults);
                listener.onPermissionsResult(new PermissionResults(resultRequestCode, deniedResultSet, false));
            }
            return;
        }

        // Stored before the platform call so processResult can find it by code. The orientation
        // lock taken next is undone in onRequestPermissionsResult.
        pendingRequests.put(requestCode, permissionRequest);
        ViewUtils.lockOrientation(activity);

        // Sends the whole requested set, including names remembered as permanently denied, as long
        // as at least one name is not.
        ActivityCompat.requestPermissions(
                activity,
                permissionRequest.getPermissions().toArray(new String[0]),
                requestCode
        );
    }

    @Override
    public void onCleared() {
        // Results that arrive after this point find no pending entry and are only reported through
        // FirebaseCrashlytics.
        pendingRequests.clear();
        // Also forgets remembered permanent denials.
        deniedPermissions.clear();
        super.onCleared();
    }
}
