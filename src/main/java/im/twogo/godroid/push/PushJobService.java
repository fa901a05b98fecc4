/*
 * Rebuilds push message data from a scheduled job's extras and passes it to the shared push
 * dispatcher on an executor thread, not the job's calling thread.
 */
package im.twogo.godroid.push;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import app.core.push.dispatch.PushDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tasks.ExecutorTask;
import androidx.arch.core.executor.ArchTaskExecutor;

public class PushJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        final Bundle extras = params.getExtras();
        ArchTaskExecutor taskExecutor = ArchTaskExecutor.instance;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String, String> data = new HashMap<>();
                // The "keys_list" entry names which string extras belong to the message.
                ArrayList<String> keys = extras.getStringArrayList("keys_list");
                for (String key : keys) {
                    data.put(key, extras.getString(key));
                }
                PushDispatcher.instance.dispatch(data);
                // Passing false finishes the job without asking for it to be rescheduled.
                PushJobService.this.jobFinished(params, false);
            }
        };
        taskExecutor.executor.execute(new ExecutorTask(taskExecutor, task, 10));
        // True keeps the job open until jobFinished runs on the executor.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // False means a stopped job is not retried.
        return false;
    }
}
