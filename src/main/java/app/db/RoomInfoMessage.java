/*
 * Carries a room path with an alert title and message, and shows that alert only when performed
 * with data naming the same room. Equality, hashing and toString cover all three fields.
 */
package app.db;

import android.app.Activity;

import app.chat.room.RoomPath;
import app.resources.StringResources;
import kotlin.jvm.internal.Intrinsics;
import im.twogo.godroid.activities.GoAlertDialogActivity;

/**
 * Holds all the info needed to display a room info message (room path, title, message)
 */
public final class RoomInfoMessage extends ChatAction {
    private final RoomPath roomPath;
    private final String title;
    private final String message;


    public RoomInfoMessage(final RoomPath roomPath,
                           final String title,
                           final String message) {
        super();
        this.roomPath = roomPath;
        this.title = title;
        this.message = message;
    }

    /**
     * Returns false and shows nothing when the Intrinsics.a check on the given and stored room paths
     * fails.
     */
    @Override
    public boolean performWithData(final Activity hostActivity, final RoomPath roomPath) {
        // areEqual is null-safe, so a null stored path matches only a null argument. On a mismatch
        // no dialog is started.
        if (!Intrinsics.areEqual(roomPath, this.roomPath)) {
            return false;
        }

        // Opens the alert with the stored title and message, two null arguments, an OK label from
        // the string resources and a final true flag.
        GoAlertDialogActivity.startGoAlertDialogActivity(hostActivity, this.title, this.message, null, null, hostActivity.getResources().getString(StringResources.general_ok), true);
        return true;
    }

    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof RoomInfoMessage)) {
            return false;
        } else {
            final RoomInfoMessage other = (RoomInfoMessage)obj;
            // Fields are compared in order with null-safe checks, so two messages match only when
            // path, title and message all match.
            if (!Intrinsics.areEqual(this.roomPath, other.roomPath)) {
                return false;
            } else if (!Intrinsics.areEqual(this.title, other.title)) {
                return false;
            } else if (!Intrinsics.areEqual(this.message, other.message)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public int hashCode() {
        // Folds the fields with multiplier 31 in the same order as equals. title may be null and
        // then counts as 0, while roomPath and message must be non-null.
        int result = this.roomPath.hashCode();
        result = result * 31 + (this.title != null?this.title.hashCode():0);
        result = result * 31 + this.message.hashCode();
        return result;
    }

    /**
    * Returns a string representation of the object.
    */
    public String toString() {
        return "RoomInfoMessage(roomPath=" + this.roomPath + ", title=" + this.title + ", message=" + this.message + ")";
    }
}
