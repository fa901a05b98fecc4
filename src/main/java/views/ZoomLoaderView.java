package views;

import app.resources.LayoutIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.image.ImageCacheManager;
import app.image.ImageSourceBase;

import app.image2.RecyclingBitmapDrawable;
import app.image2.RoundedBitmapDrawable;

import app.db.CompatUtils;
import app.db.ThreadUtils;

import reporting.ErrorReporter;

import loading.Identifiable;

/**
 * A custom view wrapping a PhotoView that tracks when its attached to a view tree and
 * Automates the image retrieval and loading.
 */
public class ZoomLoaderView extends LinearLayout implements Identifiable {

    /**
     * Child from the inflated layout; every image is shown in it, not in this layout.
     */
    private final PhotoView photoView;

    /**
     * Volatile so that changes made on one thread are visible to the background
     * threads that read them while retrieving images.
     */
    private volatile Identifiable.ImageLoadListener listener;
    private volatile ImageSourceBase imageWrapper;
    private volatile String callbackIdentifier;
    protected volatile int sizeType;

    protected final int viewIdentifier = Identifiable.idCounter.getAndIncrement();

    /**
     * True only while a loaded image is shown, so ready notifications do not reload it; showing
     * the placeholder or setting a new source resets it.
     */
    private volatile boolean ignoreUpdates;

    /**
     * Volatile because setPlaceholderResourceId may change it after construction; it is read each
     * time a fetch returns nothing.
     */
    private volatile int placeholderResourceId;

    /**
     * Used for programmatic views rather than ones defined in XML.
     *
     * @param context - the context to access the Android framework.
     */
    public ZoomLoaderView(final Context context) {
        this(context, null);
    }

    /**
     * Gets the current drawable in the photo view as a RecyclingBitmapDrawable.
     * If the photo view doesn't have such a drawable this returns null.
     *
     * @return RecyclingBitmapDrawable
     */
    private RecyclingBitmapDrawable getCurrentBitmapDrawable() {
        Drawable drawable = photoView.getDrawable();
        return drawable instanceof RecyclingBitmapDrawable ? (RecyclingBitmapDrawable) drawable : null;
    }

    /**
     * Given an ImageSourceBase object gets the image off the main thread
     * and renders it.
     */
    public void getAndSetImage() {
        // Unlike ZoomImageLoaderView, a missing image schedules no retry; the placeholder stays
        // until onImageReady starts another fetch.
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
        // Detaching cleared the image, so reattaching fetches it again.
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        ignoreUpdates = false;
        getAndSetImage();
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);
        ignoreUpdates = false;
        // Gives up the shown drawable's cache count while off screen.
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Images are always drawn square-cornered and without a color filter.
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

    /**
     * Returns the photo view to fit-center at scale 1.
     */
    public void resetZoomState() {
        photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        photoView.setScale(1f, false);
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
            photoView.setImageDrawable(null);
            return;
        }

        // Each shown drawable holds exactly one count.
        drawable.updateCacheCount(true);
        photoView.setImageDrawable(drawable);
    }

    public void setImageResource(int resId) {
        // An id that isZero accepts, such as the default 0 for an absent placeholder, clears the
        // image instead of decoding.
        if (CompatUtils.isZero(resId)) {
            this.setImageDrawable(null);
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

    public void setPlaceholderResourceId(int resourceId) {
        placeholderResourceId = resourceId;
    }

    /**
     * Used when instantiating views declaratively within XML layout files.
     *
     * @param context - the context to access the Android framework.
     */
    public ZoomLoaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, StyleableIds.ZoomLoaderView);
        placeholderResourceId = a.getResourceId(StyleableIds.ZoomLoaderView_placeholder, 0);
        a.recycle();

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout must hold a PhotoView under image_view, or the cast and later calls fail.
        inflater.inflate(LayoutIds.zoom_loader_view, this);
        photoView = (PhotoView) findViewById(ViewIds.image_view);
        // Set directly on the photo view, bypassing this class's counting overloads.
        photoView.setImageResource(placeholderResourceId);
    }

    /**
     * Converts any drawable to a RecyclingBitmapDrawable before showing it.
     */
    public void setImageDrawable(Drawable drawable) {
        if (drawable == null) {
            // A null literal resolves to the more specific RecyclingBitmapDrawable overload, so
            // this clears the image rather than recursing.
            setImageDrawable(null);
            return;
        }
        if (drawable instanceof RecyclingBitmapDrawable) {
            setImageDrawable((RecyclingBitmapDrawable) drawable);
        } else if (drawable instanceof BitmapDrawable) {
            // Reuses the BitmapDrawable's bitmap instead of redrawing it.
            setImageDrawable(new RecyclingBitmapDrawable(
                    getResources(),
                    ((BitmapDrawable) drawable).getBitmap()
            ));
        } else {
            // A side with no intrinsic size (-1, as a colour's, which createBitmap rejects) is one
            // pixel, which the photo view stretches.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                    Math.max(1, drawable.getIntrinsicHeight()),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            setImageDrawable(new RecyclingBitmapDrawable(getResources(), bitmap));
        }
    }
}
