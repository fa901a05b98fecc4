/*
 * Receives the outcome of a permission request as one PermissionResults object.
 */
package permissions;

public interface PermissionListener {
    void onPermissionsResult(PermissionResults results);
}
