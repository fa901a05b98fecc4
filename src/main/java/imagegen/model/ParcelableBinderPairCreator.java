/*
 * Reads a ParcelableBinderPair written by its writeToParcel: field 1 is the flag, field 2 the
 * binder for the service and field 3 the second binder, and any other id is skipped. A field that
 * is not present keeps false or null.
 */
package imagegen.model;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ParcelableBinderPairCreator implements Parcelable.Creator<ParcelableBinderPair> {
  @Override
  public ParcelableBinderPair createFromParcel(Parcel parcel) {
    int validateObjectHeader = SafeParcelReader.validateObjectHeader(parcel);
    boolean enabled = false;
    IBinder iBinder = null;
    IBinder iBinder2 = null;
    while (parcel.dataPosition() < validateObjectHeader) {
      int readFieldHeader = SafeParcelReader.readHeader(parcel);
      int fieldId = SafeParcelReader.getFieldId(readFieldHeader);
      if (fieldId == 1) {
        enabled = SafeParcelReader.readBoolean(parcel, readFieldHeader);
      } else if (fieldId == 2) {
        iBinder = SafeParcelReader.readIBinder(parcel, readFieldHeader);
      } else if (fieldId != 3) {
        SafeParcelReader.skipUnknownField(parcel, readFieldHeader);
      } else {
        iBinder2 = SafeParcelReader.readIBinder(parcel, readFieldHeader);
      }
    }
    // ensureAtEnd checks that the loop stopped exactly at the object's end position before the
    // pair is built.
    SafeParcelReader.ensureAtEnd(parcel, validateObjectHeader);
    return new ParcelableBinderPair(enabled, iBinder, iBinder2);
  }

  @Override
  public ParcelableBinderPair[] newArray(int i) {
    return new ParcelableBinderPair[i];
  }
}
