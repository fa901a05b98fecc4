package app.invitations;

import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.db.Jid;

import io.reactivex.rxjava3.core.Single;

/**
 * Loads the profile of someone who sent a friend request: "PG jid", answered by the PG whose first
 * field is that jid.
 */
public final class FriendRequestProfileLoader {

    private FriendRequestProfileLoader() {
    }

    public static Single<ProfileDetails> load(CommandRegistry requestHandler, Jid inviter) {
        return Single.create(emitter -> CommandQueue.getInstance().createRequest(requestHandler)
                .setCommandName("PG")
                .addArg("PG")
                .setRequiredState(ConnectionManager.LoginState.LOGGED_IN)
                .setMatcher((command, args) -> args != null && args.length > 0 && inviter.equals(Jid.parseOrNull(args[0])))
                .setPrefixed(false)
                .setListener(new Request.DefaultCallback() {
                    @Override
                    public void onRequestFailed(RequestException error) {
                        super.onRequestFailed(error);
                        emitter.tryOnError(error);
                    }

                    @Override
                    public boolean onResponse(String responseCommand, String[] args) {
                        if (args == null || args.length < 15) {
                            emitter.tryOnError(new Throwable("PG answer with too few fields!"));
                        } else {
                            emitter.onSuccess(ProfileDetails.fromArguments(args));
                        }
                        return true;
                    }
                })
                .addStringArg(inviter.getValue())
                .send());
    }
}
