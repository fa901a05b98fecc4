/*
 * Adapts MutexImpl.selectLock into a three-argument function object bound to one mutex.
 */
package sync;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.TypeIntrinsics;

 public final class SelectLockFunction implements Function3 {

     public final MutexImpl mutex;

     public SelectLockFunction(MutexImpl mutex) {
         this.mutex = mutex;
     }

     @Override
     public final Object b(Object receiver, Object value, Object extra) {
         MutexImpl mutex = this.mutex;
         TypeIntrinsics.a(receiver);
         // The receiver goes only to TypeIntrinsics.a; selectLock receives null in its place.
         return MutexImpl.selectLock(mutex, null, value, extra);
     }
 }
