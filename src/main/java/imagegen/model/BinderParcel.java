/*
 * Carries an enabled flag and an optional binder across a Parcel in SafeParcel form, with
 * BinderParcelCreator as its reader. The flag is field 1 and the binder is field 2; these ids must
 * match the creator's checks, or the value is skipped on read.
 */
package imagegen.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.internal.ads.zzbhm;
import com.google.android.gms.internal.ads.zzbhn;

/**
 * Defines a safe parcelable representation of {@link IBinder} objects.
 */
public final class BinderParcel extends AbstractSafeParcelable {
  public static final Parcelable.Creator<BinderParcel> CREATOR = new BinderParcelCreator();
  public final boolean enabled;
  public final IBinder adBinder;

  public BinderParcel(boolean enabled, IBinder adBinder) {
    this.enabled = enabled;
    this.adBinder = adBinder;
  }

  /**
   * Returns null when no binder was given or read; otherwise converts it through zzbhm.zzb.
   */
  public final zzbhn getBinderInterface() {
    IBinder iBinder = this.adBinder;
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
    // With false, a null binder writes no field 2, and the creator then leaves it null.
    SafeParcelWriter.writeIBinder(dest, 2, adBinder, false);
    SafeParcelWriter.finishObjectHeader(dest, beginningPosition);
  }

  public boolean getEnabled() {
    return this.enabled;
  }
}
