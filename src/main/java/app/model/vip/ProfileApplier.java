/*
 * Gives a profile from AutoLoginHandler's online request to persistProfile. The empty Nullable
 * that a failed request turns into is ignored, so nothing is stored or published.
 */
package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

import app.db.Nullable;

import io.reactivex.rxjava3.functions.Consumer;

final class ProfileApplier<T> implements Consumer {
    public static final ProfileApplier INSTANCE = new ProfileApplier<>();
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
