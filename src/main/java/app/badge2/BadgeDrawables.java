/*
 * Builds round badge drawables: a flat-colored oval or an oval with a diagonal three-color
 * gradient sits under a tinted, inset copy of the ic_verified_black_48px icon, and the two are
 * stacked in a LayerDrawable. The static entry points choose the colors, call the instance helpers
 * through the shared singleton, and size the result as a square converted from dip to pixels.
 * createStarLevelBadge maps a star level value to an icon tint and a background; levels 10 to 15
 * use a gradient, and any level it does not list keeps the Colors.verified background and a white
 * icon.
 */
package app.badge2;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.drawable.DrawableCompat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import app.db.ViewUtils;
import app.db.StarLevel;
import app.resources.Colors;
import app.resources.DrawableIds;

import kotlin.jvm.internal.Intrinsics;

public final class BadgeDrawables {

    /**
     * Shared instance through which the static methods reach the helpers; the class has no other
     * fields, so each call depends only on its arguments.
     */
    public static final BadgeDrawables instance = new BadgeDrawables();

    /**
     * No bounds are set here; the sized entry points call setBounds on the result afterwards.
     */
    public static final Drawable createBadge(Context context, int background, int iconColor, boolean small) {
        Intrinsics.checkNotNullParameter(context, "context");

        // Argument order is layer order, so the oval is drawn first and the icon on top of it.
        return instance.layerDrawables(
            instance.createOvalBackground(background),
            instance.createVerifiedIcon(context, iconColor, small));
    }

    public static final Drawable createStarLevelBadge(Context context, StarLevel starLevel, boolean small, float sizeDip) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(starLevel, "starLevel");

        final Resources res = context.getResources();
        // The same pixel size is used for every return path below, flat or gradient.
        final int sizePx = ViewUtils.dipToPixelsInt(res, sizeDip);

        // Defaults used when a level matches no case in the switches below.
        int background = ContextCompat.getColor(context, Colors.verified);
        int iconColor = Color.WHITE;
        // The tint is picked before the background because the gradient cases in the next switch
        // return early and need it already set; for example level 14 gets a dark tint here and
        // then returns from the gradient branch. Levels 4 and 5 share black; every level not
        // listed stays white.
        switch (starLevel.getValue()) {
            case 4:
            case 5:
                iconColor = Color.BLACK;
                break;
            case 7: iconColor = Color.parseColor("#19363F"); break;
            case 8: iconColor = Color.parseColor("#3E3614"); break;
            case 9: iconColor = Color.parseColor("#3F4017"); break;
            case 12: iconColor = Color.parseColor("#02075d"); break;
            case 14: iconColor = Color.parseColor("#0C2E35"); break;
        }

