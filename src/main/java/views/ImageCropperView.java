/*
 * Shows a bitmap scaled into a sub-area of the view (scaledImageX/Y/Width/Height) and, while
 * cropping is on, draws a crop rectangle over it with the area outside covered and L-shaped corner
 * handles. One-finger touches choose a corner to resize or the interior to move, and two-finger
 * pinches grow or shrink the rectangle about its centre through a ScaleGestureDetector. Nothing
 * here assigns the scaled-image fields or the min/max rectangle sizes; the subclass's
 * updateRectangleSize fills them. It is called from initCropSquare, setDrawable and rotation.
 * getCroppingRect maps the view-space rectangle back to bitmap pixels for getCroppedBitmap, and
 * only the cropping flag survives save/restore.
 */
package views;

import app.db.ViewUtils;
import app.image2.RecyclingBitmapDrawable;
import app.resources.Colors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import im.twogo.godroid.GoApp;

/**
 * Subclasses must implement updateRectangleSize and may override usesFixedAspectRatio to switch
 * ACTION_MOVE between the aspect-preserving path and handleFreeformMove; the view is its own pinch
 * listener.
 */
public abstract class ImageCropperView extends View implements ScaleGestureDetector.OnScaleGestureListener {
    protected static final String LOG_TAG = "ImageCropperView";

    // Constants and bundle keys.
    private static final String SAVED_INSTANCE_STATE = "instanceState";
    /**
     * Keys of the Bundle built in onSaveInstanceState; the rectangle geometry is not stored, since
     * restore calls initCropSquare, which recomputes it through updateRectangleSize.
     */
    private static final String CROPPING_SAVED_STATE = "cropping";

    /**
     * Half-width of the square hit zone around each corner: a touch strictly within this many
     * pixels of a corner on both axes selects that corner.
     */
    protected static final int CORNER_TOUCH_AREA = ViewUtils.dipToPixelsLegacy(40f);
    /**
     * Length of each arm of an L-shaped corner handle, in pixels.
     */
    protected static final int CORNER_HANDLES_DIM = ViewUtils.dipToPixelsLegacy(30f);
    protected static final int CORNER_STROKE_WIDTH = ViewUtils.dipToPixelsLegacy(4.8f);
    protected static final int SQUARE_STROKE_WIDTH = ViewUtils.dipToPixelsLegacy(2f);

    /**
     * Resolved once when the class loads, from the GoApp singleton's resources, so that instance
     * must exist before this class is first used.
     */
    protected static final int CROP_SQUARE_COLOR = GoApp.getInstance().getResources().getColor(Colors.crop_square);
    protected static final int CROP_SQUARE_CORNER_COLOR = GoApp.getInstance().getResources().getColor(Colors.crop_square_corner);
    protected static final int BACKGROUND_COLOUR = GoApp.getInstance().getResources().getColor(Colors.crop_square_background);

    // The different [drag] actions that can be performed by the user.
    protected static final int ACTION_MOVE_SQUARE = 0;
    /**
     * dragAction holds one of these values, or -1 when no drag is in progress.
     */
    protected static final int ACTION_SCALE_TOP_LEFT = 1;
    protected static final int ACTION_SCALE_TOP_RIGHT = 2;
    protected static final int ACTION_SCALE_BOTTOM_RIGHT = 3;
    protected static final int ACTION_SCALE_BOTTOM_LEFT = 4;

    /**
     * Drag state variables.
     */
    protected float previousX = 0.f;
    protected float previousY = 0.f;
    /**
     * Crop rectangle in view pixels, top-left corner plus size; -1 until geometry is set.
     */
    protected float rectangleX = -1.f;
    protected float rectangleY = -1.f;
    protected float rectangleWidth;
    protected float rectangleHeight;
    /**
     * Bounds read by pinch scaling and by fixed-ratio corner drags; never written in this class.
     */
    protected float maxRectangleWidth;
    protected float maxRectangleHeight;
    protected float minRectangleWidth;
    protected float minRectangleHeight;
    /**
     * Where the bitmap is drawn inside the view, in view pixels; onDraw uses it as the destination
     * rectangle and all clamping and bitmap mapping are relative to it.
     */
    protected int scaledImageX;
    protected int scaledImageY;
    protected int scaledImageWidth;
    protected int scaledImageHeight;
    /**
     * Snapshot of the rectangle before a gesture step, restored when that step breaks a bound.
     */
    protected float previousRectX;
    protected float previousRectY;
    protected float previousWidth;
    protected float previousHeight;

