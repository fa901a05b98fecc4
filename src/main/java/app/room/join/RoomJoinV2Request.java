/*
 * Prepares a CRJ2 join command for a room path and join origin, through a CommandBuilder that
 * names the expected CRJ2R reply and a path matcher. It decodes that reply into one of four
 * abstract callbacks: code "0" yields onJoined, code "2" yields onNotice, and any other code
 * yields onError. Transport failures reach onRequestFailed after the default handling. The request
 * times out after 20 seconds and is only sent when cancel() is called. Every callback receives the
 * path this request was built with, not a path read from the reply.
 */
package app.room.join;

import android.net.Uri;

import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.db.ViewUtils;
import app.share.ShareLinkData;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class RoomJoinV2Request {
    private final Request request;

    public RoomJoinV2Request(final CommandRegistry requestHandler, final RoomPath truncatedRoomPath, final RoomListingSet roomJoinOrigin) {
        super();
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
        Intrinsics.checkNotNullParameter(roomJoinOrigin, "roomJoinOrigin");
        // The path and origin are appended as string arguments after the command has been built
        // from the builder.
        final Request request = requestHandler.createRequestFor(new CommandRegistry.CommandBuilder().setName("CRJ2").addResponse("CRJ2R")
                .setMatcher((command, arguments) -> matchesResponse(truncatedRoomPath, command, arguments))
                .build()).addStringArg(truncatedRoomPath.toString()).addStringArg(roomJoinOrigin.toString())
                .setListener(new Request.DefaultCallback() {
            @Override
            public void onRequestFailed(final RequestException exception) {
                Intrinsics.checkNotNullParameter(exception, "error");
                super.onRequestFailed(exception);
                RoomJoinV2Request.this.onRequestFailed();
            }

            @Override
            public boolean onResponse(final String responseCommand, final String[] arg) {
                Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                // Replies with another command name return false, so this listener does not claim
                // them.
                if (!Intrinsics.areEqual("CRJ2R", responseCommand)) {
                    return false;
                }
                if (arg == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                final String successCode = arg[0];
                // On success the room id is read from index 2 of the reply, while the path passed
                // on is the one this request was built with. The reply needs at least 13 entries.
                if (Intrinsics.areEqual("0", successCode)) {
                    final String roomIdText = arg[2];
                    final VersionedRoomId roomId = new VersionedRoomId(roomIdText);
                    // Flags are true only for the exact string "1".
                    final boolean showProfileStarOnline = Intrinsics.areEqual(arg[3], "1");
                    final boolean showProfileStarOffline = Intrinsics.areEqual(arg[4], "1");
                    final boolean largeProfilePic = Intrinsics.areEqual(arg[5], "1");
                    final boolean showProfileIfOffline = Intrinsics.areEqual(arg[6], "1");
                    final boolean isMuted = Intrinsics.areEqual(arg[7], "1");
                    final String imageFileSharePath = arg[8];
                    final String description = arg[9];
                    // When the trimmed share path fails ViewUtils.hasLength, the link gets a null
                    // Uri but keeps the description.
                    final ShareLinkData shareRoomInformation = ViewUtils.hasLength(StringsKt.trim((CharSequence)imageFileSharePath).toString()) ? new ShareLinkData(Uri.parse(StringsKt.trim((CharSequence)imageFileSharePath).toString()), description) : new ShareLinkData(null, description);
                    // Non-numeric tip amounts throw NumberFormatException.
                    final double defaultTipAmount = Double.parseDouble(arg[10]);
                    final double maxTipAmount = Double.parseDouble(arg[11]);
                    final TipInformation tipInformation = new TipInformation(defaultTipAmount, maxTipAmount);
                    final boolean joinOnReconnect = Intrinsics.areEqual("1", arg[12]);
                    RoomJoinV2Request.this.onJoined(truncatedRoomPath, roomId, showProfileStarOnline, showProfileStarOffline, largeProfilePic, showProfileIfOffline, isMuted, shareRoomInformation, tipInformation, joinOnReconnect);
                }
                else if (Intrinsics.areEqual("2", successCode)) {
                    // A notice needs only its context at index 1, but the matcher has already
                    // required an entry at index 2.
                    final String noticeContext = arg[1];
                    RoomJoinV2Request.this.onNotice(truncatedRoomPath, noticeContext);
                }
                else {
                    // The error id at index 1 must parse as an int. For example,
                    // ["3","12",path,"Title","Text"] gives id 12, title "Title" and message
                    // "Text". Four entries give only a message, and other lengths give neither.
                    final int  nLengthArgs = Integer.parseInt(arg[1]);
                    final String errorTitle;
                    final String errorMessage;
                    if (arg.length == 4) {
                        errorTitle = null;
                        errorMessage = arg[3];
                    }
                    else if (arg.length == 5) {
                        errorTitle = arg[3];
                        errorMessage = arg[4];
                    }
                    else {
                        errorTitle = null;
                        errorMessage = null;
                    }
                    RoomJoinV2Request.this.onError(truncatedRoomPath, nLengthArgs, errorTitle, errorMessage);
                }
                return true;
            }
        }).setTimeoutMillis(20000L);
        Intrinsics.checkNotNullExpressionValue(request, "setTimeout(...)");
        this.request = request;
    }

    // Success responses carry the room path at index 1, all others at index 2.
    private static boolean matchesResponse(final RoomPath truncatedRoomPath, final String command, final String[] arguments) {
        Intrinsics.checkNotNullParameter(command, "<unused var>");
        if (arguments == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // For example, for path text P, ["0",P,...] matches through index 1 and ["1","4",P,...]
        // matches through index 2. Null arguments throw instead of returning false.
        if (Intrinsics.areEqual("0", arguments[0])) {
            return Intrinsics.areEqual(truncatedRoomPath.toString(), arguments[1]);
        }
        return Intrinsics.areEqual(truncatedRoomPath.toString(), arguments[2]);
    }

    /**
     * Sends the request prepared in the constructor.
     */
    public final void cancel() {
        this.request.send();
    }

    public abstract void onNotice(final RoomPath p0, final String p1);

    public abstract void onJoined(final RoomPath p0, final VersionedRoomId p1, final boolean p2, final boolean p3, final boolean p4, final boolean p5, final boolean p6, final ShareLinkData p7, final TipInformation p8, final boolean p9);

    public abstract void onError(final RoomPath p0, final int p1, final String p2, final String p3);

    public abstract void onRequestFailed();
}
