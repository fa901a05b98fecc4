package app.function;

import M7.b_2;

/**
 * Declares no methods; its only contract is extending b_2.
 */
public interface Marker extends b_2 {
}
