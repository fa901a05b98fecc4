/*
 * Supplies the host activity's ViewModelStore, so a fragment's view model lives in the activity's
 * store and outlasts recreation of the fragment itself.
 */
package im.twogo.godroid.rooms.profiles;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProvider extends Lambda implements Function0 {
    public final Fragment fragment;

    public ViewModelStoreProvider(Fragment fragment) {
        super(0);
        this.fragment = fragment;
    }

    @Override
    public final ViewModelStore invoke() {
        // This throws if the fragment is not attached to an activity.
        return this.fragment.requireActivity().getViewModelStore();
    }
}
