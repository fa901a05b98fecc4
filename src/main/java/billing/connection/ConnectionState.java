/*
 * Wraps an Either that holds a numeric connection code on the left or a BillingError on the right,
 * with equality, hashing and text all taken from that Either. The Companion factory builds every
 * state BillingConnector publishes: codes 0, 1, 2 and 3 for disconnected, connecting, connected
 * and closed, and error states from a response code and message.
 */
package billing.connection;

import app.db.Either;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Billing client connection state: either a state code or a billing error.
 */
public final class ConnectionState {

    public static final class ConnectionStateFactory {

        public ConnectionState closed() {
            return this.of(3);
        }

        public ConnectionState disconnected() {
            return this.of(0);
        }

        public ConnectionState of(int code) {
            // Each call builds a new instance, so states are compared with equals, not identity.
            return new ConnectionState(Either.factory.leftOf(code));
        }

        public ConnectionState connected() {
            return of(2);
        }

        public ConnectionStateFactory(DefaultConstructorMarker marker) {
            this();
        }

        private ConnectionStateFactory() {
        }

        public ConnectionState error(int code, String message) {
            Intrinsics.checkNotNullParameter(message, "message");
            return new ConnectionState(Either.factory.rightOf(new BillingError(code, message)));
        }

        public ConnectionState connecting() {
            return of(1);
        }
    }

    private final Either<Integer, BillingError> state;

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ConnectionState)) return false;
        ConnectionState that = (ConnectionState) other;
        if (!Intrinsics.areEqual(state, that.state)) return false;
        return true;
    }

    public boolean isClosed() {
        // Error states have no left value, so they are neither closed nor connected.
        Integer closed = state.getLeft();
        return closed != null && closed == 3;
    }

    public boolean isConnected() {
        Integer connected = state.getLeft();
        return connected != null && connected == 2;
    }

    public Integer getErrorCode() {
        BillingError errorCode = state.getRight();
        // Null for every code state; only error states report a response code.
        return errorCode != null ? errorCode.getResponseCode() : null;
    }

    /**
     * A checked Throwable; retryWithBackoff stops retrying when one is the cause of a failure.
     */
    public static final class ConnectionStateException extends Throwable {
        public ConnectionStateException(String s) {
            super(s);
        }
    }

    @Override
    public int hashCode() {
        return state.hashCode();
    }

    @Override
    public String toString() {
        return "ConnectionState(state=" + state + ")";
    }

    public ConnectionState(Either<Integer, BillingError> state) {
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = state;
    }

    /**
     * The marker constructor delegates to the private one, letting this field create the single
     * shared factory.
     */
    public final static ConnectionStateFactory Companion = new ConnectionStateFactory(null);
}
