/*
 * A Material toolbar whose background and navigation icon can be loaded from image URLs through
 * ImageCacheManager, or built from bundled default avatar and room drawables. Each URL image has
 * its own loader field. A loader is created when a new URL is set. It is registered and asked for
 * the image only while the view is attached, and it is dropped on detach. Loader callbacks reach
 * the superclass setters through private helpers, while the public setBackground and
 * setNavigationIcon overrides deregister and discard any loader so a late callback cannot replace
 * an image set directly. A pre-draw listener keeps the background loader informed of the toolbar's
 * size.
 */
package im.twogo.godroid.views.toolbar;

import app.toolbar.ToolbarIconImageLoader;
import app.toolbar.ToolbarBitmapImageLoader;

import app.resources.AppStateMonitor;
import app.resources.Dimens;
import app.resources.DrawableIds;

import app.image.ImageCacheManager;
import app.image2.ImageUtils;
import app.tint.TintedResources;
import app.db.ViewUtils;


import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.material.appbar.MaterialToolbar;

import views.BasicImageLoader;

public final class GoToolbar extends MaterialToolbar {

	/**
	 * Background URL to request on attach; cleared together with backgroundLoader whenever the
	 * background is set another way or the view detaches.
	 */
	public String backgroundUrl;
	public ToolbarBitmapImageLoader backgroundLoader;
	/**
	 * Icon loader; a new one is created only when the requested URL differs from the current
	 * loader's callback identifier.
	 */
	public ToolbarIconImageLoader navigationIconLoader;
	public String navigationIconUrl;
	/**
	 * Defaults to 2 in the constructor and is overwritten by each setNavigationIconImage call,
	 * including calls with a blank URL.
	 */
	public int navigationIconMode;
	/**
	 * Added to the view tree observer on attach and removed on detach; see
	 * notifyToolbarSizeChanged.
	 */
	public ViewTreeObserver.OnPreDrawListener preDrawListener;

	public GoToolbar(Context context, AttributeSet attributeSet) {
		// Mask 4 keeps the attribute set and swaps the style attribute 0 for the AppCompat
		// toolbarStyle attribute.
		this(context, attributeSet, 0, 4, null);
	}

	/**
	 * Loader callbacks go through these helpers to the private super setters, because the public
	 * overrides would deregister the very loader delivering the image and clear its URL.
	 */
	public static final void applyBackgroundDrawable(GoToolbar goToolbar, Drawable drawable) {
		goToolbar.setBackgroundSuper(drawable);
	}

	public static final void applyNavigationIconDrawable(GoToolbar goToolbar, Drawable drawable) {
		goToolbar.setNavigationIconSuper(drawable);
	}

	/**
	 * Runs before every draw while attached, so the background loader learns the size once layout
	 * provides one, even when setBackgroundImage ran at zero size; returning true lets the draw go
	 * ahead.
	 */
	public static final boolean notifyToolbarSizeChanged(GoToolbar goToolbar) {
		ToolbarBitmapImageLoader toolbarBitmapImageLoader = goToolbar.backgroundLoader;
		if (toolbarBitmapImageLoader != null) {
			toolbarBitmapImageLoader.setSize(goToolbar.getWidth(), goToolbar.getHeight());
		}
		return true;
	}

	private final void setBackgroundSuper(Drawable drawable) {
		super.setBackground(drawable);
	}

	private final void setNavigationIconSuper(Drawable drawable) {
		super.setNavigationIcon(drawable);
	}

	/**
	 * Returns the bitmap owned by the resource's BitmapDrawable, or null for other drawable types;
	 * the create methods use it only as a bitmap they must not recycle.
	 */
	private Bitmap sharedResourceBitmap(Context context, int drawableRes) {
		Drawable resourceDrawable = TintedResources.getTintedDrawable(context, drawableRes);
		return resourceDrawable instanceof BitmapDrawable ? ((BitmapDrawable) resourceDrawable).getBitmap() : null;
	}

