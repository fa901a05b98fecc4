/*
 * Holds a heading and an ordered list of Benefit entries and carries them across Android Parcels.
 * The parcel holds the heading string, then the list size as an int, then each Benefit's own two
 * strings; BodyCreator reads that same sequence back into a new ArrayList. Equality and hashing
 * include the list, so they depend on element order.
 */
package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Body implements Parcelable {
    @NotNull
    private final String headingText;

    @NotNull
    private final List<Benefit> items;

    @NotNull
    public static final Parcelable.Creator<Body> CREATOR = new BodyCreator();

    public Body(@NotNull String headingText, @NotNull List<Benefit> items) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(headingText, "headingText");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(items, "items");
        this.headingText = headingText;
        // Keeps the given list reference rather than a copy, so later changes to that list show
        // through getItems, equals and hashCode.
        this.items = items;
    }

    @NotNull
    public final String getHeadingText() {
        return this.headingText;
    }

    @NotNull
    public final List<Benefit> getItems() {
        return this.items;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Body)) {
            return false;
        }
        Body o = (Body) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.headingText, o.headingText)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.items, o.items)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = this.headingText.hashCode();
        result = result * 31 + this.items.hashCode();
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        return "Body(headingText=" + this.headingText + ", items=" + this.items + ")";
    }

    @Override
    public final void writeToParcel(@NotNull Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.headingText);
        List<Benefit> list = this.items;
        // The count must come before the records, since BodyCreator reads it to know how many
        // Benefit entries follow.
        dest.writeInt(list.size());
        for (Benefit benefit : list) {
            // Each Benefit is written inline with no class name, so the reader has to call
            // Benefit.CREATOR directly for every entry.
            benefit.writeToParcel(dest, flags);
        }
    }

    public static final class BodyCreator implements Parcelable.Creator<Body> {
        @NotNull
        @Override
        public final Body createFromParcel(@NotNull Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            String headingText = parcel.readString();
            int size = parcel.readInt();
            // With size 0 the loop never runs and the list is empty; a negative size makes the
            // ArrayList constructor throw before the loop.
            ArrayList arrayList = new ArrayList(size);
            for (int index = 0; index != size; index++) {
                arrayList.add(Benefit.CREATOR.createFromParcel(parcel));
            }
            return new Body(headingText, arrayList);
        }

        @NotNull
        @Override
        public final Body[] newArray(int i) {
            return new Body[i];
        }
    }
}
