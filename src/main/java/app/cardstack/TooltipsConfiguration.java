/*
 * Immutable value holding the left and right SwipeHint. CardStackFragment reads it on each resume
 * to decide which hints to fill and show. Both sides must be non-null. equals, hashCode and
 * toString derive from the pair.
 */
package app.cardstack;

import kotlin.jvm.internal.Intrinsics;

public final class TooltipsConfiguration {

    public final SwipeHint left;
    public final SwipeHint right;

    public TooltipsConfiguration(SwipeHint left, SwipeHint right) {
        Intrinsics.checkNotNullParameter(left, "left");
        Intrinsics.checkNotNullParameter(right, "right");
        this.left = left;
        this.right = right;
    }

    public final SwipeHint getLeft() {
        return this.left;
    }

    public final SwipeHint getRight() {
        return this.right;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TooltipsConfiguration)) {
            return false;
        }
        TooltipsConfiguration that = (TooltipsConfiguration)other;
        if (!Intrinsics.areEqual(this.left, that.left)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.right, that.right)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Since both fields are non-null this never throws; the product may overflow, which simply
        // wraps around.
        return this.left.hashCode() * 31 + this.right.hashCode();
    }

    @Override
    public String toString() {
        return "TooltipsConfiguration(left=" + this.left + ", right=" + this.right + ")";
    }
}
