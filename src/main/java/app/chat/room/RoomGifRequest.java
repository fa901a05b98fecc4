/*
 * Wraps one prefixed "CRGIF" command for a room and a gif source, and turns its reply into one of
 * the abstract callbacks that a subclass implements. The constructor builds the request and its
 * tag and then installs a listener; send() must be called afterwards to dispatch it. The reply's
 * first parameter is checked against the tag, and its second selects onAccepted, onRejected or
 * onSkipped, each handed to ThreadUtils.runOffMainThread. An accepted reply also sends a follow-up
 * "CRGIFRR" report, and request failures map to onDisplayed or onReportDone.
 */
package app.chat.room;

import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.db.ThreadUtils;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

public abstract class RoomGifRequest {
    private final CommandRegistry requestHandler;
    private final Request request;
    private final VersionedRoomId roomId;

    public RoomGifRequest(CommandRegistry requestHandler, VersionedRoomId roomId, int responseTier, String gifSourceId, String optionalArg) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        Intrinsics.checkNotNullParameter(gifSourceId, "gifSourceId");
        this.requestHandler = requestHandler;
        this.roomId = roomId;

        CommandRegistry registry = requestHandler;
        Request createRequest = registry.createRequest()
                .setCommandName("CRGIF")
                .addArg("CRGIFR")
                .setPrefixed(true);
        Intrinsics.checkNotNullExpressionValue(createRequest, "setSupportsTagging(...)");
        this.request = createRequest;

        // The tag is read once here and captured by the listener, and every reply must echo it as
        // its first parameter. After the tag come the room id, the tier and the gif source id,
        // then the optional extra only when it is non-null.
        String requestTag = this.request.requirePrefix();
        Intrinsics.checkNotNullExpressionValue(requestTag, "requireRequestTagUnsafe(...)");
        this.request.addStringArg(requestTag)
                .addStringArg(roomId.toString())
                .addStringArg(String.valueOf(responseTier))
                .addStringArg(gifSourceId);

        if (optionalArg != null) {
            this.request.addStringArg(optionalArg);
        }

        this.request.setListener(new Request.DefaultCallback() {
            @Override
            public boolean onResponse(String responseCommand, String[] params) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                // A null parameter array throws from the listener instead of reaching any
                // callback.
                if (params != null) {
                    // A tag mismatch posts onRejected with a null reason and returns without
                    // reading the status below.
                    if (!Intrinsics.areEqual(params[0], requestTag)) {
                        RoomGifRequest req = RoomGifRequest.this;
                        // Each posted task reads the response prefix when it runs, not when the
                        // reply arrives, and a null prefix throws inside that task rather than
                        // here.
                        ThreadUtils.runOffMainThread(() -> {
                            String prefix = req.request.getResponsePrefix();
                            if (prefix == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            } else {
                                req.onRejected(prefix, req.roomId, requestTag, null);
                            }
                        });
                        return true;
                    }
                    // The second parameter is the status. Only "0", "2" and "3" lead to a
                    // callback; any other value is consumed with true and no callback.
                    String errorMessage = params[1];
                    if (Intrinsics.areEqual("0", errorMessage)) {
                        // An accepted reply must carry at least three parameters; the third is the
                        // result passed both to onAccepted and to the report.
                        String gifInfo = params[2];
                        RoomGifRequest req = RoomGifRequest.this;
                        ThreadUtils.runOffMainThread(() -> {
                            String prefix = req.request.getResponsePrefix();
                            if (prefix == null) {
                                throw new IllegalArgumentException("Required value was null.");
                            } else {
                                req.onAccepted(prefix, req.roomId, requestTag, gifInfo);
                            }
                        });
                        // Runs on the listener's thread right away, so the report goes out without
                        // waiting for the posted onAccepted to run.
                        RoomGifRequest.relaySend(RoomGifRequest.this, requestTag, gifInfo);
                        return true;
                    } else {
                        if (Intrinsics.areEqual("2", errorMessage)) {
                            // The reason comes from a fourth parameter unless it is absent or
                            // StringsKt.P holds for it; otherwise it is null.
                            String reason = (params.length > 3 && !StringsKt.isBlank(params[3])) ? params[3] : null;
                            RoomGifRequest req = RoomGifRequest.this;
                            ThreadUtils.runOffMainThread(() -> {
                                String prefix = req.request.getResponsePrefix();
                                if (prefix == null) {
                                    throw new IllegalArgumentException("Required value was null.");
                                } else {
                                    req.onRejected(prefix, req.roomId, requestTag, reason);
                                }
                            });
                            return true;
                        } else if (Intrinsics.areEqual("3", errorMessage)) {
                            RoomGifRequest req = RoomGifRequest.this;
                            ThreadUtils.runOffMainThread(() -> {
                                String prefix = req.request.getResponsePrefix();
                                if (prefix == null) {
                                    throw new IllegalArgumentException("Required value was null.");
                                } else {
                                    req.onSkipped(prefix, req.roomId);
                                }
                            });
                        }
                        return true;
                    }
                } else {
                    throw new IllegalArgumentException("Required value was null.");
                }
            }

            @Override
            public void onRequestFailed(RequestException error) {
                Intrinsics.checkNotNullParameter(error, "error");
                RoomGifRequest req = RoomGifRequest.this;
                // A failure of the main request surfaces only as onDisplayed, which carries no
                // error, before the default failure handling runs.
                ThreadUtils.runOffMainThread(() -> req.onDisplayed());
                super.onRequestFailed(error);
            }
        });
    }

    /**
     * Static entry point the listener uses to reach the private sendReport on the given owner.
     */
    public static final void relaySend(RoomGifRequest owner, String tag, String gifInfo) {
        owner.sendReport(tag, gifInfo);
    }

    /**
     * Sends a second command, not marked prefixed, whose arguments are the original tag and the
     * accepted result; the listener here reacts only to its failure, through onReportDone.
     */
    private final void sendReport(String requestTag, String value) {
        CommandRegistry registry = this.requestHandler;
        Request createRequest = registry.createRequest();
        createRequest.setCommandName("CRGIFRR")
                .addStringArg(requestTag)
                .addStringArg(value)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException error) {
                        Intrinsics.checkNotNullParameter(error, "error");
                        RoomGifRequest req = RoomGifRequest.this;
                        ThreadUtils.runOffMainThread(() -> req.onReportDone());
                        super.onRequestFailed(error);
                    }
                })
                .send();
    }

    public final String getTag() {
        // Returns the same value that every callback receives as its first argument, and throws
        // while it is null.
        String prefix = this.request.getResponsePrefix();
        if (prefix == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return prefix;
    }

    public final void send() {
        this.request.send();
    }

    public abstract void onDisplayed();

    public abstract void onReportDone();

    public abstract void onAccepted(String tag, VersionedRoomId roomId, String responseTag, String result);

    public abstract void onRejected(String tag, VersionedRoomId roomId, String responseTag, String reason);

    public abstract void onSkipped(String tag, VersionedRoomId roomId);
}
