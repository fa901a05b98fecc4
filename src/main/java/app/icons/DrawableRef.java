package app.icons;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A purchase icon given directly by a drawable id (for example a star level or the VIP badge),
 * the same in every theme.
 */
public final class DrawableRef implements IconSource {

    public static final Parcelable.Creator<DrawableRef> CREATOR = new Parcelable.Creator<DrawableRef>() {
        @Override
        public DrawableRef createFromParcel(Parcel parcel) {
            return new DrawableRef(parcel.readInt());
        }

        @Override
        public DrawableRef[] newArray(int size) {
            return new DrawableRef[size];
        }
    };

    private final int drawableId;

    public DrawableRef(int drawableId) {
        this.drawableId = drawableId;
    }

    @Override
    public int getIconResourceId(Context context) {
        return drawableId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(drawableId);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DrawableRef && ((DrawableRef) other).drawableId == drawableId;
    }

    @Override
    public int hashCode() {
        return drawableId;
    }

    @Override
    public String toString() {
        return "DrawableRef(drawableId=" + drawableId + ")";
    }
}
