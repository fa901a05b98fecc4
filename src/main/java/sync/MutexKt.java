package sync;

import q8.E_2;

public abstract class MutexKt {
    public static final E_2 noOwner = new E_2("NO_OWNER");
    public static final E_2 alreadyLockedByOwner = new E_2("ALREADY_LOCKED_BY_OWNER");
    public static final Mutex createMutex( boolean locked) {
        return new MutexImpl(locked);
    }

   // Uses locked = false when bit 0 of mask is set.
   public static Mutex createMutex$default(boolean locked, int mask, Object marker){
       // Only bit 0 of mask is read, and marker is ignored, unlike Mutex's helper, which throws on
       // a non-null handler.
       if ((mask & 1) != 0) {
           locked = false;
       }
       return createMutex(locked);
   }

    public static final E_2 getNoOwner() {
        return noOwner;
    }

}
