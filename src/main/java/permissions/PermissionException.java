package permissions;

/**
 * Checked exception that is built and passed to g_2.a().d, never thrown here.
 */
public final class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
