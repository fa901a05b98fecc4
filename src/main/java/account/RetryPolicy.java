package account;

import java.util.concurrent.TimeUnit;

import app.auth.ConnectionManager;
import app.command.CommandRegistry;
import app.command.PrioritizedTask;
import app.command.Request;
import app.command.RequestException;
import app.model.vip.UserProfile;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

/**
 * Asks the server for the local user's own profile, and asks again after a pause when the
 * request fails (at most three times). The request is UPG; its reply (UPGR) carries the profile's
 * fields in the order {@link UserProfile.Factory#fromArguments} reads them.
 */
public final class RetryPolicy {
    /** The pause before a failed request is sent again, unless the caller gives another. */
    public static final long DEFAULT_RETRY_DELAY_MS = 5000L;

    static final CommandRegistry.Command PROFILE_COMMAND = new CommandRegistry.Command("UPG", "UPGR",
            ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);

    private RetryPolicy() {
    }

    /** The own profile, requested with the default pause between attempts. */
    public static Single<UserProfile> request(CommandRegistry requestHandler) {
        return request(requestHandler, DEFAULT_RETRY_DELAY_MS);
    }

    /** The own profile; a failed request is sent again after retryDelayMs (0 for the default). */
    public static Single<UserProfile> request(CommandRegistry requestHandler, long retryDelayMs) {
        long delay = retryDelayMs > 0 ? retryDelayMs : DEFAULT_RETRY_DELAY_MS;
        return Single.<UserProfile>create(emitter -> requestHandler.createRequestFor(PROFILE_COMMAND)
                        .setListener(new Request.DefaultCallback() {
                            @Override
                            public void onRequestFailed(RequestException error) {
                                super.onRequestFailed(error);
                                emitter.tryOnError(error);
                            }

                            @Override
                            public boolean onResponse(String responseCommand, String[] data) {
                                try {
                                    emitter.onSuccess(UserProfile.Companion.fromArguments(data));
                                } catch (RuntimeException e) {
                                    emitter.tryOnError(e);
                                }
                                return true;
                            }
                        }).send())
                .retryWhen(errors -> errors.zipWith(Flowable.range(1, 3), (error, attempt) -> attempt < 3
                                ? Flowable.timer(delay, TimeUnit.MILLISECONDS)
                                : Flowable.<Long>error(error))
                        .flatMap(next -> next));
    }
}
