/*
 * Immutable holder of three values with value-based equality and hash code, built directly or
 * through the static of method.
 */
package app.db;

public class Triple<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public Triple(final A first, final B second, final C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public static <A, B, C> Triple<A, B, C> of(final A first, final B second, final C third) {
        return new Triple<>(first, second, third);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Triple)) {
            return false;
        }
        Triple<?, ?, ?> triple;
        try {
            triple = (Triple<?, ?, ?>) o;
        } catch (final ClassCastException ignore) {
            return false;
        }
        // Fields are compared in order and the check stops at the first mismatch; equals is called
        // on this object's values.
        return this.first.equals(triple.first) && this.second.equals(triple.second) && this.third.equals(triple.third);
    }

    @Override
    public int hashCode() {
        int result = 17;
        // Example: field hashes 1, 2 and 3 give ((17 × 31 + 1) × 31 + 2) × 31 + 3 = 507473.
        result = 31 * result + this.first.hashCode();
        result = 31 * result + this.second.hashCode();
        result = 31 * result + this.third.hashCode();
        return result;
    }
}
