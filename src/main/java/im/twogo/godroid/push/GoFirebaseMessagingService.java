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
        // Copies the push data into WorkManager Data and hands it to PushWorker, so the real
        // handling runs as a queued job.
        Data.Builder builder = new Data.Builder();
        ArrayList arrayList = new ArrayList();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            arrayList.add(entry.getKey());
            builder.putString(entry.getKey(), entry.getValue());
        }
        // Key names are stored separately because the worker reads values back by name. A payload
        // key named "keys_list" is overwritten by this array.
        builder.putStringArray("keys_list", (String[]) arrayList.toArray(new String[0]));
        Data build = builder.build();
        OneTimeWorkRequest build2 = new OneTimeWorkRequest.Builder(PushWorker.class).setInputData(build).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(build2);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String str) {
        // Only tokens that pass hasLength are saved; others are dropped.
        if (ViewUtils.hasLength(str)) {
            PushManager.getInstance().saveToken(str);
        }
    }
}
