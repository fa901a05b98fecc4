/*
 * Publishes a profile read from the database to the shared subject under its lock.
 * AutoLoginHandler runs it when the offline load finds a stored row.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class ProfileLoadSubscriber<T> implements Consumer {
    public static final ProfileLoadSubscriber INSTANCE = new ProfileLoadSubscriber<>();
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(profile));
        }
    }
}
