/*
 * Supplies the push provider backed by Play Services: the token comes from FirebaseMessaging, and
 * support depends on PlayServicesChecker reporting the services available.
 */
package app.push;

import app.resources.StringResources;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import app.playservices.PlayServicesChecker;

public final class FirebasePushManager extends BasePushManager {
    public FirebasePushManager(Context context) {
        super(context);
    }

    @Override
    public boolean isSupported() {
        return PlayServicesChecker.instance.isAvailable(context);
    }

    @Override
    public String getUnavailableMessage() {
        // Returns null when the provider is supported, so callers must read null as "no reason".
        if (!isSupported()) {
            return context.getString(StringResources.pref_push_play_services_required);
        }
        return null;
    }

    @Override
    public Task<String> requestToken(Context context) {
        // The context argument goes unused; the default FirebaseMessaging instance issues the
        // request.
        return FirebaseMessaging.getInstance().getToken();
    }
}
