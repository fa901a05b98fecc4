package app.model.vip;

import b8.Intrinsics;

import app.db.Nullable;

import o7.Function;

/**
 * Wraps a profile in a Nullable for refreshProfile. Its body matches ProfileWrapper.
 */
final class ProfileOptionalWrapper<T, R> implements Function {
    public static final ProfileOptionalWrapper INSTANCE = new ProfileOptionalWrapper<>();
    @Override
    public Object apply(Object userProfile) {
        UserProfile profile = (UserProfile) userProfile;
        Intrinsics.e(profile, "profile");
        return new Nullable(profile);
    }
}
