/*
 * Holds an immutable key and label pair that can travel through an Android Parcel. Equality and
 * hashing look only at the key, so two cities with the same key but different labels are equal.
 */
package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

public class City implements Parcelable {
    /**
     * Android rebuilds instances through this creator, which reaches the private parcel
     * constructor through the public two-argument one.
     */
    public static final Parcelable.Creator<City> CREATOR = new Parcelable.Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in, (Object) null);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };
    private final String key;
    private final String label;

    /**
     * Exists so the creator can reach the private parcel constructor; the second argument is
     * ignored.
     */
    public City(Parcel src, Object unused) {
        this(src);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Hashes only the key, matching equals.
        return this.key.hashCode();
    }

    public City(String key2, String label2) {
        this.key = key2;
        this.label = label2;
    }

    private City(Parcel src) {
        // Reads the key and then the label, the same order writeToParcel writes them; swapping
        // either side would exchange the two values.
        this.key = src.readString();
        this.label = src.readString();
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return this.key.equals(((City) o).key);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.key);
        dest.writeString(this.label);
    }
}
