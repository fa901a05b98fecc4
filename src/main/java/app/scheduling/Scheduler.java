package app.scheduling;

import K2.j_2;

import N2.i_2;
import N2.p_2;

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
    void schedule(p_2 context, i_2 event, j_2 cb);
}
