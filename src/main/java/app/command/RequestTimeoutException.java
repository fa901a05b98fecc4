package app.command;

/**
 * Raised when a request gets no reply before its timeout.
 */
public final class RequestTimeoutException extends RequestException {
    public RequestTimeoutException(String message) {
        super(message);
    }
}
