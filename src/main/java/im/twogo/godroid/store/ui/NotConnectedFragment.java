/*
 * Shows the store's no-connection screen: the layout's image view receives a cloud-off icon tinted
 * with the int resolved from the screenIconTint theme attribute. The image view is held in a Lazy
 * set up in the constructor and first read in onViewCreated after super returns, so the view tree
 * exists by then. New instances come from the static factory.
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

public final class NotConnectedFragment extends GoLayoutFragment {
    public static final Factory factory = new Factory(null);
    public final Lazy notConnectedImageView;

    public NotConnectedFragment() {
        // Only the view id is captured here; the Lazy yields the view on its first getValue.
        this.notConnectedImageView = lazyView(ViewIds.store_not_connected_image);
    }

   private final AppCompatImageView getNotConnectedImageView() {
        return (AppCompatImageView) this.notConnectedImageView.getValue();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        AppCompatImageView notConnectedImageView = getNotConnectedImageView();
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(requireContext(), DrawableIds.ic_cloud_off_24px);
        // A missing drawable ends the call with IllegalArgumentException instead of showing an
        // empty image.
        if (drawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        int color = ThemeUtils.resolveAttr(requireContext(), AttrIds.screenIconTint);
        // The tint is set on the drawable before it is attached to the view.
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
        notConnectedImageView.setImageDrawable(drawable);
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_connectivity;
    }

    public static final class Factory {
        /**
         * The marker argument is ignored; this overload just delegates to the no-argument
         * constructor.
         */
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Factory() {
        }

        public final NotConnectedFragment create() {
            return new NotConnectedFragment();
        }
    }
}
