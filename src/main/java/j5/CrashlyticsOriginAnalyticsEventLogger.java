package j5;

import android.os.Bundle;

public class CrashlyticsOriginAnalyticsEventLogger {
    public final com.google.firebase.analytics.connector.AnalyticsConnector analyticsConnector;

    public CrashlyticsOriginAnalyticsEventLogger(com.google.firebase.analytics.connector.AnalyticsConnector connector) {
        this.analyticsConnector = connector;
    }

    public void logEvent(String name, Bundle params) {
        // Every call forwards the fixed tag "clx" ahead of the name and params.
        analyticsConnector.logEvent("clx", name, params);
    }
}
