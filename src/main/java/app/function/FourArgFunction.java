/*
 * Kotlin Function subtype with a single apply method that takes four Object arguments and returns
 * an Object.
 */
package app.function;

import kotlin.Function;

public interface FourArgFunction extends Function {
    Object apply(Object arg1, Object arg2, Object arg3, Object arg4);
}
