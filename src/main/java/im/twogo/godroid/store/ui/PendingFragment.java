/*
 * Shows the store's pending-purchase screen: the layout's image view receives a pending icon
 * tinted with the int resolved from the screenIconTint theme attribute. The image view is held in
 * a Lazy created in the constructor and first read in onViewCreated after super returns, so the
 * view tree exists by then. New instances come from the static factory.
 */
package im.twogo.godroid.store.ui;

import app.resources.DrawableIds;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import fragments.GoLayoutFragment;

import app.db.ThemeUtils;

import kotlin.Lazy;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PendingFragment extends GoLayoutFragment {
    public static final Factory factory = new Factory(null);
    public final Lazy pendingImageView;

    public PendingFragment() {
        // Only the view id is captured here; the Lazy yields the view on its first getValue.
        this.pendingImageView = lazyView(ViewIds.store_pending_image);
    }

    private final AppCompatImageView getPendingImageView() {
        return (AppCompatImageView) this.pendingImageView.getValue();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        AppCompatImageView pendingImageView = getPendingImageView();
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(requireContext(), DrawableIds.ic_pending_24px);
        // A missing drawable ends the call with IllegalArgumentException instead of showing an
        // empty image.
        if (drawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        int color = ThemeUtils.resolveAttr(requireContext(), AttrIds.screenIconTint);
        // The tint is applied to the drawable before it is set on the view.
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
        pendingImageView.setImageDrawable(drawable);
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_pending;
    }

    public static final class Factory {
        /**
         * The marker argument is ignored; this overload only delegates to the no-argument
         * constructor.
         */
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Factory() {
        }

        public final PendingFragment create() {
            return new PendingFragment();
        }
    }
}
