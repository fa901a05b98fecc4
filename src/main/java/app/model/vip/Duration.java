package app.model.vip;

import kotlin.jvm.internal.Intrinsics;

/**
 * A record to define a duration
 *
 * @property start the start
 * @property end the end
 */
public final class Duration {

    /**
     * Both bounds are kept as the strings given; nothing here parses or orders them.
     */
    private final String start;
    private final String end;

    /**
     * Instantiates a new duration.
     *
     * @param start the start
     * @param end the end
     */
    public Duration(String start, String end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof Duration)) return false;

        Duration thatDuration = (Duration) other;

        if (!Intrinsics.areEqual(this.start, thatDuration.start)) return false;

        if (!Intrinsics.areEqual(this.end, thatDuration.end)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // hashCode dereferences both fields, so a Duration with a null start or end cannot be
        // hashed or used as a map key.
        return (this.start.hashCode() * 31) + this.end.hashCode();
    }

    @Override
    public String toString() {
        return "Duration(start=" + this.start + ", end=" + this.end + ")";
    }

}
