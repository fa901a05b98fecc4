/*
 * Holds one purchase action (text, content, kind, enabled flag and optional already-owned text)
 * and carries it across Android Parcels. writeToParcel and ActionCreator.createFromParcel must
 * keep the same field order: two strings, the enum name, an int flag, then the nullable string.
 * Equality and hashing cover all five fields.
 */
package app.billing;

import android.os.Parcel;
import android.os.Parcelable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Action implements Parcelable {
    @NotNull
    private final String actionText;

    @NotNull
    private final String actionContent;

    @NotNull
    private final ActionType actionType;
    private final boolean actionEnabled;

    @Nullable
    private final String alreadyOwnedText;

    @NotNull
    public static final Parcelable.Creator<Action> CREATOR = new ActionCreator();

    /**
     * Kotlin's null checks throw for a null text, content or type before any field is set; only
     * alreadyOwnedText may be null.
     */
    public Action(@NotNull String actionText, @NotNull String actionContent, @NotNull ActionType actionType, boolean actionEnabled, @Nullable String alreadyOwnedText) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionText, "actionText");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionContent, "actionContent");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(actionType, "actionType");
        this.actionText = actionText;
        this.actionContent = actionContent;
        this.actionType = actionType;
        this.actionEnabled = actionEnabled;
        this.alreadyOwnedText = alreadyOwnedText;
    }

    @NotNull
    public final String getActionContent() {
        return this.actionContent;
    }

    public final boolean getActionEnabled() {
        return this.actionEnabled;
    }

    @NotNull
    public final String getActionText() {
        return this.actionText;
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
        if (!(other instanceof Action)) {
            return false;
        }
        Action o = (Action) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.actionText, o.actionText)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.actionContent, o.actionContent)) {
            return false;
        }
        if (this.actionType != o.actionType) {
            return false;
        }
        if (this.actionEnabled != o.actionEnabled) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.alreadyOwnedText, o.alreadyOwnedText)) {
            return false;
        }
        return true;
    }

    @NotNull
    public final ActionType getActionType() {
        return this.actionType;
    }

    @Nullable
    public final String getAlreadyOwnedText() {
        return this.alreadyOwnedText;
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31; a null alreadyOwnedText adds 0
        // after the final multiply, so it still matches equals for two null values.
        int result = this.actionText.hashCode();
        result = result * 31 + this.actionContent.hashCode();
        result = result * 31 + this.actionType.hashCode();
        result = result * 31 + Boolean.hashCode(this.actionEnabled);
        result = result * 31;
        String str = this.alreadyOwnedText;
        result = result + (str == null ? 0 : str.hashCode());
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        return "Action(actionText=" + this.actionText + ", actionContent=" + this.actionContent + ", actionType=" + this.actionType + ", actionEnabled=" + this.actionEnabled + ", alreadyOwnedText=" + this.alreadyOwnedText + ")";
    }

    @Override
    public final void writeToParcel(@NotNull Parcel dest, int flags) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dest, "dest");
        dest.writeString(this.actionText);
        dest.writeString(this.actionContent);
        // The enum is written by name, so the creator rebuilds it with valueOf, which throws
        // IllegalArgumentException for a name with no matching constant.
        dest.writeString(this.actionType.name());
        // Stored as 1 or 0; the reader treats any non-zero int as true.
        dest.writeInt(this.actionEnabled ? 1 : 0);
        dest.writeString(this.alreadyOwnedText);
    }

    public static final class ActionCreator implements Parcelable.Creator<Action> {
        @NotNull
        @Override
        public final Action createFromParcel(@NotNull Parcel parcel) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(parcel, "parcel");
            // Reads actionText, actionContent, type name, flag and alreadyOwnedText in the order
            // writeToParcel wrote them; Java evaluates constructor arguments left to right, which
            // keeps that order.
            return new Action(parcel.readString(), parcel.readString(), ActionType.valueOf(parcel.readString()), parcel.readInt() != 0, parcel.readString());
        }

        @NotNull
        @Override
        public final Action[] newArray(int size) {
            return new Action[size];
        }
    }
}
