package ipc.messenger;

public abstract class ObjectUtils {

    /**
     * Determines if two possibly-null objects are "equal" by the rules of
     * {@link Object#equals}. Specifically, this returns {@code true} in any of
     * the following cases:
     * <ul>
     * <li>They are the same instance, or both inputs are {@code null}
     * <li>The first one is not {@code null} and its {@code equals} method claims equality
     * </ul>
     */
    public static boolean objectsEqual(Object first, Object second) {
        // Only first.equals is consulted, so with an asymmetric equals, swapping the arguments can
        // change the result.
        return (first == second) || (first != null && first.equals(second));
    }
}
