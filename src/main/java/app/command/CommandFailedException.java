/*
 * RequestException subtype for failed commands; the message-only constructor passes a null cause.
 */
package app.command;

public final class CommandFailedException extends RequestException {
    public CommandFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommandFailedException(String message) {
        this(message, null);
    }
}
