/*
 * Models the states the SMS-code manager publishes: loading, success carrying the collected
 * options, or error wrapping a Throwable cause. Each state's equality and hash come from its
 * single field. The Throwable subclasses act as error causes that listeners tell apart by type,
 * and Companion checks for the not-supported cause.
 */
package W8;

import smspurchase.SmsOption;

import java.util.List;

public abstract class SmsCodeState {
    public static final Companion Companion = new Companion(null);

    public final static class SuccessState extends SmsCodeState {
        private final List<SmsOption> options;

        /**
         * Takes a list of any SmsOption subtype and keeps that same list, cast to List<SmsOption>,
         * without copying it.
         */
        public SuccessState(List<? extends SmsOption> options) {
            super();
            this.options = (List<SmsOption>) options;
        }

        public final List<SmsOption> getOptions() {
            return this.options;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SuccessState)) return false;
            // Intrinsics.areEqual is a null-safe equals, so two distinct states holding equal
            // option lists compare equal.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.options, ((SuccessState) other).options)) return false;
            return true;
        }

        public int hashCode() {
            return this.options.hashCode();
        }

        public String toString() {
            return "SMS Codes Success(" + this.options.size() + ")";
        }
    }

    public final static class ErrorState extends SmsCodeState {
        private final Throwable cause;

        public ErrorState(Throwable cause) {
            super();
            this.cause = cause;
        }

        public final Throwable getCause() {
            return this.cause;
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof ErrorState)) return false;
            // Causes compare with their own equals, which these Throwable classes inherit
            // unchanged, so two separately created TimeoutError causes make unequal states.
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.cause, ((ErrorState) other).cause)) return false;
            return true;
        }

        public int hashCode() {
            return this.cause.hashCode();
        }

        public String toString() {
            return "SMS Codes Error(" + this.cause + ")";
        }
    }

    public final static class LoadingState extends SmsCodeState {

        private final boolean loading;

        public LoadingState() {
            // Passes mask 1, which has bit 0 set, so the delegating constructor picks true and a
            // no-argument LoadingState reports loading as true, not false.
            this(false, 1, null);
        }

        public LoadingState(boolean loading) {
            this.loading = loading;
        }

        // Compiler synthesized: a set bit 0 in the mask means "use the default value" (true)
        public LoadingState(boolean loading, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this((mask & 1) != 0 ? true : loading);
        }

        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof LoadingState)) return false;
            if (this.loading != ((LoadingState) other).loading) return false;
            return true;
        }

        public int hashCode() {
            return Boolean.hashCode(this.loading);
        }

        public String toString() {
            return "SMS Codes Loading(" + this.loading + ")";
        }
    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * True only for an ErrorState whose cause is a NotSupportedError. A TimeoutError or
         * ConnectionError cause, or any non-error state, gives false.
         */
        public boolean isNotSupported(SmsCodeState smsCodeState) {
            if(smsCodeState instanceof ErrorState) {
                final Throwable throwable = ((ErrorState) smsCodeState).getCause();
                return throwable instanceof NotSupportedError;
            }

            return false;
        }

        // Compiler synthesized
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class NotSupportedError extends Throwable {

        public NotSupportedError() {
            super("SMS Codes not supported!");
        }
    }

    /**
     * Delivered when a batch's timer hands over an empty option list. Listeners react to it the
     * same way as to NotSupportedError.
     */
    public static final class TimeoutError extends Throwable {

        public TimeoutError() {
            super("SMS Codes timed out!");
        }
    }

    /**
     * Dispatched by the manager after a connected auth state arrives while the state relay holds
     * no value.
     */
    public static final class ConnectionError extends Throwable {
        public ConnectionError() {
            super("Connection error!");
        }
    }
}
