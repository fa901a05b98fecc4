/*
 * Loads a bitmap drawable from an image source and hands it to the subclass through
 * onNewImageLoaded, raising and lowering cache counts on the drawables it holds. setImageWrapper,
 * register and onImageReady callbacks all lead into getAndSetImage. That method uses an image that
 * loads at once, or else fetches one off the main thread and applies it on the main thread.
 * loadGeneration, bumped by deregister, drops fetches that finish afterwards, and ignoreUpdates
 * stops cache callbacks from reloading once an image has been set.
 */
package views;

import app.db.ThreadUtils;
import app.image.ImageCacheManager;
import app.image.ImageSourceBase;
import app.image2.RecyclingBitmapDrawable;
import loading.Identifiable;

public abstract class BasicImageLoader implements Identifiable {
    private volatile RecyclingBitmapDrawable currentDrawable;
    private volatile ImageSourceBase imageWrapper;
    private volatile String callbackIdentifier;
    private volatile int sizeType;
    private final int viewIdentifier;
    private volatile boolean ignoreUpdates;
    private volatile int loadGeneration;

    public BasicImageLoader(){
        // Each instance takes a distinct id from the shared counter, used as its key when adding
        // or removing itself with ImageCacheManager.
        this.viewIdentifier = Identifiable.idCounter.getAndIncrement();
    }

    @Override
    public void onImageReady(String identifier) {
        ThreadUtils.runOnMainThread(() -> {
            // Only callbacks for the current identifier reload, and only while updates aren't
            // ignored; running on the main thread orders this with the other state changes.
            if(!ignoreUpdates && identifier.equals(getCallbackIdentifier())){
                getAndSetImage();
            }
        });
    }

    @Override
    public void setImageWrapper(final ImageSourceBase imageWrapper, final String callbackIdentifier, final int sizeType) {
        this.imageWrapper = imageWrapper;
        this.callbackIdentifier = callbackIdentifier;
        this.sizeType = sizeType;
        // Clearing ignoreUpdates lets cache callbacks for the new identifier trigger a reload.
        this.ignoreUpdates = false;

        getAndSetImage();
    }

    public void setOnImageLoadedListener(Identifiable.ImageLoadListener listener) {
        // The listener is ignored by this loader.
    }

    /**
     * Called with the new drawable whenever the image changes.
     */
    public abstract void onNewImageLoaded(RecyclingBitmapDrawable drawable);

    /**
     * Registers this loader for image callbacks with ImageCacheManager and loads the current image.
     */
    public void register() {
        ImageCacheManager.getInstance().addImageListener(viewIdentifier, this);
        ignoreUpdates = false;
        getAndSetImage();
    }

    /**
     * Deregisters this loader from image callbacks and releases the current drawable.
     */
    public void deregister() {
        ImageCacheManager.getInstance().removeImageListener(viewIdentifier, this);
        // Bumping the generation makes any off-thread load still in progress discard its result
        // instead of setting a drawable after deregistration.
        loadGeneration++;
        if (currentDrawable != null) {
            currentDrawable.updateCacheCount(false);
            currentDrawable = null;
        }
        ignoreUpdates = false;
    }

    /**
     * Assigns the image if it is already available, otherwise loads it off the main thread and assigns it on the main thread.
     */
    public void getAndSetImage() {
        if (imageWrapper == null || callbackIdentifier == null) {
            ignoreUpdates = false;
            return;
        }

        final RecyclingBitmapDrawable newDrawable = imageWrapper.loadImageForIndex(sizeType);
        if (newDrawable != null) {
            RecyclingBitmapDrawable previousDrawable = currentDrawable;
            currentDrawable = newDrawable;
            // The new drawable's count is raised before the old one's is lowered, so setting the
            // same drawable again does not briefly drop its count.
            currentDrawable.updateCacheCount(true);
            ignoreUpdates = true;
            onNewImageLoaded(currentDrawable);
            if (previousDrawable != null) {
                previousDrawable.updateCacheCount(false);
            }
        } else {
            // Captures the generation at scheduling time; if deregister runs during the load,
            // loadGeneration moves from 0 to 1 and the result is discarded.
            final int generation = loadGeneration;
            ThreadUtils.runOffMainThread(() -> {
                final RecyclingBitmapDrawable newDrawableOffMainThread = imageWrapper.getImageForKind(this, sizeType);
                ThreadUtils.runOnMainThread(() -> {
                    if (generation != loadGeneration) {
                        return;
                    }
                    if (newDrawableOffMainThread == null) {
                        // A null result keeps the current drawable and re-enables cache callbacks,
                        // so a later onImageReady for this identifier can start another load.
                        ignoreUpdates = false;
                        return;
                    }
                    RecyclingBitmapDrawable previousDrawable = currentDrawable;
                    currentDrawable = newDrawableOffMainThread;
                    currentDrawable.updateCacheCount(true);
                    ignoreUpdates = true;
                    onNewImageLoaded(currentDrawable);
                    if (previousDrawable != null) {
                        previousDrawable.updateCacheCount(false);
                    }
                });
            });
        }
    }

    public String getCallbackIdentifier() {
        return callbackIdentifier;
    }

}
