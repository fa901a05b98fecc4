/*
 * RxJava success callback for the verification request. It either opens the returned verification
 * URI in a web view or queues the server's title and message as an alert.
 */
package im.twogo.godroid.vip.verification;

import app.contacts.InfoMessageQueue;

import android.net.Uri;

import verification.VerificationResult;

import kotlin.jvm.internal.Intrinsics;

import im.twogo.godroid.activities.WebViewActivity;

import io.reactivex.rxjava3.functions.Consumer;

import app.db.AlertAction;
import app.db.ViewUtils;

public final class VerificationResultConsumer implements Consumer {
    public final VipMobileNumberVerificationActivity activity;

    public VerificationResultConsumer(VipMobileNumberVerificationActivity activity) {
        this.activity = activity;
    }

    /**
     * Result code "0" means success and must carry a URI, or this throws. Any other code,
     * including null, shows an alert only when the message has text. For example, code "2" with an
     * empty message shows nothing.
     */
    public final void handleResult(VerificationResult verificationResult) {
        if (Intrinsics.areEqual(verificationResult.getResultCode(), "0")) {
            Uri uri = verificationResult.getVerificationUri();
            if (uri == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            WebViewActivity.startActivity(this.activity, uri.toString());
            return;
        }
        if (ViewUtils.hasText(verificationResult.getMessage())) {
            InfoMessageQueue infoMessageQueue = InfoMessageQueue.getInstance();
            String title = verificationResult.getTitle();
            String message = verificationResult.getMessage();
            // Already guaranteed by the hasText check above, but the explicit check narrows the
            // value to non-null for AlertAction.
            if (message == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            infoMessageQueue.enqueue(new AlertAction(title, message));
        }
    }

    @Override
    public void accept(Object o) {
        handleResult((VerificationResult) o);
    }
}
