package analytics.bridge;

import java.util.HashSet;
import java.util.Set;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.analytics.connector.AnalyticsConnector;

/**
 * Passes selected events from {@link AppMeasurementSdk} to an
 * {@link AnalyticsConnector.AnalyticsConnectorListener}.
 */
public final class AnalyticsBridge {
    public AnalyticsConnector.AnalyticsConnectorListener logger;
    public EventFilterListener forwarder;
    public AppMeasurementSdk analytics;
    public Set allowedEvents;

    /**
     * Registering in the constructor starts delivery as soon as the bridge is built.
     */
    public AnalyticsBridge(AppMeasurementSdk analytics, AnalyticsConnector.AnalyticsConnectorListener logger) {
        this.logger = logger;
        this.analytics = analytics;
        this.forwarder = new EventFilterListener(this);
        // Starts empty, so EventFilterListener forwards no event until names are added here. Set
        // before registering, as an event may be delivered at once on the SDK's thread.
        this.allowedEvents = new HashSet();
        this.analytics.registerOnMeasurementEventListener(this.forwarder);
    }

    public static AnalyticsConnector.AnalyticsConnectorListener getLogger(AnalyticsBridge bridge) {
        return bridge.logger;
    }
}
