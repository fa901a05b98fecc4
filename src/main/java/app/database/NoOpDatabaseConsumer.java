/*
 * Rx consumer that takes an opened SQLiteDatabase and does nothing with it. It holds no state, so
 * one INSTANCE is shared; a non-database argument still fails the cast.
 */
package app.database;

import android.database.sqlite.SQLiteDatabase;

import io.reactivex.rxjava3.functions.Consumer;

final class NoOpDatabaseConsumer<T> implements Consumer {
    public static final NoOpDatabaseConsumer INSTANCE = new NoOpDatabaseConsumer<>();

    public NoOpDatabaseConsumer() {
    }

    public final void onOpened(SQLiteDatabase database) {
        // Nothing to do once the database is open
    }

    @Override
    public void accept(Object o) {
        onOpened((SQLiteDatabase) o);
    }
}
