package app.function;

import kotlin.Function;

/**
 * Declares no methods; its only contract is extending Function.
 */
public interface Marker extends Function {
}
