/*
 * Abstract join action that, once the base class allows a join, sends a RoomJoinV2Request and maps
 * each outcome onto the base class. A failed request cancels the join. A success wraps the reply's
 * values in a JoinSuccessPayload for setJoined, and an error reply becomes a FailurePayload for
 * notifyError. A notice passes its context text to notifyFailure. The payloads take the path that
 * the request's callback reports back, which is the path this action supplied.
 */
package app.room.join;

import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.share.ShareLinkData;

import kotlin.jvm.internal.Intrinsics;

public abstract class RoomJoinV2Action
        extends RoomJoinBase {

    private final CommandRegistry requestHandler;
    private final RoomPath truncatedRoomPath;
    private final RoomListingSet roomJoinOrigin;

    public RoomJoinV2Action(CommandRegistry requestHandler, RoomPath truncatedRoomPath, RoomListingSet roomJoinOrigin) {
        super();
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
        Intrinsics.checkNotNullParameter(roomJoinOrigin, "roomJoinOrigin");
        this.requestHandler = requestHandler;
        this.truncatedRoomPath = truncatedRoomPath;
        this.roomJoinOrigin = roomJoinOrigin;
    }

    @Override
    public boolean join() {
        // When the base class refuses, no request is built and false is returned.
        if (super.join()) {
            final CommandRegistry requestHandler = this.requestHandler;
            final RoomPath truncatedRoomPath = this.truncatedRoomPath;
            final RoomListingSet roomJoinOrigin = this.roomJoinOrigin;
            // The request is prepared by its constructor and sent by the trailing cancel() call,
            // which calls send on it.
            new RoomJoinV2Request(requestHandler, truncatedRoomPath, roomJoinOrigin) {
                @Override
                public void onRequestFailed() {
                    RoomJoinV2Action.this.cancelJoin();
                }

                @Override
                public void onJoined(final RoomPath truncatedRoomPath, final VersionedRoomId roomId, final boolean showOnlineProfileStars, final boolean showOfflineProfileStars, final boolean showBiggerProfilePics, final boolean showOfflineProfiles, final boolean muted, final ShareLinkData shareRoomInformation, final TipInformation tipInformation, final boolean joinOnConnect) {
                    Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
                    Intrinsics.checkNotNullParameter(roomId, "roomId");
                    Intrinsics.checkNotNullParameter(shareRoomInformation, "shareRoomInformation");
                    Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
                    // The room id appears twice: as the first setJoined argument and inside the
                    // payload.
                    RoomJoinV2Action.this.setJoined(roomId, new JoinSuccessPayload(truncatedRoomPath, roomId, showOnlineProfileStars, showOfflineProfileStars, showBiggerProfilePics, showOfflineProfiles, muted, shareRoomInformation, tipInformation, joinOnConnect));
                }

                @Override
                public void onError(final RoomPath truncatedRoomPath, final int nLengthArgs, final String errorTitle, final String errorMessage) {
                    Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
                    // The failure id comes straight from index 1 of the error reply; title and
                    // message may be null.
                    RoomJoinV2Action.this.notifyError(new FailurePayload(truncatedRoomPath, nLengthArgs, errorTitle, errorMessage));
                }

                @Override
                public void onNotice(final RoomPath truncatedRoomPath, final String context) {
                    Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
                    Intrinsics.checkNotNullParameter(context, "context");
                    // A notice reply is reported as a failure that carries only its context text,
                    // with no FailurePayload.
                    RoomJoinV2Action.this.notifyFailure(context);
                }
            }.cancel();
            return true;
        }
        return false;
    }
}
