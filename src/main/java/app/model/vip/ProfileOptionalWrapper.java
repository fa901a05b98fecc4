/*
 * Wraps a profile from refreshProfile's request in a Nullable, so onErrorReturnItem can replace a
 * failure with an empty Nullable of the same type.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Function;

final class ProfileOptionalWrapper<T, R> implements Function {
    public static final ProfileOptionalWrapper INSTANCE = new ProfileOptionalWrapper<>();
    @Override
    public Object apply(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.checkNotNullParameter(profile, "profile");
        return new Nullable(profile);
    }
}
