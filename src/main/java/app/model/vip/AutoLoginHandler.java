/*
 * Turns each account state into a profile value on ProfileRepository's shared subject. A state
 * that is not ready is ignored. A logged-out state publishes an empty Nullable. An offline state
 * publishes the stored profile, or an empty value when none is stored. An online state runs the
 * server request and gives its result to persistProfile through ProfileApplier.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.auth.AccountState;
import app.db.Nullable;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.functions.Consumer;

final class AutoLoginHandler<T> implements Consumer {
    public static final AutoLoginHandler INSTANCE = new AutoLoginHandler<>();
    @Override
    public void accept(Object accountState) {
        AccountState state = (AccountState) accountState;
        Intrinsics.checkNotNullParameter(state, "state");
        if (!state.isReady()) {
            return;
        }
        if (!state.isLoggedIn()) {
            // The push is made while holding the subject's lock, as at every other push in this
            // package, because a PublishSubject's onNext calls must not overlap across threads.
            synchronized (ProfileRepository.getProfileSubject$p()) {
                ProfileRepository.getProfileSubject$p().onNext(new Nullable(null));
            }
            return;
        }
        if (!state.isOnline()) {
            state.isReconnecting();
        }
        if (!state.isOnline()) {
            // Offline: fall back to the profile stored in the database.
            ProfileRepository.getProfileSource$p(ProfileRepository.INSTANCE)
                    .doOnComplete(() -> clearProfileSubject())
                    .doOnSuccess(ProfileLoadSubscriber.INSTANCE)
                    .subscribe();
            return;
        }
        state.isOnline();
        // The request first reruns the stored-profile load through loadCompletable. A failure
        // becomes an empty Nullable, which ProfileApplier skips, so the held profile stays as it
        // was.
        ProfileRepository.getRequestSingle$p(ProfileRepository.INSTANCE)
                .map(ProfileWrapper.INSTANCE)
                .onErrorReturnItem(new Nullable(null))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSuccess(ProfileApplier.INSTANCE)
                .subscribe();
    }

    private static final void clearProfileSubject() {
        synchronized (ProfileRepository.getProfileSubject$p()) {
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(null));
        }
    }
}
