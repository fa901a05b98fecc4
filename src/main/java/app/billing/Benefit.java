/*
 * Pairs a context string with a description and carries the pair across Android Parcels as two
 * strings, context first. Equality and hashing use both fields.
 */
package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Benefit implements Parcelable {
    @NotNull
    private final String context;

    @NotNull
    private final String description;

    @NotNull
    public static final Parcelable.Creator<Benefit> CREATOR = new BenefitCreator();

    /**
     * Both strings must be non-null; Kotlin's checks throw before either field is set.
     */
    public Benefit(@NotNull String context, @NotNull String description) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(description, "description");
        this.context = context;
        this.description = description;
    }

    @NotNull
    public final String getContext() {
        return this.context;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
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
        if (!(other instanceof Benefit)) {
            return false;
        }
        Benefit o = (Benefit) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.context, o.context)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.description, o.description)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes context hash * 31 + description hash, so swapping the two values normally
        // changes the result.
        int result = this.context.hashCode();
        result = result * 31 + this.description.hashCode();
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        return "Benefit(context=" + this.context + ", description=" + this.description + ")";
    }

    @Override
    public final void writeToParcel(@NotNull Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        // Writes exactly two strings with no type or length prefix; Body depends on this fixed
        // layout when it reads each Benefit back in sequence.
        dest.writeString(this.context);
        dest.writeString(this.description);
    }

    public static final class BenefitCreator implements Parcelable.Creator<Benefit> {
        @NotNull
        @Override
        public final Benefit createFromParcel(@NotNull Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads context then description, matching writeToParcel; a null read from the parcel
            // fails the constructor's null check.
            return new Benefit(parcel.readString(), parcel.readString());
        }

        @NotNull
        @Override
        public final Benefit[] newArray(int size) {
            return new Benefit[size];
        }
    }
}
