/*
 * Rx error consumer that wraps each failure in a DatabaseException with a fixed open-or-upgrade
 * message and passes it to ErrorLogger. It keeps no state, so the shared INSTANCE can be reused.
 */
package app.database;

import logging.ErrorLogger;

import io.reactivex.rxjava3.functions.Consumer;

final class DatabaseOpenFailureHandler<T> implements Consumer {
    public static final DatabaseOpenFailureHandler INSTANCE = new DatabaseOpenFailureHandler<>();

    public DatabaseOpenFailureHandler() {
    }

    public final void reportOpenFailure(Throwable error) {
        ErrorLogger.logException(new DatabaseException("Database failed to open, failed to upgrade, or both!", error));
    }

    @Override
    public void accept(Object o) {
        reportOpenFailure((Throwable) o);
    }
}
