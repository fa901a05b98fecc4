/*
 * Wraps a possibly null value and offers presence checks and value-based equality.
 */
package app.db;

import kotlin.jvm.internal.Intrinsics;

public final class Nullable<T> {
    /**
     * Throws IllegalArgumentException when the wrapped value is null; otherwise returns it.
     */
    public final T requireValue() {
        if (value == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        return value;
    }

    public final T getValue() {
        return this.value;
    }

    public final boolean isPresent() {
        return value != null;
    }

    public final boolean isNull() {
        return value == null;
    }

    private final T value;

    public Nullable(T value) {
        this.value = value;
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Nullable)) {
                return false;
            }

            Nullable other = (Nullable)obj;
            // areEqual is null-safe, so two wrappers of null are equal. Wrappers are equal
            // whenever their values are equal, whatever their type parameter.
            if (!Intrinsics.areEqual(this.value, other.value)) {
                return false;
            }
        }

        return true;
    }

    public int hashCode() {
        Object current = this.value;
        // A null value hashes to 0, which matches the equality of wrappers of null.
        return current != null ? current.hashCode() : 0;
    }

    public String toString() {
        return "Nullable(value=" + this.value + ")";
    }
}
