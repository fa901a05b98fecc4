/*
 * Builds a CRJI2 command for one room path and join origin in its constructor, and decodes the
 * CRJI2R reply into one of three abstract callbacks. A matcher keeps only replies that name this
 * path at argument index 2. The request times out after 20 seconds, and transport failures reach
 * onRequestFailed after the default handling. Code "0" becomes onJoined, with values read from
 * fixed indexes; any other code becomes onError. Nothing is sent until cancel() is called.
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

public abstract class RoomJoinRequest {
    private final Request request;

        public RoomJoinRequest(final CommandRegistry requestHandler, final RoomPath fullRoomPath, final RoomListingSet roomJoinOrigin) {
            super();
            Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
            Intrinsics.checkNotNullParameter(fullRoomPath, "fullRoomPath");
            Intrinsics.checkNotNullParameter(roomJoinOrigin, "roomJoinOrigin");
            // The literal CRJI2R, the same name onResponse accepts, is added as an ordinary
            // argument, followed by the path and then the origin as string arguments.
            final Request request = requestHandler.createRequest().setCommandName("CRJI2").addArg("CRJI2R")
                    .setMatcher((command, arguments) -> matchesResponse(fullRoomPath, command, arguments))
                    .addStringArg(fullRoomPath.toString()).addStringArg(roomJoinOrigin.toString())
                    .setListener(new Request.DefaultCallback() {
                @Override
                public void onRequestFailed(final RequestException exception) {
                    Intrinsics.checkNotNullParameter(exception, "error");
                    super.onRequestFailed(exception);
                    RoomJoinRequest.this.onRequestFailed();
                }

                @Override
                public boolean onResponse(final String responseCommand, final String[] arg) {
                    Intrinsics.checkNotNullParameter(responseCommand, "responseCommand");
                    // Any other reply name returns false, so this listener does not claim that
                    // reply.
                    if (!Intrinsics.areEqual("CRJI2R", responseCommand)) {
                        return false;
                    }
                    if (arg == null) {
                        throw new IllegalArgumentException("Required value was null.");
                    }
                    // A success reply must carry at least 13 entries (indexes 0 through 12). A
                    // shorter one throws ArrayIndexOutOfBoundsException before any callback runs.
                    if (Intrinsics.areEqual("0", arg[0])) {
                        // Each flag is true only for exactly "1"; values such as "true" or " 1"
                        // read as false.
                        final boolean showProfileStarOnline = Intrinsics.areEqual(arg[3], "1");
                        final boolean showProfileStarOffline = Intrinsics.areEqual(arg[4], "1");
                        final boolean largeProfilePic = Intrinsics.areEqual(arg[5], "1");
                        final boolean showProfileIfOffline = Intrinsics.areEqual(arg[6], "1");
                        final boolean isMuted = Intrinsics.areEqual(arg[7], "1");
                        final String imageFileSharePath = arg[8];
                        final String description = arg[9];
                        // The share path is trimmed first. When the trimmed text passes
                        // ViewUtils.hasLength, it is parsed as a Uri; otherwise the link keeps
                        // only the description and has a null Uri.
                        final ShareLinkData shareRoomInformation = ViewUtils.hasLength(StringsKt.trim((CharSequence)imageFileSharePath).toString()) ? new ShareLinkData(Uri.parse(StringsKt.trim((CharSequence)imageFileSharePath).toString()), description) : new ShareLinkData(null, description);
                        // Tip amounts must parse as doubles; text such as "abc" throws
                        // NumberFormatException out of the listener.
                        final double defaultTipAmount = Double.parseDouble(arg[10]);
                        final double maxTipAmount = Double.parseDouble(arg[11]);
                        final TipInformation tipInformation = new TipInformation(defaultTipAmount, maxTipAmount);
                        final boolean joinOnReconnect = Intrinsics.areEqual("1", arg[12]);
                        // The room id is built from this request's own path text, not read from
                        // the reply.
                        RoomJoinRequest.this.onJoined(fullRoomPath, new VersionedRoomId(fullRoomPath.toString()), showProfileStarOnline, showProfileStarOffline, largeProfilePic, showProfileIfOffline, isMuted, shareRoomInformation, tipInformation, joinOnReconnect);
                    }
                    else {
                        // Any code other than "0" is an error, and its id at index 1 must parse as
                        // an int.
                        final int nLengthArgs = Integer.parseInt(arg[1]);
                        String errorTitle;
                        String errorMessage;
                        // Reply length decides where title and message sit. With four entries,
                        // e.g. ["1","7",path,"Full"], the title is null and the message is "Full".
                        // With five entries, index 3 is the title and index 4 the message. Any
                        // other length leaves both null.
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
                        RoomJoinRequest.this.onError(fullRoomPath, nLengthArgs, errorTitle, errorMessage);
                    }
                    return true;
                }
            }).setTimeoutMillis(20000L);
            Intrinsics.checkNotNullExpressionValue(request, "setTimeout(...)");
            this.request = request;
        }

        /**
         * The command name is ignored and the path is compared with index 2, so a reply with fewer
         * than three entries throws instead of being skipped.
         */
        private static boolean matchesResponse(final RoomPath fullRoomPath, final String command, final String[] arguments) {
            Intrinsics.checkNotNullParameter(command, "<unused var>");
            if (arguments == null) {
                throw new IllegalArgumentException("Required value was null.");
            }
            return Intrinsics.areEqual(fullRoomPath.toString(), arguments[2]);
        }

        public final void cancel() {
            this.request.send();
        }

        public abstract void onJoined(final RoomPath p0, final VersionedRoomId p1, final boolean p2, final boolean p3, final boolean p4, final boolean p5, final boolean p6, final ShareLinkData p7, final TipInformation p8, final boolean p9);

         public abstract void onError(final RoomPath p0, final int p1, final String p2, final String p3);

        public abstract void onRequestFailed();
    }
