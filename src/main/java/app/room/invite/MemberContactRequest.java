package app.room.invite;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;

import io.reactivex.rxjava3.core.Single;

/**
 * Adds a room member as a contact: the member is sent a friend invitation without a message, as
 * FriendInvitation sends it.
 */
public final class MemberContactRequest {
    private final CommandRegistry requestHandler;
    private final VersionedRoomId roomId;
    private final ControlNick member;

    private MemberContactRequest(CommandRegistry requestHandler, VersionedRoomId roomId, ControlNick member) {
        this.requestHandler = requestHandler;
        this.roomId = roomId;
        this.member = member;
    }

    /**
     * The server knows the member by the control nick; nick is only the name the caller shows.
     */
    public static MemberContactRequest create(CommandRegistry requestHandler, VersionedRoomId roomId, ControlNick member, DisplayNick nick) {
        return new MemberContactRequest(requestHandler, roomId, member);
    }

    /**
     * Succeeds once the server took the request.
     */
    public Single asSingle() {
        return FriendInvitation.send(requestHandler, roomId, member, "");
    }
}
