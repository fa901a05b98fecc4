/*
 * Publishes a copy of the received profile with its image id replaced by the value given at
 * construction, pushing it under the shared subject's lock.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class ImageIdSaver<T> implements Consumer {
    final String imageId;
    public ImageIdSaver(String imageId) { this.imageId = imageId; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            // The mask 65533 is 0xFFFD, whose only clear bit among the low sixteen is bit 1, the
            // position where imageId is passed.
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(UserProfile.copyWithDefaults(profile, null, imageId, null, null, null, null, null, null, null, 0, null, 0, 0, false, null, null, 65533, null)));
        }
    }
}
