/*
 * Holds an id and a hash string as a value pair, refusing to build unless ViewUtils.hasText
 * accepts both. Equality and hashing use both strings.
 */
package app.media;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IdAndHash {
    @NotNull
    private final String id;

    @NotNull
    private final String hash;

    public IdAndHash(@NotNull String id, @NotNull String hash) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(id, "id");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(hash, "hash");
        this.id = id;
        this.hash = hash;
        // Fields are set before this check, but the exception still ends construction, so no
        // instance escapes when either string fails hasText.
        if (!(app.db.ViewUtils.hasText(id) && app.db.ViewUtils.hasText(hash))) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @NotNull
    public final String getHash() {
        return this.hash;
    }

    @NotNull
    public final String getId() {
        return this.id;
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IdAndHash)) {
            return false;
        }
        IdAndHash o = (IdAndHash) other;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.id, o.id)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.hash, o.hash)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Computes id hash * 31 + hash hash, consistent with equals comparing both fields.
        int result = this.id.hashCode();
        result = result * 31 + this.hash.hashCode();
        return result;
    }

    @NotNull
    @Override
    public String toString() {
        return "IdAndHash(id=" + this.id + ", hash=" + this.hash + ")";
    }
}
