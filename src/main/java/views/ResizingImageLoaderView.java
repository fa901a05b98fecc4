/*
 * Loads the image for the current source on a background thread, choosing the variant by size
 * type. The result is applied on the main thread only if the source, identifier and size type are
 * unchanged and the view still has a window. When nothing comes back, it shows the placeholder and
 * tries again every second for as long as the callback identifier stays the same. Before showing
 * anything, it resizes the layout toward the preferred dimensions, shrinking them in 10% steps
 * until they fit a screen fraction: 30% by 60% in landscape, 60% by 30% otherwise.
 */
package views;

import app.db.ThreadUtils;
import app.db.ViewUtils;
import app.image.ImageSourceBase;
import app.image2.RecyclingBitmapDrawable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

import loading.Identifiable;

public class ResizingImageLoaderView extends ImageLoaderView {
    /**
     * Zero means no preferred size; adjustViewSize ignores any value of zero or less.
     */
    private int preferredViewWidthPixels = 0;
    private int preferredViewHeightPixels = 0;

    public ResizingImageLoaderView(Context context) {
        this(context, null);
    }

    public ResizingImageLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void getAndSetImage() {
        // Cancels any retry left by an earlier call, so only one polling chain is pending.
        mainHandler.removeCallbacksAndMessages(null);
        if (imageWrapper == null || callbackIdentifier == null) {
            // With no source or identifier, updates are allowed again and nothing is fetched.
            ignoreUpdates = false;
            return;
        }

        // These snapshots pin the values of this call for the background task. The main-thread
        // check below compares them with the fields as they are by then.
        final ImageSourceBase wrapper = imageWrapper;
        final String identifier = callbackIdentifier;
        final int type = sizeType;
        ThreadUtils.runOffMainThread(() -> {
            RecyclingBitmapDrawable image = null;
            // Type 0 loads the default image; types 1 and 2 load the thumb or main image and fall
            // back to the default. Types 3 to 6 throw. Any other value leaves the image null and
            // takes the placeholder path.
            switch (type) {
                case 0:
                    image = wrapper.getDefaultImage(ResizingImageLoaderView.this);
                    break;
                case 1:
                    image = wrapper.getThumbImage(ResizingImageLoaderView.this);
                    if (image == null) {
                        image = wrapper.getDefaultImage(ResizingImageLoaderView.this);
                    }
                    break;
                case 2:
                    image = wrapper.getMainImage(ResizingImageLoaderView.this);
                    if (image == null) {
                        image = wrapper.getDefaultImage(ResizingImageLoaderView.this);
                    }
                    break;

                // Size types 3 to 6 are not handled by this view
                case 3:
                case 4:
                case 5:
                case 6:
                    throw new IllegalStateException("Developer error! Size type " + type + " not supported!");
            }

            RecyclingBitmapDrawable finalImage = image;
            ThreadUtils.runOnMainThread(() -> {
                // The source changed or the view was detached while fetching.
                if (wrapper != imageWrapper || !identifier.equals(callbackIdentifier)
                        || type != sizeType || getWindowToken() == null) {
                    return;
                }
                // The resize happens even when no image was found, before the placeholder is set.
                adjustViewSize(preferredViewWidthPixels, preferredViewHeightPixels);
                if (finalImage == null) {
                    ignoreUpdates = false;

                    setImageResource(placeholderResourceId);
                    // Captures the identifier at scheduling time. After one second the retry runs
                    // only if the view's identifier still equals it.
                    String callbackIdentifier = ResizingImageLoaderView.this.callbackIdentifier;
                    // Retry later while the image is still missing
                    mainHandler.postDelayed(() -> {
                        if (callbackIdentifier != null && callbackIdentifier.equals(getCallbackIdentifier())) {
                            getAndSetImage();
                        }
                    }, 1000L);
                    return;
                }

                setImageDrawable(finalImage);
                ignoreUpdates = true;
                // The listener is captured now and called in a later post, after the drawable has
                // been set.
                Identifiable.ImageLoadListener localListener = listener;
                if (localListener != null) {
                    post(() -> {
                        localListener.onImageLoaded(finalImage);
                    });
                }
            });
        });
    }

    /**
     * Sets the preferred dimensions of the ImageLoaderView
     * Values of zero or less leave the layout size unchanged
     * @param widthPixel preferred width in pixels
     * @param heightPixel preferred height in pixels
     */
    public void setPreferredViewDimensions(int widthPixel, int heightPixel) {
        preferredViewWidthPixels = widthPixel;
        preferredViewHeightPixels = heightPixel;
        // Resizes immediately only while a drawable is shown; otherwise the next load applies the
        // size.
        if (getDrawable() != null) {
            adjustViewSize(preferredViewWidthPixels, preferredViewHeightPixels);
        }
    }

    public void adjustViewSize(int preferredWidth, int preferredHeight) {
        // Skips when either value is zero or less, or the view already has exactly that size.
        if (preferredWidth <= 0 || preferredHeight <= 0 || (getWidth() == preferredWidth && getHeight() == preferredHeight)) {
            return;
        }

        ViewGroup.LayoutParams params = getLayoutParams();
        if (params.width == preferredWidth && params.height == preferredHeight) {
            return;
        }

        float displayFactorWidth, displayFactorHeight;
        float width = ViewUtils.getContextScreenWidth(getContext());
        float height = ViewUtils.getContextScreenHeight(getContext());
        // Height equal to width counts as portrait.
        if (height < width) {  // landscape
            displayFactorWidth = .3F;
            displayFactorHeight = .6F;
        } else {
            displayFactorWidth = .6F;
            displayFactorHeight = .3F;
        }

        // Example: a portrait screen of 1080 by 1920 gives a box of 648 by 576. A preferred 800 by
        // 600 shrinks to 720 by 540, then to 648 by 486, which fits, so the layout params become
        // 648 by 486.
        Rect newSize = calculate((int) (width * displayFactorWidth),
                (int) (height * displayFactorHeight),
                preferredWidth,
                preferredHeight);

        params.width = newSize.right;
        params.height = newSize.bottom;
        setLayoutParams(params);
    }

    /**
     * Each step scales both sides by 0.9 and truncates, so the values keep falling and reach zero,
     * which fits any non-negative maximum. The rectangle starts at the origin, so right and bottom
     * are the width and height.
     */
    private static Rect calculate(int maxWidth, int maxHeight, int width, int height) {
        if (width <= maxWidth && height <= maxHeight) {
            return new Rect(0, 0, width, height);
        } else {
            float r = .9F;
            return calculate(maxWidth, maxHeight, (int) (width * r), (int) (height * r));
        }
    }
}
