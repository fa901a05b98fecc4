/*
 * Abstract source of random bits whose shared implementation comes from RandomFactory during class
 * initialization. DEFAULT is created before that field is set, but it reads it only when nextBits
 * runs.
 */
package util.random;

import app.util2.RandomFactory;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
    public static final DefaultRandom DEFAULT = new DefaultRandom(null);
    public static final RandomSource implementation = RandomFactory.factory.create();

    public static final class DefaultRandom extends RandomSource implements Serializable {
        public DefaultRandom() {
        }

        public DefaultRandom(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Forwards every request to the shared implementation.
         */
        @Override 
        public int nextBits(int i) {
            return RandomSource.getImplementation().nextBits(i);
        }
    }

    public static final RandomSource getImplementation() {
        return implementation;
    }

    public abstract int nextBits(int i);
}
