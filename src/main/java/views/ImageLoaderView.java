/*
 * Displays an image taken from an ImageSourceBase for a callback identifier and size type, showing
 * a placeholder until it is available. getAndSetImage tries the source's cached image, otherwise
 * fetches on a background thread. It applies the result on the main thread only if the source,
 * identifier, size type and attachment are unchanged, and it retries after a delay when nothing
 * came back. While attached, the view is registered with ImageCacheManager, and onImageReady
 * reloads for the current identifier unless ignoreUpdates is set. Every drawable passes through
 * RecyclingBitmapDrawable, whose cache count is raised when it is shown and lowered when it is
 * replaced or cleared.
 */
package views;

import app.resources.StyleableIds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.image.ImageCacheManager;
import app.image.ImageSourceBase;

import app.image2.RecyclingBitmapDrawable;

import loading.Identifiable;

import app.db.CompatUtils;
import app.db.ThreadUtils;

public class ImageLoaderView extends AppCompatImageView implements Identifiable {

    private static final String LOG_TAG = "ImageLoaderView";

    private static final boolean PERF_LOG = false;

    /**
     * Delay in milliseconds before retrying a load that returned no drawable.
     */
    protected static final long HANDLER_DELAY_TIME = 1000;

    /**
     * Bound to the main looper and used only for the delayed retries, so clearing all of its
     * messages cancels any pending retry.
     */
    protected final Handler mainHandler;

    protected volatile String callbackIdentifier;

    /**
     * True once an image is on screen or was set directly, and while true onImageReady does
     * nothing. setImageWrapper, attach, detach and a failed load reset it to false.
     */
    protected volatile boolean ignoreUpdates;

    protected volatile ImageSourceBase imageWrapper;
    protected volatile Identifiable.ImageLoadListener listener;
    protected int placeholderResourceId;
    protected volatile int sizeType;
    private boolean circular;
    private ColorFilter darkenedColourFilter;
    private boolean isDarkened;
    private boolean isGreyscale;

    private ColorMatrixColorFilter greyscaleColourMatrixFilter;

    /**
     * Taken from a counter shared by all Identifiable views, so each instance gets its own key
     * when registering with ImageCacheManager.
     */
    private final int viewIdentifier = Identifiable.idCounter.getAndIncrement();

    private final int cornerRadius;

    public ImageLoaderView(Context context) {
       this(context, null);

    }

    public ImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mainHandler = new Handler(Looper.getMainLooper());

        TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableIds.ImageLoaderView);

        // The CompatUtils.getZero() default means no placeholder, which setImageResource turns
        // into an empty image.
        placeholderResourceId = attributes.getResourceId(StyleableIds.ImageLoaderView_placeholder, CompatUtils.getZero());

        circular = attributes.getBoolean(StyleableIds.ImageLoaderView_circular, false);

        cornerRadius = attributes.getDimensionPixelSize(StyleableIds.ImageLoaderView_cornerRadius, 0);

        attributes.recycle();

        isGreyscale = false;
        isDarkened = false;

        // Shows the placeholder immediately, before any source is set.
        setImageResource(placeholderResourceId);
    }

    private RecyclingBitmapDrawable getCurrentRecyclingBitmapDrawableIfSet() {
        final Drawable currentDrawable = getDrawable();
        if (currentDrawable instanceof RecyclingBitmapDrawable) {
            return (RecyclingBitmapDrawable) currentDrawable;
        } else {
            return null;
        }
    }

    private ColorFilter getDarkenedColourFilter() {
        if (darkenedColourFilter == null) {
            // Built on first use and reused afterwards; semi-transparent black in DARKEN mode dims
            // the image.
            darkenedColourFilter = new PorterDuffColorFilter(Color.argb(100, 0, 0, 0), PorterDuff.Mode.DARKEN);
        }

        return darkenedColourFilter;
    }

    private ColorMatrixColorFilter getGreyScaleColourFilter() {
        if (greyscaleColourMatrixFilter == null) {
            final ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 removes all colour, giving greyscale; the filter is built once and
            // reused.
            matrix.setSaturation(0);
            greyscaleColourMatrixFilter = new ColorMatrixColorFilter(matrix);
        }

        return greyscaleColourMatrixFilter;

    }

    public void getAndSetImage() {

        // Cancels any retry still pending before this attempt starts.
        mainHandler.removeCallbacksAndMessages(null);

        if (imageWrapper != null && callbackIdentifier != null) {

            // Use the cached image if present, else load it off the main thread
            final RecyclingBitmapDrawable image = imageWrapper.loadImageForIndex(sizeType);

            if (image == null) {

                final long startTime = System.nanoTime();

                // Snapshots the fields, so the background load uses this request's values and the
                // result can be compared with the fields when it returns.
                final String identifierFinal = callbackIdentifier;
                final ImageSourceBase wrapperFinal = imageWrapper;
                final int typeFinal = sizeType;

                ThreadUtils.runOffMainThread(() -> {

                    final RecyclingBitmapDrawable loadedDrawable = wrapperFinal.getImageForKind(ImageLoaderView.this, typeFinal);

                    ThreadUtils.runOnMainThread(() -> {

                        // The source changed or the view was detached while fetching.
                        if (wrapperFinal != imageWrapper || !identifierFinal.equals(callbackIdentifier)
                                || typeFinal != sizeType || getWindowToken() == null) {
                            return;
                        }

                        if (loadedDrawable == null) {
                            // Clearing ignoreUpdates lets a later onImageReady for this identifier
                            // trigger a reload while the placeholder is shown.
                            ignoreUpdates = false;

                            setImageResource(placeholderResourceId);

                            final String identifierFinal2 = callbackIdentifier;

                            // Retries only if the identifier is unchanged when the delay ends; if
                            // setImageWrapper switched to another identifier within that second,
                            // the retry is dropped. Retries repeat every second while loads keep
                            // returning null.
                            mainHandler.postDelayed(() -> {
                                if (identifierFinal2 != null && identifierFinal2.equals(getCallbackIdentifier())) {
                                    getAndSetImage();
                                }
                            }, HANDLER_DELAY_TIME);

                        } else {

                            setImageDrawable(loadedDrawable);

                            // Marks the image as settled so further onImageReady calls do not
                            // reload it.
                            ignoreUpdates = true;
                            final Identifiable.ImageLoadListener currentListener = listener;
                            if (currentListener != null) {
                                // The listener is read once and called through post, so it runs in
                                // a later main-thread message, after the drawable is set.
                                post(() -> currentListener.onImageLoaded(loadedDrawable));

                            }
                        }
                    });
                });

            } else {

                setImageDrawable(image);

                ignoreUpdates = true;

                final Identifiable.ImageLoadListener currentListener = listener;
                if (currentListener != null) {
                    post(() -> currentListener.onImageLoaded(image));
                }
            }

        } else {

            // Without a source or identifier nothing is loaded and the current drawable stays.
            ignoreUpdates = false;

        }
    }

    public String getCallbackIdentifier() {
        return callbackIdentifier;
    }

    @Override
    public void onAttachedToWindow() {

        // Registers under viewIdentifier while attached; onDetachedFromWindow removes the
        // registration.
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);

        mainHandler.removeCallbacksAndMessages(null);

        // Updates are re-enabled and the image reloaded, because detaching cleared the drawable.
        ignoreUpdates = false;

        getAndSetImage();

        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {

        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);

        mainHandler.removeCallbacksAndMessages(null);

        // Drops the drawable, which lowers its cache count; an image that came from a source is
        // loaded again on the next attach, but one set directly with no source is not restored.
        setImageDrawable(null);

        ignoreUpdates = false;

        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {

        final RecyclingBitmapDrawable drawable = getCurrentRecyclingBitmapDrawableIfSet();

        // A recycled bitmap is drawn without applying corners or colour filters.
        if (drawable != null) {


            if (drawable.getBitmap().isRecycled()) {
                super.onDraw(canvas);
                return;
            } else {

                if (circular) {
                    // Corner state is applied on every draw, so setCircular takes effect on the
                    // next invalidate.
                    drawable.setRoundedCorners(0, cornerRadius);
                } else {
                    drawable.clearRoundedCorners();
                }

                // The setters never leave isDarkened and isGreyscale both true, so these branches
                // cover every reachable state: neither clears the filter, greyscale alone sets the
                // saturation filter, and darkened alone sets the darken filter.
                if (!isDarkened) {

                    // Apply the colour filter for greyscale
                    if (isGreyscale) {
                        drawable.setColorFilter(getGreyScaleColourFilter());
                    } else {
                        // Reset the colour filter
                        drawable.setColorFilter(null);
                    }

                } else if (!isGreyscale) {
                    drawable.setColorFilter(getDarkenedColourFilter());
                }
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public void onImageReady(final String identifier) {

        final Context context = getContext();

        // Notifications are acted on only when the context is an Activity; the check runs on the
        // UI thread, so it compares against the current identifier.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                if (!ignoreUpdates && identifier.equals(getCallbackIdentifier())) {
                    getAndSetImage();
                }
            });
        }

    }

    public void setCircular(boolean isCircular) {
        circular = isCircular;
        invalidate();
    }

    public void setGreyscale(boolean isGreyscale) {
        this.isGreyscale = isGreyscale;
        // Greyscale and darkened exclude each other: turning one on turns the other off.
        if (isGreyscale) {
            isDarkened = false;
        }
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // A null or recycled bitmap clears the image instead of being wrapped.
        if (bm == null) {
            setImageDrawable(null);
            return;
        }

        if (bm.isRecycled()) {
            setImageDrawable(null);
            return;
        }

        setImageDrawable(new RecyclingBitmapDrawable(getResources(), bm));

    }

    public void setImageDrawable(RecyclingBitmapDrawable cachedDrawable, boolean bypassImageWrapper) {

        if (bypassImageWrapper) {
            // Bypassing drops the source and identifier and sets ignoreUpdates, so neither a
            // pending retry nor onImageReady can replace the drawable given here.
            mainHandler.removeCallbacksAndMessages(null);
            imageWrapper = null;
            callbackIdentifier = null;
            ignoreUpdates = true;
        }

        setImageDrawable(cachedDrawable);
    }

    /**
     * Converts any drawable to a RecyclingBitmapDrawable. A null or recycled bitmap becomes null.
     * Non-bitmap drawables are drawn at their intrinsic size into an ARGB_8888 bitmap; a side with
     * no intrinsic size, as a colour's, is one pixel, which the view stretches.
     */
    @Override
    public void setImageDrawable(Drawable drawable) {

        RecyclingBitmapDrawable recyclingDrawable;

        if (drawable == null) {
            recyclingDrawable = null;
        } else {
            if (drawable instanceof RecyclingBitmapDrawable) {
                recyclingDrawable = (RecyclingBitmapDrawable) drawable;
            } else if (drawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                final Bitmap bitmap = bitmapDrawable.getBitmap();

                if (bitmap == null || bitmap.isRecycled()) {
                    recyclingDrawable = null;

                } else {
                    recyclingDrawable = new RecyclingBitmapDrawable(getResources(), bitmapDrawable.getBitmap());

                }
            } else {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
                recyclingDrawable = new RecyclingBitmapDrawable(getResources(), bitmap);

            }
        }

        // recyclingDrawable has the static type RecyclingBitmapDrawable, so this calls the more
        // specific overload below, not this method again; a null literal elsewhere resolves to
        // that overload as well.
        setImageDrawable(recyclingDrawable);
    }

    public void setImageDrawable(RecyclingBitmapDrawable cachedDrawable) {

        // Check if the same drawable is being used.
        final RecyclingBitmapDrawable previousDrawable = getCurrentRecyclingBitmapDrawableIfSet();

        // For the same instance the method returns before touching the count, so setting a
        // drawable that is already shown leaves its count unchanged.
        if (cachedDrawable != null && previousDrawable != null) {
            if (cachedDrawable == previousDrawable) {
                return;
            }
        }

        // The outgoing drawable's count is lowered before the incoming one's is raised; with a
        // null argument the view is then simply cleared.
        if (previousDrawable != null) {
            previousDrawable.updateCacheCount(false);
        }

        if (cachedDrawable == null) {
            super.setImageDrawable(null);
            return;
        }

        cachedDrawable.updateCacheCount(true);

        super.setImageDrawable(cachedDrawable);

    }

    @Override
    public void setImageResource(int resId) {
        // The zero resource id stands for no image, so the view is cleared without decoding.
        if (resId == CompatUtils.getZero()) {
            setImageDrawable(null);
            return;
        }

        Bitmap bm;
        try {
            // BitmapFactory returns null when the resource is not a decodable bitmap, such as a
            // vector or shape XML; that case, out of memory and a missing resource all clear the
            // image instead of throwing.
            bm = BitmapFactory.decodeResource(getContext().getResources(), resId);

        } catch (OutOfMemoryError e) {
            setImageDrawable(null);

            return;
        } catch (Resources.NotFoundException e) {
            setImageDrawable(null);

            return;
        }

        if (bm == null) {
            setImageDrawable(null);
            return;
        }

        if (bm.isRecycled()) {
            setImageDrawable(null);
            return;
        }

        setImageDrawable(new RecyclingBitmapDrawable(getResources(), bm));
    }

    public void setImageResource(int resId, boolean bypassImageWrapper) {
        // Same bypass as the drawable overload: the directly set resource cannot be replaced by a
        // pending retry or onImageReady.
        if (bypassImageWrapper) {
            mainHandler.removeCallbacksAndMessages(null);
            imageWrapper = null;
            callbackIdentifier = null;
            ignoreUpdates = true;
        }

        setImageResource(resId);

    }

    @Override
    public void setImageURI(Uri uri) {
        // URIs are not supported; every call throws.
        throw new RuntimeException("Unsupported operation!");
    }

    @Override
    public void setImageWrapper(final ImageSourceBase imageWrapperInput, final String newCallbackIdentifierInput, final int sizeTypeInput) {

        // All three fields are set before loading because getAndSetImage and pending background
        // results compare against them, so a result fetched for the previous values is discarded.
        imageWrapper = imageWrapperInput;
        callbackIdentifier = newCallbackIdentifierInput;
        sizeType = sizeTypeInput;

        ignoreUpdates = false;

        getAndSetImage();

    }

    public void setIsDarkened(boolean isDarkened) {
        this.isDarkened = isDarkened;
        if (isDarkened) {
            isGreyscale = false;
        }
        invalidate();

    }

    public void setOnImageLoadedListener(Identifiable.ImageLoadListener imageLoadListener) {
        listener = imageLoadListener;
    }

    public void setPlaceholderResourceId(int imagePlaceholder) {
        // Only stored: it is shown the next time a load returns nothing, and nothing is redrawn
        // now.
        placeholderResourceId = imagePlaceholder;
    }
}
