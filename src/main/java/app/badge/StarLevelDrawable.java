/*
 * Builds one star-level icon in the constructor through StarLevel.Companion.createIconDrawable and
 * keeps it for getDrawable; only the level's getValue() result and the icon size are passed on,
 * not the StarLevel itself.
 */
package app.badge;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.db.StarLevel;

import kotlin.jvm.internal.Intrinsics;

public final class StarLevelDrawable {
        public final Drawable drawable;

        public StarLevelDrawable(Context context, StarLevel starLevel, float iconSize) {
                super();
                Intrinsics.checkNotNullParameter(context, "context");
                Intrinsics.checkNotNullParameter(starLevel, "starLevel");
                this.drawable = StarLevel.Companion.createIconDrawable(context, starLevel.getValue(), iconSize);
        }

        public Drawable getDrawable() {
                return this.drawable;
        }
}
