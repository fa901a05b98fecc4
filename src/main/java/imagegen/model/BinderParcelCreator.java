/*
 * Rebuilds a BinderParcel from SafeParcel data written by BinderParcel.writeToParcel. It reads
 * field headers up to the end position the object header gives, keeping field 1 as the flag and
 * field 2 as the binder; a field that is absent stays false or null.
 */
package imagegen.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class BinderParcelCreator implements Parcelable.Creator<BinderParcel> {
  @Override
  public BinderParcel createFromParcel(Parcel parcel) {
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    IBinder iBinder = null;
    boolean enabled = false;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readFieldHeader = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(readFieldHeader);
      if (fieldId == 1) {
        enabled = SafeParcelReader.readBoolean(parcel, readFieldHeader);
      } else if (fieldId != 2) {
        // Unknown ids are skipped, so data carrying extra fields still reads.
        SafeParcelReader.skipUnknownField(parcel, readFieldHeader);
      } else {
        iBinder = SafeParcelReader.readIBinder(parcel, readFieldHeader);
      }
    }
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new BinderParcel(enabled, iBinder);
  }

  @Override
  public BinderParcel[] newArray(int i) {
    return new BinderParcel[i];
  }
}
