/*
 * Ties a connectivity-change receiver to an activity's lifecycle. Once the activity is created, a
 * NetworkStateReceiver is registered for CONNECTIVITY_ACTION. The list holding it is captured so
 * the same receivers are unregistered when the activity is destroyed.
 */
package app.db;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import im.twogo.godroid.activities.GoLifecycleCompatibilityActivity;
import im.twogo.godroid.receivers.NetworkStateReceiver;

import java.util.LinkedList;
import java.util.List;

public abstract class NetworkStateBinder {
    @SuppressWarnings("deprecation")
    public static void attachNetworkReceiver(final GoLifecycleCompatibilityActivity activity) {
        activity.withCreated(
                () -> {
                    // The destroyed callback is queued only inside the created one and closes over
                    // this list, so it unregisters exactly what was registered here.
                    final List<BroadcastReceiver> receivers = registerNetworkReceiver(activity);
                    activity.withDestroyed(() -> unregisterNetworkReceivers(activity, receivers));
                });
    }

    public static List<BroadcastReceiver> registerNetworkReceiver(final Activity activity) {
        // Returned as a list so the caller can hand the exact registered instances back to
        // unregisterNetworkReceivers.
        final List<BroadcastReceiver> receivers = new LinkedList<>();

        final IntentFilter networkStateFilter = new IntentFilter();
        networkStateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        final NetworkStateReceiver networkReceiver = new NetworkStateReceiver();
        activity.registerReceiver(networkReceiver, networkStateFilter);
        receivers.add(networkReceiver);

        return receivers;
    }

    public static void unregisterNetworkReceivers(
            final Activity activity, final List<BroadcastReceiver> receivers) {
        // Pass each receiver only once: Android throws IllegalArgumentException when asked to
        // unregister a receiver that is not registered.
        for (final BroadcastReceiver receiver : receivers) {
            activity.unregisterReceiver(receiver);
        }
    }
}
