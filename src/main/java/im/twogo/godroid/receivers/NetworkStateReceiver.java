/*
 * Handles network broadcasts off the main thread by first telling ConnectionManager that the
 * network changed and then calling NetworkUsageTracker.report, in that order. The received
 * intent's contents are not read.
 */
package im.twogo.godroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.auth.ConnectionManager;
import app.db.ThreadUtils;
import app.network.NetworkUsageTracker;

public class NetworkStateReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        ThreadUtils.runOffMainThread(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ConnectionManager.getInstance().onNetworkChanged();
                NetworkUsageTracker.report();
            }
        });
    }
}
