package app.sessions;

import M7.x_2;

import R7.e_2;

public interface SessionConfigSource {
    Boolean isSessionEnabled();

    Double getSessionSamplingRate();

    Object initialize(e_2 completion);

    k8.a_2 getSessionRestartTimeout();

    abstract class DefaultImpls {
        /**
         * The default initialize has no setup work and completes at once without using completion.
         */
        public static Object initialize(SessionConfigSource source, e_2 completion) {
            return x_2.a;
        }
    }
}
