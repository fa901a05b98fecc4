/*
 * Immutable value describing a failed room join: the room path, a numeric failure id and an
 * optional title and message. Only the path is checked for null. Title and message may be null and
 * are compared and hashed null-safely. Equality and hashing cover all four fields, while the
 * getters expose every field except the path.
 */
package app.room.join;

import app.chat.room.RoomPath;

import kotlin.jvm.internal.Intrinsics;

public final class FailurePayload {
    private final RoomPath truncatedRoomPath;
            private final int failureId;
            private final String title;
            private final String message;

    public FailurePayload(RoomPath truncatedRoomPath, int failureId, String title, String message) {
        // Rejects a null path with the Kotlin runtime's exception. Title and message get no check
        // because the request parsers pass null when a reply lacks them.
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");

        this.truncatedRoomPath = truncatedRoomPath;
        this.failureId = failureId;
        this.title = title;
        this.message = message;
    }

    public final int getFailureId() {
        return this.failureId;
    }

    public final String getMessage() {
        return this.message;
    }

    public final String getTitle() {
        return this.title;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof FailurePayload)) {
            return false;
        } else {
            FailurePayload payload = (FailurePayload)other;
            if (!Intrinsics.areEqual(this.truncatedRoomPath, payload.truncatedRoomPath)) {
                return false;
            } else if (this.failureId != payload.failureId) {
                return false;
            } else if (!Intrinsics.areEqual(this.title, payload.title)) {
                return false;
            } else {
                return Intrinsics.areEqual(this.message, payload.message);
            }
        }
    }

    @Override
    public int hashCode() {
        // Folds the four fields with multiplier 31, counting a null string as 0: ((path*31 +
        // id)*31 + title)*31 + message. For example, path hash 1, id 2, a null title and message
        // hash 3 give ((31+2)*31 + 0)*31 + 3 = 31716.
        int result = this.truncatedRoomPath.hashCode();
        result = (result * 31 + this.failureId) * 31;
        String text = this.title;
        int messageHash = 0;
        int titleHash;
        if (text == null) {
            titleHash = 0;
        } else {
            titleHash = text.hashCode();
        }

        text = this.message;
        if (text != null) {
            messageHash = text.hashCode();
        }

        return (result + titleHash) * 31 + messageHash;
    }

    @Override
    public String toString() {
        RoomPath path = this.truncatedRoomPath;
        int id = this.failureId;
        String title = this.title;
        String message = this.message;
        return "FailurePayload(truncatedRoomPath=" + path + ", failureId=" + id + ", title=" + title + ", message=" + message + ")";
    }
}
