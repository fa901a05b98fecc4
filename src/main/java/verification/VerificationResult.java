package verification;

import android.net.Uri;

/**
 * The server's answer to a VIP mobile number verification request: a result code ("0" for
 * success), the page the user verifies on, and the title and message shown on failure.
 */
public final class VerificationResult {
    private final String resultCode;
    private final Uri verificationUri;
    private final String title;
    private final String message;

    public VerificationResult(String resultCode, Uri verificationUri, String title, String message) {
        this.resultCode = resultCode;
        this.verificationUri = verificationUri;
        this.title = title;
        this.message = message;
    }

    public String getResultCode() {
        return resultCode;
    }

    public Uri getVerificationUri() {
        return verificationUri;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
