/*
 * Compares pairs of short, int, byte or long arrays through Arrays.equals: true when both are
 * null, or when both have the same length and every element matches in order.
 */
package P7;

import java.util.Arrays;

public abstract class b_2 {
    public static boolean a(short[] a, short[] b) {
        return Arrays.equals(a == null ? null : a, b == null ? null : b);
    }

    public static boolean b(int[] a, int[] b) {
        return Arrays.equals(a == null ? null : a, b == null ? null : b);
    }

    public static boolean c(byte[] a, byte[] b) {
        return Arrays.equals(a == null ? null : a, b == null ? null : b);
    }

    public static boolean d(long[] a, long[] b) {
        return Arrays.equals(a == null ? null : a, b == null ? null : b);
    }
}
