package app.function;

import M7.b_2;

/**
 * Two-argument callable; arguments and result are Object, so callers cast.
 */
public interface TwoArgFunction extends b_2 {
    Object apply(Object arg1, Object arg2);
}
