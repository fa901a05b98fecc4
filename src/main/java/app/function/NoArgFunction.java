package app.function;

import M7.b_2;

/**
 * Zero-argument callable whose untyped Object result must be cast by callers.
 */
public interface NoArgFunction extends b_2 {
    Object invoke();
}
