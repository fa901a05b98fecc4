/*
 * Holds one batch of announced users for a room path, together with a batch time, an optional
 * message and an index flag. It also provides static helpers that turn a list of AnnouncedUser
 * into JSON and back through a RoomUsers wrapper. Decoding uses the shared JSON instance, which is
 * built from Json.Default with encodeDefaults turned on; encoding uses Json.Default directly.
 */
package app.chat.room;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.SerializationStrategy;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonBuilder;
import kotlinx.serialization.json.JsonKt;

import java.util.List;

public final class AnnouncedUsers {
    public static final AnnouncedUsersCompanion Companion = new AnnouncedUsersCompanion(null);
    /**
     * Built once from Json.Default's settings plus configureJson, and shared by every decode call.
     */
    private static final Json JSON = JsonKt.Json(Json.Default, builder -> configureJson(builder));
    private final RoomPath truncatedRoomPath;
    private final long batchEpochTime;
    private final String message;
    private final boolean showIndexes;
    private final List<AnnouncedUser> announcedUsers;

    public static final class AnnouncedUsersCompanion {

        private AnnouncedUsersCompanion() {}

        public AnnouncedUsersCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Parses the text as a RoomUsers object with RoomUsers' serializer and returns its users
         * list; malformed JSON or a missing required user field makes kotlinx.serialization throw
         * rather than return an empty list.
         */
        public final List<AnnouncedUser> decodeAnnouncedUsers(String json) {
            Intrinsics.checkNotNullParameter(json, "json");
            Json format = AnnouncedUsers.getJSON();
            format.getSerializersModule();
            return ((RoomUsers) format.decodeFromString((DeserializationStrategy) RoomUsers.Companion.serializer(), json)).getUsers();
        }

        /**
         * Wraps the list in a RoomUsers and encodes it with Json.Default, so the encodeDefaults
         * setting of JSON does not apply here.
         */
        public final String encodeAnnouncedUsers(List<AnnouncedUser> users) {
            Intrinsics.checkNotNullParameter(users, "users");
            Json format = Json.Default;
            RoomUsers roomUsers = new RoomUsers(users);
            format.getSerializersModule();
            return format.encodeToString((SerializationStrategy) RoomUsers.Companion.serializer(), roomUsers);
        }
    }

    /**
     * message may be null, while the room path and the list must be non-null; the list reference
     * is kept as passed, so later changes to it show in equals, hashCode and toString.
     */
    public AnnouncedUsers(RoomPath truncatedRoomPath, long batchEpochTime, String message, boolean showIndexes, List<AnnouncedUser> announcedUsers) {
        Intrinsics.checkNotNullParameter(truncatedRoomPath, "truncatedRoomPath");
        Intrinsics.checkNotNullParameter(announcedUsers, "announcedUsers");
        this.truncatedRoomPath = truncatedRoomPath;
        this.batchEpochTime = batchEpochTime;
        this.message = message;
        this.showIndexes = showIndexes;
        this.announcedUsers = announcedUsers;
    }

    public static final Json getJSON() {
        return JSON;
    }

    /**
     * Static forms of the companion helpers, for callers that do not go through Companion.
     */
    public static final List<AnnouncedUser> decodeAnnouncedUsers(String json) {
        return Companion.decodeAnnouncedUsers(json);
    }

    public static final String encodeAnnouncedUsers(List<AnnouncedUser> users) {
        return Companion.encodeAnnouncedUsers(users);
    }

    /**
     * Builder callback for JSON; it only turns on encodeDefaults and returns Unit because the
     * builder lambda has a Unit result.
     */
    private static final Unit configureJson(JsonBuilder builder) {
        Intrinsics.checkNotNullParameter(builder, "$this$Json");
        builder.setEncodeDefaults(true);
        return Unit.INSTANCE;
    }

    public final RoomPath getTruncatedRoomPath() {
        return this.truncatedRoomPath;
    }

    public final long getBatchEpochTime() {
        return this.batchEpochTime;
    }

    public final String getMessage() {
        return this.message;
    }

    public final boolean getShowIndexes() {
        return this.showIndexes;
    }

    public final List<AnnouncedUser> getAnnouncedUsers() {
        return this.announcedUsers;
    }

    /**
     * Compares every field: batchEpochTime and showIndexes by value, and the list through its own
     * equals, which for a List compares the elements in order using AnnouncedUser.equals.
     */
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof AnnouncedUsers)) {
            return false;
        }
        AnnouncedUsers otherUsers = (AnnouncedUsers) other;
        if(!Intrinsics.areEqual(this.truncatedRoomPath, otherUsers.truncatedRoomPath)) {
            return false;
        }
        if(this.batchEpochTime != otherUsers.batchEpochTime) {
            return false;
        }
        if(!Intrinsics.areEqual(this.message, otherUsers.message)) {
            return false;
        }
        if(this.showIndexes != otherUsers.showIndexes) {
            return false;
        }
        return Intrinsics.areEqual(this.announcedUsers, otherUsers.announcedUsers);
    }

    /**
     * A null message hashes to 0; Long.hashCode folds the upper and lower 32 bits of the time
     * together before the value joins the 31-based combination.
     */
    public int hashCode() {
        int result = this.truncatedRoomPath.hashCode();
        int timeHash = Long.hashCode(this.batchEpochTime);
        String message = this.message;
        int messageHash = 0;
        if(message != null) {
            messageHash = message.hashCode();
        }

        result = ((result * 31 + timeHash) * 31 + messageHash) * 31 + Boolean.hashCode(this.showIndexes);
        result = result * 31 + this.announcedUsers.hashCode();
        return result;
    }

    public String toString() {
        RoomPath truncatedRoomPath = this.truncatedRoomPath;
        long batchEpochTime = this.batchEpochTime;
        String message = this.message;
        boolean showIndexes = this.showIndexes;
        List<AnnouncedUser> announcedUsers = this.announcedUsers;
        return "AnnouncedUsers(truncatedRoomPath=" + truncatedRoomPath + ", batchEpochTime=" + batchEpochTime + ", message=" + message + ", showIndexes=" + showIndexes + ", announcedUsers=" + announcedUsers + ")";
    }
}
