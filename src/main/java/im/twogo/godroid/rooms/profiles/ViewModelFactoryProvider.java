/*
 * Returns the host activity's default view model factory as the factory for a fragment's
 * activity-scoped view model.
 */
package im.twogo.godroid.rooms.profiles;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public ViewModelFactoryProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        // requireActivity throws while the fragment is detached.
        return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
    }
}
