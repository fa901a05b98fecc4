/*
 * Kotlin Function subtype whose only method, invoke, takes no arguments and returns an Object.
 */
package app.function;

import kotlin.Function;

public interface NoArgFunction extends Function {
    Object invoke();
}