    /**
     * Reused on every draw so onDraw does not allocate paths.
     */
    protected Path upperLeftPath = new Path();
    protected Path lowerLeftPath = new Path();
    protected Path upperRightPath = new Path();
    protected Path lowerRightPath = new Path();

    protected Paint rectanglePaint = new Paint();
    /**
     * canvasFillPaint covers the image outside the crop rectangle; removeCropSquare resets these
     * paints.
     */
    protected Paint canvasFillPaint = new Paint();
    protected Paint cornerPaint = new Paint();
    protected Paint bitmapPaint = new Paint();

    /**
     * ACTION_MOVE does nothing while this is -1, which it becomes on every ACTION_UP.
     */
    protected int dragAction = -1;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP after performClick, so each down/up pair yields
     * one click.
     */
    protected boolean downTouch = false;

    // The current image.
    protected RecyclingBitmapDrawable drawable;

    /**
     * Reused for each rotation; reset before use so rotations do not accumulate in the matrix.
     */
    private final Matrix rotator = new Matrix();

    protected boolean currentlyCropping = false;
    /**
     * True from onScaleBegin until a single-pointer ACTION_UP; meanwhile single-finger events are
     * swallowed so the finger left after a pinch does not start a drag.
     */
    private boolean scaling = false;

    private final ScaleGestureDetector mScaleGestureDetector;

    public ImageCropperView(Context context) {
        this(context, null);
    }

    public ImageCropperView(Context c, AttributeSet attrs) {
        super(c, attrs);
        mScaleGestureDetector = new ScaleGestureDetector(c, this);
        // The bitmap is drawn into a destination of a different size, so filtering and
        // anti-aliasing smooth the scaling.
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
    }

    /**
     * If min exceeds max, Math.max wins and min is returned; clamp(5, 0, 3) gives 3, clamp(-2, 0,
     * 3) gives 0.
     */
    private float clamp(float toClamp, float min, float max) {
        return Math.max(min, Math.min(max, toClamp));
    }

    /**
     * Freeform step: moves only the edges owned by the dragged corner by the finger delta,
     * clamping each to the image bounds and to the minimum size measured from the fixed opposite
     * edge.
     */
    private void handleFreeformMove(float curX, float curY) {
        final float dx = curX - previousX;
        final float dy = curY - previousY;

        final float left = rectangleX;
        final float top = rectangleY;
        final float right = rectangleX + rectangleWidth;
        final float bottom = rectangleY + rectangleHeight;

        switch (dragAction) {
            case ACTION_MOVE_SQUARE:
                // Image drawn at x 0..300 with a 100-wide rectangle: left + dx = 250 is clamped to
                // 200 so the right edge stays at 300.
                rectangleX = clamp(left + dx, scaledImageX, scaledImageX + scaledImageWidth - rectangleWidth);
                rectangleY = clamp(top + dy, scaledImageY, scaledImageY + scaledImageHeight - rectangleHeight);
                break;
            case ACTION_SCALE_TOP_LEFT:
                // Right and bottom stay fixed; left cannot pass right minus minRectangleWidth, and
                // the size is recomputed from those fixed edges.
                rectangleX = clamp(left + dx, scaledImageX, right - minRectangleWidth);
                rectangleY = clamp(top + dy, scaledImageY, bottom - minRectangleHeight);
                rectangleWidth = right - rectangleX;
                rectangleHeight = bottom - rectangleY;
                break;
            case ACTION_SCALE_TOP_RIGHT:
                // Left and bottom stay fixed; the new right edge lies between left +
                // minRectangleWidth and the image's right edge.
                final float rightN = clamp(right + dx, left + minRectangleWidth, scaledImageX + scaledImageWidth);
                rectangleY = clamp(top + dy, scaledImageY, bottom - minRectangleHeight);

                rectangleWidth = rightN - left;
                rectangleHeight = bottom - rectangleY;
                break;
            case ACTION_SCALE_BOTTOM_LEFT:
                // Right and top stay fixed; left and bottom move, each within its own bound.
                final float leftNBl = clamp(left + dx, scaledImageX, right - minRectangleWidth);
                final float bottomN = clamp(bottom + dy, top + minRectangleHeight, scaledImageY + scaledImageHeight);

                rectangleX = leftNBl;
                rectangleWidth = right - rectangleX;
                rectangleHeight = bottomN - top;
                break;
            case ACTION_SCALE_BOTTOM_RIGHT:
                final float bottomNBr = clamp(bottom + dy, top + minRectangleHeight, scaledImageY + scaledImageHeight);
                final float rightNBr = clamp(right + dx, left + minRectangleWidth, scaledImageX + scaledImageWidth);

                // rectangleX and rectangleY are unchanged here, so the size is the new
                // right/bottom minus the old left/top.
                rectangleWidth = rightNBr - rectangleX;
                rectangleHeight = bottomNBr - rectangleY;
                break;
        }
    }

