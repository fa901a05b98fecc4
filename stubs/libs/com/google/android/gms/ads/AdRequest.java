// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK; not served at a version with this API).
package com.google.android.gms.ads;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An ad request: the custom targeting it carries. */
public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Map<String, String> customTargeting;

    protected AdRequest(Map<String, String> customTargeting) {
        this.customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(customTargeting));
    }

    /** No device is registered as a test device with this stand-in. */
    public boolean isTestDevice(Context context) {
        return false;
    }
}
