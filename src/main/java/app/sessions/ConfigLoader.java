package app.sessions;

import app.function.p_2;

import R7.e_2;

import java.util.Map;

/**
 * Returns Object, so the caller decides how to interpret the result.
 */
public interface ConfigLoader {
    Object load(
            Map defaults,
            p_2 prefetch,
            p_2 fetch,
            e_2 cont
    );
}
