/*
 * Shows the store's already-owned screen: a fragment whose layout holds an image view that gets a
 * tinted paid icon once the view exists. The image view is held in a Lazy set up in the
 * constructor and first read in onViewCreated, after super has run, so the view tree is in place
 * by then. New instances come from the static factory.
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

public final class AlreadyOwnedFragment extends GoLayoutFragment {
    public static final Factory factory = new Factory(null);
    public final Lazy ownedImageView;

    public AlreadyOwnedFragment() {
        // Only the view id is captured here; the Lazy yields the view on its first getValue.
        this.ownedImageView = lazyView(ViewIds.store_owned_image);
    }

    public final AppCompatImageView getOwnedImageView() {
        return (AppCompatImageView) this.ownedImageView.getValue();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        AppCompatImageView ownedImageView = getOwnedImageView();
        Drawable drawable = androidx.core.content.ContextCompat.getDrawable(requireContext(), DrawableIds.ic_paid_48px);
        // A missing drawable ends the call with IllegalArgumentException rather than leaving the
        // image empty.
        if (drawable == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        int color = ThemeUtils.resolveAttr(requireContext(), AttrIds.screenIconTint);
        // The int from resolveAttr tints this drawable before it is attached to the view.
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);
        ownedImageView.setImageDrawable(drawable);
    }

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_already_owned;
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

        public final AlreadyOwnedFragment create() {
            return new AlreadyOwnedFragment();
        }
    }
}
