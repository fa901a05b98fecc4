/*
 * Draws a single image as the background of a RelativeLayout, cropped to the view's aspect ratio
 * around the centre and darkened by a colour filter. setImageWrapper stores the image source,
 * callback identifier and size type, then loads: an image returned at once by loadImageForIndex is
 * used directly, otherwise it is fetched off the main thread and applied on the main thread only
 * if nothing changed meanwhile. The current drawable holds one display count and one cache count,
 * released when it is cleared, replaced or the view is detached. onImageReady reloads when the
 * ready identifier matches the current one.
 */
package views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.image.ImageCacheManager;
import app.image.ImageSourceBase;

import app.image2.RecyclingBitmapDrawable;

import loading.Identifiable;

import app.db.CompatUtils;
import app.db.ThreadUtils;

/**
 * A layout which draws a darkened {Drawable} object as its
 * background, specially for room member headers, which uses the ImageSource
 * class.
 * Note this class is only designed to take an Identifiable that supports
 * getting only ONE image.
 */
public final class RoomMemberHeaderLayout extends RelativeLayout implements Identifiable {
    /**
     * Paint used for the bitmap, carrying the darkening filter and smoothing flags.
     */
    private Paint bitmapPaint;
    private ColorFilter darkenedColourFilter;
    private final int viewIdentifier;
    /**
     * Reused crop and target rectangles, so onDraw creates no objects.
     */
    private final Rect src;
    private final Rect dst;

    private volatile String callbackIdentifier;
    /**
     * View size recorded in onLayout; onDraw treats zero in either as not laid out yet.
     */
    private volatile int currentViewHeight;
    private volatile int currentViewWidth;
    private volatile ImageSourceBase imageWrapper;
    private volatile ImageLoadListener listener;
    /**
     * Size kind passed to both image lookups, taken from setImageWrapper's indexHint.
     */
    private volatile int sizeType;
    private volatile RecyclingBitmapDrawable drawable;

    public RoomMemberHeaderLayout(final Context context) {
        super(context);

        viewIdentifier = idCounter.getAndIncrement();

        dst = new Rect();
        src = new Rect();

        // ViewGroups skip onDraw by default; this is needed for the background image to be drawn.
        setWillNotDraw(false);
        initialisePaint();
    }

    public RoomMemberHeaderLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        viewIdentifier = idCounter.getAndIncrement();

        dst = new Rect();
        src = new Rect();

