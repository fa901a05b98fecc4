/*
 * RequestException subtype for bad responses; the message-only constructor passes null.
 */
package app.command;

public final class ResponseException extends RequestException {
    public ResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResponseException(String message) {
        this(message, null);
    }
}
