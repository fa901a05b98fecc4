/*
 * Picks one badge in the constructor: a star-level badge from BadgeDrawables when a StarLevel is
 * given, otherwise the verified badge, both built with the same defaultStarsEnabled flag and icon
 * size.
 */
package app.badge;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.badge2.BadgeDrawables;
import app.db.StarLevel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class VipIconDrawable {
        public final Drawable drawable;

        public VipIconDrawable(Context context, StarLevel starLevel, boolean defaultStarsEnabled, float iconSize) {
                super();
                Intrinsics.checkNotNullParameter(context, "context");
                this.drawable = starLevel != null ? BadgeDrawables.createStarLevelBadge(context, starLevel, defaultStarsEnabled, iconSize) : BadgeDrawables.createVerifiedBadge(context, defaultStarsEnabled, iconSize);
        }

        // Applies the default star level and icon size where their bits are set in mask.
        public VipIconDrawable(Context context, StarLevel starLevel, boolean defaultStarsEnabled, float iconSize, int mask, DefaultConstructorMarker marker) {
                // Bit 2 replaces the level with null, which selects the verified badge; mask 10
                // sets both bits and gives a verified badge at size 16.
                this(context, (mask & 2) != 0 ? null : starLevel, defaultStarsEnabled, (mask & 8) != 0 ? 16.0F : iconSize);
        }

        public Drawable getDrawable() {
                return this.drawable;
        }
}
