/*
 * Kotlin Function subtype with a single apply method that takes two Object arguments and returns
 * an Object.
 */
package app.function;

import kotlin.Function;

public interface TwoArgFunction extends Function {
    Object apply(Object arg1, Object arg2);
}
