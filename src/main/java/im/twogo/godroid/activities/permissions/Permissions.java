package im.twogo.godroid.activities.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import permissions.PermissionResult;
import permissions.PermissionResults;

/**
 * Permission management helper to interact with android permissions.
 */
public final class Permissions {

    public static final Permissions INSTANCE = new Permissions();

    private Permissions() {
    }

    public static final boolean checkDenied(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED;
    }

    /**
     * Check if user has been granted the permission.
     * @return true if the permission is granted.
     */
    public static final boolean checkGranted(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calculate result of one permission inside the current activity.
     * @param activity - Activity permission being checked inside of. (Used to determine rationale)
     * @param permission - Permission to be checked. (android.Manifest.permission.*)
     */
    public static final PermissionResult checkGrantedResult(@NonNull Activity activity, @NonNull String permission) {
        // Check if the permission was granted.
        if (checkGranted(activity, permission)) {
            // A granted permission is never asked for a rationale.
            return new PermissionResult(permission, true, false, false);
        }

        // Permission was denied check the rationale.
        boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        return new PermissionResult(permission, false, false, rationale);
    }

    /**
     * Check results of permissions for the activity provided.
     * @param activity - Activity the permission lives inside. (Used to determine if the permission has rationale)
     * @param permissions  -Permissions that need to be evaluated. (android.Manifest.permission.*)
     */
    public static final PermissionResults checkGrantedResults(@NonNull Activity activity, @NonNull List<String> permissions) {
        // Builds one result per permission, in list order. An empty list gives results with no
        // entries.
        Iterable<String> iterable = (Iterable<String>) permissions;
        Collection collection = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
        Iterator<String> it = iterable.iterator();
        while (it.hasNext()) {
            String permission = it.next();
            PermissionResult permissionResult = checkGrantedResult(activity, permission);
            collection.add(permissionResult);
        }

        // Convert the results to a set.
        Set resultSet = CollectionsKt.toSet(collection);
        // Only current grant state and rationale are read here. This method never prompts the
        // user, so it can be called at any time.
        return new PermissionResults(null, resultSet, false);
    }
}