    /**
     * Builds a rotated, filtered copy of the current bitmap and swaps in a new drawable for it; an
     * OutOfMemoryError from createBitmap reaches the caller. Returns early when there is no live
     * drawable.
     */
    private void rotateBitmap(float degrees) throws OutOfMemoryError {
        if (drawable == null || !drawable.isAlive()) {
            return;
        }

        rotator.reset();
        rotator.postRotate(degrees);

        Bitmap bitmap = Bitmap.createBitmap(
            drawable.getBitmap(), 0, 0,
            drawable.getBitmapWidth(),
            drawable.getBitmapHeight(),
            rotator, true);

        drawable = new RecyclingBitmapDrawable(GoApp.getInstance().getResources(), bitmap);
        // A 90-degree turn swaps bitmap width and height, so the subclass must lay the image and
        // rectangle out again.
        updateRectangleSize();
    }

    /**
     * @return the cropped Bitmap, or the whole Bitmap when not cropping. {@code null} if there is
     * no Bitmap, if the Bitmap is no longer alive or if memory ran out while cropping.
     */
    public Bitmap getCroppedBitmap() {
        if (drawable == null || !drawable.isAlive()) {
            return null;
        }

        if (!currentlyCropping) {
            // Not cropping: the drawable's own bitmap is returned, not a cropped copy.
            return drawable.getBitmap();
        } else {
            Rect croppingRect = getCroppingRect();
            final int x = croppingRect.left, y = croppingRect.top,
                width = croppingRect.width(), height = croppingRect.height();

            try {
                // Copies the subregion; on OutOfMemoryError it requests a collection and returns
                // null as documented.
                return Bitmap.createBitmap(drawable.getBitmap(), x, y, width, height);
            } catch (OutOfMemoryError e) {
                System.gc();
                return null;
            }
        }
    }

    /**
     * Given the state of the current bitmap, and the panel/rectangle,
     * calculates the region of the bitmap, in bitmap pixels, that the crop rectangle covers.
     *
     * @return the crop region in bitmap coordinates, or the whole bitmap when not cropping
     */
    public Rect getCroppingRect() {
        // Not cropping: the full bitmap bounds, read from the drawable.
        if (!currentlyCropping) {
            return new Rect(0, 0, drawable.getBitmapWidth(), drawable.getBitmapHeight());
        }

        // Offset of the rectangle from the drawn image's origin and its share of the drawn size,
        // both in view pixels, later scaled to bitmap pixels.
        final float offsetX = rectangleX - scaledImageX;
        final float widthRatio = rectangleWidth / scaledImageWidth;
        final float offsetY = rectangleY - scaledImageY;
        final float heightRatio = rectangleHeight / scaledImageHeight;

        // Drawn image 400 wide, bitmap 1600 wide, rectangle at offset 100 and width 200: x = 0.25
        // * 1600 = 400, width = 0.5 * 1600 = 800; the int casts truncate.
        int x = (int) ( (offsetX / scaledImageWidth) * drawable.getBitmapWidth());
        int y = (int) ( (offsetY / scaledImageHeight) * drawable.getBitmapHeight());
        int width = (int) (widthRatio * drawable.getBitmapWidth());
        int height = (int) (heightRatio * drawable.getBitmapHeight());

        // Rounding can push the region past the bitmap edge; width and height are trimmed so x +
        // width and y + height stay within the bitmap.
        if (x + width > drawable.getBitmapWidth()) {
            width = drawable.getBitmapWidth() - x;
        }
        if (y + height > drawable.getBitmapHeight()) {
            height = drawable.getBitmapHeight() - y;
        }

        // Rect takes right and bottom, so the origin is added back to the size.
        return new Rect(x, y, width + x, height + y);
    }

