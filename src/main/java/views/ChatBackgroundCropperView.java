package views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;

import app.db.ViewUtils;

/**
 * Simple extension of the {@link ImageCropperView} to utilize private chat aspect ratio.
 */
public class ChatBackgroundCropperView extends ImageCropperView {

	/**
	 * Tag kept for logging; the methods shown here do not log.
	 */
	private final static String LOG_TAG = "ChatBackgroundCropper";

	// private chat layout size
	private int privateChatViewHeight = -1;
	private int privateChatViewWidth = -1;

	private int actionBarHeight = 0;
	private int statusBarHeight = 0;

	// Device display (contains rotation)
	private Display display;

	public ChatBackgroundCropperView(Context context) {
		this(context, null);
	}

	public ChatBackgroundCropperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		toggleCroppingSquare();

		display = ViewUtils.getContextWindowManager(context).getDefaultDisplay();
		this.actionBarHeight = ViewUtils.getActionBarHeight(getContext());
		// The status bar height comes from the platform's "status_bar_height" dimen. If that
		// resource is missing the id is 0, statusBarHeight stays 0 and nothing is subtracted for
		// it.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0)
			this.statusBarHeight = getResources().getDimensionPixelSize(resourceId);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Recomputed on every layout pass so a rotation is picked up. The context must be an
		// Activity or the cast fails.
		privateChatViewHeight = ViewUtils.getActivityScreenHeight((Activity) getContext());
		privateChatViewWidth  = ViewUtils.getActivityScreenWidth((Activity) getContext());
		// The rectangle always uses the portrait chat shape. In landscape, width and height are
		// swapped and the bars are taken from the long side. Example: a 1920x1080 landscape screen
		// with a 60 px status bar and a 140 px action bar gives 1080 wide by 1720 high.
		switch(display.getRotation()) {
			case Surface.ROTATION_0: { // Portrait!
				this.privateChatViewHeight -= statusBarHeight + actionBarHeight;
				break;
			}
			case Surface.ROTATION_180: { // Portrait!
				this.privateChatViewHeight -= statusBarHeight + actionBarHeight;
				break;
			}
			case Surface.ROTATION_90: { // Landscape!
				int height = this.privateChatViewHeight;
				this.privateChatViewHeight = this.privateChatViewWidth - statusBarHeight - actionBarHeight;
				this.privateChatViewWidth = height;
				break;
			}
			case Surface.ROTATION_270: { // Landscape!
				int height = this.privateChatViewHeight;
				this.privateChatViewHeight = this.privateChatViewWidth - statusBarHeight - actionBarHeight;
				this.privateChatViewWidth = height;
				break;
			}
		}
		// The chat size is only known from here on, so the crop rectangle is rebuilt after it is
		// set.
		updateRectangleSize();
	}

	@Override
	public void updateRectangleSize() {
		float height = getMeasuredHeight(); // host view height
		float width = getMeasuredWidth(); // host view width

		// Nothing changes until the view is measured, a live bitmap is set and onLayout has filled
		// in the chat size.
		if (width != 0 && height != 0 && drawable != null && drawable.getBitmap() != null && !drawable.getBitmap().isRecycled() && privateChatViewHeight != -1 && privateChatViewWidth != -1) {
			float bitmapHeight = drawable.getBitmap().getHeight();
			float bitmapWidth = drawable.getBitmap().getWidth();

			// set image sizes to fit inside the cropper view port
			// (either height or width will match with the cropper view
			// the other value will be smaller accordingly)
			float heightScale = height / bitmapHeight;
			float widthScale = width / bitmapWidth;

			// Fit the bitmap inside the view on its tighter axis. Example: a 1000x800 view and a
			// 2000x1000 bitmap give widthScale 0.5 and heightScale 0.8, so the image is drawn
			// 1000x500 with scaledImageY 150.
			if (widthScale >= heightScale) {
				this.scaledImageHeight = (int) height;
				this.scaledImageWidth = (int) (bitmapWidth * heightScale);
			} else {
				this.scaledImageWidth = (int) width;
				this.scaledImageHeight = (int) (bitmapHeight * widthScale);
			}

			// set the topleft corner for the fit rectangle
			scaledImageY = ((int) height - scaledImageHeight) / 2;
			scaledImageX = ((int) width - scaledImageWidth) / 2;

			// this is the maximum default size of the square that fits inside the image
			// always keep this and add the private chat aspect ratio...
			// -> maximum dummy window fits the image and has right aspect ratio!
			if (scaledImageWidth >= scaledImageHeight) {
				rectangleWidth = rectangleHeight = scaledImageHeight; // makes texture smaller in width
				rectangleWidth = (rectangleWidth / privateChatViewHeight) * privateChatViewWidth;
			} else {
				rectangleWidth = scaledImageWidth;
				rectangleHeight = (rectangleWidth / privateChatViewWidth) * privateChatViewHeight;
				// won't fit in.. must fix..
				if (rectangleHeight > scaledImageHeight) {
					rectangleWidth = rectangleHeight = scaledImageHeight;
					rectangleWidth = (rectangleWidth / privateChatViewHeight) * privateChatViewWidth;
				}
			}
			// Centred in the host view, and so centred on the centred image.
			rectangleX = (width - rectangleWidth) / 2;
			rectangleY = (height - rectangleHeight) / 2;

			// set the maximum and minimum sizes
			maxRectangleWidth = rectangleWidth;
			maxRectangleHeight = rectangleHeight;
			// The user can shrink the rectangle to a third of its starting size but never grow it
			// beyond that size.
			minRectangleWidth = rectangleWidth / 3;
			minRectangleHeight = rectangleHeight / 3;
			invalidate();
		}
	}
}
