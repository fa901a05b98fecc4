/*
 * Immutable record of a profile that could not be shown: the member's control and display
 * nicknames from the reply, plus an optional message. equals, hashCode and toString cover all
 * three fields.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RoomMemberProfileUnavailable {

    public final ControlNick controlNickname;
    public final DisplayNick displayNickname;
    /**
     * Null when the unavailable reply had only four fields; with five or more fields it is field 3
     * as sent.
     */
    public final String message;

    /**
     * Both nicknames must be non-null; the message may be null.
     */
    public RoomMemberProfileUnavailable(@NotNull ControlNick controlNickname, @NotNull DisplayNick displayNickname, @Nullable String message) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(displayNickname, "displayNickname");
        this.controlNickname = controlNickname;
        this.displayNickname = displayNickname;
        this.message = message;
    }

    @NotNull
    public final ControlNick getControlNickname() {
        return this.controlNickname;
    }

    @NotNull
    public final DisplayNick getDisplayNickname() {
        return this.displayNickname;
    }

    @Nullable
    public final String getMessage() {
        return this.message;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof RoomMemberProfileUnavailable)) return false;
        if (!Intrinsics.areEqual(this.controlNickname, ((RoomMemberProfileUnavailable) obj).controlNickname))
            return false;
        if (!Intrinsics.areEqual(this.displayNickname, ((RoomMemberProfileUnavailable) obj).displayNickname))
            return false;
        // Messages compare with null-tolerant areEqual, so two records without a message can be
        // equal.
        if (!Intrinsics.areEqual(this.message, ((RoomMemberProfileUnavailable) obj).message))
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 and 0 for a null message: hashes 2, 3 and no message
        // give (2 * 31 + 3) * 31 = 2015.
        int result = this.controlNickname.hashCode() * 31;
        result += this.displayNickname.hashCode();
        result *= 31;
        return result + (this.message == null ? 0 : this.message.hashCode());
    }

    @NotNull
    @Override
    public String toString() {
        return "RoomMemberProfileUnavailable(controlNickname="
                + this.controlNickname + ", displayNickname="
                + this.displayNickname + ", message="
                + this.message + ")";
    }
}
