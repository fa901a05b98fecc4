package views;

import app.resources.StyleableIds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import app.image.ImageCacheManager;
import app.image.ImageSourceBase;

import app.image2.RecyclingBitmapDrawable;
import app.image2.RoundedBitmapDrawable;

import app.db.ThreadUtils;

import reporting.ErrorReporter;

import loading.Identifiable;

/**
 * A custom ImageView that tracks when its attached to a view tree and
 * Automates the image retrieval and loading.
 */
public class ZoomImageLoaderView extends PhotoView implements Identifiable {

    /**
     * Wait, in milliseconds, before fetching again when the image source returned nothing.
     */
    private static final long HANDLER_DELAY_TIME = 1000;
    /**
     * Volatile so that changes made on one thread are visible to the background
     * threads that read them while retrieving images.
     */
    private volatile Identifiable.ImageLoadListener listener;
    private volatile ImageSourceBase imageWrapper;
    private volatile String callbackIdentifier;
    private volatile int sizeType;

    /**
     * Unique per instance, taken from a shared counter; it keys this view's listener registration
     * with the cache manager.
     */
    private final int viewIdentifier = Identifiable.idCounter.getAndIncrement();

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final int placeholderResourceId;

    /**
     * True only while a loaded image is shown, so ready notifications do not reload it; every path
     * that shows the placeholder or changes the source resets it.
     */
    private boolean ignoreUpdates;

    /**
     * Used for programmatic views rather than ones defined in XML.
     *
     * @param context - the context to access the Android framework.
     */
    public ZoomImageLoaderView(final Context context) {
        this(context, null);
    }

    /**
     * Gets the current drawable in the imageview as a RecyclingBitmapDrawable.
     * If the image view doesn't have such a drawable this returns null.
     *
     * @return RecyclingBitmapDrawable
     */
    private RecyclingBitmapDrawable getCurrentBitmapDrawable() {
        Drawable drawable = getDrawable();
        return drawable instanceof RecyclingBitmapDrawable ? (RecyclingBitmapDrawable) drawable : null;
    }

    /**
     * Given an ImageSourceBase object gets the image off the main thread
     * and renders it; retries after a delay while the image is not available.
     */
    public void getAndSetImage() {
        // Drops any pending retry so at most one retry chain runs for this view.
        handler.removeCallbacksAndMessages(null);

        if (imageWrapper == null || callbackIdentifier == null) {
            ignoreUpdates = false;
            return;
        }
        final ImageSourceBase wrapper = imageWrapper;
        final String identifier = callbackIdentifier;
        final int type = sizeType;
        ThreadUtils.runOffMainThread(() -> {
            RecyclingBitmapDrawable fileImage = wrapper.getImageForKind(this, type);

            ThreadUtils.runOnMainThread(() -> {
                // The source changed or the view was detached while fetching.
                if (wrapper != imageWrapper || !identifier.equals(callbackIdentifier)
                        || type != sizeType || getWindowToken() == null) {
                    return;
                }
                if (fileImage == null) {
                    ignoreUpdates = false;
                    setImageResource(placeholderResourceId);
                    // Captured now so the delayed retry runs only if the same source is still set
                    // one second later.
                    final String callback = callbackIdentifier;
                    handler.postDelayed(() -> {
                        if (callback.equals(getCallbackIdentifier())) {
                            getAndSetImage();
                        }
                    }, HANDLER_DELAY_TIME);
                    return;
                }
                // Stops onImageReady from fetching again the image that is now shown.
                ignoreUpdates = true;
                setImageDrawable(fileImage);

                if (listener != null) {
                    listener.onImageLoaded(fileImage);
                }
            });
        });
    }

    public String getCallbackIdentifier() {
        return callbackIdentifier;
    }

    @Override
    public void onAttachedToWindow() {
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        // Detaching cleared the image, so reattaching resets state and fetches again.
        handler.removeCallbacksAndMessages(null);
        ignoreUpdates = false;
        getAndSetImage();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);
        // clear the queue of callbacks
        handler.removeCallbacksAndMessages(null);
        ignoreUpdates = false;
        // Gives up the shown drawable's cache count while off screen.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Images in this view are always drawn square-cornered and without a color filter.
        final RoundedBitmapDrawable roundedImage = getCurrentBitmapDrawable();
        if (roundedImage != null) {
            roundedImage.clearRoundedCorners();
            roundedImage.setColorFilter(null);
        }
        super.onDraw(canvas);
    }

    @Override
    public void onImageReady(final String callback) {
        final Context context = getContext();
        // Notifications are dropped when the context is not an Activity.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> {
                if (!ignoreUpdates && callback.equals(getCallbackIdentifier())) {
                    getAndSetImage();
                }
            });
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        setImageDrawable(new RecyclingBitmapDrawable(getResources(), bm));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (!(drawable instanceof RecyclingBitmapDrawable)) {
            // Only counted drawables may be shown, so every image passes through the counting
            // overload below.
            throw new RuntimeException("Drawable must be an instance of RecyclingBitmapDrawable.");
        }
        setImageDrawable((RecyclingBitmapDrawable) drawable);
    }

    public void setImageDrawable(RecyclingBitmapDrawable drawable) {
        final RecyclingBitmapDrawable currentImage = getCurrentBitmapDrawable();
        // Same instance: the count stays as it is rather than being released and taken again.
        if (drawable != null && currentImage != null && drawable == currentImage) {
            // If we're not changing the image, just return without updating the counter
            return;
        } else if (currentImage != null) {
            // The outgoing drawable gives back the count it took when shown.
            currentImage.updateCacheCount(false);
        }

        if (drawable == null) {
            super.setImageDrawable(null);
            return;
        }

        // Each shown drawable holds exactly one count.
        drawable.updateCacheCount(true);
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        // Id 0 means no resource, which is what the placeholder attribute yields when absent; it
        // clears the image.
        if (resId == 0) {
            // The cast selects the overload that accepts null; the Drawable overload throws on it.
            this.setImageDrawable((RecyclingBitmapDrawable) null);
            return;
        }
        Bitmap newBitmap;
        try {
            newBitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
        } catch (OutOfMemoryError e) {
            ErrorReporter.getInstance().report(e);
            return;
        } catch (Resources.NotFoundException e) {
            ErrorReporter.getInstance().report(e);
            return;
        }
        // If decoding yields nothing usable, the current image stays.
        if (newBitmap == null || newBitmap.isRecycled()) {
            return;
        }
        final RecyclingBitmapDrawable drawable = new RecyclingBitmapDrawable(getResources(), newBitmap);
        setImageDrawable(drawable);
    }

    @Override
    public void setImageURI(Uri uri) {
        // Images come only from setImageWrapper or from resources.
        throw new RuntimeException("Unsupported operation!");
    }

    /**
     * A new source re-enables updates and starts a fetch at once.
     */
    @Override
    public void setImageWrapper(ImageSourceBase image, String callbackIdentifier, int type) {
        imageWrapper = image;
        this.callbackIdentifier = callbackIdentifier;
        sizeType = type;
        ignoreUpdates = false;
        getAndSetImage();
    }

    public void setOnImageLoadedListener(Identifiable.ImageLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Used when instantiating views declaratively within XML layout files.
     *
     * @param context - the context to access the Android framework.
     */
    public ZoomImageLoaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Read the placeholder image from the XML attributes.
        TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ZoomImageLoaderView);
        placeholderResourceId = a.getResourceId(StyleableIds.ZoomImageLoaderView_placeholder, 0);
        a.recycle();
        // Shows the placeholder at once; with id 0 this leaves the view empty.
        setImageResource(placeholderResourceId);
    }
}
