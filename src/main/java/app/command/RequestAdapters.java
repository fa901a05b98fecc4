/*
 * Turns a Request into an RxJava Maybe or Single. Subscribing installs a callback as the request's
 * listener and sends the request, so nothing is sent before subscription and each new subscription
 * sends again. The callback runs every response through a ResponseParser: NoResult leaves the
 * response unhandled, a ValueResult ends the stream, and any other result fails the request with a
 * ResponseException. Request failures become stream errors unless the subscriber has already
 * disposed.
 */
package app.command;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;

public abstract class RequestAdapters {
    public static final Maybe toObservable(final Request request, final ResponseParser responseParser) {
        return Maybe.create(emitter -> toObservable$lambda$0(request, responseParser, emitter));
    }

    public static final void toObservable$lambda$0(Request request, ResponseParser responseParser, MaybeEmitter emitter) {
        request.setListener(new ObservableCallback(emitter, responseParser, request)).send();
    }

    public static final Single toSingle(final Request request, final ResponseParser responseParser) {
        return Single.create(emitter -> toSingle$lambda$1(request, responseParser, emitter));
    }

    public static final void toSingle$lambda$1(Request request, ResponseParser responseParser, SingleEmitter emitter) {
        request.setListener(new SingleCallback(emitter, responseParser, request)).send();
    }

    /**
     * Maybe adapter: a null parsed value completes the Maybe empty instead of emitting a value.
     */
    public static final class ObservableCallback extends Request.DefaultCallback {
        public final MaybeEmitter emitter;
        public final ResponseParser mapper;
        public final Request request;

        public ObservableCallback(MaybeEmitter emitter, ResponseParser responseParser, Request request) {
            this.emitter = emitter;
            this.mapper = responseParser;
            this.request = request;
        }

        @Override
        public void onRequestFailed(RequestException error) {
            super.onRequestFailed(error);
            if (!this.emitter.isDisposed()) {
                this.emitter.onError(error);
            }
        }

        @Override
        public boolean onResponse(String responseCommand, String[] args) {
            ParseResult parse = this.mapper.parse(responseCommand, args);
            if (parse instanceof ParseResult.NoResult) {
                return false;
            }
            if (parse instanceof ParseResult.ValueResult) {
                if (!this.emitter.isDisposed()) {
                    ParseResult.ValueResult valueResult = (ParseResult.ValueResult) parse;
                    if (valueResult.getValue() == null) {
                        this.emitter.onComplete();
                    } else {
                        this.emitter.onSuccess(valueResult.getValue());
                    }
                }
                return true;
            } else {
                // Any result that is neither NoResult nor ValueResult is cast to CommandResult and
                // reported as an unexpected response to this command.
                onRequestFailed(new ResponseException("Encountered an unknown response " + ((ParseResult.CommandResult) parse).getCommand() + " to " + this.request.getCommand().name));
                return true;
            }
        }
    }

    /**
     * Single adapter: same flow as ObservableCallback, except that a Single must emit a value.
     */
    public static final class SingleCallback extends Request.DefaultCallback {
        public final SingleEmitter emitter;
        public final ResponseParser mapper;
        public final Request request;

        public SingleCallback(SingleEmitter emitter, ResponseParser responseParser, Request request) {
            this.emitter = emitter;
            this.mapper = responseParser;
            this.request = request;
        }

        @Override
        public void onRequestFailed(RequestException error) {
            super.onRequestFailed(error);
            if (!this.emitter.isDisposed()) {
                this.emitter.onError(error);
            }
        }

        @Override
        public boolean onResponse(String responseCommand, String[] args) {
            ParseResult parse = this.mapper.parse(responseCommand, args);
            if (parse instanceof ParseResult.NoResult) {
                return false;
            }
            if (parse instanceof ParseResult.ValueResult) {
                if (!this.emitter.isDisposed()) {
                    SingleEmitter singleEmitter = this.emitter;
                    Object value = ((ParseResult.ValueResult) parse).getValue();
                    // A null value throws IllegalArgumentException out of onResponse instead of
                    // signalling the emitter.
                    if (value == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    singleEmitter.onSuccess(value);
                }
                return true;
            } else {
                onRequestFailed(new ResponseException("Encountered an unknown response " + ((ParseResult.CommandResult) parse).getCommand() + " to " + this.request.getCommand().name));
                return true;
            }
        }
    }
}
