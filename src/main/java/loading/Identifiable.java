package loading;

import app.image.ImageSourceBase;
import app.image2.RecyclingBitmapDrawable;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A view that shows images from the image cache. The cache hands it an image source and calls
 * {@link #onImageReady} when an image it waits for is loaded. Each such view takes a unique id
 * from {@link #idCounter}.
 */
public interface Identifiable {

    /**
     * The source of the ids of image-loading views.
     */
    AtomicInteger idCounter = new AtomicInteger();

    /**
     * Told when the view has shown its image.
     */
    interface ImageLoadListener {
        void onImageLoaded(RecyclingBitmapDrawable image);
    }

    /**
     * Sets the image source of the view, the key under which the cache reports the image ready,
     * and the size of the image to show.
     */
    void setImageWrapper(ImageSourceBase imageWrapper, String callbackIdentifier, int sizeType);

    /**
     * Called by the image cache when the image with the given key is loaded.
     */
    void onImageReady(String callbackIdentifier);
}
