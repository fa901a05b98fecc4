package app.jobs;

/**
 * An operation and the states it can be in.
 */
public interface Operation {

    /**
     * The state of an operation.
     */
    abstract class State {

        /**
         * In progress operation.
         */
        public static final class InProgress extends State {
            /**
             * Carries no data, so the single inProgress constant on Operation can stand for every
             * in-progress state.
             */
            public InProgress() {
                // no internal state
            }

            @Override
            public String toString() {
                return "IN_PROGRESS";
            }

        }

        /**
         * Successfully completed operation.
         */
        public static final class Success extends State {
            /**
             * Carries no data, so the shared success constant can be reused.
             */
            public Success() {
                // no internal state
            }

            @Override
            public String toString() {
                return "SUCCESS";
            }

        }

        /**
         * Failed operation.
         */
        public static final class Failure extends State {

            /**
             * The error that caused the operation failure.
             */
            public final Throwable throwable;

            /**
             * Holds its own cause, so unlike the other states each failure needs a new instance.
             */
            public Failure(final Throwable t) {
                this.throwable = t;
            }

            @Override
            public String toString() {
                // A throwable without a message prints as "FAILURE (null)".
                return "FAILURE (" + this.throwable.getMessage() + ")";
            }

        }

    }

    /**
     * The operation in progress state.
     */
    State.InProgress inProgress = new State.InProgress();

    /**
     * The operation success state.
     */
    State.Success success = new State.Success();
}
