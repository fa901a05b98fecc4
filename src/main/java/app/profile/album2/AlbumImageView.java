/*
 * Shows one album page: a view inflated from a layout fills this frame, and its image view and
 * progress bar are found lazily on first use. showImage either clears the image and shows the
 * progress bar while the item is busy, or asks the item to load into the image view and hides the
 * bar. The lazy lookups expect the inflated root to stay the frame's first child.
 */
package app.profile.album2;

import ui.ViewVisibility;

import app.resources.LayoutIds;
import app.resources.ViewIds;
import androidx.core.view.ViewGroupKt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.Lazy;
import kotlin.LazyKt;

import views.ZoomImageLoaderView;

public final class AlbumImageView extends FrameLayout {
    public final Lazy imageViewLazy;
    public final Lazy progressViewLazy;

    /**
     * Bits of mask choose defaults: 2 replaces attributeSet with null and 4 replaces defStyleAttr
     * with 0, so mask 6 gives (context, null, 0).
     */
    public AlbumImageView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask,
            DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    public AlbumImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        // Inflated without attaching, so the root can get match-parent params before addView.
        View inflate = LayoutInflater.from(context).inflate(LayoutIds.profile_album_image_pager_item_view,
                this, false);
        inflate.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(inflate);
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        imageViewLazy = lazyFindView(ViewIds.profile_album_image_pager_image_view);
        progressViewLazy = lazyFindView(ViewIds.profile_album_image_pager_loading_view);
    }

    /**
     * Each call makes a new Lazy whose lookup runs once, on the first getValue, and is then
     * reused.
     */
    public final Lazy lazyFindView(int id) {
        return LazyKt.lazy(() -> findChildView(this, id));
    }

    // Looks the view up inside the inflated root, which is the first child.
    public static final View findChildView(AlbumImageView view, int id) {
        View child = ViewGroupKt.get(view, 0);
        return child.findViewById(id);
    }

    private ZoomImageLoaderView getImageView() {
        return (ZoomImageLoaderView)imageViewLazy.getValue();
    }

    private ProgressBar getProgressView() {
        return (ProgressBar) progressViewLazy.getValue();
    }

    public final void showImage(ImageItem image) {
        Intrinsics.checkNotNullParameter(image, "image");
        if (image.isBusy()) {
            // Clearing first keeps a reused page from showing an earlier drawable under the
            // progress bar.
            getImageView().setImageDrawable(null);
            ViewVisibility.show(getProgressView());
        } else {
            // The image view itself is the loader the item loads into.
            image.load(getImageView());
            ViewVisibility.hide(getProgressView());
        }
    }
}
