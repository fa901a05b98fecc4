/*
 * Filters measurement events by name for AnalyticsBridge: only names in its allowedEvents set
 * pass, and each one reaches the bridge's logger as a Bundle holding an "events" string, under
 * message code 2.
 */
package analytics.bridge;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

/**
 * Forwards events whose name is in the bridge's allowed set to the bridge's listener.
 */
public final class EventFilterListener implements AppMeasurementSdk.OnEventListener {
    public final AnalyticsBridge analyticsBridge;

    public EventFilterListener(AnalyticsBridge analyticsBridge) {
        this.analyticsBridge = analyticsBridge;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        // The set starts empty in AnalyticsBridge, so every event is dropped until names are
        // added.
        if (!this.analyticsBridge.allowedEvents.contains(name)) {
            return;
        }

        Bundle stringParams = new Bundle();

        stringParams.putString("events", BridgeEvents.toEventsParam(name));
        AnalyticsBridge.getLogger(this.analyticsBridge).onMessageTriggered(2, stringParams);
    }
}
