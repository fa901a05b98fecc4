/*
 * Immutable value holding either a member profile with its album (left) or an unavailability
 * record (right), together with the time the profile response arrived; equals, hashCode and
 * toString cover both fields.
 */
package room.profile;

import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

import app.db.Either;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileAndAlbumResult {

    public final Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable> result;
    public final Date responseReceived;

    public ProfileAndAlbumResult(@NotNull Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable> Op, @NotNull Date responseReceived) {
        // Both arguments are checked for null here, so every instance holds non-null fields and
        // hashCode needs no null guard.
        app.db.Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable> result = Op;
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(responseReceived, "responseReceived");
        this.result = result;
        this.responseReceived = responseReceived;
    }

    @NotNull
    public final Either<RoomMemberProfileAndAlbum, RoomMemberProfileUnavailable> getResult() {
        return this.result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProfileAndAlbumResult)) return false;
        if (!Intrinsics.areEqual(this.result, ((ProfileAndAlbumResult) obj).result)) return false;
        if (!Intrinsics.areEqual(this.responseReceived, ((ProfileAndAlbumResult) obj).responseReceived)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Example: a result hash of 10 and a date hash of 5 give 10 * 31 + 5 = 315; int overflow
        // simply wraps.
        return this.result.hashCode() * 31 + this.responseReceived.hashCode();
    }

    @NotNull
    @Override
    public String toString() {
        return "ProfileAndAlbumResult(result=" + this.result + ", responseReceived=" + this.responseReceived + ")";
    }
}
