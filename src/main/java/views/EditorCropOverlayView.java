/*
 * Draws a crop frame over an image area and lets the user resize or move it by touch. Callers give
 * the area in view pixels through setImageBounds or setImageBoundsAndCrop and read the result back
 * from getNormalizedCropRect as fractions of that area. On touch-down hitTest picks one handle and
 * cropRect is copied to savedRect; each move then rebuilds cropRect in applyDrag from that copy
 * plus the total finger offset, clamped to the image area and a minimum size. onDraw darkens
 * everything outside cropRect, outlines it, draws corner brackets and edge dashes, and fades in a
 * rule-of-thirds grid through animateGrid while a drag is active.
 */
package views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class EditorCropOverlayView extends View {
	private final Paint overlayPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint cornerPaint = new Paint();
	private final Path path = new Path();
	private final RectF imageBounds = new RectF();
	private final RectF cropRect = new RectF();
	// Handle hit zones (in dp * density)
	private final float touchSlop;
	// Drag state
	private int activeHandle = HANDLE_NONE;
	/**
	 * Finger position at touch-down; move offsets are measured from here, not from the previous
	 * move event.
	 */
	private float touchDownX, touchDownY;
	/**
	 * Snapshot of cropRect at touch-down; applyDrag always starts from it, so the result depends
	 * only on the total offset and rounding cannot pile up across move events.
	 */
	private final RectF savedRect = new RectF();
	// Grid animation
	private float gridAlpha = 0f;
	/**
	 * Kept so a new fade can cancel one still running.
	 */
	private ValueAnimator gridAnimator;
	private final float cornerLength;
	private final float cornerStroke;
	private final float edgeHandleLength;
	private final float borderStroke;
	private final float gridStroke;
	/**
	 * Smallest crop width and height a resize aims to keep, in pixels.
	 */
	private final float minCropSize;

	// Handle identifiers
	private static final int HANDLE_NONE = 0;
	/**
	 * Handle ids are only compared with each other; any distinct values would do, with HANDLE_NONE
	 * as the field default.
	 */
	private static final int HANDLE_TOP_LEFT = 1;
	private static final int HANDLE_TOP_RIGHT = 2;
	private static final int HANDLE_BOTTOM_LEFT = 3;
	private static final int HANDLE_BOTTOM_RIGHT = 4;
	private static final int HANDLE_TOP = 5;
	private static final int HANDLE_BOTTOM = 6;
	private static final int HANDLE_LEFT = 7;
	private static final int HANDLE_RIGHT = 8;
	private static final int HANDLE_MOVE = 9;

	public EditorCropOverlayView(Context context) {
		this(context, null);
	}

	public EditorCropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sizes below are dp times density: with density 2 the touch radius is 48 px, corner arms
		// 40 px and the minimum crop 96 px.
		float density = context.getResources().getDisplayMetrics().density;

		this.cornerLength = 20f * density;
		this.cornerStroke = 3f * density;
		this.borderStroke = 1f * density;
		this.gridStroke = 0.5f * density;
		this.touchSlop = 24f * density;
		this.minCropSize = 48f * density;
		this.edgeHandleLength = 16f * density;

		// Runs after the sizes are set because the stroke widths are read from them.
		this.initPaints();
	}

	private void initPaints() {
		// Dark overlay
		this.overlayPaint.setColor(0xAA000000);
		this.overlayPaint.setStyle(Paint.Style.FILL);

		// Border
		this.borderPaint.setColor(0xCCFFFFFF);
		this.borderPaint.setStrokeWidth(this.borderStroke);
		this.borderPaint.setStyle(Paint.Style.STROKE);
		this.borderPaint.setAntiAlias(true);

		// Grid
		this.gridPaint.setColor(0x66FFFFFF);
		this.gridPaint.setStrokeWidth(this.gridStroke);
		this.gridPaint.setAntiAlias(true);

		// Corners
		this.cornerPaint.setColor(0xFFFFFFFF);
		this.cornerPaint.setStrokeWidth(this.cornerStroke);
		this.cornerPaint.setStyle(Paint.Style.STROKE);
		this.cornerPaint.setStrokeCap(Paint.Cap.ROUND);
		this.cornerPaint.setStrokeJoin(Paint.Join.ROUND);
		this.cornerPaint.setAntiAlias(true);
	}

	/**
	 * Set the bounds within which cropping is allowed.
	 * The crop rect initially equals the image bounds (full image).
	 */
	public void setImageBounds(RectF bounds) {
		this.imageBounds.set(bounds);
		// Reset crop to full image
		this.cropRect.set(bounds);
		this.invalidate();
	}

	/**
	 * Set image bounds and apply a saved normalized crop rect.
	 * normalizedCrop values are 0-1 relative to the image bounds.
	 */
	public void setImageBoundsAndCrop(RectF bounds, RectF normalizedCrop) {
		this.imageBounds.set(bounds);
		// Example: bounds (100, 50, 500, 350) are 400 by 300, so normalized (0.25, 0, 0.75, 1)
		// gives cropRect (200, 50, 400, 350). Fractions are not clamped, so values outside 0 to 1
		// place the rect outside the image area.
		if (normalizedCrop != null) {
			this.cropRect.set(
				bounds.left + normalizedCrop.left * bounds.width(),
				bounds.top + normalizedCrop.top * bounds.height(),
				bounds.left + normalizedCrop.right * bounds.width(),
				bounds.top + normalizedCrop.bottom * bounds.height()
			);
		} else {
			this.cropRect.set(bounds);
		}
		this.invalidate();
	}

	/**
	 * Get the current crop rect as normalized values (0-1) relative to imageBounds.
	 */
	public RectF getNormalizedCropRect() {
		// A zero or negative size would divide by zero, so the whole image (0, 0, 1, 1) is
		// reported instead.
		if (this.imageBounds.width() <= 0 || this.imageBounds.height() <= 0) {
			return new RectF(0, 0, 1, 1);
		}
		// Inverse of setImageBoundsAndCrop: with the bounds above, cropRect (200, 50, 400, 350)
		// yields (0.25, 0, 0.75, 1).
		return new RectF(
			(this.cropRect.left - this.imageBounds.left) / this.imageBounds.width(),
			(this.cropRect.top - this.imageBounds.top) / this.imageBounds.height(),
			(this.cropRect.right - this.imageBounds.left) / this.imageBounds.width(),
			(this.cropRect.bottom - this.imageBounds.top) / this.imageBounds.height()
		);
	}

	/**
	 * Return true if the crop rect covers the full image (no crop applied).
	 */
	public boolean isFullImage() {
		// Each edge may be off by under 2 px and still count as uncropped, which absorbs float
		// error from the normalized round trip.
		return Math.abs(this.cropRect.left - this.imageBounds.left) < 2f
			&& Math.abs(this.cropRect.top - this.imageBounds.top) < 2f
			&& Math.abs(this.cropRect.right - this.imageBounds.right) < 2f
			&& Math.abs(this.cropRect.bottom - this.imageBounds.bottom) < 2f;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Nothing is drawn until image bounds with positive size are set.
		if (this.imageBounds.isEmpty()) {
			return;
		}

		// Outside crop rect — darkened overlay
		canvas.drawRect(0, 0, this.getWidth(), this.cropRect.top, this.overlayPaint);
		// Top and bottom bands span the full width, while the two side bands cover only the crop
		// rect's height, so no area is darkened twice.
		canvas.drawRect(0, this.cropRect.bottom, this.getWidth(), this.getHeight(), this.overlayPaint);
		canvas.drawRect(0, this.cropRect.top, this.cropRect.left, this.cropRect.bottom, this.overlayPaint);
		canvas.drawRect(this.cropRect.right, this.cropRect.top, this.getWidth(), this.cropRect.bottom, this.overlayPaint);

		// Thin border around crop rect
		canvas.drawRect(this.cropRect, this.borderPaint);

		// Rule-of-thirds grid (animated)
		if (this.gridAlpha > 0f) {
			int prevAlpha = this.gridPaint.getAlpha();
			// The paint's alpha is scaled by the fade value, e.g. 102 at gridAlpha 0.5 draws with
			// 51; it is restored afterwards so the next frame does not scale an already scaled
			// value.
			this.gridPaint.setAlpha((int) (prevAlpha * this.gridAlpha));
			float w3 = this.cropRect.width() / 3f;
			float h3 = this.cropRect.height() / 3f;
			canvas.drawLine(this.cropRect.left + w3, this.cropRect.top, this.cropRect.left + w3, this.cropRect.bottom, this.gridPaint);
			canvas.drawLine(this.cropRect.left + w3 * 2, this.cropRect.top, this.cropRect.left + w3 * 2, this.cropRect.bottom, this.gridPaint);
			canvas.drawLine(this.cropRect.left, this.cropRect.top + h3, this.cropRect.right, this.cropRect.top + h3, this.gridPaint);
			canvas.drawLine(this.cropRect.left, this.cropRect.top + h3 * 2, this.cropRect.right, this.cropRect.top + h3 * 2, this.gridPaint);
			this.gridPaint.setAlpha(prevAlpha);
		}

		// Draw handles
		this.drawHandles(canvas);
	}

	private void drawHandles(Canvas canvas) {
		float l = this.cropRect.left, t = this.cropRect.top;
		float r = this.cropRect.right, b = this.cropRect.bottom;
		float cl = this.cornerLength;
		float inset = this.cornerStroke / 2f; // push line ends past crop bounds to cover the border

		// Top-left corner: vertical (from bottom bracket) + horizontal (from right bracket)
		this.path.reset();
		// Each corner is one open L path: an arm of cornerLength along one edge, the corner point,
		// then an arm along the other edge.
		this.path.moveTo(l - inset, t + cl);
		this.path.lineTo(l - inset, t - inset);
		this.path.lineTo(l + cl, t - inset);
		canvas.drawPath(this.path, this.cornerPaint);

		// Top-right corner: horizontal (from left bracket) + vertical (from bottom bracket)
		this.path.reset();
		this.path.moveTo(r - cl, t - inset);
		this.path.lineTo(r + inset, t - inset);
		this.path.lineTo(r + inset, t + cl);
		canvas.drawPath(this.path, this.cornerPaint);

		// Bottom-left corner: vertical (from top bracket) + horizontal (from right bracket)
		this.path.reset();
		this.path.moveTo(l - inset, b - cl);
		this.path.lineTo(l - inset, b + inset);
		this.path.lineTo(l + cl, b + inset);
		canvas.drawPath(this.path, this.cornerPaint);

		// Bottom-right corner: horizontal (from left bracket) + vertical (from top bracket)
		this.path.reset();
		this.path.moveTo(r - cl, b + inset);
		this.path.lineTo(r + inset, b + inset);
		this.path.lineTo(r + inset, b - cl);
		canvas.drawPath(this.path, this.cornerPaint);

		// Edge midpoint indicators — short lines along the left/top/right/bottom crop edges
		float hcx = (l + r) / 2f;
		// Midpoints of the crop rect; each dash extends edgeHandleLength on both sides of an edge
		// midpoint, so it is twice that long.
		float hcy = (t + b) / 2f;
		float ehl = this.edgeHandleLength;

		// Top edge handle — horizontal dash centered on top line
		canvas.drawLine(hcx - ehl, t - inset, hcx + ehl, t - inset, this.cornerPaint);
		// Bottom edge handle — horizontal dash centered on bottom line
		canvas.drawLine(hcx - ehl, b + inset, hcx + ehl, b + inset, this.cornerPaint);
		// Left edge handle — vertical dash centered on left line
		canvas.drawLine(l - inset, hcy - ehl, l - inset, hcy + ehl, this.cornerPaint);
		// Right edge handle — vertical dash centered on right line
		canvas.drawLine(r + inset, hcy - ehl, r + inset, hcy + ehl, this.cornerPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// A touch that hits no handle still returns true below, so the gesture stays with
				// this view but its moves are ignored.
				this.activeHandle = this.hitTest(x, y);
				if (this.activeHandle != HANDLE_NONE) {
					this.touchDownX = x;
					this.touchDownY = y;
					this.savedRect.set(this.cropRect);
					this.animateGrid(true);
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				if (this.activeHandle == HANDLE_NONE) {
					return true;
				}
				// Total offset since touch-down: down at (100, 100) and now at (130, 90) gives dx
				// 30 and dy -10, whatever moves came between.
				float dx = x - this.touchDownX;
				float dy = y - this.touchDownY;
				this.applyDrag(dx, dy);
				this.invalidate();
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				if (this.activeHandle != HANDLE_NONE) {
					this.activeHandle = HANDLE_NONE;
					this.animateGrid(false);
				}
				return true;
			}
		}
		// Every action is consumed, so touches over this overlay never pass to views beneath.
		return true;
	}

	@Override
	public boolean performClick() {
		// Calling super keeps the standard click handling, such as a set click listener, before
		// reporting the click as handled.
		super.performClick();
		return true;
	}

	/**
	 * Check order sets priority: corners first by straight-line distance, then left and right
	 * edges, then top and bottom, then the inside. With slop 48 and crop (100, 100, 400, 400), a
	 * touch at (110, 390) is about 14 px from (100, 400) and picks bottom-left, while (105, 250)
	 * misses every corner and picks left.
	 */
	private int hitTest(float x, float y) {
		float slop = this.touchSlop;
		float l = this.cropRect.left, t = this.cropRect.top;
		float r = this.cropRect.right, b = this.cropRect.bottom;

		// Corner handles (check first — higher priority)
		if (this.dist(x, y, l, t) < slop) return HANDLE_TOP_LEFT;
		if (this.dist(x, y, r, t) < slop) return HANDLE_TOP_RIGHT;
		if (this.dist(x, y, l, b) < slop) return HANDLE_BOTTOM_LEFT;
		if (this.dist(x, y, r, b) < slop) return HANDLE_BOTTOM_RIGHT;

		// Edge handles
		if (y > t - slop && y < b + slop) {
			if (Math.abs(x - l) < slop) return HANDLE_LEFT;
			if (Math.abs(x - r) < slop) return HANDLE_RIGHT;
		}
		if (x > l - slop && x < r + slop) {
			if (Math.abs(y - t) < slop) return HANDLE_TOP;
			if (Math.abs(y - b) < slop) return HANDLE_BOTTOM;
		}

		// Inside crop rect — move
		if (x > l && x < r && y > t && y < b) {
			return HANDLE_MOVE;
		}

		return HANDLE_NONE;
	}

	/**
	 * Each moved edge is clamped between its image bound and the opposite saved edge offset by
	 * minCropSize, so a resize stays inside the image area and keeps the minimum size where the
	 * image leaves room; edges the handle does not own keep their saved values.
	 */
	private void applyDrag(float dx, float dy) {
		RectF sr = this.savedRect;
		float sl = sr.left, st = sr.top, sri = sr.right, sb = sr.bottom;
		RectF ib = this.imageBounds;
		float ibl = ib.left, ibt = ib.top, ibr = ib.right, ibb = ib.bottom;
		float min = this.minCropSize;

		switch (this.activeHandle) {
			case HANDLE_MOVE: {
				// Moving keeps width and height and clamps the top-left corner so the whole rect
				// stays inside: with an image spanning 0 to 1000, width 300, saved left 600 and dx
				// 200, left becomes 700 instead of 800.
				float w = sri - sl, h = sb - st;
				float nl = this.clamp(sl + dx, ibl, ibr - w);
				float nt = this.clamp(st + dy, ibt, ibb - h);
				this.cropRect.set(nl, nt, nl + w, nt + h);
				break;
			}
			case HANDLE_TOP_LEFT: {
				this.cropRect.left = this.clamp(sl + dx, ibl, sri - min);
				this.cropRect.top = this.clamp(st + dy, ibt, sb - min);
				break;
			}
			case HANDLE_TOP_RIGHT: {
				this.cropRect.right = this.clamp(sri + dx, sl + min, ibr);
				this.cropRect.top = this.clamp(st + dy, ibt, sb - min);
				break;
			}
			case HANDLE_BOTTOM_LEFT: {
				this.cropRect.left = this.clamp(sl + dx, ibl, sri - min);
				this.cropRect.bottom = this.clamp(sb + dy, st + min, ibb);
				break;
			}
			case HANDLE_BOTTOM_RIGHT: {
				this.cropRect.right = this.clamp(sri + dx, sl + min, ibr);
				this.cropRect.bottom = this.clamp(sb + dy, st + min, ibb);
				break;
			}
			case HANDLE_TOP: {
				this.cropRect.top = this.clamp(st + dy, ibt, sb - min);
				break;
			}
			case HANDLE_BOTTOM: {
				this.cropRect.bottom = this.clamp(sb + dy, st + min, ibb);
				break;
			}
			case HANDLE_LEFT: {
				this.cropRect.left = this.clamp(sl + dx, ibl, sri - min);
				break;
			}
			case HANDLE_RIGHT: {
				this.cropRect.right = this.clamp(sri + dx, sl + min, ibr);
				break;
			}
		}
	}

	private void animateGrid(boolean show) {
		// Cancelling stops the old animation from writing gridAlpha alongside the new one.
		if (this.gridAnimator != null) {
			this.gridAnimator.cancel();
		}
		// Starting from the current gridAlpha lets a fade that reverses midway continue from where
		// it was instead of jumping.
		this.gridAnimator = ValueAnimator.ofFloat(this.gridAlpha, show ? 1f : 0f);
		this.gridAnimator.setDuration(200);
		this.gridAnimator.setInterpolator(new DecelerateInterpolator());
		// Each frame stores the value and redraws so onDraw picks it up.
		this.gridAnimator.addUpdateListener(animation -> {
			this.gridAlpha = (float) animation.getAnimatedValue();
			this.invalidate();
		});
		this.gridAnimator.start();
	}

	/**
	 * When min exceeds max the result is min, e.g. clamp(5, 10, 8) gives 10.
	 */
	private float clamp(float val, float min, float max) {
		return Math.max(min, Math.min(max, val));
	}

	/**
	 * Straight-line distance, giving the corner handles round hit zones.
	 */
	private float dist(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2, dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
