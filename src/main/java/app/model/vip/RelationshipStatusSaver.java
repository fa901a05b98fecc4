/*
 * Publishes a copy of the received profile with its relationship status set to the constructor
 * value, under the subject's lock, once saveRelationshipStatus has written it to the database.
 */
package app.model.vip;


import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class RelationshipStatusSaver<T> implements Consumer {
    final int relationshipStatus;
    public RelationshipStatusSaver(int relationshipStatus) { this.relationshipStatus = relationshipStatus; }
    @Override
    public void accept(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        synchronized (ProfileRepository.getProfileSubject$p()) {
            // The mask 63487 is 0xF7FF, whose only clear low bit is bit 11, the position where
            // relationshipStatus is passed.
            ProfileRepository.getProfileSubject$p().onNext(new Nullable(UserProfile.copyWithDefaults(profile, null, null, null, null, null, null, null, null, null, 0, null, relationshipStatus, 0, false, null, null, 63487, null)));
        }
    }
}
