/*
 * Hosts the friend request screen. Callers launch it with a Jid passed as an intent extra.
 * onCreate reads that Jid back, builds the FriendRequestViewModel through a factory seeded with
 * it, and then sets the layout.
 */
package im.twogo.godroid.friends.invitations;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import friendrequest.FriendRequestViewModel;
import friendrequest.FriendRequestViewModelFactory;

import im.twogo.godroid.activities.GoActivity;

import app.db.Jid;
import app.db.CompatUtils;
import app.db.ThemeUtils;

import app.resources.LayoutIds;

public final class FriendRequestsActivity extends GoActivity {
  public static final Companion Companion = new Companion();
  public FriendRequestViewModel viewModel;

  public static final void startWith(final Activity hostActivity, final Jid beginWith) {
    Companion.startWith(hostActivity, beginWith);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate so that it is in place before any view is
    // inflated.
    ThemeUtils.applyThemeNoActionBar(this);
    super.onCreate(savedInstanceState);

    final Jid beginWith = CompatUtils.getParcelableExtraNonNull(getIntent(), "extra_begin_with_jid", Jid.class);
    final FriendRequestViewModelFactory viewModelFactory = new FriendRequestViewModelFactory(beginWith);
    // The provider keeps one instance across configuration changes, so the Jid only seeds the
    // first creation.
    viewModel = new ViewModelProvider(FriendRequestsActivity.this, viewModelFactory).get(FriendRequestViewModel.class);

    setContentView(LayoutIds.activity_friend_requests);
  }

  public static final class Companion {
    public Companion() {}

    public final void startWith(final Activity hostActivity, final Jid beginWith) {
      final Intent intent = new Intent(hostActivity, FriendRequestsActivity.class);
      // The key must match the one onCreate reads, and that read expects a non-null value.
      intent.putExtra("extra_begin_with_jid", beginWith);
      hostActivity.startActivity(intent);
    }
  }
}
