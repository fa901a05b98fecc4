package app.model.vip;

import M7.Unit;

import b8.Intrinsics;

import app.db.Nullable;

import l7.CompletableEmitter;

import o7.Consumer;

/**
 * Publishes the loaded profile under the subject's lock and only then completes the emitter, so
 * completion always follows the publish.
 */
final class ProfileSaveSubscriber<T> implements Consumer {
    final CompletableEmitter emitter;
    public ProfileSaveSubscriber(CompletableEmitter emitter) { this.emitter = emitter; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.e(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            ProfileRepository.getProfileSubject$p().d(new Nullable(profile));
            Unit unit = Unit.a;
        }
        emitter.onComplete();
    }
}
