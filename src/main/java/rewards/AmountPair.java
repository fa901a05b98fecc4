package rewards;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * An amount of rewards as the server sends it: the plain value (first), as sent back in requests,
 * and the text shown to the user (second), e.g. "1250" and "R12.50".
 */
public final class AmountPair implements Parcelable {

    public static final Parcelable.Creator<AmountPair> CREATOR = new Parcelable.Creator<AmountPair>() {
        @Override
        public AmountPair createFromParcel(Parcel parcel) {
            return new AmountPair(parcel.readString(), parcel.readString());
        }

        @Override
        public AmountPair[] newArray(int size) {
            return new AmountPair[size];
        }
    };

    private final String first;
    private final String second;

    public AmountPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return first;
    }

    public String getSecond() {
        return second;
    }

    /**
     * Compares the plain values as numbers; a value that is no number counts as zero.
     */
    public boolean isBelow(AmountPair other) {
        return toNumber(first).compareTo(toNumber(other.first)) < 0;
    }

    static BigDecimal toNumber(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (RuntimeException e) {
            return BigDecimal.ZERO;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AmountPair && Objects.equals(first, ((AmountPair) other).first)
                && Objects.equals(second, ((AmountPair) other).second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "AmountPair(" + first + ", " + second + ")";
    }
}
