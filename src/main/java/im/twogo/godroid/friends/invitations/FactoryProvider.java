/*
 * Supplies the host activity's default view model factory. The factory is read afresh on each
 * invoke, and requireActivity throws if the fragment is detached.
 */
package im.twogo.godroid.friends.invitations;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class FactoryProvider extends Lambda implements Function0 {
  public final Fragment fragment;

  public final ViewModelProvider.Factory invoke() {
    return this.fragment.requireActivity().getDefaultViewModelProviderFactory();
  }

  public FactoryProvider(Fragment fragment) {
    super(0);
    this.fragment = fragment;
  }
}
