/*
 * Models the airtime summary screen's view state as a closed set of immutable subclasses: a
 * loading flag, a success state carrying withdrawal info plus a login flag, and an error state
 * wrapping a Throwable. Two message-less Throwable subclasses name the error causes that go into
 * the error state. Each state defines value equality, so a StateFlow holding these states drops an
 * update that equals the current value.
 */
package im.twogo.godroid.rewards.summary.airtime;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rewards.WithdrawalInfo;

public abstract class AirtimeSummaryState {

    /**
     * Takes a marker argument that it ignores, so subclasses can call it with null.
     */
    public AirtimeSummaryState(DefaultConstructorMarker marker) {
        this();
    }

    public AirtimeSummaryState() {}

    /**
     * Throwable does not override equals, so two instances of this class are never equal, and
     * neither are ErrorStates built around separate instances.
     */
    public static final class NoRewardsError extends Throwable {
        public NoRewardsError() {
            super();
        }
    }

    public static final class ConnectionError extends Throwable {
        public ConnectionError() {
            super();
        }
    }

    public static final class SuccessState extends AirtimeSummaryState {
        public final WithdrawalInfo rewards;
        public final boolean loggedIn;

        public SuccessState(WithdrawalInfo rewards, boolean isLoggedIn) {
            super(null);
            this.rewards = rewards;
            this.loggedIn = isLoggedIn;
        }

        public final WithdrawalInfo getRewards() {
            return rewards;
        }

        public final boolean isLoggedIn() {
            return loggedIn;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            // A null argument fails the instanceof test, so equals(null) returns false.
            if (!(other instanceof AirtimeSummaryState.SuccessState)) return false;
            AirtimeSummaryState.SuccessState castOther = (AirtimeSummaryState.SuccessState) other;
            if (!java.util.Objects.equals(rewards, castOther.rewards)) return false;
            return loggedIn == castOther.loggedIn;
        }

        @Override
        public int hashCode() {
            // Needs a non-null rewards to hash. Boolean.hashCode gives 1231 for true and 1237 for
            // false, so with a rewards hash of 10 and loggedIn true the result is 10 * 31 + 1231 =
            // 1541.
            return rewards.hashCode() * 31 + Boolean.hashCode(loggedIn);
        }

        @Override
        public String toString() {
            WithdrawalInfo rewards = this.rewards;
            boolean isLoggedIn = this.loggedIn;
            return "Success(rewards=" + rewards + ", isLoggedIn=" + isLoggedIn + ")";
        }
    }

    public static final class LoadingState extends AirtimeSummaryState {
        public final boolean loading;

        public LoadingState(boolean loading) {
            super(null);
            this.loading = loading;
        }

        // Bit 0 of the mask selects the default value (true) for loading
        public LoadingState(boolean loading, int i, DefaultConstructorMarker marker) {
            // With mask 1, (1 & 1) != 0 holds, so LoadingState(false, 1, null) builds a state with
            // loading true. With mask 0 the passed argument is kept.
            this((i & 1) != 0 ? true : loading);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LoadingState)) return false;
            return loading == ((LoadingState)(other)).loading;
        }

        @Override
        public int hashCode() {
            return Boolean.hashCode(loading);
        }

        @Override
        public String toString() {
            boolean loading = this.loading;
            return "Loading(loading=" + loading + ")";
        }
    }

    public static final class ErrorState extends AirtimeSummaryState {
        public final Throwable error;

        public ErrorState(Throwable error) {
            super(null);
            this.error = error;
        }

        public final Throwable getError() {
            return error;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof AirtimeSummaryState.ErrorState)) return false;
            AirtimeSummaryState.ErrorState castOther = (AirtimeSummaryState.ErrorState) other;
            // Wrapped errors are compared with Objects.equals, so the result rests on each
            // Throwable's own equals.
            if (!java.util.Objects.equals(error, castOther.error)) return false;
            return true;
        }

        public int hashCode() {
            // Needs a non-null error to hash.
            return error.hashCode();
        }

        public String toString() {
            Throwable error = this.error;
            return "Error(error=" + error + ")";
        }
    }
}
