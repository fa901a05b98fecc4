/*
 * Registers a ParamEventListener with the measurement SDK when constructed and keeps the logger
 * that listener reports to; getLogger is the listener's route to it.
 */
package analytics.bridge;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

public final class ParamAnalyticsBridge {
    public ParamEventListener listener;
    public AppMeasurementSdk analytics;
    public AnalyticsConnector.AnalyticsConnectorListener logger;

    public ParamAnalyticsBridge(AppMeasurementSdk analytics, AnalyticsConnector.AnalyticsConnectorListener logger) {
        this.logger = logger;
        this.analytics = analytics;
        // logger is assigned above first, so an event delivered as soon as the listener is
        // registered still finds it.
        this.listener = new ParamEventListener(this);
        this.analytics.registerOnMeasurementEventListener(this.listener);
    }

    public static AnalyticsConnector.AnalyticsConnectorListener getLogger(ParamAnalyticsBridge bridge) {
        return bridge.logger;
    }
}
