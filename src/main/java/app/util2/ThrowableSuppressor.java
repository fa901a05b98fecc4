/*
 * Adds one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection, with the method looked up once in a static holder. If the lookup found no such
 * method the call does nothing. Any failure from the reflective call, InvocationTargetException
 * included, is rethrown without being declared.
 */
package app.util2;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class ThrowableSuppressor {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method addSuppressedMethod = SuppressedMethods.addSuppressedMethod;
            if (addSuppressedMethod != null) {
                addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw keyword is there only so the compiler accepts
            // that this path ends.
            throw sneakyThrow(thrown);
        }
    }

    public kotlin.internal.PlatformImplementations createDefault() {
        return new kotlin.internal.PlatformImplementations();
    }

    // Rethrows any throwable unchanged without having to declare it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at run time, so the cast never fails and the original throwable propagates
        // unchanged as if it were unchecked.
        throw (T) thrown;
    }

    public static final class SuppressedMethods {

        public static final SuppressedMethods instance = new SuppressedMethods();

        /**
         * Null when Throwable has no matching public method; addSuppressed then skips the call.
         */
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        // Looks up Throwable's suppression methods reflectively; null where they are missing
        static {
            // getMethods lists public methods, inherited ones included.
            Method[] methods = Throwable.class.getMethods();

            Method addMethod = null;
            for (Method method : methods) {
                // Requires exactly one parameter of type Throwable; singleOrNull gives null for
                // zero or several parameters, so those never match.
                if (Intrinsics.areEqual(method.getName(), "addSuppressed")
                        && Intrinsics.areEqual(ArraysKt.singleOrNull(method.getParameterTypes()), Throwable.class)) {
                    addMethod = method;
                    break;
                }
            }
            addSuppressedMethod = addMethod;

            Method getMethod = null;
            for (Method method : methods) {
                // Matched by name alone; the first method found is kept.
                if (Intrinsics.areEqual(method.getName(), "getSuppressed")) {
                    getMethod = method;
                    break;
                }
            }
            getSuppressedMethod = getMethod;
        }
    }
}
