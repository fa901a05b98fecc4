package imagegen.model;

import com.google.android.gms.internal.ads.zzbgr;

/**
 * Callback receiving an ad.
 */
public interface AdLoadListener {
    /**
     * This is the single abstract method, so a lambda can serve as this listener.
     */
    void onLoaded(zzbgr ad);
}
