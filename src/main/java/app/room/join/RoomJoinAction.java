/*
 * Abstract join action that, once the base class allows a join, sends a room-join request and
 * turns its outcome into calls on the base class. The request is an anonymous RoomJoinRequest
 * whose callbacks close over this action. A failed request cancels the join. A success becomes a
 * JoinSuccessPayload passed to setJoined with the room id. An error reply becomes a FailurePayload
 * passed to notifyError. Both payloads carry the path this action was built with.
 */
package app.room.join;

import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.share.ShareLinkData;

import kotlin.jvm.internal.Intrinsics;

public abstract class RoomJoinAction
        extends RoomJoinBase {

    private final CommandRegistry requestHandler;
    private final RoomPath truncatedRoomPath;
    private final RoomListingSet roomJoinOrigin;

    public RoomJoinAction(CommandRegistry requestHandler, RoomPath truncatedRoomPath, RoomListingSet roomJoinOrigin) {
        super();
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
        Intrinsics.checkNotNullParameter(roomJoinOrigin, "roomJoinOrigin");
        this.requestHandler = requestHandler;
        this.truncatedRoomPath = truncatedRoomPath;
        this.roomJoinOrigin = roomJoinOrigin;
    }

    /**
     * Static accessor that lets the anonymous request subclass read this action's private path.
     */
    public static final RoomPath getTruncatedRoomPath(RoomJoinAction action) {
        return action.truncatedRoomPath;
    }

    @Override
    public boolean join() {
        // Nothing is sent when the base class refuses the join; the method then returns false.
        if (super.join()) {
            final CommandRegistry requestHandler = this.requestHandler;
            final RoomPath truncatedRoomPath = this.truncatedRoomPath;
            final RoomListingSet roomJoinOrigin = this.roomJoinOrigin;
            // Building the request only prepares it. The cancel() call at the end of this
            // expression is what sends it, because that method calls send on the underlying
            // request.
            new RoomJoinRequest(requestHandler, truncatedRoomPath, roomJoinOrigin) {
                @Override
                public void onRequestFailed() {
                    RoomJoinAction.this.cancelJoin();
                }

                @Override
                public void onJoined(final RoomPath fullRoomPath, final VersionedRoomId roomId, final boolean showOnlineProfileStars, final boolean showOfflineProfileStars, final boolean showBiggerProfilePics, final boolean showOfflineProfiles, final boolean muted, final ShareLinkData shareRoomInformation, final TipInformation tipInformation, final boolean joinOnConnect) {
                    Intrinsics.checkNotNullParameter(fullRoomPath, "fullRoomPath");
                    Intrinsics.checkNotNullParameter(roomId, "roomId");
                    Intrinsics.checkNotNullParameter(shareRoomInformation, "shareRoomInformation");
                    Intrinsics.checkNotNullParameter(tipInformation, "tipInformation");
                    final RoomJoinAction action = RoomJoinAction.this;
                    // The payload uses this action's stored path, the same object it handed to the
                    // request as fullRoomPath.
                    action.setJoined(roomId, new JoinSuccessPayload(RoomJoinAction.getTruncatedRoomPath(action), roomId, showOnlineProfileStars, showOfflineProfileStars, showBiggerProfilePics, showOfflineProfiles, muted, shareRoomInformation, tipInformation, joinOnConnect));
                }

                @Override
                public void onError(final RoomPath fullRoomPath, final int nLengthArgs, final String errorTitle, final String errorMessage) {
                    Intrinsics.checkNotNullParameter(fullRoomPath, "fullRoomPath");
                    final RoomJoinAction action = RoomJoinAction.this;
                    action.notifyError(new FailurePayload(RoomJoinAction.getTruncatedRoomPath(action), nLengthArgs, errorTitle, errorMessage));
                }
            }.cancel();
            return true;
        }
        return false;
    }
}
