/*
 * Draws two drawables side by side into one new ARGB_8888 bitmap, once, in the constructor, and
 * keeps the result as a BitmapDrawable sized to that bitmap.
 */
package app.badge;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.Intrinsics;

import app.db.ViewUtils;

public final class CombinedDrawable {
    public final Resources resources;
    public final Drawable first;
    public final Drawable second;
    public final Drawable combined;

    public CombinedDrawable(Resources resources, Drawable first, Drawable second, float widthIconSize, float widthMarginSize) {
        super();
        Intrinsics.checkNotNullParameter(resources, "resources");
        Intrinsics.checkNotNullParameter(first, "first");
        Intrinsics.checkNotNullParameter(second, "second");
        this.resources = resources;
        this.first = first;
        this.second = second;
        // Both sizes pass through ViewUtils.dipToPixelsInt, so callers give dip values; the bitmap
        // is two icons plus one gap wide and one icon high, so imageSize 48 and margin 6 give 102
        // by 48.
        int imageSize = ViewUtils.dipToPixelsInt(resources, widthIconSize);
        int margin = ViewUtils.dipToPixelsInt(resources, widthMarginSize);
        int marginRightImageOff = imageSize + margin + imageSize;
        Bitmap combinedBitmap = Bitmap.createBitmap(marginRightImageOff, imageSize, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(combinedBitmap, "createBitmap(...)");
        Canvas canvas = new Canvas(combinedBitmap);
        // setBounds changes the caller's own drawables; with the numbers above, first covers x 0
        // to 48 and second covers x 54 to 102.
        first.setBounds(0, 0, imageSize, imageSize);
        first.draw(canvas);
        second.setBounds(margin + imageSize, 0, marginRightImageOff, imageSize);
        second.draw(canvas);
        Drawable bitmapDrawable = new BitmapDrawable(resources, combinedBitmap);
        bitmapDrawable.setBounds(0, 0, marginRightImageOff, imageSize);
        this.combined = bitmapDrawable;
    }

    public Drawable getCombined() {
        return this.combined;
    }
}
