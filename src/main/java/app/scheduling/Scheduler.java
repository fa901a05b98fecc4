package app.scheduling;

import com.google.android.datatransport.runtime.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * The outcome is reported through cb; the method itself returns nothing.
 */
public interface Scheduler {

    /**
     * Schedules an event.
     * @param context the transport context that names the backend
     * @param event the event to schedule
     * @param cb called with null on success or with the error
     */
    void schedule(TransportContext context, EventInternal event, TransportScheduleCallback cb);
}
