/*
 * Serves as loadProfile's success callback. It publishes the stored profile under the subject's
 * lock and then completes loadCompletable's emitter, which lets refreshAccount or a pending
 * request go ahead.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.core.CompletableEmitter;

import io.reactivex.rxjava3.functions.Consumer;

final class ProfileSaveSubscriber<T> implements Consumer {
    final CompletableEmitter emitter;
    public ProfileSaveSubscriber(CompletableEmitter emitter) { this.emitter = emitter; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(profile));
        }
        emitter.onComplete();
    }
}
