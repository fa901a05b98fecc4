/*
 * A linked segment holding an array of atomic slots whose length is SemaphoreKt.getSEGMENT_SIZE(),
 * the same value r() reports.
 */
package sync;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlinx.coroutines.internal.Segment;

import kotlin.coroutines.CoroutineContext;

public final class SemaphoreSegment extends Segment {
    public final AtomicReferenceArray<Object> slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        this.slots = new AtomicReferenceArray(SemaphoreKt.getSEGMENT_SIZE());
    }

    @Override
    public int r() {
        return SemaphoreKt.getSEGMENT_SIZE();
    }

    public final AtomicReferenceArray getSlots() {
        return this.slots;
    }

    @Override
    public void s(int index, Throwable cause, CoroutineContext coroutineContext) {
        // The slot at index is overwritten with SemaphoreKt.takenMarker() before t() runs; cause
        // and coroutineContext do not affect this.
        this.getSlots().set(index, SemaphoreKt.takenMarker());
        this.t();
    }

    @Override
    public String toString() {
        return "SemaphoreSegment[id=" + c + ", hashCode=" + hashCode() + ']';
    }
}
