/*
 * Shows the friend request screen. It lazily obtains the FriendRequestViewModel from the host
 * activity's store, so it shares the activity's instance. It adds the card stack child fragment on
 * first creation and passes notification clearing to withResumed.
 */
package im.twogo.godroid.friends.invitations;

import app.contacts.NotificationHelper;

import kotlin.Lazy;
import kotlin.jvm.internal.Reflection;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import friendrequest.FriendRequestViewModel;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentViewModelLazyKt;

import fragments.GoLayoutFragment;

public final class FriendRequestsFragment extends GoLayoutFragment {
  @Override public int viewId() {
    return LayoutIds.fragment_friend_requests;
  }

  // Scoped to the host activity, so the fragment shares the activity's view model.
  public final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(
              this,
              Reflection.getOrCreateKotlinClass(FriendRequestViewModel.class),
              new StoreProvider(this),
              new ExtrasProvider(null, this),
              new FactoryProvider(this));

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The card fragment is added only on a fresh start, because after recreation the child
    // fragment manager restores it, and replacing it again would discard that restored state.
    if (savedInstanceState == null) {
      getChildFragmentManager().beginTransaction()
          .replace(ViewIds.friend_requests_stack_fragment_container, new FriendRequestCardsFragment())
          .commit();
    }

    withResumed(() -> openFriendRequestDialog(this));
  }

  public static final void openFriendRequestDialog(final FriendRequestsFragment fragment) {
    // requireContext throws if the fragment is detached when this runs.
    NotificationHelper.getInstance().clearFriendNotifications(fragment.requireContext());
  }
}
