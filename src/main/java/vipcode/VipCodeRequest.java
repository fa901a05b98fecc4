package vipcode;

import android.net.Uri;

import app.command.CommandRegistry;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;
import app.db.ViewUtils;

import io.reactivex.rxjava3.core.Single;

import verification.VerificationResult;

/**
 * Asks the server to verify a mobile number for VIP (VIPC). The reply (VIPCR) gives a result code,
 * the verification page, and a title and message for a failure.
 */
public final class VipCodeRequest {

    private VipCodeRequest() {
    }

    public static Single send(CommandRegistry requestHandler, String mobileNumber) {
        // Not prefixed: a reply is found under its name (VIPCR), and any such reply answers this.
        Request request = requestHandler.createRequest().setCommandName("VIPC").setArgs("VIPCR").setMatcher((command, values) -> true)
                .addStringArg(mobileNumber);
        return RequestAdapters.toSingle(request, new ResponseParser() {
            @Override
            public ParseResult parse(String responseCommand, String[] values) {
                if (values == null || values.length < 1) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                String uri = values.length > 1 ? ViewUtils.nullIfBlank(values[1]) : null;
                return ParseResult.factory.ofValue(new VerificationResult(values[0].trim(),
                        uri == null ? null : Uri.parse(uri),
                        values.length > 2 ? ViewUtils.nullIfBlank(values[2]) : null,
                        values.length > 3 ? ViewUtils.nullIfBlank(values[3]) : null));
            }
        });
    }
}
