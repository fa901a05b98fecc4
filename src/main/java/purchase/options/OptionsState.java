/*
 * Closed set of states for the purchase options screen: loading, loaded options, a connectivity
 * error, a general error, or no supported method. Each subclass is an immutable value type whose
 * equals and hashCode use only its own fields. The constructors that take an int and a
 * DefaultConstructorMarker fill in default arguments: when bit 1 of the int is set, the passed
 * value is replaced by the default.
 */
package purchase.options;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public abstract class OptionsState {
    /**
     * Every subclass calls this through super(null), and it only delegates to the no-argument
     * constructor.
     */
    public OptionsState(DefaultConstructorMarker marker) {
        this();
    }

    public OptionsState() {}

    /**
     * Connection problem while loading options. The error may be null, and PurchaseOptionsFlow
     * always builds it with null through the defaults constructor.
     */
    public static final class ConnectivityError extends OptionsState {
        public final Throwable error;

        public ConnectivityError(Throwable error) {
            super(null);
            this.error = error;
        }

        /** Applies the default arguments selected in {@code defaults}. */
        public ConnectivityError(Throwable error, int defaults, DefaultConstructorMarker marker) {
            // For example, new ConnectivityError(e, 1, null) ignores e and stores null, while
            // defaults 0 stores e.
            this((defaults & 1) != 0 ? null : error);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConnectivityError)) {
                return false;
            }
            ConnectivityError other = (ConnectivityError) obj;
            return Intrinsics.areEqual(this.error, other.error);
        }

        @Override
        public int hashCode() {
            // A null error hashes to 0, which agrees with equals treating two null errors as
            // equal.
            return this.error == null ? 0 : this.error.hashCode();
        }

        @Override
        public String toString() {
            return "Connectivity(error=" + this.error + ")";
        }
    }

    /**
     * Failure that is shown as a general error and carries its cause.
     */
    public static final class ErrorState extends OptionsState {
        public final Throwable error;

        public ErrorState(Throwable error) {
            super(null);
            this.error = error;
        }

        public final Throwable getError() {
            return this.error;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ErrorState)) {
                return false;
            }
            ErrorState other = (ErrorState) obj;
            return Intrinsics.areEqual(this.error, other.error);
        }

        @Override
        public int hashCode() {
            // This calls error.hashCode() without a null check, so it throws NullPointerException
            // when error is null.
            return this.error.hashCode();
        }

        @Override
        public String toString() {
            return "Error(error=" + this.error + ")";
        }
    }

    /**
     * Options ready to show. PurchaseOptionsFlow puts the SMS options first in options and, when
     * there are any, sets addManualSmsOption and makes the index their count. That count is the
     * first position after the SMS block, so two SMS options give index 2.
     */
    public static final class LoadedState extends OptionsState {
        public final List options;
        public final boolean addManualSmsOption;
        public final int addManualSmsOptionAtIndex;

        public LoadedState(List options, boolean addManualSmsOption, int addManualSmsOptionAtIndex) {
            super(null);
            this.options = options;
            this.addManualSmsOption = addManualSmsOption;
            this.addManualSmsOptionAtIndex = addManualSmsOptionAtIndex;
        }

        public final boolean getAddManualSmsOption() {
            return this.addManualSmsOption;
        }

        public final int getAddManualSmsOptionAtIndex() {
            return this.addManualSmsOptionAtIndex;
        }

        public final List getOptions() {
            return this.options;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LoadedState)) {
                return false;
            }
            LoadedState other = (LoadedState) obj;
            if (!Intrinsics.areEqual(this.options, other.options)) {
                return false;
            }
            if (this.addManualSmsOption != other.addManualSmsOption) {
                return false;
            }
            return this.addManualSmsOptionAtIndex == other.addManualSmsOptionAtIndex;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier mix. Options hash h, a true flag (Boolean.hashCode
            // gives 1231) and index 2 give (h*31+1231)*31+2.
            return (this.options.hashCode() * 31 + Boolean.hashCode(this.addManualSmsOption)) * 31
                    + this.addManualSmsOptionAtIndex;
        }

        @Override
        public String toString() {
            return "Loaded(options=" + this.options + ", addManualSmsOption=" + this.addManualSmsOption + ", addManualSmsOptionAtIndex=" + this.addManualSmsOptionAtIndex + ")";
        }
    }

    /**
     * Loading indicator, and the flag is the only field compared.
     */
    public static final class LoadingState extends OptionsState {
        public final boolean loading;

        public LoadingState(boolean loading) {
            super(null);
            this.loading = loading;
        }

        /** Applies the default arguments selected in {@code defaults}. */
        public LoadingState(boolean loading, int defaults, DefaultConstructorMarker marker) {
            // With bit 1 set, loading is forced to true, so new LoadingState(false, 1, null)
            // yields loading=true. This is how PurchaseOptionsFlow builds every loading state.
            this((defaults & 1) != 0 ? true : loading);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof LoadingState)) {
                return false;
            }
            LoadingState other = (LoadingState) obj;
            return this.loading == other.loading;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(this.loading);
        }

        @Override
        public String toString() {
            return "Loading(loading=" + this.loading + ")";
        }
    }

    /**
     * No purchase method is available, and the error defaults to null.
     */
    public static final class NotSupportedState extends OptionsState {
        public final Throwable error;

        public NotSupportedState(Throwable error) {
            super(null);
            this.error = error;
        }

        /** Applies the default arguments selected in {@code defaults}. */
        public NotSupportedState(Throwable error, int defaults, DefaultConstructorMarker marker) {
            this((defaults & 1) != 0 ? null : error);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof NotSupportedState)) {
                return false;
            }
            NotSupportedState other = (NotSupportedState) obj;
            return Intrinsics.areEqual(this.error, other.error);
        }

        @Override
        public int hashCode() {
            return this.error == null ? 0 : this.error.hashCode();
        }

        @Override
        public String toString() {
            return "NotSupported(error=" + this.error + ")";
        }
    }
}
