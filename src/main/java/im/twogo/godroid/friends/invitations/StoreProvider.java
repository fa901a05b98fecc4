/*
 * Supplies the host activity's ViewModelStore, so view models obtained through it live as long as
 * the activity and are shared with the activity and its fragments.
 */
package im.twogo.godroid.friends.invitations;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StoreProvider extends Lambda implements Function0 {
  public final Fragment fragment;

  public final ViewModelStore invoke() {
    return this.fragment.requireActivity().getViewModelStore();
  }

  public StoreProvider(Fragment fragment) {
    super(0);
    this.fragment = fragment;
  }
}
