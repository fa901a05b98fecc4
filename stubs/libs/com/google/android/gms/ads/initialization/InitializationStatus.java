// Stand-in for com.google.android.gms.ads.initialization.InitializationStatus (Google Mobile Ads SDK; not served at a
// version with this API).
package com.google.android.gms.ads.initialization;

/** The state of the ad network adapters after initialisation; this stand-in has none. */
public interface InitializationStatus {
}
