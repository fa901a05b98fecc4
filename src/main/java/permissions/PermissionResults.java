package permissions;

import kotlin.collections.SetsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Outcome of one request. It holds at least one result. requestCode may be null, and
 * userWasPrompted is false when no dialog was shown.
 */
public final class PermissionResults {
    public final Integer requestCode;
    public final Set<PermissionResult> results;
    public final boolean userWasPrompted;

    public PermissionResults(
            Integer requestCode,
            Set<PermissionResult> results,
            boolean userWasPrompted
    ) {
        Intrinsics.checkNotNullParameter(results, "results");
        this.requestCode = requestCode;
        this.results = results;
        this.userWasPrompted = userWasPrompted;

        // An empty set throws here, so the any/all/none queries below never see an empty
        // collection.
        if (results.isEmpty()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    /**
     * @param requestCode Request code of the permission request
     * @param result Result describing the granted status of a single permission
     * @param userWasPrompted {@code true} if the user was asked about the permissions
     */
    public PermissionResults(
            Integer requestCode,
            PermissionResult result,
            boolean userWasPrompted
    ) {
        this(requestCode, SetsKt.setOf(result), userWasPrompted);
    }

    /**
     * Defaults constructor as Kotlin callers reach it: bit 1 of the mask drops the request code
     * (null), bit 4 sets userWasPrompted to false.
     */
    public PermissionResults(
            Integer requestCode,
            PermissionResult result,
            boolean userWasPrompted,
            int defaultsMask,
            kotlin.jvm.internal.DefaultConstructorMarker marker
    ) {
        this((defaultsMask & 1) != 0 ? null : requestCode, result, (defaultsMask & 4) == 0 && userWasPrompted);
    }

    /**
     * @return {@code true} if no permission was granted
     */
    public final boolean noneGranted() {
        // Canceled results are not granted, so a fully canceled request returns true.
        return results.stream().noneMatch(PermissionResult::isGranted);
    }

    /**
     * @return {@code true} if no permission was denied
     */
    public final boolean noneDenied() {
        return results.stream().noneMatch(PermissionResult::isDenied);
    }

    /**
     * @return {@code true} if every permission was either not denied or
     * irrelevant to the target API
     */
    public final boolean allDenialsIrrelevant() {
        // A denial is tolerated only when that result is flagged irrelevant to the target API.
        for (var result : results) {
            if (result.isDenied() && !result.isIrrelevantToTargetApi()) {
                return false;
            }
        }

        return true;
    }

    /**
     * @return {@code true} if all permissions were permanently denied
     */
    public final boolean allPermanentlyDenied() {
        // Compares counts. Because results is never empty, this is false whenever nothing is
        // permanently denied.
        return getPermanentlyDenied().size() == results.size();
    }

    /**
     * @return {@code true} if any permission was denied
     */
    public final boolean hasDenied() {
        return !getDenied().isEmpty();
    }

    /**
     * @return {@code true} if any permission was granted
     */
    public final boolean hasGranted() {
        return !getGranted().isEmpty();
    }

    /**
     * @return {@code true} if any permission was permanently denied
     */
    public final boolean hasPermanentlyDenied() {
        return !getPermanentlyDenied().isEmpty();
    }

    /**
     * @return {@code true} if any of the {@link PermissionResult#shouldShowRationale} properties
     * is {@code true}.
     */
    public final boolean hasRationale() {
        return !getRationale().isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PermissionResults)) {
            return false;
        }
        var otherResults = (PermissionResults) other;
        if (!Intrinsics.areEqual(requestCode, otherResults.requestCode)) {
            return false;
        }
        if (!Intrinsics.areEqual(results, otherResults.results)) {
            return false;
        }
        return userWasPrompted == otherResults.userWasPrompted;
    }

    public final List<PermissionResult> getDenied() {
        return results.stream().filter(PermissionResult::isDenied).collect(Collectors.toList());
    }

    public final List<PermissionResult> getGranted() {
        return results.stream().filter(PermissionResult::isGranted).collect(Collectors.toList());
    }

    public final List<PermissionResult> getPermanentlyDenied() {
        // Only the PERMANENTLY_DENIED state counts. NOT_PERMANENTLY_DENIED and UNKNOWABLE are
        // excluded.
        return results.stream().filter(result -> result.getPermanentlyDenied() == DenialState.PERMANENTLY_DENIED).collect(Collectors.toList());
    }

    public final List<PermissionResult> getRationale() {
        return results.stream().filter(PermissionResult::needsRationale).collect(Collectors.toList());
    }

    /**
     * @return {@code true} if the user was prompted for the permissions
     */
    public final boolean wasUserPrompted() {
        return userWasPrompted;
    }

    @Override
    public String toString() {
        var requestCode = this.requestCode;
        var results = this.results;
        var userWasPrompted = this.userWasPrompted;
        return "PermissionResults(requestCode=" + requestCode + ", results=" + results + ", userWasPrompted=" + userWasPrompted + ")";
    }

    @Override
    public int hashCode() {
        var requestCode = this.requestCode;
        // requestCode is nullable, so null hashes as 0.
        int result = requestCode == null ? 0 : requestCode.hashCode();
        result = result * 31 + results.hashCode();
        int userWasPrompted = Boolean.hashCode(this.userWasPrompted);
        return result * 31 + userWasPrompted;
    }
}
