/*
 * Immutable outcome of one profile request: either the parsed profile (left) or an unavailability
 * record (right), stamped with when the reply arrived. The four-argument constructor lets callers
 * omit the date and get the current time.
 */
package room.profile;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Date;

import app.db.Either;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ProfileResult {

    public final Either<RoomMemberProfile, RoomMemberProfileUnavailable> result;
    public final Date responseReceived;

    public ProfileResult(@NotNull Either<RoomMemberProfile, RoomMemberProfileUnavailable> Op, @NotNull Date responseReceived) {
        app.db.Either<RoomMemberProfile, RoomMemberProfileUnavailable> result = Op;
        // A null result or date throws here, so every instance carries both values.
        Intrinsics.checkNotNullParameter(result, "result");
        Intrinsics.checkNotNullParameter(responseReceived, "responseReceived");
        this.result = result;
        this.responseReceived = responseReceived;
    }

    @NotNull
    public final Date getResponseReceived() {
        return this.responseReceived;
    }

    @NotNull
    public final Either<RoomMemberProfile, RoomMemberProfileUnavailable> getResult() {
        return this.result;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ProfileResult)) return false;
        if (!Intrinsics.areEqual(this.result, ((ProfileResult) obj).result)) return false;
        if (!Intrinsics.areEqual(this.responseReceived, ((ProfileResult) obj).responseReceived)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, combined as result * 31 + date.
        return this.result.hashCode() * 31 + this.responseReceived.hashCode();
    }

    @NotNull
    @Override
    public String toString() {
        return "ProfileResult(result=" + this.result + ", responseReceived=" + this.responseReceived + ")";
    }

    // Bit 2 of the mask selects the current time as responseReceived.
    public ProfileResult(Either either, Date date, int mask, DefaultConstructorMarker marker) {
        // Example: the parser passes a null date with mask 2, so new Date() is used; with mask 0
        // the passed date is kept, and a null one fails the non-null check.
        this(either, (mask & 2) != 0 ? new Date() : date);
    }
}
