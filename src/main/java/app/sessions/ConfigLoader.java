/*
 * Suspending contract that loads values from a defaults map with prefetch and fetch callbacks.
 */
package app.sessions;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.Continuation;

import java.util.Map;

public interface ConfigLoader {
    Object load(
            Map defaults,
            Function2 prefetch,
            Function2 fetch,
            Continuation cont
    );
}
