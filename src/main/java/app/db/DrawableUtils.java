/*
 * Loads drawables from resource ids through the AndroidX compat helpers, sets their bounds through
 * ViewUtils.dipToPixels and applies tints. The static loaders go through the single shared
 * instance's loadDrawable, and each public method checks its non-null parameters first.
 */
package app.db;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Extension methods for manipulating framework drawable objects.
 */
public final class DrawableUtils {

    public static final DrawableUtils instance = new DrawableUtils();

    private DrawableUtils() {
    }

    /**
     * Kotlin-style extension receiver; a null drawable fails the not-null check before the tint is
     * applied.
     */
    public static final void setTint(final Drawable $this$setTint, final int tintColor) {
        Intrinsics.checkNotNullParameter($this$setTint, "<this>");
        androidx.core.graphics.drawable.DrawableCompat.setTint($this$setTint, tintColor);
    }

    public static final Drawable loadBoundedDrawable(final Context context, final int id, final float x1, final float y1, final
            float x2, final float y2) {
        Intrinsics.checkNotNullParameter(context, "context");
        final DrawableUtils instance = DrawableUtils.instance;
        final Drawable drawable = instance.loadDrawable(context, id);
        if (drawable != null) {
            // Each coordinate goes through ViewUtils.dipToPixels and the int cast then truncates
            // it toward zero, so a result of 36.9 becomes 36.
            drawable.setBounds((int) ViewUtils.dipToPixels(context.getResources(), x1), (int) ViewUtils.dipToPixels(context
                    .getResources(), y1),
                    (int) ViewUtils.dipToPixels(context.getResources(), x2), (int) ViewUtils.dipToPixels(context.getResources(),
                    y2));
        }
        return drawable;
    }

    public static final Drawable loadSquareDrawable(final Context context, final int id, final float size) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Example: size 24 gives bounds from (0, 0) to (24, 24) before conversion.
        return DrawableUtils.loadBoundedDrawable(context, id, 0.0f, 0.0f, size, size);
    }

    public final Drawable loadDrawable(final Context context, final int id) {
        Intrinsics.checkNotNullParameter(context, "context");
        return androidx.core.content.ContextCompat.getDrawable(context, id);
    }
}
