package app.database;

import l7.b_2;

import o7.e_2;

/**
 * Passes each received throwable to the emitter unchanged.
 */
final class ErrorForwarder<T> implements e_2 {
    final b_2 emitter;

    public ErrorForwarder(b_2 emitter) {
        this.emitter = emitter;
    }

    public final void forwardError(Throwable error) {
        this.emitter.b(error);
    }

    @Override
    public void accept(Object o) {
        // Any value that is not a Throwable fails here with ClassCastException.
        forwardError((Throwable) o);
    }
}
