package app.image2;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A drawable similar to {@link android.graphics.drawable.BitmapDrawable} which has the ability to draw a bitmap with rounded corners.
 */
public class RoundedBitmapDrawable extends BitmapDrawable {

	private final RectF rect = new RectF();

	private final Paint paint;

	private final int intrinsicWidth;
	private final int intrinsicHeight;

	private boolean rounded;

	private int radius;
    private int inset;

	/**
	 * @param resources The resources
	 * @param bitmap The bitmap to draw
	 * @param radius Unused
	 */
	public RoundedBitmapDrawable(Resources resources, Bitmap bitmap, int radius) {
		super(resources, bitmap);

		intrinsicWidth = bitmap.getWidth();
		intrinsicHeight = bitmap.getHeight();

		// With no local matrix, the shader maps bitmap pixels one to one from the canvas origin.
		// CLAMP repeats edge pixels wherever rect reaches past the bitmap.
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		paint.setFilterBitmap(true);

        inset = 0;
	}

	/**
	 * Rounds all corners with a radius of the smaller intrinsic dimension,
	 * drawing the bitmap inset by the given amount.
	 */
	public void roundFully(int inset) {
		rounded = true;
        this.inset = inset;
		// This radius is at least half the smaller side, so drawRoundRect scales it down and the
		// short ends come out fully round. For a 100x60 bitmap the radius is 60.
		radius = Math.min(intrinsicWidth, intrinsicHeight);
		invalidateSelf();
	}

	/**
	 * Rounds all corners of the image by the given radius; a radius of zero or less rounds fully.
	 */
	public void setRoundedCorners(int inset, int radius) {
		// A zero or negative radius falls back to roundFully, keeping the same inset.
		if (radius <= 0) {
			roundFully(inset);
			return;
		}

		rounded = true;
        this.inset = inset;
		this.radius = radius;
		invalidateSelf();
	}

	/**
	 * Clear rounding
	 */
	public void clearRoundedCorners() {
		rounded = false;
        inset = 0;
		radius = 0;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		if (rounded) {
			canvas.drawRoundRect(rect, radius, radius, paint);
		} else {
			canvas.drawRect(rect, paint);
		}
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
		// Rounded corners and the inset leave transparent pixels, so the drawable is never
		// reported as opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		// The inset is applied only here, so a new inset takes effect at the next bounds change.
		rect.set(inset, inset, bounds.width() - inset, bounds.height() - inset);
	}

	@Override
	public void setAlpha(int alpha) {
		// draw uses this paint, not the superclass paint, so alpha has to be set here.
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// Passed to both: super keeps BitmapDrawable's state, while draw reads the filter from
		// this paint.
		super.setColorFilter(cf);
		paint.setColorFilter(cf);
	}

}
