package sync;

import app.function.q_2;

import i.E_2;

 public final class SelectLockFunction implements q_2 {

     public final MutexImpl mutex;

     public SelectLockFunction(MutexImpl mutex) {
         this.mutex = mutex;
     }

     @Override
     public final Object b(Object receiver, Object value, Object extra) {
         MutexImpl mutex = this.mutex;
         E_2.a(receiver);
         // selectLock always gets a null owner here, whatever receiver holds.
         return MutexImpl.selectLock(mutex, null, value, extra);
     }
 }
