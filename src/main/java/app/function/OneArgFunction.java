package app.function;

import M7.b_2;

/**
 * One-argument callable; argument and result are Object, so callers cast.
 */
public interface OneArgFunction extends b_2 {
    Object apply(Object arg);
}
