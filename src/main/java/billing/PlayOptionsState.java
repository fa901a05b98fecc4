/*
 * Value types for the purchase-options state that BillingManager publishes: Loading with a flag,
 * Error with a non-null Throwable, and Success with a list of product details. Each variant
 * defines equals and hashCode over its single field, so states compare by contents. DEFAULT holds
 * helper checks used to classify a state.
 */
package billing;

import app.billing.ProductDetails;

import billing.connection.BillingError;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PlayOptionsState {
    public static final Companion DEFAULT = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * True only for a Success whose list is empty, such as the one BillingManager publishes
         * for an empty product list. Loading and Error always give false.
         */
        public final boolean isEmptySuccess(@NotNull PlayOptionsState state) {
            Intrinsics.checkNotNullParameter(state, "state");
            return state instanceof Success && ((Success) state).getOptions().isEmpty();
        }

        /**
         * True for an Error whose cause is a BillingError saying Play billing is unavailable on
         * this device (3) or the feature is not supported (-2).
         */
        public final boolean isNotSupported(@NotNull PlayOptionsState state) {
            Intrinsics.checkNotNullParameter(state, "state");
            if (!(state instanceof Error) || !(((Error) state).getThrowable() instanceof BillingError)) {
                return false;
            }
            int code = ((BillingError) ((Error) state).getThrowable()).getResponseCode();
            return code == 3 || code == -2;
        }
    }

    public PlayOptionsState() {
    }

    /**
     * Loading() yields a flag of true through the default-mask constructor, and Loading(false) is
     * a different, unequal state.
     */
    public static final class Loading extends PlayOptionsState {
        private final boolean loading;

        public Loading() {
            this(false, 1, null);
        }

        public Loading(boolean z) {
            super();
            this.loading = z;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            return !(other instanceof Loading) ? false : this.loading == ((Loading) other).loading;
        }

        public int hashCode() {
            return Boolean.hashCode(this.loading);
        }

        public String toString() {
            return "Play Options Loading(" + this.loading + ")";
        }

        // Kotlin default-argument constructor: bit 0 of the mask selects the default value true.
        public /* synthetic */ Loading(boolean z, int type, DefaultConstructorMarker defaultConstructorMarker) {
            this((type & 1) != 0 ? true : z);
        }
    }

    /**
     * Equality follows the throwable's own equals, so two Errors around separate exception objects
     * are equal only if that exception class defines value equality.
     */
    public static final class Error extends PlayOptionsState {

        @NotNull
        private final Throwable throwable;

        @NotNull
        public final Throwable getThrowable() {
            return this.throwable;
        }

        public Error(@NotNull Throwable throwable) {
            Intrinsics.checkNotNullParameter(throwable, "throwable");
            this.throwable = throwable;
        }

        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Error)) {
                return false;
            }
            Error error = (Error) other;

            return Intrinsics.areEqual(this.throwable, error.throwable);
        }

        public int hashCode() {
            return this.throwable.hashCode();
        }

        @NotNull
        public String toString() {
            return "Play Options Error(" + this.throwable + ")";
        }
    }

    public static final class Success extends PlayOptionsState {

        @NotNull
        private final List<ProductDetails> options;

        @NotNull
        public final List<ProductDetails> getOptions() {
            return this.options;
        }

        /**
         * The list is stored as given, without a copy; BillingManager always passes a new
         * LinkedList.
         */
        public Success(@NotNull List<? extends ProductDetails> options) {
            Intrinsics.checkNotNullParameter(options, "options");
            this.options = (List<ProductDetails>) options;
        }

        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Success)) {
                return false;
            }
            Success success = (Success) other;
            return Intrinsics.areEqual(this.options, success.options);
        }

        public int hashCode() {
            return this.options.hashCode();
        }

        @NotNull
        public String toString() {
            // Prints only the number of options, not the options themselves.
            return "Play Options Success(" + this.options.size() + ")";
        }
    }

    /**
     * Used by BillingManager as the throwable of the Error published when the config stream
     * reports a failure.
     */
    public static final class ConnectionError extends Throwable {
        public ConnectionError() {
            super("Connection error!");
        }
    }
}
