package util;

/**
 * The server answered a request with its failure reply. It carries no detail; callers treat it as
 * an expected outcome rather than an error to report.
 */
public final class ActionFailedException extends Exception {
    public ActionFailedException() {
        super("The action failed.");
    }
}
