package app.command;

/**
 * Raised when a request is rejected because an equal one is already pending.
 */
public final class DuplicateRequestException extends RequestException {
    public DuplicateRequestException(String message) {
        super(message);
    }
}
