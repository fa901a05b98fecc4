/*
 * Supplies optional session settings where null means unset; initialize is a suspending hook whose
 * shared default in DefaultImpls does nothing and returns Unit.
 */
package app.sessions;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SessionConfigSource {
    Boolean isSessionEnabled();

    Double getSessionSamplingRate();

    Object initialize(Continuation completion);

    kotlin.time.Duration getSessionRestartTimeout();

    abstract class DefaultImpls {
        public static Object initialize(SessionConfigSource source, Continuation completion) {
            return Unit.INSTANCE;
        }
    }
}
