/*
 * Reports each measurement event that has a non-null origin and a name that
 * BridgeEvents.isReportable accepts. It packs the name, timestamp and original params into one
 * Bundle for the ParamAnalyticsBridge logger, under message code 3.
 */
package analytics.bridge;

import android.os.Bundle;

import com.google.android.gms.measurement.api.AppMeasurementSdk;

/**
 * Forwards reportable events with their name, timestamp and params to the bridge's listener.
 */
public final class ParamEventListener implements AppMeasurementSdk.OnEventListener {
    public final ParamAnalyticsBridge bridge;

    public ParamEventListener(ParamAnalyticsBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onEvent(String origin, String name, Bundle params, long timestamp) {
        if (origin != null && BridgeEvents.isReportable(name)) {

            final Bundle eventParams = new Bundle();

            eventParams.putString("name", name);
            eventParams.putLong("timestampInMillis", timestamp);
            // The incoming params are nested under a single key rather than spread into the outer
            // Bundle.
            eventParams.putBundle("params", params);

            ParamAnalyticsBridge.getLogger(this.bridge).onMessageTriggered(3, eventParams);
        }
    }
}