    public RecyclingBitmapDrawable getDrawable() {
        return drawable;
    }

    public boolean hasDrawable() {
        return drawable != null;
    }

    /**
     * Styles the overlay paints, then lets the subclass compute the rectangle geometry; called
     * whenever cropping turns on, including after restore.
     */
    public void initCropSquare() {
        canvasFillPaint.setColor(BACKGROUND_COLOUR);
        rectanglePaint.setColor(CROP_SQUARE_COLOR);
        rectanglePaint.setStrokeWidth(SQUARE_STROKE_WIDTH);
        rectanglePaint.setStyle(Paint.Style.STROKE);

        cornerPaint.setColor(CROP_SQUARE_CORNER_COLOR);
        cornerPaint.setStrokeWidth(CORNER_STROKE_WIDTH);
        cornerPaint.setDither(true);
        cornerPaint.setStyle(Paint.Style.STROKE);
        cornerPaint.setStrokeJoin(Paint.Join.ROUND);
        cornerPaint.setStrokeCap(Paint.Cap.ROUND);
        // Rounds the corner of each L-shaped handle with a 2dip radius.
        cornerPaint.setPathEffect(new CornerPathEffect(ViewUtils.dipToPixelsLegacy(2f)));
        cornerPaint.setAntiAlias(true);

        updateRectangleSize();
    }

