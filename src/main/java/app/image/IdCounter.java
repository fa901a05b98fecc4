/*
 * Holds one atomic counter shared by the whole process; ImageSet draws its serial numbers from it.
 */
package app.image;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class IdCounter {

    private static final AtomicInteger counter = new AtomicInteger();

    public static final AtomicInteger getCounter() {
        return counter;
    }
}
