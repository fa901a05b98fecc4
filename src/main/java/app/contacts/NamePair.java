/*
 * Parcelable key/value pair whose identity is its key alone: equals and hashCode ignore the value,
 * so two pairs with the same key and different values collapse to one entry in a set or map.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

public class NamePair implements Parcelable {
    public static final Parcelable.Creator<NamePair> CREATOR = new Parcelable.Creator<NamePair>() {
        public NamePair createFromParcel(Parcel in) {
            return new NamePair(in);
        }

        public NamePair[] newArray(int size) {
            return new NamePair[size];
        }
    };
    private final String key;
    private final String value;

    public NamePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        NamePair that = (NamePair) o;

        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The key is written before the value, and the private Parcel constructor reads them back
        // in that same order.
        out.writeString(key);
        out.writeString(value);
    }

    private NamePair(Parcel in) {
        key = in.readString();
        value = in.readString();
    }
}
