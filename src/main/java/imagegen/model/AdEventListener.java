package imagegen.model;

import com.google.android.gms.internal.ads.zzbgr;

/**
 * Callback invoked with an ad and an event name.
 */
public interface AdEventListener {
    /**
     * This is the single abstract method, so a lambda can serve as this listener.
     */
    void onEvent(zzbgr ad, String eventName);
}
