/*
 * Pairs a Jid with an integer result code for an album fetch that produced no album, with
 * equality, hashing and toString over both fields.
 */
package app.profile.album;

import kotlin.jvm.internal.Intrinsics;

import app.db.Jid;

public final class ProfileAlbumError {
    public final Jid jid;
    public final int resultCode;

    public ProfileAlbumError(Jid jid, int resultCode) {
        // A null jid throws here, while resultCode takes any int. The album fetch passes non-zero
        // reply codes through unchanged and uses 2 when a success reply is too short.
        Intrinsics.checkNotNullParameter(jid, "jid");
        this.jid = jid;
        this.resultCode = resultCode;
    }

    public final int getResultCode() {
        return resultCode;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ProfileAlbumError)) {
            return false;
        }

        ProfileAlbumError profileAlbumError = (ProfileAlbumError) other;
        if (!Intrinsics.areEqual(this.jid, profileAlbumError.jid)) {
            return false;
        }
        return this.resultCode == profileAlbumError.resultCode;
    }

    @Override
    public int hashCode() {
        // For example, a jid hash of 2 and a result code of 5 give 2*31+5 = 67.
        return this.jid.hashCode() * 31 + this.resultCode;
    }

    @Override
    public String toString() {
        Jid jid = this.jid;
        int resultCode = this.resultCode;
        StringBuilder sb = new StringBuilder("ProfileAlbumError(jid=");
        sb.append(jid);
        sb.append(", resultCode=");
        sb.append(resultCode);
        sb.append(")");
        return sb.toString();
    }
}
