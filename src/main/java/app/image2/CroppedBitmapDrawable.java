/*
 * Draws a bitmap as a dimmed, anti-aliased band taken from its vertical middle and stretched to a
 * fixed size set at construction, which must be at least as wide as it is tall. That fixed size,
 * not the bitmap's, is reported as the intrinsic size, and drawing does nothing once the bitmap is
 * missing or recycled.
 */
package app.image2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class CroppedBitmapDrawable extends BitmapDrawable {

    private final Paint paint;
    private final int intrinsicWidth;
    private final int intrinsicHeight;

    public CroppedBitmapDrawable(Resources resources, Bitmap bitmap,
                                 int desiredWidth, int desiredHeight) {

        super(resources, bitmap);
        if (desiredWidth < desiredHeight) {
            throw new RuntimeException("Give me a height smaller than my width!");
        }
        intrinsicWidth = desiredWidth;
        intrinsicHeight = desiredHeight;

        paint = new Paint();
        paint.setAntiAlias(true);
        // Multiplies every colour channel by 0x7F/0xFF and adds nothing, so each drawn pixel comes
        // out roughly half as bright.
        paint.setColorFilter(new LightingColorFilter(0xFF7F7F7F, 0));
    }

    public boolean hasLiveBitmap() {
        Bitmap bitmap = getBitmap();
        return ((bitmap != null) && !bitmap.isRecycled());
    }

    @Override
    public void draw(Canvas canvas) {
        if (!hasLiveBitmap()) {
            return;
        }
        // The band spans the full bitmap width at the target aspect: a 200x100 target on a 400x600
        // bitmap gives 200, so source rows 200 to 400 are drawn into 0,0,200,100.
        int visibleBitmapHeight = (int) (((float) intrinsicHeight / (float) intrinsicWidth)
                * getBitmap().getWidth());
        Rect srcRect = new Rect(0, (getBitmap().getHeight() / 2) - (visibleBitmapHeight / 2),
                getBitmap().getWidth(), (getBitmap().getHeight() / 2) + (visibleBitmapHeight / 2));
        Rect destRect = new Rect(0, 0, intrinsicWidth, intrinsicHeight);
        canvas.drawBitmap(getBitmap(), srcRect, destRect, paint);
    }

    @Override
    public int getIntrinsicHeight() {
        return intrinsicHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return intrinsicWidth;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
}
