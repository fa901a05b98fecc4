package views;

import androidx.core.content.ContextCompat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import app.image.ImageCacheManager;
import app.image.ImageSourceBase;

import app.image2.RecyclingBitmapDrawable;

import loading.Identifiable;

import app.db.ThreadUtils;

/**
 * Draws the bitmap supplied by an ImageSourceBase across the full view width. A new load is
 * started on attach, on setImageWrapper and when the cache reports the matching callback
 * identifier.
 */
public class ChatBackgroundView extends RelativeLayout implements Identifiable {
	/**
	 * Identifier for this view.
	 */
	private final int                 viewIdentifier;

	/**
	 * Reference to the ImageSourceBase we're using atm.
	 */
	private volatile ImageSourceBase  imageWrapper;

	/**
	 * OnImageLoadListener to inform on actions on the view.
	 */
	protected volatile ImageLoadListener listener;

	/**
	 * Needs to match with imageWrapper.callbackIdentifier
	 */
	private volatile String           callbackIdentifier;

	/**
	 * Image size indicator
	 */
	private volatile int              sizeType;

	/**
	 * Drawable reference
	 */
	private volatile RecyclingBitmapDrawable  drawable;

	/**
	 * The dimension/pos of this view.
	 */
	private final Rect                dest = new Rect();

	/**
	 * Currently set width/height
	 */
	private volatile int              currentViewWidth, currentViewHeight;

	public ChatBackgroundView(Context context) {
		this(context, null);
	}

	public ChatBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Set this view to call onDraw()..
		this.setWillNotDraw(false);

		// Generate new view identifier
		this.viewIdentifier = Identifiable.idCounter.getAndIncrement();
	}

	// -----------------------------------------------------------------------------------------------------------------
	// ---
	// --- Inner workings
	// ---
	// -----------------------------------------------------------------------------------------------------------------

	/**
	 * Get wrapped Bitmap from cache or parsing manager.
	 */

	private void getAndSetImage() {
		// Loading needs both a wrapper and an identifier; otherwise the current drawable is kept.
		if (this.imageWrapper != null && this.callbackIdentifier != null) {
			// The counts of the previous drawable are released before it is dropped, so every true
			// update is paired with a false one.
			if (drawable != null) {
				drawable.updateDisplayCount(false);
				drawable.updateCacheCount(false);
				drawable = null;
			}

			// Fetching runs off the main thread. Count updates, invalidate and the listener call
			// all run back on the main thread.
			final ImageSourceBase wrapper = imageWrapper;
			final String identifier = callbackIdentifier;
			final int type = sizeType;
			ThreadUtils.runOffMainThread(() -> {
				final RecyclingBitmapDrawable fetched = wrapper.getImageForKind(this, type);
				ThreadUtils.runOnMainThread(() -> {
					// The source changed or the view was detached while fetching, or a later load
					// of this source has already set its image.
					if (wrapper != imageWrapper || !identifier.equals(callbackIdentifier)
							|| type != sizeType || getWindowToken() == null || drawable != null) {
						return;
					}
					// A null result means the image is not ready yet. onImageReady starts the load
					// again once it is.
					if (fetched != null) {
						drawable = fetched;
						drawable.updateDisplayCount(true);
						drawable.updateCacheCount(true);
						invalidate();
						if (listener != null)
							listener.onImageLoaded(drawable);
					}
				});
			});
		}
	}

	@SuppressWarnings("unused")
	public void clearImage() {
		if (this.drawable != null) {
			drawable.updateDisplayCount(false);
			drawable.updateCacheCount(false);
			drawable = null;
		}
		invalidate();
	}

	/**
	 * Get the current callback identifier.
	 */
	public String getCallbackIdentifier() {
		return this.callbackIdentifier;
	}

	/**
	 * [info]
	 * Actions we will initiate when we're attached to the window.
	 * [/info]
	 */
	@Override
	public void onAttachedToWindow() {
		// Registered before loading so a ready notification during the load is delivered to this
		// view.
		ImageCacheManager.getInstance().addImageListener(this.viewIdentifier, this);
		this.getAndSetImage();
		super.onAttachedToWindow();
	}

	/**
	 * [info]
	 * Actions we will initiate when we're detached from the window.
	 * [/info]
	 */
	@Override
	public void onDetachedFromWindow() {
		// Unregister and release the counts on detach. The next attach loads the image again.
		ImageCacheManager.getInstance().removeImageListener(this.viewIdentifier, this);
		if (this.drawable != null) {
			drawable.updateDisplayCount(false);
			drawable.updateCacheCount(false);
			drawable = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * [info]
	 * Draw to background
	 * [/info]
	 * 
	 * @param canvas Canvas where to draw on
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawable != null && drawable.getBitmap() != null && drawable.isAlive()) {
			if (this.currentViewWidth != 0 && currentViewHeight != 0) {
				int wantedWidth = currentViewWidth;
				// Width fills the view and height keeps the bitmap's aspect ratio. Example: a
				// 1080-wide view and a 720x1280 drawable give 1920 px. Anything taller than the
				// view is cut off at the bottom.
				int wantedHeight = (int)Math.ceil((float)wantedWidth * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
				dest.set(0, 0, wantedWidth, wantedHeight);
				canvas.drawBitmap(drawable.getBitmap(), null, dest, null);
			}
		} else {
			// With no usable bitmap the background is drawn transparent.
			canvas.drawColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		}
	}

	/**
	 * [info]
	 * When a correct image is returned by the image manager it will callback via this method.
	 * [/info]
	 * 
	 * @param callbackIdentifier The original callback identifier that was specified within
	 *                           the setImageWrapper call.
	 */
	@Override
	public void onImageReady(final String callbackIdentifier) {
		Context context = getContext();
		if (context instanceof Activity)
			((Activity) context).runOnUiThread(() -> {
				// Runs only when the context is an Activity. Callbacks for an identifier other
				// than the current one are ignored.
				if (callbackIdentifier.equals(getCallbackIdentifier()))
					getAndSetImage();
			});
	}

	/**
	 * [info]
	 * On layout actions
	 * [/info]
	 * 
	 * @param changed Did anything change?
	 */
	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Kept for onDraw, which draws nothing while either value is 0.
		this.currentViewWidth = right - left;
		this.currentViewHeight = bottom - top;

		invalidate();
	}

	/**
	 * [info]
	 * Supply image data using an image wrapper, setting a callback identifier and a bitmap size.
	 * 
	 * @param wrapper            The {@link ImageSourceBase} providing us with
	 *                           the {@link Bitmap}.
	 * @param callbackIdentifier The identifier as set to the wrapper.
	 * @param sizeType           The bitmap size as set to the wrapper.
	 * [/info]
	 */
	@Override
	public void setImageWrapper(ImageSourceBase wrapper, String callbackIdentifier, int sizeType) {
		this.imageWrapper = wrapper;
		this.callbackIdentifier = callbackIdentifier;
		this.sizeType = sizeType;
		this.getAndSetImage();
	}

	/**
	 * Set a listener to be called upon certain actions.
	 * 
	 * @param listener The class instance to call back on.
	 */
	public void setOnImageLoadedListener(Identifiable.ImageLoadListener listener) {
		this.listener = listener;
	}

}
