package j5;

import android.os.Bundle;

public class e_2 {
    public final com.google.firebase.analytics.connector.AnalyticsConnector a;

    public e_2(com.google.firebase.analytics.connector.AnalyticsConnector connector) {
        this.a = connector;
    }

    public void a(String name, Bundle params) {
        // Every call forwards the fixed tag "clx" ahead of the name and params.
        a.logEvent("clx", name, params);
    }
}
