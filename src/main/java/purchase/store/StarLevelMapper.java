package purchase.store;

import data.OptionalValue;
import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

import o7.g_2;

import app.model.vip.UserProfile;

public final class StarLevelMapper implements g_2<OptionalValue<UserProfile>, StarLevel> {
    public static final StarLevelMapper INSTANCE = new StarLevelMapper();

    public StarLevelMapper() {
    }

    @Override // o7.g_2
    public StarLevel apply(OptionalValue<UserProfile> it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return it.requireValue().getLevel().getStarLevel();
    }
}
