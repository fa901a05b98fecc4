/*
 * Runs account deletion as a two-step exchange on the same daa command. The constructor sends step
 * "0" with the reason's value, plus the description only for a non-blank OTHER; a reply whose
 * first field is "0" carries a token in its second field, which sendToken sends back as step "1".
 * A reply starting with "1" calls onAccountDeleted; a request failure or any other reply calls
 * onAccountDeletionFailed, both implemented by subclasses.
 */
package im.twogo.godroid.activities.account.delete;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import kotlin.text.StringsKt;

public abstract class DeleteAccountRequest {

    private final CommandRegistry requestHandler;

    public abstract void onAccountDeleted();

    public abstract void onAccountDeletionFailed();

    /**
     * Creating the object sends the first request at once; requestHandler is kept only for the
     * follow-up in sendToken. Example: OTHER with "too slow" sends "0", "7", "too slow", while
     * TEMPORARY with any text sends just "0", "0".
     */
    public DeleteAccountRequest(final CommandRegistry requestHandler,
            final DeleteAccountActivity.DeleteReason reason,
            final String optionalDescription) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(reason, "reason");

        this.requestHandler = requestHandler;
        final Request request = requestHandler.createRequestFor(CommandRegistry.daaCommand);
        Intrinsics.checkNotNullExpressionValue(request, "getNewRequest(...)");
        request.addStringArg("0").addStringArg(String.valueOf(reason.getValue()));
        if (reason == DeleteAccountActivity.DeleteReason.OTHER &&
        		optionalDescription != null &&
        		!StringsKt.isBlank(optionalDescription)) {
            request.addStringArg(optionalDescription);
        }
        request.setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(final RequestException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                super.onRequestFailed(error);
                onAccountDeletionFailed();
            }

            @Override
            public boolean onResponse(final String responseCommand, final String[] data) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                if (data == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                // Success needs both a "0" status and a token; a one-element reply or any other
                // status counts as failure.
                if (data.length >= 2 && Intrinsics.areEqual(data[0], "0")) {
                    final String token = data[1];
                    sendToken(token);
                } else {
                    onAccountDeletionFailed();
                }
                return true;
            }
        }).send();
    }

    /**
     * Second step: sends back the token from the first reply; only a reply whose first field is
     * "1" counts as success.
     */
    private final void sendToken(final String token) {
        final Request request = requestHandler.createRequestFor(CommandRegistry.daaCommand);
        Intrinsics.checkNotNullExpressionValue(request, "getNewRequest(...)");
        request.addStringArg("1").addStringArg(token);
        request.setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(final RequestException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                super.onRequestFailed(error);
                onAccountDeletionFailed();
            }

            @Override
            public boolean onResponse(final String responseCommand, final String[] data) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                if (data == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                if (data.length > 0 && Intrinsics.areEqual(data[0], "1")) {
                    onAccountDeleted();
                } else {
                    onAccountDeletionFailed();
                }
                return true;
            }
        }).send();
    }
}
