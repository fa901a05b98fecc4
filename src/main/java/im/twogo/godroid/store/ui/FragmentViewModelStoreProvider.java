package im.twogo.godroid.store.ui;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.internal.Lambda;

/**
 * Fragment-side twin of {@link ViewModelStoreProvider}: supplies the activity's ViewModelStore, which gives the view model activity scope. Calling it
 * before the fragment is attached throws.
 */
public final class FragmentViewModelStoreProvider extends Lambda implements kotlin.jvm.functions.Function0 {
    private final Fragment fragment;

    public FragmentViewModelStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore viewModelStore = this.fragment.requireActivity().getViewModelStore();
        return viewModelStore;
    }
}
