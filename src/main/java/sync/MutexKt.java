/*
 * Holds two shared marker symbols and builds MutexImpl instances, with a default-argument variant
 * that falls back to an unlocked mutex.
 */
package sync;

import kotlinx.coroutines.internal.Symbol;

public abstract class MutexKt {
    public static final Symbol noOwner = new Symbol("NO_OWNER");
    public static final Symbol alreadyLockedByOwner = new Symbol("ALREADY_LOCKED_BY_OWNER");
    public static final Mutex createMutex( boolean locked) {
        return new MutexImpl(locked);
    }

   // Uses locked = false when bit 0 of mask is set.
   public static Mutex createMutex$default(boolean locked, int mask, Object marker){
       // With mask 1, a locked value of true still yields an unlocked mutex; mask 0 keeps the
       // passed value.
       if ((mask & 1) != 0) {
           locked = false;
       }
       return createMutex(locked);
   }

    public static final Symbol getNoOwner() {
        return noOwner;
    }

}
