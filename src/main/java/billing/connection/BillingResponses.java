package billing.connection;

/**
 * Names of the Play billing client's response codes, for logs and error messages.
 */
public final class BillingResponses {

    private BillingResponses() {
    }

    /**
     * The name of a response code, e.g. 7 gives "ITEM_ALREADY_OWNED"; an unknown code gives
     * "UNKNOWN_" followed by the code.
     */
    public static String getResponseName(int responseCode) {
        switch (responseCode) {
            case -3: return "SERVICE_TIMEOUT";
            case -2: return "FEATURE_NOT_SUPPORTED";
            case -1: return "SERVICE_DISCONNECTED";
            case 0: return "OK";
            case 1: return "USER_CANCELED";
            case 2: return "SERVICE_UNAVAILABLE";
            case 3: return "BILLING_UNAVAILABLE";
            case 4: return "ITEM_UNAVAILABLE";
            case 5: return "DEVELOPER_ERROR";
            case 6: return "ERROR";
            case 7: return "ITEM_ALREADY_OWNED";
            case 8: return "ITEM_NOT_OWNED";
            case 12: return "NETWORK_ERROR";
            default: return "UNKNOWN_" + responseCode;
        }
    }
}
