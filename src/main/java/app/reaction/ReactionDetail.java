/*
 * Immutable value that holds a reaction together with a display nick, an optional control nick and
 * profile image id, an authorship flag, a room path, a message id and an optional tip amount.
 * Equality and hashing compare all eight fields.
 */
package app.reaction;

import kotlin.jvm.internal.Intrinsics;

import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomPath;

public final class ReactionDetail {
    public final Reaction reaction;
    public final DisplayNick displayNick;
    public final ControlNick controlNick;
    public final String profileImageId;
    public final boolean authoredByMe;
    public final RoomPath roomPath;
    public final String messageId;
    /**
     * May be null, and is reachable only through this public field because the class has no getter
     * for it.
     */
    public final Double tipAmount;

    /**
     * Reaction, displayNick, roomPath and messageId are required and fail at once on null.
     * controlNick, profileImageId and tipAmount may be null, and equals and hashCode treat a null
     * in those fields as a value of its own.
     */
    public ReactionDetail(Reaction reaction, DisplayNick displayNick, ControlNick controlNick, String profileImageId, boolean authoredByMe, RoomPath roomPath, String messageId, Double tipAmount) {
        Intrinsics.checkNotNullParameter(reaction, "reaction");
        Intrinsics.checkNotNullParameter(displayNick, "displayNick");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(messageId, "messageId");
        this.reaction = reaction;
        this.displayNick = displayNick;
        this.controlNick = controlNick;
        this.profileImageId = profileImageId;
        this.authoredByMe = authoredByMe;
        this.roomPath = roomPath;
        this.messageId = messageId;
        this.tipAmount = tipAmount;
    }

    public final Reaction getReaction() {
        return reaction;
    }

    public final DisplayNick getDisplayNick() {
        return displayNick;
    }

    public final ControlNick getControlNick() {
        return controlNick;
    }

    public final String getProfileImageId() {
        return profileImageId;
    }

    public final boolean isAuthoredByMe() {
        return authoredByMe;
    }

    public final RoomPath getRoomPath() {
        return roomPath;
    }

    public final String getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        Reaction reaction = this.reaction;
        DisplayNick displayNick = this.displayNick;
        ControlNick controlNick = this.controlNick;
        String profileImageId = this.profileImageId;
        boolean authoredByMe = this.authoredByMe;
        RoomPath roomPath = this.roomPath;
        String messageId = this.messageId;
        Double tipAmount = this.tipAmount;
        return "ReactionDetail(reaction=" + reaction + ", displayNick=" + displayNick + ", controlNick=" + controlNick + ", profileImageId=" + profileImageId + ", authoredByMe=" + authoredByMe + ", roomPath=" + roomPath + ", messageId=" + messageId + ", tipAmount=" + tipAmount + ")";
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReactionDetail)) {
            return false;
        }
        ReactionDetail reactionDetail = (ReactionDetail) other;
        // Fields are compared in declaration order with null-aware equality, so two details are
        // equal only when all eight match, and two nulls count as a match.
        if (!Intrinsics.areEqual(reaction, reactionDetail.reaction)) {
            return false;
        }
        if (!Intrinsics.areEqual(displayNick, reactionDetail.displayNick)) {
            return false;
        }
        if (!Intrinsics.areEqual(controlNick, reactionDetail.controlNick)) {
            return false;
        }
        if (!Intrinsics.areEqual(profileImageId, reactionDetail.profileImageId)) {
            return false;
        }
        if (authoredByMe != reactionDetail.authoredByMe) {
            return false;
        }
        if (!Intrinsics.areEqual(roomPath, reactionDetail.roomPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(messageId, reactionDetail.messageId)) {
            return false;
        }
        // tipAmount is compared with Double.equals, so two NaN amounts are equal while 0.0 and
        // -0.0 differ.
        if (!Intrinsics.areEqual(tipAmount, reactionDetail.tipAmount)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // A 31-multiplier fold over the fields in the same order as equals. Each nullable field
        // adds 0 when null, so details without a control nick, image or tip still hash
        // consistently with equals.
        int result = reaction.hashCode();
        result = result * 31 + displayNick.hashCode();
        result = result * 31;
        ControlNick controlNick = this.controlNick;
        result += controlNick == null ? 0 : controlNick.hashCode();
        result = result * 31;
        String profileImageId = this.profileImageId;
        result = result + (profileImageId == null ? 0 : profileImageId.hashCode());
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        result = result * 31 + Boolean.hashCode(authoredByMe);
        result = result * 31 + roomPath.hashCode();
        result = result * 31 + messageId.hashCode();
        result = result * 31;
        Double tipAmount = this.tipAmount;
        // A null tip adds 0. A Double hashes from its bit pattern, so 0.0 and -0.0 give different
        // hashes, which matches equals.
        result = result + (tipAmount == null ? 0 : tipAmount.hashCode());
        return result;
    }
}
