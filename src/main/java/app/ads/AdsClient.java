/*
 * Wraps one zzbkv built from a context and an AdsConfig, sending each ad-unit load check to its
 * zzb and each teardown to its zza.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.zzbkv;

public final class AdsClient {
    public final zzbkv delegate;

    public AdsClient(Context context, AdsConfig config) {
        delegate = new zzbkv(context, config);
    }

    public boolean isLoaded(String adUnitId) {
        return delegate.zzb(adUnitId);
    }

    public void destroy() {
        delegate.zza();
    }
}
