/*
 * Wraps an activity's result code and optional Intent in an immutable Parcelable value. The parcel
 * layout is the result code, then a 0/1 presence flag, then the Intent only when the flag is 1.
 * writeToParcel and the Parcel constructor must keep that order in step.
 */
package activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ActivityResult implements Parcelable {
    public static final ActivityResultCompanion Companion = new ActivityResultCompanion(null);
    public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    public final Intent data;
    public final int resultCode;

    @Override
    public int describeContents() {
        return 0;
    }

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final Intent getData() {
        return this.data;
    }

    public final int getResultCode() {
        return this.resultCode;
    }

    @Override
    public String toString() {
        // resultCodeName prints the two standard codes by name and any other code as its number.
        return "ActivityResult{resultCode=" + Companion.resultCodeName(this.resultCode) + ", data=" + this.data + '}';
    }

    public ActivityResult(Parcel parcel) {
        // Java evaluates arguments left to right, so the result code is read before the presence
        // flag, matching the order writeToParcel writes them.
        this(parcel.readInt(), parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.resultCode);
        // The flag lets a null Intent round-trip: 0 is written and nothing follows.
        dest.writeInt(this.data == null ? 0 : 1);
        Intent intent = this.data;
        if (intent != null) {
            intent.writeToParcel(dest, flags);
        }
    }

    public static final class ActivityResultCompanion {
        public ActivityResultCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final String resultCodeName(int resultCode) {
            if (resultCode != Activity.RESULT_OK) {
                if (resultCode != Activity.RESULT_CANCELED) {
                    // For example, resultCode 5 yields "5".
                    return String.valueOf(resultCode);
                }
                return "RESULT_CANCELED";
            }
            return "RESULT_OK";
        }

        public ActivityResultCompanion() {
        }
    }
}
