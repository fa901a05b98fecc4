/*
 * Supplies CreationExtras for a view model lookup. An optional producer is asked first, and the
 * host activity's default extras are used when there is no producer or it returns null.
 */
package im.twogo.godroid.friends.invitations;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ExtrasProvider extends Lambda implements Function0 {
  public final Function0 extrasProducer;
  public final Fragment fragment;

  public final CreationExtras invoke() {
    Function0 extrasProducer = this.extrasProducer;
    CreationExtras extras;
    if (extrasProducer != null) {
      extras = (CreationExtras) extrasProducer.invoke();
      if (extras != null) {
        return extras;
      }
    }

    // requireActivity throws if the fragment is not attached, so invoke must run while it is
    // attached.
    extras = this.fragment.requireActivity().getDefaultViewModelCreationExtras();
    return extras;
  }

  public ExtrasProvider(Function0 extrasProducer, Fragment fragment) {
    super(0);
    this.extrasProducer = extrasProducer;
    this.fragment = fragment;
  }
}
