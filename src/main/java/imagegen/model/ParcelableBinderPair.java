/*
 * Holds an enabled flag, a service built from one binder and a second raw binder, and writes them
 * as SafeParcel fields 1, 2 and 3 for ParcelableBinderPairCreator to read back. On write the
 * service is turned back into a binder with asBinder, so a round trip rebuilds it from field 2
 * through the constructor.
 */
package imagegen.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.zzbhm;
import com.google.android.gms.internal.ads.zzbhn;

import j3.m0_2;
import j3.n0_2;

/**
 * Defines a safe parcelable representation of {@link IBinder} objects.
 */
public final class ParcelableBinderPair extends AbstractSafeParcelable {
  public static final Parcelable.Creator<ParcelableBinderPair> CREATOR = new ParcelableBinderPairCreator();
  public final boolean enabled;
  public final n0_2 service;
  public final IBinder adBinder;

  public ParcelableBinderPair(
          boolean enabled,
          IBinder binder,
          IBinder adBinder
  ) {
    this.enabled = enabled;
    // A null binder gives a null service, so getService may return null.
    this.service = binder != null ? m0_2.zzd(binder) : null;
    this.adBinder = adBinder;
  }

  public final n0_2 getService() {
    return service;
  }
  public final boolean getEnabled() {
    return enabled;
  }

  public final zzbhn getBinderInterface() {
    IBinder iBinder = adBinder;

    if (iBinder == null) {
      return null;
    } else {
      return zzbhm.zzb(iBinder);
    }
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    int beginningPosition = SafeParcelWriter.beginObjectHeader(dest);
    SafeParcelWriter.writeBoolean(dest, 1, this.getEnabled());
    // A null service writes no field 2; the creator then passes null, and the constructor keeps
    // service null.
    IBinder iBinder = service == null ? null : service.asBinder();
    SafeParcelWriter.writeIBinder(dest, 2, iBinder, false);
    SafeParcelWriter.writeIBinder(dest, 3, adBinder, false);
    SafeParcelWriter.finishObjectHeader(dest, beginningPosition);
  }
}
