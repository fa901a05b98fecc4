package app.room.invite;

import app.chat.room.ControlNick;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;

import io.reactivex.rxjava3.core.Single;

/**
 * Invites a room member to be friends, with an optional message: CCS room id, control nick,
 * message. The server hands the invitation to the member under the same code (as it does CRM2 and
 * CRREA) and answers CCSR "1" when it went out, or another code with an optional reason.
 */
public final class FriendInvitation {
    private FriendInvitation() {
    }

    /**
     * Succeeds with true once the server took the invitation; fails otherwise. The request goes out
     * when the result is subscribed.
     */
    public static Single send(CommandRegistry requestHandler, VersionedRoomId roomId, ControlNick member, String message) {
        return Single.create(emitter -> requestHandler.createRequestFor(new CommandRegistry.CommandBuilder()
                        .setName("CCS").addResponse("CCSR").setPrefixed(true).build())
                .addStringArg(roomId.toString()).addStringArg(member.toString()).addStringArg(message)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException exception) {
                        super.onRequestFailed(exception);
                        emitter.tryOnError(exception);
                    }

                    @Override
                    public boolean onResponse(String command, String[] args) {
                        if (args != null && "1".equals(args[0])) {
                            emitter.onSuccess(Boolean.TRUE);
                        } else {
                            String reason = args != null && args.length > 1 ? args[1] : null;
                            emitter.tryOnError(new IllegalStateException("Friend invitation refused: " + reason));
                        }
                        return true;
                    }
                }).send());
    }
}
