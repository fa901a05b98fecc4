package permissions;

import kotlin.jvm.internal.Intrinsics;

/**
 * Information describing the result of a permission request for a single permission.
 */
public final class PermissionResult {
    /** The permission that was requested */
    public final String permission;

    /** Whether the permission was granted */
    public final boolean granted;

    /**
     * Whether the request was canceled, i.e. no permission results were returned.
     */
    public final boolean canceled;

    /** Whether the platform intends for us to show a rationale UI */
    public final boolean shouldShowRationale;

    /** Whether the permission has been permanently denied (e.g. "do not ask me again") */
    public final DenialState permanentlyDenied;

    /**
     * Whether the requested permission is irrelevant to the targeted API level
     */
    public final boolean irrelevantToTargetApi;

    /**
     * Full constructor. The shorter ones below fill in the remaining fields with defaults.
     */
    public PermissionResult(
            String permission,
            boolean granted,
            boolean canceled,
            boolean shouldShowRationale,
            DenialState permanentlyDenied,
            boolean irrelevantToTargetApi
    ) {
        Intrinsics.checkNotNullParameter(permission, "permission");
        Intrinsics.checkNotNullParameter(permanentlyDenied, "permanentlyDenied");
        this.permission = permission;
        this.granted = granted;
        this.canceled = canceled;
        this.shouldShowRationale = shouldShowRationale;
        this.permanentlyDenied = permanentlyDenied;
        this.irrelevantToTargetApi = irrelevantToTargetApi;
    }

    /**
     * @param permission String that describes the permission that was requested
     * @param granted Whether the permission was granted or not
     * @param canceled Whether the request was canceled
     * @param shouldShowRationale Whether the platform intends for us to show a rationale UI
     * @param permanentlyDenied Whether the permission has been permanently denied
     */
    public PermissionResult(
            String permission,
            boolean granted,
            boolean canceled,
            boolean shouldShowRationale,
            DenialState permanentlyDenied
    ) {
        // Without a target-API flag, the permission is treated as relevant.
        this(permission, granted, canceled, shouldShowRationale, permanentlyDenied, false);
    }

    /**
     * @param permission String that describes the permission that was requested
     * @param granted Whether the permission was granted or not
     * @param canceled Whether the request was canceled
     * @param shouldShowRationale Whether the platform intends for us to show a rationale UI
     */
    public PermissionResult(
            String permission,
            boolean granted,
            boolean canceled,
            boolean shouldShowRationale
    ) {
        // Without a denial state, it becomes UNKNOWABLE and relevant to the target API.
        this(permission, granted, canceled, shouldShowRationale, DenialState.UNKNOWABLE, false);
    }

    /**
     * Defaults constructor as Kotlin callers reach it: each set bit of the mask (bit 1 << index)
     * replaces that argument with its default (canceled, shouldShowRationale and
     * irrelevantToTargetApi false, permanentlyDenied UNKNOWABLE).
     */
    public PermissionResult(
            String permission,
            boolean granted,
            boolean canceled,
            boolean shouldShowRationale,
            DenialState permanentlyDenied,
            boolean irrelevantToTargetApi,
            int defaultsMask,
            kotlin.jvm.internal.DefaultConstructorMarker marker
    ) {
        this(permission, granted,
                (defaultsMask & 4) == 0 && canceled,
                (defaultsMask & 8) == 0 && shouldShowRationale,
                (defaultsMask & 16) != 0 ? DenialState.UNKNOWABLE : permanentlyDenied,
                (defaultsMask & 32) == 0 && irrelevantToTargetApi);
    }

    /**
     * Only the granted flag counts, so a canceled result is also reported as denied.
     */
    public final boolean isDenied() {
        return !granted;
    }

    public final boolean isGranted() {
        return granted;
    }

    public final boolean isIrrelevantToTargetApi() {
        return irrelevantToTargetApi;
    }

    public final DenialState getPermanentlyDenied() {
        return permanentlyDenied;
    }

    /**
     * Returns the shouldShowRationale value exactly as it was supplied.
     */
    public final boolean needsRationale() {
        return shouldShowRationale;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionResult)) {
            return false;
        }
        var otherResult = (PermissionResult) other;
        if (!Intrinsics.areEqual(permission, otherResult.permission)) {
            return false;
        }
        if (granted != otherResult.granted) {
            return false;
        }
        if (canceled != otherResult.canceled) {
            return false;
        }
        if (shouldShowRationale != otherResult.shouldShowRationale) {
            return false;
        }
        // DenialState is an enum, so comparing by identity is enough.
        if (permanentlyDenied != otherResult.permanentlyDenied) {
            return false;
        }
        return irrelevantToTargetApi == otherResult.irrelevantToTargetApi;
    }

    @Override
    public int hashCode() {
        // Hashes all six fields, matching equals.
        var result = permission.hashCode();
        result = result * 31 + Boolean.hashCode(granted);
        result = result * 31 + Boolean.hashCode(canceled);
        result = result * 31 + Boolean.hashCode(shouldShowRationale);
        result = result * 31 + permanentlyDenied.hashCode();
        return result * 31 + Boolean.hashCode(irrelevantToTargetApi);
    }

    @Override
    public String toString() {
        var permission = this.permission;
        var granted = this.granted;
        var canceled = this.canceled;
        var shouldShowRationale = this.shouldShowRationale;
        var permanentlyDenied = this.permanentlyDenied;
        var irrelevantToTargetApi = this.irrelevantToTargetApi;
        return "PermissionResult(permission=" + permission + ", granted=" + granted + ", canceled=" + canceled + ", shouldShowRationale=" + shouldShowRationale + ", permanentlyDenied=" + permanentlyDenied + ", irrelevantToTargetApi=" + irrelevantToTargetApi + ")";
    }
}
