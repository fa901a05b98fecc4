/*
 * Immutable pair of tip amounts, a default-or-current value and a maximum, whose constructor
 * requires the default to be no more than the maximum. It can be copied with one value replaced,
 * capped, compared, hashed and passed through an Android Parcel. Unparcelling goes through the
 * constructor, so the rule is checked again.
 */
package app.room.join;

import android.os.Parcel;
import android.os.Parcelable;
import kotlin.jvm.internal.Intrinsics;

public final class TipInformation implements Parcelable {
    public static final Parcelable.Creator<TipInformation> CREATOR = new Creator();
    private final double defaultOrCurrent;
    private final double maximum;

    public TipInformation(double defaultOrCurrent, double maximum) {
        this.defaultOrCurrent = defaultOrCurrent;
        this.maximum = maximum;
        // Written as a negated <= so that NaN in either value also fails, for example (5, 10)
        // passes and (12, 10) throws.
        if (!(defaultOrCurrent <= maximum)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    // Bit 1 of the mask keeps the current default, bit 2 keeps the current maximum.
    public static TipInformation copyWithDefaults(TipInformation source, double newDefault, double newMaximum, int mask, Object unused) {
        double def = (mask & 1) != 0 ? source.defaultOrCurrent : newDefault;
        double max = (mask & 2) != 0 ? source.maximum : newMaximum;
        return source.copy(def, max);
    }

    public final TipInformation copy(double defaultOrCurrent, double maximum) {
        return new TipInformation(defaultOrCurrent, maximum);
    }

    public final double getDefaultOrCurrent() {
        return this.defaultOrCurrent;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TipInformation)) return false;
        TipInformation otherTip = (TipInformation) other;
        // Double.compare treats 0.0 and -0.0 as different, which matches Double.hashCode below.
        if (Double.compare(this.defaultOrCurrent, otherTip.defaultOrCurrent) != 0) return false;
        if (Double.compare(this.maximum, otherTip.maximum) != 0) return false;
        return true;
    }

    public final double getMaximum() {
        return this.maximum;
    }

    /**
     * An exact comparison, so both 0.0 and -0.0 count, and because the default cannot exceed the
     * maximum such a value has a default of zero or below.
     */
    public final boolean hasNoMaximum() {
        return this.maximum == 0;
    }

    public final TipInformation capToMaximum(double maximumToCapToo) {
        // Mask 2 keeps the maximum and sets the default to min(cap, maximum), which can never
        // exceed the maximum. For example, default 5 and maximum 10 with cap 3 give (3, 10), and
        // with cap 20 they give (10, 10).
        return TipInformation.copyWithDefaults(this, Math.min(maximumToCapToo, this.maximum), 0, 2, null);
    }

    @Override
    public int hashCode() {
        int result = Double.hashCode(this.defaultOrCurrent);
        result = result * 31 + (Double.hashCode(this.maximum));
        return result;
    }

    @Override
    public String toString() {
        return "TipInformation(defaultOrCurrent=" + this.defaultOrCurrent + ", maximum=" + this.maximum + ")";
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeDouble(this.defaultOrCurrent);
        dest.writeDouble(this.maximum);
    }

    public static final class Creator implements Parcelable.Creator<TipInformation> {
        @Override
        public final TipInformation createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Java evaluates arguments left to right, so the first read is the default, which
            // mirrors the write order.
            return new TipInformation(parcel.readDouble(), parcel.readDouble());
        }

        @Override
        public final TipInformation[] newArray(int size) {
            return new TipInformation[size];
        }
    }
}
