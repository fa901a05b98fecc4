package app.function;

import M7.b_2;

/**
 * Six-argument callable; arguments and result are Object, so callers cast.
 */
public interface SixArgFunction extends b_2 {
    Object apply(Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6);
}
