/*
 * Receives Firebase Cloud Messaging data messages and token refreshes. Each message's data map is
 * copied into WorkManager input data, together with a list of its keys, and queued as a one-time
 * PushWorker job that rebuilds the map. New tokens are saved through PushManager only when
 * ViewUtils.hasLength accepts them.
 */
package im.twogo.godroid.push;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.db.ViewUtils;
import app.push.PushManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class GoFirebaseMessagingService extends FirebaseMessagingService {

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Data.Builder builder = new Data.Builder();
        ArrayList keys = new ArrayList();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            keys.add(entry.getKey());
            builder.putString(entry.getKey(), entry.getValue());
        }
        // PushWorker reads this keys_list to know which entries to pull back out; a data key that
        // is itself named keys_list would be overwritten by this line.
        builder.putStringArray("keys_list", (String[]) keys.toArray(new String[0]));
        Data inputData = builder.build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(PushWorker.class).setInputData(inputData).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(workRequest);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        // Tokens that fail the length check are dropped and never reach PushManager.
        if (ViewUtils.hasLength(token)) {
            PushManager.getInstance().saveToken(token);
        }
    }
}