        // Levels 1 to 9 and 16 to 18 set a flat color and break to the shared code at the end;
        // levels 10 to 15 build their own gradient badge and return at once; any other value, such
        // as 0 or 19, keeps Colors.verified.
        switch (starLevel.getValue()) {
            case 1: background = Color.parseColor("#FB2F3B"); break;
            case 2: background = Color.parseColor("#9E2CFF"); break;
            case 3: background = Color.parseColor("#DB33FF"); break;
            case 4: background = Color.parseColor("#A2FF2B"); break;
            case 5: background = Color.parseColor("#47FF33"); break;
            case 6: background = Color.parseColor("#155EFE"); break;
            case 7: background = Color.parseColor("#1CDAFF"); break;
            case 8: background = Color.parseColor("#FED529"); break;
            case 9: background = Color.parseColor("#F9FF29"); break;
            // Gradient cases repeat what createBadge does but with a gradient in place of the
            // oval, and set bounds themselves because they never reach the final lines.
            case 15:  {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#E29197"), Color.parseColor("#A9525B"), Color.parseColor("#555555"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }
            case 14: {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#95E1ED"), Color.parseColor("#59CDE0"), Color.parseColor("#16ABCD"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }
            case 13: {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#FBB5CF"), Color.parseColor("#F65490"), Color.parseColor("#F21167"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }
            case 12: {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#EDFBE3"), Color.parseColor("#9BE470"), Color.parseColor("#47C60A"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }
            case 11: {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#C89AFE"), Color.parseColor("#9C4BFB"), Color.parseColor("#7D0BFA"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }
            case 10: {
                final Drawable bgDrawable = instance.createGradientBackground(Color.parseColor("#218AB5"), Color.parseColor("#AB80AC"), Color.parseColor("#F43046"));
                final Drawable result = instance.layerDrawables(bgDrawable, instance.createVerifiedIcon(context, iconColor, small));
                result.setBounds(0, 0, sizePx, sizePx);
                return result;
            }


            case 16: background = Color.parseColor("#1691DA"); break;
            case 17: background = Color.parseColor("#1691DA"); break;
            case 18: background = Color.parseColor("#146DC3"); break;
        }

        // Flat-color path: level 6, for instance, arrives with its parsed background and the
        // default white tint.
        Drawable result = createBadge(context, background, iconColor, small);
        result.setBounds(0, 0, sizePx, sizePx);
        return result;
    }

    /**
     * Produces the same result as an unlisted level in createStarLevelBadge, except the icon is
     * tinted black rather than white.
     */
    public static final Drawable createVerifiedBadge(Context context, boolean small, float sizeDip) {
        Intrinsics.checkNotNullParameter(context, "context");

        final Resources res = context.getResources();
        final int sizePx = ViewUtils.dipToPixelsInt(res, sizeDip);

        final int background = ContextCompat.getColor(context, Colors.verified);
        final int iconColor = Color.BLACK;
        Drawable result = createBadge(context, background, iconColor, small);
        result.setBounds(0, 0, sizePx, sizePx);
        return result;
    }

    /**
     * The small flag changes only the inset, 1dip instead of 4dip on every side, so a small badge
     * leaves a thinner ring of background around the icon.
     */
    public final Drawable createVerifiedIcon(Context context, int iconColor, boolean small) {
        final Resources res = context.getResources();
        final int sizePx;
        if (small) {
            sizePx = ViewUtils.dipToPixelsInt(res, 1f);
        } else {
            sizePx = ViewUtils.dipToPixelsInt(res, 4f);
        }

        // Fails with IllegalArgumentException if the resource cannot be loaded, instead of
        // returning a badge with no icon.
        final Drawable iconDrawable = ContextCompat.getDrawable(context, DrawableIds.ic_verified_black_48px);
        if (iconDrawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        // The tint recolors the loaded icon to iconColor so it contrasts with the chosen
        // background.
        DrawableCompat.setTint(iconDrawable, iconColor);
        // Equal insets on all four sides keep the icon centered inside the oval.
        return new InsetDrawable(iconDrawable, sizePx, sizePx, sizePx, sizePx);
    }

    public final Drawable createOvalBackground(int background) {
        // OvalShape fills whatever bounds the layer receives, so the oval matches the final square
        // size.
        final ShapeDrawable bgDrawable = new ShapeDrawable(new OvalShape());
        final Paint bgPaint = bgDrawable.getPaint();
        bgPaint.setColor(background);

        return bgDrawable;
    }

    public final Drawable createGradientBackground(int colorTop, int colorMiddle, int colorBottom) {
        // Colors run from the top-left to the bottom-right corner in argument order, so colorTop
        // lands top-left and colorBottom bottom-right.
        GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { colorTop, colorMiddle, colorBottom});
        // Oval shape makes the gradient background match the outline of createOvalBackground.
        bgDrawable.setShape(GradientDrawable.OVAL);
        bgDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

        return bgDrawable;
    }

    public final Drawable layerDrawables(Drawable bg, Drawable icon) {
        // Both layers fill the LayerDrawable's bounds; the icon's own inset creates the margin.
        final Drawable[] drawables = {bg, icon};
        return new LayerDrawable(drawables);
    }
}
