package billing.connection;

/**
 * A failure reported by the Play billing client, carrying its response code (see
 * {@link BillingResponses}) and a message.
 */
public final class BillingError extends Exception {
    private final int responseCode;

    public BillingError(int responseCode, String message) {
        super(message);
        this.responseCode = responseCode;
    }

    public final int getResponseCode() {
        return responseCode;
    }
}
