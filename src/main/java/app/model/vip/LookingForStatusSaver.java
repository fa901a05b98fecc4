/*
 * Publishes a copy of the received profile with its looking-for status set to the constructor
 * value, under the subject's lock, once saveLookingForStatus has written it to the database.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class LookingForStatusSaver<T> implements Consumer {
    final int lookingForStatus;
    public LookingForStatusSaver(int lookingForStatus) { this.lookingForStatus = lookingForStatus; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            // The mask 61439 is 0xEFFF, whose only clear low bit is bit 12, the position where
            // lookingForStatus is passed.
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(UserProfile.copyWithDefaults(profile, null, null, null, null, null, null, null, null, null, 0, null, 0, lookingForStatus, false, null, null, 61439, null)));
        }
    }
}
