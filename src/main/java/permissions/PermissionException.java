package permissions;

/**
 * Checked exception that is built and passed to FirebaseCrashlytics.getInstance().recordException, never thrown here.
 */
public final class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
