// Stand-in for com.google.android.gms.ads.initialization.OnInitializationCompleteListener (Google Mobile Ads SDK; not
// served at a version with this API).
package com.google.android.gms.ads.initialization;

/** Told once the ads SDK has initialised. */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
