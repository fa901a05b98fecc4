/*
 * Gives a profile from refreshProfile's request to persistProfile. The empty Nullable produced
 * when the request fails is skipped, so the stored and published profile stay unchanged.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class ProfileOptionalApplier<T> implements Consumer {
    public static final ProfileOptionalApplier INSTANCE = new ProfileOptionalApplier<>();
    @Override
    public void accept(Object nullable) {
        Nullable n = (Nullable) nullable;
        Intrinsics.checkNotNullParameter(n, "nullable");
        UserProfile profile = (UserProfile) n.getValue();
        if (profile != null) {
            ProfileRepository.applyProfile$p(ProfileRepository.INSTANCE, profile);
        }
    }
}
