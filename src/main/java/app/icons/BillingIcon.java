package app.icons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import app.db.ThemeUtils;

/**
 * A purchase icon given by a theme attribute (for example playBillingIcon or goCreditsIcon), so
 * each theme supplies its own drawable.
 */
public final class BillingIcon implements IconSource {

    public static final Parcelable.Creator<BillingIcon> CREATOR = new Parcelable.Creator<BillingIcon>() {
        @Override
        public BillingIcon createFromParcel(Parcel parcel) {
            return new BillingIcon(parcel.readInt());
        }

        @Override
        public BillingIcon[] newArray(int size) {
            return new BillingIcon[size];
        }
    };

    private final int attrId;

    public BillingIcon(int attrId) {
        this.attrId = attrId;
    }

    /**
     * The attribute is resolved without following references, so the result is the drawable id
     * the theme points at.
     */
    @Override
    public int getIconResourceId(Context context) {
        return ThemeUtils.resolveAttrData(context, attrId, false);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(attrId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BillingIcon && ((BillingIcon) other).attrId == attrId;
    }

    @Override
    public int hashCode() {
        return attrId;
    }

    @Override
    public String toString() {
        return "BillingIcon(attrId=" + attrId + ")";
    }
}
