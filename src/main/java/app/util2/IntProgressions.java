/*
 * Finds the last value a stepped int range actually reaches before or at its end, using modular
 * arithmetic instead of walking the range.
 */
package app.util2;

public abstract class IntProgressions {

    /**
     * Example: start 0, end 10, step 3 gives modDifference 1, so the result is 9 (0, 3, 6, 9);
     * with start 1 the difference is 0 and the result is 10.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            // When start is at or past end, end is returned unchanged.
            return start >= end ? end : end - modDifference(end, start, step);
        } else if (step < 0) {
            // Negative steps mirror the positive case: start 10, end 1, step -4 gives
            // modDifference(10, 1, 4) = 1, so the result is 2 (10, 6, 2).
            return start <= end ? end : end + modDifference(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    public static final int positiveMod(int a, int b) {
        // Java's % keeps the sign of a, so -7 % 3 is -1, which the next line turns into 2; b must
        // be positive.
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }

    public static final int modDifference(int a, int b, int c) {
        // Reducing both values before subtracting keeps the difference between -c and c, so it
        // cannot overflow the way a - b could; the result is (a - b) mod c in [0, c).
        return positiveMod(positiveMod(a, c) - positiveMod(b, c), c);
    }
}
