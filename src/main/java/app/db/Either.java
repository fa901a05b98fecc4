/*
 * Holds one of two values, left or right, and a side counts as set when it is non-null. The
 * factory methods reject null arguments, so the values they build have exactly one side set.
 * requireLeft and requireRight throw when their side is null, while getLeft and getRight return it
 * as it is. Equality and hash code use both sides.
 */
package app.db;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Either<L, R> {

    /**
     * Shared entry point for leftOf and rightOf; the constructor that takes the marker just
     * delegates to the private one.
     */
    public static final Factory factory = new Factory(null);

    private final L left;
    private final R right;

    public static final class Factory {

        private Factory() {
        }

        public final <L, R> Either<L, R> leftOf(L left) {
            Intrinsics.checkNotNullParameter(left, "left");
            return new Either<>(left, null);
        }

        public final <L, R> Either<L, R> rightOf(R right) {
            Intrinsics.checkNotNullParameter(right, "right");
            return new Either<>(null, right);
        }

        public Factory(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    public Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public final L getLeft() {
        return this.left;
    }

    public final R getRight() {
        return this.right;
    }

    public final L requireLeft() {
        L l = this.left;
        // Throws when the left side is null, so callers check isLeft first.
        Intrinsics.checkNotNull(l);
        return l;
    }

    public final R requireRight() {
        R r = this.right;
        Intrinsics.checkNotNull(r);
        return r;
    }

    public final boolean isLeft() {
        return this.left != null;
    }

    public final boolean isRight() {
        return this.right != null;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Either)) {
            return false;
        }
        Either either = (Either) other;
        if (!Intrinsics.areEqual(this.left, either.left)) {
            return false;
        }
        return Intrinsics.areEqual(this.right, either.right);
    }

    @Override
    public int hashCode() {
        L l = this.left;
        // Example: a left value hashing to 7 and a null right give 7 × 31 + 0 = 217.
        int i = (l == null ? 0 : l.hashCode()) * 31;
        R r = this.right;
        return i + (r != null ? r.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Either(left=" + this.left + ", right=" + this.right + ")";
    }
}
