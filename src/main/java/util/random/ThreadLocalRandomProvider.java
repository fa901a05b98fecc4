/*
 * getRandom returns whatever randomHolder.get() yields, cast to Random.
 */
package util.random;

import java.util.Random;

public final class ThreadLocalRandomProvider extends RandomProvider {
    public final RandomThreadLocal randomHolder = new RandomThreadLocal();

    @Override 
    public Random getRandom() {
        Object obj = this.randomHolder.get();
        return (Random) obj;
    }
}
