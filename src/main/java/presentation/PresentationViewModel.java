package presentation;

import androidx.lifecycle.ViewModel;

import app.command.CommandQueue;
import app.command.ParseResult;
import app.command.Request;
import app.command.RequestAdapters;
import app.command.ResponseParser;
import app.db.ViewUtils;

import io.reactivex.rxjava3.core.Single;

/**
 * Loads the VIP presentation for a context (VIPCP). The reply (VIPCPR) gives the title, message,
 * positive and negative texts, action type and product id, in that order.
 */
public final class PresentationViewModel extends ViewModel {

    public Single<Presentation> loadPresentation(String context) {
        // Not prefixed: a reply is found under its name (VIPCPR), and any such reply answers this.
        Request request = CommandQueue.getInstance().defaultHandler.createRequest().setCommandName("VIPCP")
                .setArgs("VIPCPR").setMatcher((command, values) -> true).addStringArg(context);
        return RequestAdapters.toSingle(request, new ResponseParser() {
            @Override
            public ParseResult parse(String responseCommand, String[] values) {
                if (values == null || values.length < 5) {
                    throw new IllegalArgumentException("Incomplete presentation.");
                }
                return ParseResult.factory.ofValue(new Presentation(values[0], values[1], values[2], values[3],
                        values[4].trim(), values.length > 5 ? ViewUtils.nullIfBlank(values[5]) : null));
            }
        });
    }
}