        setWillNotDraw(false);
        initialisePaint();
    }

    public RoomMemberHeaderLayout(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        viewIdentifier = idCounter.getAndIncrement();

        dst = new Rect();
        src = new Rect();

        setWillNotDraw(false);
        initialisePaint();
    }

    public RoomMemberHeaderLayout(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        viewIdentifier = idCounter.getAndIncrement();

        dst = new Rect();
        src = new Rect();

        setWillNotDraw(false);
        initialisePaint();
    }

    // Initializes paint with darkened colour filter
    private void initialisePaint() {
        this.bitmapPaint = new Paint();

        bitmapPaint.setColorFilter(getDarkenedColourFilter());
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);
    }

    private ColorFilter getDarkenedColourFilter() {
        if ( darkenedColourFilter == null ) {
            // DARKEN with black at alpha 100 darkens the bitmap's pixels; the filter is built once
            // and kept.
            darkenedColourFilter = new PorterDuffColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DARKEN);
        }
        return darkenedColourFilter;
    }

    public void clearImage() {
        if (drawable != null) {
            drawable.updateDisplayCount(false);
            drawable.updateCacheCount(false);
            drawable = null;
        }

        invalidate();
    }

    private void getAndSetImage() {
        if (imageWrapper == null || callbackIdentifier == null) {
            return;
        }

        // The previous image's counts are released before a new load, whether or not the new load
        // succeeds.
        if (drawable != null) {
            drawable.updateDisplayCount(false);
            drawable.updateCacheCount(false);
            drawable = null;
        }

        // Synchronous lookup; a non-null result is the image itself and is shown at once.
        final RecyclingBitmapDrawable placeHolder = imageWrapper.loadImageForIndex(sizeType);
        if (placeHolder != null) {
            drawable = placeHolder;
            drawable.updateDisplayCount(true);
            drawable.updateCacheCount(true);

            invalidate();
            if (listener != null) {
                listener.onImageLoaded(drawable);
            }
        } else {
            // The source, identifier and size at request time are captured so the result can be
            // checked against the state when it arrives.
            final ImageSourceBase wrapper = imageWrapper;
            final String identifier = callbackIdentifier;
            final int type = sizeType;
            ThreadUtils.runOffMainThread(() -> {
                final RecyclingBitmapDrawable fetched = wrapper.getImageForKind(RoomMemberHeaderLayout.this, type);

                ThreadUtils.runOnMainThread(() -> {
                    // The source changed or the view was detached while fetching, or a later load
                    // of this source has already set its image.
                    if (wrapper != imageWrapper || !identifier.equals(callbackIdentifier)
                            || type != sizeType || getWindowToken() == null || drawable != null) {
                        return;
                    }
                    if (fetched != null) {
                        drawable = fetched;
                        drawable.updateDisplayCount(true);
                        drawable.updateCacheCount(true);

                        invalidate();
                        if (listener != null) {
                            listener.onImageLoaded(drawable);
                        }
                    }
                });
            });
        }
    }

    public String getCallbackIdentifier() {
        return callbackIdentifier;
    }

    @Override
    public void onAttachedToWindow() {
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        getAndSetImage();

        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);

        if (drawable != null) {
            drawable.updateDisplayCount(false);
            drawable.updateCacheCount(false);
            drawable = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // With no image, or a bitmap that is gone or no longer alive, the view is cleared to
        // transparent.
        if (drawable == null || drawable.getBitmap() == null || !drawable.isAlive()) {
            canvas.drawColor(CompatUtils.getColorCompat(getContext(), android.R.color.transparent));
            return;
        }

        // Before the first layout the size is zero and no crop can be computed, so the default
        // drawing runs instead.
        if (currentViewWidth == 0 || currentViewHeight == 0) {
            super.onDraw(canvas);
            return;
        }

        final float height = currentViewHeight;
        final float width = currentViewWidth;

        dst.set(0, 0, currentViewWidth, currentViewHeight);

        // Crops the largest centred region with the view's aspect ratio. View 200x400 (ratio 2) on
        // a 300x300 image: srcWidth 150, left 75, src 75..225 by 0..300. View 400x200 (ratio 0.5):
        // srcHeight 150, top 75, src 0..300 by 75..225.
        final float aspectRatio = height / width;
        if ( aspectRatio >= 1f ) {
            int srcWidth = (int) (drawable.getIntrinsicHeight() / aspectRatio);
            int left = (int) ( ( drawable.getIntrinsicWidth() - srcWidth ) / 2f );
            src.set(left, 0, srcWidth + left, drawable.getIntrinsicHeight());
        }
        else {
            int srcHeight = (int) (aspectRatio * drawable.getIntrinsicWidth());
            int top = (int) ( ( drawable.getIntrinsicHeight() - srcHeight ) / 2f );
            src.set(0, top, drawable.getIntrinsicWidth(), srcHeight + top);
        }

        canvas.drawBitmap(drawable.getBitmap(), src, dst, bitmapPaint);
    }

    @Override
    public void onImageReady(final String imageIdentifier) {
        final Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                if (imageIdentifier.equals(getCallbackIdentifier())) {
                    getAndSetImage();
                }
            });
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Size is recorded here and invalidate requests a redraw with the new crop.
        currentViewWidth = right - left;
        currentViewHeight = bottom - top;
        invalidate();
    }

    @Override
    public void setImageWrapper(final ImageSourceBase imageWrapper, final String callbackIdentifier, final int indexHint) {
        // All three values are replaced before loading, so a fetch still running for the old
        // source fails its check and is discarded.
        this.imageWrapper = imageWrapper;
        this.callbackIdentifier = callbackIdentifier;
        this.sizeType = indexHint;

        getAndSetImage();
    }

    public void setOnImageLoadedListener(final ImageLoadListener onImageLoadedListener) {
        // Called with the drawable each time an image is applied, whether from the immediate
        // lookup or the background fetch.
        this.listener = onImageLoadedListener;
    }
}
