/*
 * Plain loading screen: a fragment that only names its layout, plus a factory that creates it and
 * checks by tag whether one is visible.
 */
package im.twogo.godroid.store.ui;

import app.resources.LayoutIds;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import fragments.GoLayoutFragment;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class LoadingFragment extends GoLayoutFragment {
    public static final Factory factory = new Factory(null);

    @Override
    public int viewId() {
        return LayoutIds.fragment_store_loading;
    }

    public static final class Factory {
        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public Factory() {
        }

        /**
         * Casts whatever fragment the manager holds under the tag; the result is null when none is
         * registered.
         */
        public final LoadingFragment findByTag(FragmentManager manager, String tag) {
            return (LoadingFragment) manager.findFragmentByTag(tag);
        }

        /**
         * Returns false when no fragment has the tag; otherwise isVisible decides, so an added but
         * hidden fragment counts as not showing.
         */
        public final boolean isShowing(FragmentManager manager, String tag) {
            Fragment byTag = findByTag(manager, tag);
            if (byTag != null) {
                return byTag.isVisible();
            }
            return false;
        }

        public final LoadingFragment create() {
            return new LoadingFragment();
        }
    }
}
