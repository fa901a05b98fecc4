/*
 * Maps a present user profile to its star level for StoreViewModel. It runs after SuccessPredicate
 * has dropped empty values, because requireValue is called here without a guard.
 */
package purchase.store;

import app.db.Nullable;
import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

import io.reactivex.rxjava3.functions.Function;

import app.model.vip.UserProfile;

public final class StarLevelMapper implements Function<Nullable<UserProfile>, StarLevel> {
    public static final StarLevelMapper INSTANCE = new StarLevelMapper();

    public StarLevelMapper() {
    }

    @Override // io.reactivex.rxjava3.functions.Function
    public StarLevel apply(Nullable<UserProfile> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.requireValue().getLevel().getStarLevel();
    }
}
