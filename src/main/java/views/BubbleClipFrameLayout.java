package views;

import app.resources.StyleableIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * A FrameLayout that clips itself to a rounded rectangle with configurable corner behavior:
 * - left/right: chooses which top corner is small; all other corners use the large radius.
 * - optionally fullyRounded clips the view to a circular outline instead.
 *
 * Corner semantic:
 * - If bubbleSide == RIGHT (default), the top-right corner is small.
 * - If bubbleSide == LEFT, the top-left corner is small.
 *
 * The rounded rectangle is applied by clipping the canvas to a path during draw.
 *
 * Styleable attributes: bubbleSide, bubbleCornerLarge, bubbleCornerSmall, bubbleFullyRounded.
 */
public class BubbleClipFrameLayout extends FrameLayout {

    // Side constants
    private static final int SIDE_LEFT = 0;
    private static final int SIDE_RIGHT = 1;

    private final Path clipPath = new Path();
    private final RectF clipRect = new RectF();

    private float largeCornerPx;
    private float smallCornerPx;
    /**
     * Any bubbleSide value other than SIDE_LEFT is treated as right.
     */
    private int bubbleSide = SIDE_RIGHT; // default: small corner on the top-right
    private boolean fullyRounded = false;

    // Whether we should rebuild the clipPath on next draw
    private boolean pathDirty = true;

    public BubbleClipFrameLayout(Context context) {
        this(context, null);
    }

    public BubbleClipFrameLayout(Context context, android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleClipFrameLayout(Context context, android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // defaults in px (derived from dp)
        largeCornerPx = dpToPx(context, 20f);
        smallCornerPx = dpToPx(context, 4f);

        if (attrs != null) {
            // Styled values override the dp defaults only when attrs is given. recycle must run
            // after the reads.
            TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.BubbleClipFrameLayout, defStyleAttr, 0);
            bubbleSide = a.getInt(StyleableIds.BubbleClipFrameLayout_bubbleSide, SIDE_RIGHT);
            largeCornerPx = a.getDimension(StyleableIds.BubbleClipFrameLayout_bubbleCornerLarge, largeCornerPx);
            smallCornerPx = a.getDimension(StyleableIds.BubbleClipFrameLayout_bubbleCornerSmall, smallCornerPx);
            fullyRounded = a.getBoolean(StyleableIds.BubbleClipFrameLayout_bubbleFullyRounded, false);
            a.recycle();
        }

        // draw() must run so the clip path is applied.
        setWillNotDraw(false);

        // Fully rounded views clip to a circular outline instead of the path.
        if (fullyRounded) {
            // The outline is a circle of the shorter side anchored at the top-left. For example, a
            // 200x100 view gets an oval from 0,0 to 100,100, not centred.
            setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(android.view.View view, android.graphics.Outline outline) {
                    int w = view.getWidth();
                    int h = view.getHeight();
                    int size = Math.min(w, h);
                    outline.setOval(0, 0, size, size);
                }
            });
            // This clips children and background through the outline, so draw() skips the path for
            // fully rounded views.
            setClipToOutline(true);
        }
    }

    private static float dpToPx(Context ctx, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    /**
     * Rebuild the clip path based on current bounds and params.
     */
    private void rebuildPathIfNeeded() {
        // pathDirty is set only by the initial value and onSizeChanged, so the path is rebuilt
        // once per size change.
        if (!pathDirty) return;

        int w = getWidth();
        int h = getHeight();

        clipPath.reset();
        // With no size yet the path stays empty, and draw() then draws without clipping.
        if (w <= 0 || h <= 0) {
            // nothing to draw yet
            pathDirty = false;
            return;
        }

        clipRect.set(0, 0, w, h);

        // If fullyRounded requested -> draw a pill/oval shape.
        if (fullyRounded) {
            // use the smaller dimension for corner radius
            float radius = Math.min(w, h) / 2f;
            buildFullyRoundedPath(w, h, radius);
            pathDirty = false;
            return;
        }

        // Build rounded rect with per-corner radii:
        // corner order: TL, TR, BR, BL
        float tl, tr, br, bl;

        // bottom corners always large
        br = largeCornerPx;
        bl = largeCornerPx;

        // top corners depend on bubbleSide
        if (bubbleSide == SIDE_LEFT) {
            // small corner on top-left
            tl = smallCornerPx;
            tr = largeCornerPx;
        } else {
            // default: small corner on top-right
            tl = largeCornerPx;
            tr = smallCornerPx;
        }

        // build path order expects 8 floats: tl_x, tl_y, tr_x, tr_y, br_x, br_y, bl_x, bl_y
        float[] radii = new float[] {
                tl, tl,      // top-left x, y
                tr, tr,      // top-right
                br, br,      // bottom-right
                bl, bl       // bottom-left
        };

        clipPath.addRoundRect(clipRect, radii, Path.Direction.CW);
        clipPath.close();

        pathDirty = false;
    }

    private void buildFullyRoundedPath(int w, int h, float radius) {
        // Use a single rounded rect with uniform radius for a pill shape.
        clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
        clipPath.close();
    }

    /**
     * Children need no separate clip here because they are drawn inside super.draw, which already
     * runs within the clip.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
        // Clipping is applied in draw(Canvas).
        super.dispatchDraw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        if (fullyRounded) {
            // When using ViewOutlineProvider w/ clipToOutline, let the framework clip for us.
            super.draw(canvas);
            return;
        }

        // Rebuild path if needed (when the size changed)
        rebuildPathIfNeeded();

        if (!clipPath.isEmpty()) {
            // Save and restoreToCount keep the clip from leaking onto whatever the parent draws
            // after this view.
            int saveCount = canvas.save();
            // clipping both children and background by clipPath
            canvas.clipPath(clipPath);
            super.draw(canvas);
            canvas.restoreToCount(saveCount);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marks the path stale; the rebuild waits for the next draw, when the new width and
        // height are known.
        pathDirty = true;
    }

}
