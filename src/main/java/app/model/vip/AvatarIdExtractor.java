/*
 * Maps a Nullable holding a profile to a Nullable holding that profile's image id, and an empty
 * one to an empty one; getProfileImageIdOrDefault applies it to the replayed value.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Function;

final class AvatarIdExtractor<T, R> implements Function {
    public static final AvatarIdExtractor INSTANCE = new AvatarIdExtractor<>();
    @Override
    public Object apply(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "it");
        UserProfile profile = (UserProfile) n.getValue();
        return new Nullable(profile != null ? profile.getImageId() : null);
    }
}