    public boolean isCropping() {
        return currentlyCropping;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawable != null) {
            // Passes false to the drawable's cache count when the view leaves the window.
            drawable.updateCacheCount(false);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A missing or no-longer-alive drawable leaves the view blank.
        if (drawable == null || !drawable.isAlive()) {
            return;
        }

        // Source is the whole bitmap and destination the scaled image area, so the canvas scales
        // it while drawing.
        final Rect src = new Rect(0, 0, drawable.getBitmap().getWidth(), drawable.getBitmap().getHeight());
        final Rect dst = new Rect(scaledImageX, scaledImageY,
            scaledImageWidth + scaledImageX, scaledImageHeight + scaledImageY);
        canvas.drawBitmap(drawable.getBitmap(), src, dst, bitmapPaint);

        if (currentlyCropping) {
            // Four strips cover the image outside the rectangle: a full-width band above, the left
            // and right pieces level with the rectangle, and a full-width band below, leaving the
            // rectangle itself uncovered.
            canvas.drawRect(scaledImageX, scaledImageY,
                scaledImageWidth + scaledImageX, rectangleY, canvasFillPaint);
            canvas.drawRect(scaledImageX, rectangleY,
                rectangleX, rectangleY + rectangleHeight, canvasFillPaint);
            canvas.drawRect(rectangleX + rectangleWidth, rectangleY,
                scaledImageX + scaledImageWidth, rectangleY + rectangleHeight, canvasFillPaint);
            canvas.drawRect(scaledImageX, rectangleY + rectangleHeight,
                scaledImageX + scaledImageWidth, scaledImageY + scaledImageHeight, canvasFillPaint);

            // The following code draws the corner handles of the square
            upperLeftPath.reset();
            upperLeftPath.moveTo(rectangleX, rectangleY + CORNER_HANDLES_DIM);
            upperLeftPath.lineTo(rectangleX, rectangleY);
            upperLeftPath.lineTo(rectangleX + CORNER_HANDLES_DIM, rectangleY);

            upperRightPath.reset();
            upperRightPath.moveTo(rectangleX + rectangleWidth - CORNER_HANDLES_DIM, rectangleY);
            upperRightPath.lineTo(rectangleX + rectangleWidth, rectangleY);
            upperRightPath.lineTo(rectangleX + rectangleWidth, rectangleY + CORNER_HANDLES_DIM);

            lowerLeftPath.reset();
            lowerLeftPath.moveTo(rectangleX, rectangleY + rectangleHeight - CORNER_HANDLES_DIM);
            lowerLeftPath.lineTo(rectangleX, rectangleY + rectangleHeight);
            lowerLeftPath.lineTo(rectangleX + CORNER_HANDLES_DIM, rectangleY + rectangleHeight);

            lowerRightPath.reset();
            lowerRightPath.moveTo(rectangleX + rectangleWidth - CORNER_HANDLES_DIM,
                rectangleY + rectangleHeight);
            lowerRightPath.lineTo(rectangleX + rectangleWidth,
                rectangleY + rectangleHeight);
            lowerRightPath.lineTo(rectangleX + rectangleWidth,
                rectangleY + rectangleHeight - CORNER_HANDLES_DIM);

            canvas.drawPath(upperLeftPath, cornerPaint);
            canvas.drawPath(lowerLeftPath, cornerPaint);
            canvas.drawPath(upperRightPath, cornerPaint);
            canvas.drawPath(lowerRightPath, cornerPaint);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Unwraps the Bundle from onSaveInstanceState; the inner Parcelable is handed to View, and
        // any other state is passed through as is.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            currentlyCropping = bundle.getBoolean(CROPPING_SAVED_STATE);
            state = bundle.getParcelable(SAVED_INSTANCE_STATE);
        }
        super.onRestoreInstanceState(state);

        // Re-applies the overlay paints and geometry, or clears them, to match the restored flag.
        if (currentlyCropping) {
            initCropSquare();
        } else {
            removeCropSquare();
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle b = new Bundle();
        // View's own state is nested under a key so View gets it back unchanged on restore.
        b.putParcelable(SAVED_INSTANCE_STATE, super.onSaveInstanceState());
        b.putBoolean(CROPPING_SAVED_STATE, currentlyCropping);
        return b;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Ratio of finger span now to span at the previous handled event; above 1 means the
        // fingers moved apart.
        final float scaleFactor = detector.getScaleFactor();
        final float scaledAmount = scaleFactor - 1;

        // Ignore large spikes
        if (Math.abs(scaleFactor - 1) > 1.f) {
            return true;
        }

        // Amount added to or removed from each side: a 200-wide rectangle with factor 1.1 gives dw
        // = 20, so zooming in makes it 240 wide.
        final float dw = rectangleWidth * (Math.abs(scaleFactor - 1));
        final float dh = rectangleHeight * (Math.abs(scaleFactor - 1));
        // Zoom in
        if (scaledAmount > 0.f) {
            // Growth stops once either dimension equals its maximum exactly.
            if (rectangleHeight == maxRectangleHeight || rectangleWidth == maxRectangleWidth) {
                return true;
            }

            // Room left between the rectangle and each image edge; growth per side is capped by
            // the smaller room on that axis so the rectangle stays centred and inside.
            final float leftBorder = Math.abs(scaledImageX - rectangleX);
            final float rightBorder = Math.abs((scaledImageX + scaledImageWidth) - (rectangleX + rectangleWidth));
            final float topBorder = Math.abs(scaledImageY - rectangleY);
            final float bottomBorder = Math.abs((scaledImageY + scaledImageHeight) - (rectangleY + rectangleHeight));

            float scaleX = Math.min(Math.min(leftBorder, rightBorder), dw);
            float scaleY = Math.min(Math.min(topBorder, bottomBorder), dh);
            if (scaleX != dw || scaleY != dh) {
                // Maintain aspect ratio
                if (scaleX * dh < scaleY * dw) {
                    scaleY = scaleX * dh / dw;
                } else if (scaleY * dw < scaleX * dh) {
                    scaleX = scaleY * dw / dh;
                }
            }

            // Snapshot taken so a step that still leaves the image can be undone.
            previousRectX = rectangleX;
            previousRectY = rectangleY;
            previousWidth = rectangleWidth;
            previousHeight = rectangleHeight;

            rectangleX -= scaleX;
            rectangleWidth += scaleX * 2;
            rectangleY -= scaleY;
            rectangleHeight += scaleY * 2;

            // Any step that leaves the rectangle outside the image is fully undone.
            if ((rectangleX < scaledImageX) || (rectangleX + rectangleWidth > scaledImageX + scaledImageWidth) ||
                (rectangleY < scaledImageY) || (rectangleY + rectangleHeight > scaledImageY + scaledImageHeight))
            {
                rectangleX = previousRectX;
                rectangleY = previousRectY;
                rectangleWidth = previousWidth;
                rectangleHeight = previousHeight;
            }
            // Zoom out
        } else if (rectangleHeight != minRectangleHeight && rectangleWidth != minRectangleWidth) {
            previousRectX = rectangleX;
            previousRectY = rectangleY;
            previousWidth = rectangleWidth;
            previousHeight = rectangleHeight;

            rectangleX += dw;
            rectangleWidth -= dw * 2;
            rectangleY += dh;
            rectangleHeight -= dh * 2;

            if ((rectangleX < scaledImageX) || (rectangleX + rectangleWidth > scaledImageX + scaledImageWidth) ||
                (rectangleY < scaledImageY) || (rectangleY + rectangleHeight > scaledImageY + scaledImageHeight) ||
                (rectangleWidth < minRectangleWidth) || (rectangleHeight < minRectangleHeight))
            {
                rectangleX = previousRectX;
                rectangleY = previousRectY;
                rectangleWidth = previousWidth;
                rectangleHeight = previousHeight;
            }
        }

        // Returning true makes the detector measure the next factor from this event, so each step
        // is incremental, even when the step was skipped.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Lets onTouchEvent swallow the remaining single-finger events after a pinch.
        scaling = true;
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float curX = event.getX();
        final float curY = event.getY();
        final int action = event.getAction();

        // Only events with exactly two pointers reach the detector; any other pointer count takes
        // the single-touch path below.
        if (event.getPointerCount() == 2) {
            boolean processed = mScaleGestureDetector.onTouchEvent(event);
            if (processed) {
                invalidate();
            }

            return true;
        }

        // While a pinch is winding down, single-pointer events are consumed without dragging until
        // the finger lifts.
        if (scaling) {
            if (event.getPointerCount() == 1) {
                if (action == MotionEvent.ACTION_UP) {
                    scaling = false;
                }
                return true;
            }
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Tested in order top-left, top-right, bottom-right, bottom-left, then interior;
                // the first match wins where hit zones overlap on a small rectangle. A touch
                // matching none leaves dragAction at -1 and moves are ignored.
                if ((curX < rectangleX + CORNER_TOUCH_AREA && curX > rectangleX - CORNER_TOUCH_AREA) &&
                    (curY < rectangleY + CORNER_TOUCH_AREA && curY > rectangleY - CORNER_TOUCH_AREA))
                {
                    dragAction = ACTION_SCALE_TOP_LEFT;
                } else if ((curX < rectangleX + rectangleWidth + CORNER_TOUCH_AREA && curX > rectangleX + rectangleWidth - CORNER_TOUCH_AREA) &&
                    (curY < rectangleY + CORNER_TOUCH_AREA && curY > rectangleY - CORNER_TOUCH_AREA))
                {
                    dragAction = ACTION_SCALE_TOP_RIGHT;
                } else if ((curX < rectangleX + rectangleWidth + CORNER_TOUCH_AREA && curX > rectangleX + rectangleWidth - CORNER_TOUCH_AREA) &&
                    (curY < rectangleY + rectangleHeight + CORNER_TOUCH_AREA && curY > rectangleY + rectangleHeight - CORNER_TOUCH_AREA))
                {
                    dragAction = ACTION_SCALE_BOTTOM_RIGHT;
                } else if ((curX < rectangleX + CORNER_TOUCH_AREA && curX > rectangleX - CORNER_TOUCH_AREA) &&
                    (curY < rectangleY + rectangleHeight + CORNER_TOUCH_AREA && curY > rectangleY + rectangleHeight - CORNER_TOUCH_AREA))
                {
                    dragAction = ACTION_SCALE_BOTTOM_LEFT;
                } else if ((rectangleX < curX) && (rectangleX + rectangleWidth > curX) &&
                    (rectangleY < curY) && (rectangleY + rectangleHeight > curY))
                {
                    dragAction = ACTION_MOVE_SQUARE;
                }

                // The first move is measured from this position and rectangle snapshot.
                previousX = curX;
                previousY = curY;
                previousRectX = rectangleX;
                previousRectY = rectangleY;
                previousWidth = rectangleWidth;
                previousHeight = rectangleHeight;
                downTouch = true;
                break;

            case MotionEvent.ACTION_UP:
                if (downTouch) {
                    // A click fires on every up that followed a down, whether or not the finger
                    // dragged.
                    performClick();
                    downTouch = false;
                }
                dragAction = -1;
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragAction == -1) {
                    break;
                } else if (!usesFixedAspectRatio()) {
                    handleFreeformMove(curX, curY);
                    previousX = curX;
                    previousY = curY;
                    previousRectX = rectangleX;
                    previousRectY = rectangleY;
                    previousWidth = rectangleWidth;
                    previousHeight = rectangleHeight;

                    invalidate();
                    break;
                }

                final float dx = (curX - previousX);
                final float dy = (curY - previousY);
                // Vertical change that keeps the ratio: with width 200, height 100 and dx 10, dIdy
                // is 5; the finger's dy is used only for moving.
                final float dIdy = dx / rectangleWidth * rectangleHeight;

                boolean drawNecessary = false;
                switch (dragAction) {
                    case ACTION_MOVE_SQUARE:
                        drawNecessary = true;

                        // Translate by the finger delta, then push each axis back inside the drawn
                        // image.
                        rectangleX += dx;
                        rectangleY += dy;

                        if (rectangleY < scaledImageY) {
                            rectangleY = scaledImageY;
                        } else if ((rectangleY + rectangleHeight) >
                            (scaledImageY + scaledImageHeight))
                        {
                            rectangleY = (scaledImageY + scaledImageHeight) - rectangleHeight;
                        }

                        if (rectangleX < scaledImageX) {
                            rectangleX = scaledImageX;
                        } else if ((rectangleX + rectangleWidth) >
                            (scaledImageX + scaledImageWidth))
                        {
                            rectangleX =  (scaledImageX + scaledImageWidth) - rectangleWidth;
                        }
                        break;

                    case ACTION_SCALE_TOP_LEFT:
                        // Top-left drag keeps the bottom-right corner: size shrinks as left and
                        // top move in. Prev x 50, width 100 (right 150), dx 10 gives width 90 and
                        // x 60, right still 150. The step is undone if the right edge moved out,
                        // as when width is held at minimum, or the top lands exactly on the image
                        // top.
                        rectangleWidth = Math.min(Math.max(minRectangleWidth, rectangleWidth - dx), maxRectangleWidth);
                        rectangleHeight = Math.min(Math.max(minRectangleHeight, rectangleHeight - dIdy), maxRectangleHeight);
                        rectangleX = Math.min(Math.max(rectangleX + dx, scaledImageX), scaledImageX + scaledImageWidth);
                        rectangleY = Math.min(Math.max(rectangleY + dIdy, scaledImageY), scaledImageY + scaledImageHeight);

                        if (((previousRectX + previousWidth) < (rectangleWidth + rectangleX)) ||
                            rectangleY == scaledImageY)
                        {
                            rectangleX = previousRectX;
                            rectangleY = previousRectY;
                            rectangleWidth = previousWidth;
                            rectangleHeight = previousHeight;
                        } else {
                            drawNecessary = true;
                        }
                        break;

                    case ACTION_SCALE_TOP_RIGHT:
                        // Top-right drag keeps left and bottom: width grows with dx and top rises
                        // by dIdy. The step is undone if bottom moved down, right passed the
                        // image, or either dimension sits exactly at its minimum.
                        rectangleWidth = Math.min(Math.max(minRectangleWidth, rectangleWidth + dx), maxRectangleWidth);
                        rectangleHeight = Math.min(Math.max(minRectangleHeight, rectangleHeight + dIdy), maxRectangleHeight);
                        rectangleY = Math.min(Math.max(rectangleY - dIdy, scaledImageY), scaledImageY + scaledImageHeight);

                        if (previousRectY + previousHeight < rectangleY + rectangleHeight ||
                            rectangleX + rectangleWidth > scaledImageX + scaledImageWidth ||
                            rectangleWidth == minRectangleWidth ||
                            rectangleHeight == minRectangleHeight)
                        {
                            rectangleY = previousRectY;
                            rectangleWidth = previousWidth;
                            rectangleHeight = previousHeight;
                        } else {
                            drawNecessary = true;
                        }
                        break;

                    case ACTION_SCALE_BOTTOM_RIGHT:
                        // Bottom-right drag keeps the top-left corner; the step is undone past the
                        // image's right or bottom edge or at an exact minimum size.
                        rectangleWidth = Math.min(Math.max(minRectangleWidth, rectangleWidth + dx), maxRectangleWidth);
                        rectangleHeight = Math.min(Math.max(minRectangleHeight, rectangleHeight + dIdy), maxRectangleHeight);

                        if ((rectangleX + rectangleWidth > scaledImageX + scaledImageWidth) ||
                            (rectangleY + rectangleHeight) > scaledImageY + scaledImageHeight ||
                            rectangleWidth == minRectangleWidth ||
                            rectangleHeight == minRectangleHeight)
                        {
                            rectangleWidth = previousWidth;
                            rectangleHeight = previousHeight;
                        } else {
                            drawNecessary = true;
                        }
                        break;

                    case ACTION_SCALE_BOTTOM_LEFT:
                        // Bottom-left drag keeps top and right: left follows dx and height follows
                        // dIdy. The step is undone if bottom passes the image bottom or the right
                        // edge moved outward.
                        rectangleWidth = Math.min(Math.max(minRectangleWidth, rectangleWidth - dx), maxRectangleWidth);
                        rectangleHeight = Math.min(Math.max(minRectangleHeight, rectangleHeight - dIdy), maxRectangleHeight);
                        rectangleX = Math.min(Math.max(rectangleX + dx, scaledImageX), scaledImageX + scaledImageWidth);

                        if ((rectangleY + rectangleHeight) > (scaledImageY + scaledImageHeight) ||
                            (previousRectX + previousWidth) < (rectangleX + rectangleWidth))
                        {
                            rectangleX = previousRectX;
                            rectangleWidth = previousWidth;
                            rectangleHeight = previousHeight;
                        } else {
                            drawNecessary = true;
                        }
                        break;

                    default:
                        drawNecessary = true;
                        break;
                }

                // The snapshot always advances to the current pointer, so finger motion during an
                // undone step is dropped rather than accumulated.
                previousX = curX;
                previousY = curY;
                previousRectX = rectangleX;
                previousRectY = rectangleY;
                previousWidth = rectangleWidth;
                previousHeight = rectangleHeight;

                if (drawNecessary) {
                    invalidate();
                }
                break;

            default:
                // Other actions, including cancel and extra-pointer events, are reported as not
                // consumed.
                return false;
        }

        return true;
    }

