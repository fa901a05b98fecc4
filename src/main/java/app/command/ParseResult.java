/*
 * Tagged result of parsing a server response: nothing, a response command name, or an arbitrary
 * value, each made through the shared Factory instance.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ParseResult {

    public static final class NoResult extends ParseResult {}

    public final static class CommandResult extends ParseResult {
        public final String command;

        public CommandResult(@NonNull String responseCommand) {
            super();
            this.command = responseCommand;
        }

        public String getCommand() {
            return command;
        }
    }

    public static final class ValueResult extends ParseResult {
        public final Object value;
        public ValueResult(Object value) {
            super();
            this.value = value;
        }
        @Nullable
        public Object getValue() {
            return value;
        }
    }

    @NonNull public static final Factory factory = new Factory();

    public static final class Factory {
        public Factory() {}

        /**
         * Applies a default for the value argument: when bit 0 of mask is set the given value is
         * dropped for null, and marker is ignored. Example: mask 1 gives ofValue(null); mask 2
         * keeps the value.
         */
        @NonNull public static ParseResult ofValueDefault(
                ParseResult.Factory factory, Object value, int mask, Object marker) {
            if ((mask & 1) != 0) {
                value = null;
            }

            return factory.ofValue(value);
        }

        @NonNull public final ParseResult ofValue(@Nullable Object value) {
            return new ValueResult(value);
        }

        /**
         * Returns a new NoResult each call, so results are told apart by type, not identity.
         */
        @NonNull public final ParseResult ofEmpty() {
            return new NoResult();
        }

        @NonNull public final ParseResult ofCommand(@NonNull String responseCommand) {
            return new CommandResult(responseCommand);
        }
    }
}
