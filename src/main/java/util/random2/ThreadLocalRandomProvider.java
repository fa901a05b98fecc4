package util.random2;

import b8.Intrinsics;

import util.random.a_2;

import j$.util.concurrent.ThreadLocalRandom;

import java.util.Random;

public final class ThreadLocalRandomProvider extends a_2 {
    /**
     * Returns the calling thread's own ThreadLocalRandom, so threads never share one generator.
     */
    @Override
    public Random c() {
        Random current = ThreadLocalRandom.current();
        Intrinsics.checkNotNullExpressionValue(current, "current(...)");
        return current;
    }
}
