package app.tint;

import B0.c_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import p.W_2;

/**
 * Holds static helpers only. Being abstract, it has no instances of its own.
 */
public abstract class TintedResources {
    public static ColorStateList getColorStateList(Context context, int resId) {
        return c_2.e(context, resId);
    }

    public static Drawable getTintedDrawable(Context context, int resId) {
        Drawable drawable = W_2.h().j(context, resId);
        return drawable;
    }
}
