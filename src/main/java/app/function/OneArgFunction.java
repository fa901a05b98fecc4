/*
 * Kotlin Function subtype with a single apply method that maps one Object argument to an Object
 * result.
 */
package app.function;

import kotlin.Function;

public interface OneArgFunction extends Function {
    Object apply(Object arg);
}
