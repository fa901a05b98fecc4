/*
 * Hands each refreshed Firebase instance ID token to the shared push dispatcher so it can register
 * it.
 */
package im.twogo.godroid.push;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import app.core.push.dispatch.PushDispatcher;

public class GoFirebaseInstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().c();
        PushDispatcher.instance.registerToken(token);
    }
}
