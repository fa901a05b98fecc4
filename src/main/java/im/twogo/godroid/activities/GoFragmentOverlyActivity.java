/*
 * Base activity that reports itself as not a dialog and lets subclasses register fragment result
 * listeners tied to this activity's lifecycle.
 */
package im.twogo.godroid.activities;

import androidx.fragment.app.FragmentResultListener;

import im.twogo.godroid.activities.connectivity.GoConnectivityActivity;

public abstract class GoFragmentOverlyActivity extends GoConnectivityActivity {

  public boolean isDialogActivity() {
    return false;
  }

  public final void setFragmentResultListener(
      String requestKey,
      FragmentResultListener listener
  ) {
    // Passing this activity as lifecycle owner means results are delivered only while it is
    // started, and the listener is removed when it is destroyed.
    getSupportFragmentManager().
        setFragmentResultListener(requestKey, this, listener);
  }
}
