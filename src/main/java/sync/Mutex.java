package sync;

import kotlin.coroutines.Continuation;

/**
 * Mutual exclusion lock that is held by an owner.
 *
 * A mutex is either _locked_ or _unlocked_. {@link #lock} acquires it for the given owner
 * and {@link #unlock} releases it for the given owner.
 */
public interface Mutex {
    /**
     * Returns {@code true} when this mutex is locked.
     */
    boolean isLocked();

    /**
     * Locks this mutex for {@code owner}. The result is delivered through {@code continuation}.
     */
    Object lock(Object owner, Continuation continuation);

    /**
     * Unlocks this mutex for {@code owner}.
     */
    void unlock(Object owner);

    abstract class MutexDefaults {
        // Calls unlock with a null owner when bit 0 of mask is set.
        public static void unlock$default(Mutex mutex, Object owner, int mask, Object handler) {
            // A non-null handler is rejected with an exception before mask is read, so owner is
            // never replaced on that path.
            if (handler != null) {
                throw (new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock"));
            } else {
                if ((mask & 1) != 0) {
                    owner = (Object) null;
                }

                // Bit 0 of mask forces a null owner even when the caller passed one.
                mutex.unlock(owner);
            }
        }
    }
}
