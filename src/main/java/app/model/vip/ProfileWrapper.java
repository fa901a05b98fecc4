/*
 * Wraps a profile from AutoLoginHandler's online request in a Nullable, giving onErrorReturnItem a
 * matching type for its empty fallback.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Function;

final class ProfileWrapper<T, R> implements Function {
    public static final ProfileWrapper INSTANCE = new ProfileWrapper<>();
    @Override
    public Object apply(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        return new Nullable(profile);
    }
}
