// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK; the version with this API is not served):
// the callbacks a banner view reports to. Ads show nothing here.
package com.google.android.gms.ads;

/** Receives the events of an ad view; every callback does nothing unless overridden. */
public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
