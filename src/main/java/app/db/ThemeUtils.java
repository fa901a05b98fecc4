/*
 * Chooses light or dark styles from the stored light_theme preference, which gives the dark style
 * when it is unset, and resolves theme attributes of a context. Each apply method sets one of two
 * styles on the activity, so it has to run before the activity inflates views for the theme to
 * take effect.
 */
package app.db;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import app.resources.StyleIds;

public abstract class ThemeUtils {

    public static boolean isLightTheme() {
        return AppPrefs.getBooleanPref("light_theme", false);
    }

    /**
     * The flag lr is passed on as resolveRefs, and the raw data field is returned: a colour or
     * dimension value when references are followed, or the resource id of a reference when they
     * are not.
     */
    public static int resolveAttrData(Context ctx, int attr, boolean lr) {
        TypedValue typedValue = new TypedValue();
        ctx.getTheme().resolveAttribute(attr, typedValue, lr);
        return typedValue.data;
    }

    public static int resolveAttr(Context ctx, int attr) {
        return resolveAttrData(ctx, attr, true);
    }

    public static Drawable resolveDrawable(Context context, int id) {
        // Resolving without following references leaves the drawable's resource id in data, which
        // getDrawable then loads.
        return androidx.core.content.ContextCompat.getDrawable(context, resolveAttrData(context, id, false));
    }

    public static void applyTheme(Activity activity) {
        if (ThemeUtils.isLightTheme()) {
            activity.setTheme(StyleIds.LightTheme);
        } else {
            activity.setTheme(StyleIds.DarkTheme);
        }
    }

    public static void applyCustomDialogTheme(Activity activity) {
        if (ThemeUtils.isLightTheme()) {
            activity.setTheme(StyleIds.LightCustomDialog);
        } else {
            activity.setTheme(StyleIds.DarkCustomDialog);
        }
    }

    public static void applyThemeNoActionBar(Activity activity) {
        if (ThemeUtils.isLightTheme()) {
            activity.setTheme(StyleIds.LightTheme_NoActionBar);
        } else {
            activity.setTheme(StyleIds.DarkTheme_NoActionBar);
        }
    }

    public static void applySplashTheme(Activity activity) {
        if (ThemeUtils.isLightTheme()) {
            activity.setTheme(StyleIds.LightSplashScreenTheme);
        } else {
            activity.setTheme(StyleIds.DarkSplashScreenTheme);
        }
    }

    public static void applyTransparentTheme(Activity activity) {
        if (ThemeUtils.isLightTheme()) {
            activity.setTheme(StyleIds.LightTheme_Transluscent);
        } else {
            activity.setTheme(StyleIds.DarkTheme_Transluscent);
        }
    }

    public static void setLightTheme(boolean light) {
        AppPrefs.setBooleanPref("light_theme", light);
    }
}