    @Override
    public boolean performClick() {
        // Runs the click listener through View, then reports the click as handled.
        super.performClick();
        return true;
    }

    public void removeCropSquare() {
        // Resetting the paints clears their colours and styles; the overlay also stops drawing
        // because onDraw checks currentlyCropping.
        canvasFillPaint.reset();
        rectanglePaint.reset();
        cornerPaint.reset();
        invalidate();
    }

    public void rotateLeft() throws OutOfMemoryError {
        // Android's y axis points down, so a negative angle turns the image counter-clockwise on
        // screen.
        rotateBitmap(-90f);
    }

    public void rotateRight() throws OutOfMemoryError {
        rotateBitmap(90f);
    }

    /**
     * Stores the reference and recomputes the layout; no redraw is requested here.
     */
    public void setDrawable(RecyclingBitmapDrawable drawable) {
        this.drawable = drawable;
        updateRectangleSize();
    }

    public void toggleCroppingSquare() {
        // Flips the mode and applies or clears the overlay to match it.
        currentlyCropping = !currentlyCropping;

        if (currentlyCropping) {
            initCropSquare();
        } else {
            removeCropSquare();
        }
    }

    /**
     * Perform any calculations involving the current image's size
     * and the desired size of the rectangle occupying the image.
     *
     * Lifecycle of this method:
     * {@link #initCropSquare()}
     * {@link #setDrawable(RecyclingBitmapDrawable)}
     * {@link #rotateLeft()}
     * {@link #rotateRight()}
     */
    public abstract void updateRectangleSize();

    /**
     * @return true if the cropping region should keep a fixed aspect ratio,
     * or false if it can be freely dragged and sized to any bitmap subregion.
     */
    public boolean usesFixedAspectRatio() {
        // Default keeps the fixed-ratio drag path in onTouchEvent; returning false routes
        // ACTION_MOVE to handleFreeformMove instead.
        return true;
    }
}
