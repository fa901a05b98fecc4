/*
 * Presents a zzds through named methods, each making exactly one zzds call and returning its
 * result, with no other state kept. Instances come from the constructor around an existing zzds,
 * or from create, which passes its arguments to the static zzds.zza and returns that result's
 * zzb().
 */
package app.measurement;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzds;

import com.google.android.gms.measurement.api.AppMeasurementSdk.OnEventListener;

import java.util.List;
import java.util.Map;

public class AnalyticsWrapper {
    public final zzds measurement;

    /**
     * Adds no members to OnEventListener; registerListener passes it to zzds.zza as is.
     */
    public interface Listener extends OnEventListener {
    }

    public AnalyticsWrapper(zzds measurement) {
        this.measurement = measurement;
    }

    public static AnalyticsWrapper create(Context context, String str, String str2, String str3, Bundle bundle) {
        return zzds.zza(context, str, str2, str3, bundle).zzb();
    }

    public void deleteConditionalUserProperty(String str) {
        measurement.zzb(str);
    }

    public void logEvent(String str, String str2, Bundle bundle) {
        measurement.zza(str, str2, bundle);
    }

    public void setUserId(String str) {
        measurement.zzc(str);
    }

    public long getTimestamp() {
        return measurement.zza();
    }

    public String getAppInstanceId() {
        return measurement.zzd();
    }

    public String getCurrentScreenName() {
        return measurement.zzf();
    }

    public List getConditionalUserProperties(String str, String str2) {
        return measurement.zza(str, str2);
    }

    public String getGmpAppId() {
        return measurement.zzg();
    }

    public String getAppName() {
        return measurement.zzh();
    }

    public String getCurrentScreenClass() {
        return measurement.zzi();
    }
    /**
     * zza and zzb are overloaded across these methods, so the argument types alone pick the zzds
     * target; changing a parameter type here can route the call to a different overload.
     */
    public int getMaxUserProperties(String str) {
        return measurement.zza(str);
    }

    public Map getUserProperties(String str, String str2, boolean z) {
        return measurement.zza(str, str2, z);
    }

    public void setConditionalUserProperty(String str, String str2, Bundle bundle) {
        measurement.zzb(str, str2, bundle);
    }

    public void setDefaultParameters(Bundle bundle) {
        // Differs from getDefaultParameters only in passing false with the same bundle, and its
        // return value is dropped.
        measurement.zza(bundle, false);
    }

    public Bundle getDefaultParameters(Bundle bundle) {
        return measurement.zza(bundle, true);
    }

    public void registerListener(Listener listener) {
        measurement.zza(listener);
    }

    public void setConsent(Bundle bundle) {
        measurement.zza(bundle);
    }
    public void setEventParameters(Bundle bundle) {
        measurement.zzb(bundle);
    }

    public void setCurrentScreen(Activity activity, String str, String str2) {
        measurement.zza(activity, str, str2);
    }

    /**
     * The fourth argument is always true here, so callers cannot change it.
     */
    public void setUserProperty(String str, String str2, Object obj) {
        measurement.zza(str, str2, obj, true);
    }
}
