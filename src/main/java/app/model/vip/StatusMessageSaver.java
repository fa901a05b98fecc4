/*
 * Publishes a copy of the received profile with its status message set to the constructor value,
 * under the subject's lock, after saveStatusMessage's database write succeeded.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class StatusMessageSaver<T> implements Consumer {
    final String statusMessage;
    public StatusMessageSaver(String statusMessage) { this.statusMessage = statusMessage; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            // The mask 65527 is 0xFFF7, whose only clear low bit is bit 3, the position where
            // statusMessage is passed.
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(UserProfile.copyWithDefaults(profile, null, null, null, statusMessage, null, null, null, null, null, 0, null, 0, 0, false, null, null, 65527, null)));
        }
    }
}
