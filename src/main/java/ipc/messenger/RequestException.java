package ipc.messenger;

/**
 * Exception when the request fails due to some kind of error.
 */
public final class RequestException extends Exception {
  /**
   * errorCode is not kept; only reason and cause reach the exception.
   */
  public RequestException(int errorCode, String reason, Throwable cause) {
    super(reason, cause);
  }
}