	/**
	 * Builds a square icon of the action bar icon size from the genderless avatar drawable. Modes
	 * 0 and 1 pass the scaled bitmap through ImageUtils.makeCircular, with 3 dip in pixels or the
	 * full icon size as the second argument. Every other mode, 2 included, wraps the scaled bitmap
	 * unchanged. Returns null if the drawable cannot be read, if makeCircular returns null, or if
	 * memory runs out.
	 */
	public final BitmapDrawable createDefaultGenderlessAvatarIcon(int mode) {
		Bitmap decodeResource = null;
		Bitmap sharedBitmap = null;
		Bitmap bitmap = null;
		BitmapDrawable drawable = null;
		try {
			int dimensionPixelSize = getResources().getDimensionPixelSize(Dimens.ActionBarIconDimens);
			Context context = getContext();
			Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
			decodeResource = drawableToBitmap(context, DrawableIds.genderless_avatar_thumbnail, dimensionPixelSize);
			sharedBitmap = sharedResourceBitmap(context, DrawableIds.genderless_avatar_thumbnail);
			// The finally block still runs on this return, with nothing to recycle.
			if (decodeResource == null) {
				return null;
			}
			// createScaledBitmap returns the source itself when it already has the requested size,
			// which is why the finally block compares bitmaps by identity.
			bitmap = Bitmap.createScaledBitmap(decodeResource, dimensionPixelSize, dimensionPixelSize, true);
			if (mode == 0) {
				Bitmap makeCircular = ImageUtils.makeCircular(bitmap, ViewUtils.dipToPixelsInt(getResources(), 3.0f), 0);
				if (makeCircular != null) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, makeCircular);
				}
			} else if (mode != 1) {
				if (mode != 2) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, bitmap);
				}
			} else {
				Bitmap makeCircular = ImageUtils.makeCircular(bitmap, dimensionPixelSize, 0);
				if (makeCircular != null) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, makeCircular);
				}
			}
			return drawable;
		} catch (OutOfMemoryError e) {
			AppStateMonitor.getInstance().recordOutOfMemory(e, GoToolbar.class.getSimpleName() + ", creating default toolbar navigation icon ran out of memory.");
			return null;
		} finally {
			// The bitmap shown by the returned drawable, or owned by the resource, must not be recycled.
			Bitmap shownBitmap = drawable != null ? drawable.getBitmap() : null;
			// Example: for a drawable that is not a BitmapDrawable, sharedBitmap is null and
			// decodeResource is a fresh bitmap. In mode 2 at exactly the icon size,
			// createScaledBitmap returns that same bitmap, the drawable shows it, and it is kept.
			// In mode 0, if makeCircular returns a different bitmap, the fresh one is recycled.
			if (decodeResource != null && decodeResource != shownBitmap && decodeResource != sharedBitmap) {
				decodeResource.recycle();
			}
			if (bitmap != null && bitmap != shownBitmap && bitmap != sharedBitmap) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Same steps as createDefaultGenderlessAvatarIcon, applied to the default room thumbnail
	 * drawable, with the same modes, null results and recycling rules.
	 */
	public final BitmapDrawable createDefaultRoomIcon(int mode) {
		Bitmap decodeResource = null;
		Bitmap sharedBitmap = null;
		Bitmap bitmap = null;
		BitmapDrawable drawable = null;
		try {
			int dimensionPixelSize = getResources().getDimensionPixelSize(Dimens.ActionBarIconDimens);
			Context context = getContext();
			Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
			decodeResource = drawableToBitmap(context, DrawableIds.room_chat_default_thumb, dimensionPixelSize);
			sharedBitmap = sharedResourceBitmap(context, DrawableIds.room_chat_default_thumb);
			if (decodeResource == null) {
				return null;
			}
			bitmap = Bitmap.createScaledBitmap(decodeResource, dimensionPixelSize, dimensionPixelSize, true);
			if (mode == 0) {
				Bitmap makeCircular = ImageUtils.makeCircular(bitmap, ViewUtils.dipToPixelsInt(getResources(), 3.0f), 0);
				if (makeCircular != null) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, makeCircular);
				}
			} else if (mode != 1) {
				if (mode != 2) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, bitmap);
				} else {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, bitmap);
				}
			} else {
				Bitmap makeCircular = ImageUtils.makeCircular(bitmap, dimensionPixelSize, 0);
				if (makeCircular != null) {
					Resources resources = getResources();
					Intrinsics.checkNotNullExpressionValue(resources, "getResources(...)");
					drawable = new BitmapDrawable(resources, makeCircular);
				}
			}
			return drawable;
		} catch (OutOfMemoryError e) {
			AppStateMonitor.getInstance().recordOutOfMemory(e, GoToolbar.class.getSimpleName() + ", creating default toolbar navigation icon ran out of memory.");
			return null;
		} finally {
			// The bitmap shown by the returned drawable, or owned by the resource, must not be recycled.
			Bitmap shownBitmap = drawable != null ? drawable.getBitmap() : null;
			// Also runs on the early null return and after an out-of-memory error, so intermediate
			// bitmaps are freed on every exit path.
			if (decodeResource != null && decodeResource != shownBitmap && decodeResource != sharedBitmap) {
				decodeResource.recycle();
			}
			if (bitmap != null && bitmap != shownBitmap && bitmap != sharedBitmap) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Turns a tinted drawable resource into a bitmap. A BitmapDrawable yields its own bitmap, not
	 * a copy. Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size.
	 * Returns null when the drawable is missing.
	 */
	public final Bitmap drawableToBitmap(Context context, int drawableRes, int fallbackSize) {
		Drawable tintedDrawable = TintedResources.getTintedDrawable(context, drawableRes);
		if (tintedDrawable == null) {
			return null;
		}
		if (tintedDrawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) tintedDrawable).getBitmap();
		}
		int intrinsicWidth = tintedDrawable.getIntrinsicWidth();
		int intrinsicHeight = tintedDrawable.getIntrinsicHeight();
		// Missing intrinsic sizes fall back to fallbackSize, which is reused as the height; for
		// example intrinsic width -1, height 32 and fallback 48 give a 48 by 32 bitmap.
		if (intrinsicWidth <= 0) {
			intrinsicWidth = fallbackSize;
		}
		if (intrinsicHeight > 0) {
			fallbackSize = intrinsicHeight;
		}
		Bitmap createBitmap = Bitmap.createBitmap(intrinsicWidth, fallbackSize, Bitmap.Config.ARGB_8888);
		Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(...)");
		Canvas canvas = new Canvas(createBitmap);
		// Bounds must match the canvas, because a drawable's bounds default to empty and it would
		// draw nothing.
		tintedDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		tintedDrawable.draw(canvas);
		return createBitmap;
	}

	/**
	 * A blank URL clears the background through the override, which also drops any loader. A URL
	 * matching the current loader's callback identifier reuses that loader. Otherwise the old
	 * loader is deregistered, the background cleared, the old loader released, and a new one
	 * created. The request is sent now only when attached; otherwise onAttachedToWindow sends it.
	 */
	public final void setBackgroundImage(String imageUrl) {
		if (ViewUtils.isBlank(imageUrl)) {
			setBackground(null);
			return;
		}
		BasicImageLoader basicImageLoader = this.backgroundLoader;
		if (basicImageLoader == null || !Intrinsics.areEqual(imageUrl, basicImageLoader.getCallbackIdentifier())) {
			ToolbarBitmapImageLoader toolbarBitmapImageLoader = this.backgroundLoader;
			if (toolbarBitmapImageLoader != null) {
				toolbarBitmapImageLoader.deregister();
			}
			// Clearing through super skips the override, which would itself release and null the
			// loader ahead of the release below.
			super.setBackground(null);
			ToolbarBitmapImageLoader toolbarBitmapImageLoader2 = this.backgroundLoader;
			if (toolbarBitmapImageLoader2 != null) {
				toolbarBitmapImageLoader2.release();
			}
			this.backgroundLoader = new ToolbarBitmapImageLoader(this) {
				@Override
				public void showDrawable(BitmapDrawable bitmapDrawable) {
					Intrinsics.checkNotNullParameter(bitmapDrawable, "bitmapDrawable");
					GoToolbar.applyBackgroundDrawable(GoToolbar.this, bitmapDrawable);
				}
			};
		}
		this.backgroundUrl = imageUrl;
		if (isAttachedToWindow()) {
			ToolbarBitmapImageLoader toolbarBitmapImageLoader3 = this.backgroundLoader;
			Intrinsics.checkNotNull(toolbarBitmapImageLoader3);
			toolbarBitmapImageLoader3.register();
			int width = getWidth();
			int height = getHeight();
			// Before the first layout the size is 0, so it is skipped here and supplied later by
			// the pre-draw listener.
			if (width > 0 && height > 0) {
				ToolbarBitmapImageLoader toolbarBitmapImageLoader4 = this.backgroundLoader;
				Intrinsics.checkNotNull(toolbarBitmapImageLoader4);
				toolbarBitmapImageLoader4.setSize(width, height);
			}
			ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
			String url = this.backgroundUrl;
			Intrinsics.checkNotNull(url);
			ToolbarBitmapImageLoader toolbarBitmapImageLoader5 = this.backgroundLoader;
			Intrinsics.checkNotNull(toolbarBitmapImageLoader5);
			// Background requests pass 4 as the last argument, icon requests pass 0.
			imageCacheManager.setProfileImage(url, toolbarBitmapImageLoader5, 4);
		}
	}

	/**
	 * Same flow as setBackgroundImage for the navigation icon, except that the replaced loader has
	 * its drawable recycled rather than being released, the mode goes to the new loader, and no
	 * size is sent. A call with the same URL keeps the existing loader, which was built with the
	 * earlier mode.
	 */
	public final void setNavigationIconImage(String imageUrl, int mode) {
		this.navigationIconMode = mode;
		if (ViewUtils.isBlank(imageUrl)) {
			setNavigationIcon(null);
			return;
		}
		BasicImageLoader basicImageLoader = this.navigationIconLoader;
		if (basicImageLoader == null || !Intrinsics.areEqual(imageUrl, basicImageLoader.getCallbackIdentifier())) {
			ToolbarIconImageLoader toolbarIconImageLoader = this.navigationIconLoader;
			if (toolbarIconImageLoader != null) {
				toolbarIconImageLoader.deregister();
			}
			super.setNavigationIcon(null);
			ToolbarIconImageLoader toolbarIconImageLoader2 = this.navigationIconLoader;
			if (toolbarIconImageLoader2 != null) {
				toolbarIconImageLoader2.recycleDrawable();
			}
			this.navigationIconLoader = new ToolbarIconImageLoader(this, mode) {
				@Override
				public void showDrawable(BitmapDrawable bitmapDrawable) {
					Intrinsics.checkNotNullParameter(bitmapDrawable, "bitmapDrawable");
					GoToolbar.applyNavigationIconDrawable(GoToolbar.this, bitmapDrawable);
				}
			};
		}
		this.navigationIconUrl = imageUrl;
		if (isAttachedToWindow()) {
			ToolbarIconImageLoader toolbarIconImageLoader3 = this.navigationIconLoader;
			Intrinsics.checkNotNull(toolbarIconImageLoader3);
			toolbarIconImageLoader3.register();
			ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
			String url = this.navigationIconUrl;
			Intrinsics.checkNotNull(url);
			ToolbarIconImageLoader toolbarIconImageLoader4 = this.navigationIconLoader;
			Intrinsics.checkNotNull(toolbarIconImageLoader4);
			imageCacheManager.setProfileImage(url, toolbarIconImageLoader4, 0);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnPreDrawListener(this.preDrawListener);
		BasicImageLoader basicImageLoader = this.navigationIconLoader;
		if (basicImageLoader != null) {
			basicImageLoader.register();
			String iconUrl = this.navigationIconUrl;
			if (ViewUtils.hasText(iconUrl)) {
				ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
				Intrinsics.checkNotNull(iconUrl);
				imageCacheManager.setProfileImage(iconUrl, basicImageLoader, 0);
			}
		}
		ToolbarBitmapImageLoader toolbarBitmapImageLoader = this.backgroundLoader;
		if (toolbarBitmapImageLoader != null) {
			toolbarBitmapImageLoader.register();
			int width = getWidth();
			int height = getHeight();
			if (width > 0 && height > 0) {
				toolbarBitmapImageLoader.setSize(width, height);
			}
			String backgroundUrl = this.backgroundUrl;
			if (ViewUtils.hasText(backgroundUrl)) {
				ImageCacheManager imageCacheManager = ImageCacheManager.getInstance();
				Intrinsics.checkNotNull(backgroundUrl);
				imageCacheManager.setProfileImage(backgroundUrl, toolbarBitmapImageLoader, 4);
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Teardown order for each image: deregister so no callback arrives, clear the view through
		// super, free the loader's bitmap, then forget the loader and URL.
		getViewTreeObserver().removeOnPreDrawListener(this.preDrawListener);
		BasicImageLoader basicImageLoader = this.navigationIconLoader;
		if (basicImageLoader != null) {
			basicImageLoader.deregister();
		}
		if (this.navigationIconLoader != null) {
			super.setNavigationIcon(null);
		}
		ToolbarIconImageLoader toolbarIconImageLoader = this.navigationIconLoader;
		if (toolbarIconImageLoader != null) {
			toolbarIconImageLoader.recycleDrawable();
		}
		this.navigationIconLoader = null;
		this.navigationIconUrl = null;
		ToolbarBitmapImageLoader toolbarBitmapImageLoader = this.backgroundLoader;
		if (toolbarBitmapImageLoader != null) {
			toolbarBitmapImageLoader.deregister();
		}
		if (this.backgroundLoader != null) {
			super.setBackground(null);
		}
		ToolbarBitmapImageLoader toolbarBitmapImageLoader2 = this.backgroundLoader;
		if (toolbarBitmapImageLoader2 != null) {
			toolbarBitmapImageLoader2.release();
		}
		this.backgroundLoader = null;
		this.backgroundUrl = null;
		super.onDetachedFromWindow();
	}

	@Override
	public void setBackground(Drawable drawable) {
		ToolbarBitmapImageLoader toolbarBitmapImageLoader = this.backgroundLoader;
		if (toolbarBitmapImageLoader != null) {
			toolbarBitmapImageLoader.deregister();
		}
		super.setBackground(drawable);
		ToolbarBitmapImageLoader toolbarBitmapImageLoader2 = this.backgroundLoader;
		if (toolbarBitmapImageLoader2 != null) {
			toolbarBitmapImageLoader2.release();
		}
		this.backgroundLoader = null;
		this.backgroundUrl = null;
	}

	@Override
	public void setBackgroundResource(int resId) {
		ToolbarBitmapImageLoader toolbarBitmapImageLoader = this.backgroundLoader;
		if (toolbarBitmapImageLoader != null) {
			toolbarBitmapImageLoader.deregister();
		}
		super.setBackgroundResource(resId);
		ToolbarBitmapImageLoader toolbarBitmapImageLoader2 = this.backgroundLoader;
		if (toolbarBitmapImageLoader2 != null) {
			toolbarBitmapImageLoader2.release();
		}
		this.backgroundLoader = null;
		this.backgroundUrl = null;
	}

	/**
	 * A null from the create method clears the icon, since setNavigationIcon accepts null.
	 */
	public final void setDefaultGenderlessAvatarNavigationIcon(int mode) {
		setNavigationIcon(createDefaultGenderlessAvatarIcon(mode));
	}

	public final void setDefaultRoomNavigationIcon(int mode) {
		setNavigationIcon(createDefaultRoomIcon(mode));
	}

	@Override
	public void setNavigationIcon(Drawable drawable) {
		BasicImageLoader basicImageLoader = this.navigationIconLoader;
		if (basicImageLoader != null) {
			basicImageLoader.deregister();
		}
		super.setNavigationIcon(drawable);
		ToolbarIconImageLoader toolbarIconImageLoader = this.navigationIconLoader;
		if (toolbarIconImageLoader != null) {
			toolbarIconImageLoader.recycleDrawable();
		}
		this.navigationIconLoader = null;
		this.navigationIconUrl = null;
		super.setNavigationIcon(drawable);
	}

	@Override
	public void setNavigationIcon(int resId) {
		BasicImageLoader basicImageLoader = this.navigationIconLoader;
		if (basicImageLoader != null) {
			basicImageLoader.deregister();
		}
		super.setNavigationIcon(resId);
		ToolbarIconImageLoader toolbarIconImageLoader = this.navigationIconLoader;
		if (toolbarIconImageLoader != null) {
			toolbarIconImageLoader.recycleDrawable();
		}
		this.navigationIconLoader = null;
		this.navigationIconUrl = null;
	}

	// Bits 2 and 4 of the mask replace the attribute set and the style attribute with their defaults.
	public GoToolbar(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker defaultConstructorMarker) {
		// Mask bit 4 falls back to the AppCompat toolbarStyle attribute rather than 0, so default
		// toolbar styling applies.
		this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? androidx.appcompat.R.attr.toolbarStyle : defStyleAttr);
	}

	public GoToolbar(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		Intrinsics.checkNotNullParameter(context, "context");
		// Created here rather than on attach, so onAttachedToWindow and onDetachedFromWindow add
		// and remove the same listener instance.
		this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				return notifyToolbarSizeChanged(GoToolbar.this);
			}
		};
		this.navigationIconMode = 2;
	}
}
