/*
 * Fragment for the store's not-supported screen; it supplies only its layout id, and its factory
 * builds new instances, with the marker constructor delegating to the no-argument one.
 */
package im.twogo.godroid.store.ui;

import app.resources.LayoutIds;

import fragments.GoLayoutFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class NotSupportedFragment extends GoLayoutFragment {
    public static final Factory factory = new Factory(null);

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_not_supported;
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Factory() {
        }

        public final NotSupportedFragment create() {
            return new NotSupportedFragment();
        }
    }
}
