/*
 * Runs under WorkManager to hand a push message's data to PushManager. doWork reads the keys_list
 * array written by GoFirebaseMessagingService and looks up the string value of each key in the
 * input data. It collects those pairs into a map and passes the map to
 * PushManager.onMessageReceived.
 */
package im.twogo.godroid.push;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import app.push.PushManager;
import kotlin.jvm.internal.Intrinsics;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public final class PushWorker extends Worker {
    public PushWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
        Intrinsics.checkNotNullParameter(appContext, "appContext");
        Intrinsics.checkNotNullParameter(workerParams, "workerParams");
    }

    @Override // androidx.work.Worker
    public ListenableWorker.Result doWork() {
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        String[] stringArray = getInputData().getStringArray("keys_list");
        List keys = stringArray != null ? ArraysKt.toList(stringArray) : null;
        // Without keys_list the job reports failure and PushManager is never called, while an
        // empty list still succeeds and delivers an empty map.
        if (keys == null) {
            ListenableWorker.Result failure = ListenableWorker.Result.failure();
            Intrinsics.checkNotNullExpressionValue(failure, "failure(...)");
            return failure;
        }
        Iterator it = keys.iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = getInputData().getString(key);
            // Keys with no stored value are skipped, so the map can hold fewer entries than
            // keys_list, and LinkedHashMap keeps keys_list order; for example, keys [a, b] with
            // only a stored gives a one-entry map holding a.
            if (value != null) {
                linkedHashMap.put(key, value);
            }
        }
        // Success is returned only after onMessageReceived returns; an exception thrown by it
        // leaves doWork without a result.
        PushManager.getInstance().onMessageReceived(MapsKt.toMap(linkedHashMap));
        ListenableWorker.Result success = ListenableWorker.Result.success();
        Intrinsics.checkNotNullExpressionValue(success, "success(...)");
        return success;
    }
}
