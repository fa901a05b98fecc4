package im.twogo.godroid.store.ui;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import b8.n_2;

/**
 * Supplies the activity's ViewModelStore, which gives the view model activity scope. Calling it
 * before the fragment is attached throws.
 */
public final class ViewModelStoreProvider extends n_2 implements a8.a_2 {
    private final Fragment fragment;

    public ViewModelStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        ViewModelStore viewModelStore = this.fragment.requireActivity().getViewModelStore();
        return viewModelStore;
    }
}
