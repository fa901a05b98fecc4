package app.database;

import android.content.Context;

import app.db.AppPrefs;
import app.storage.DatabaseHandle;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * Holds the app's database: the file named by the "database_name" setting ("chats.db" unless
 * set), opened in the background when first asked for, with open and upgrade failures reported.
 */
public final class ServiceLocator {

    public static final ServiceLocator INSTANCE = new ServiceLocator();

    private static final int DATABASE_VERSION = 1;

    private DatabaseHandle databaseHandle;

    private ServiceLocator() {
    }

    public synchronized DatabaseHandle getDatabaseHandle(Context context) {
        if (databaseHandle == null) {
            String name = AppPrefs.getStringPref("database_name", "chats.db");
            databaseHandle = new DatabaseHandle(
                    new ChatDatabaseHelper(context.getApplicationContext(), name, DATABASE_VERSION));
            databaseHandle.open()
                    .subscribeOn(Schedulers.io())
                    .subscribe(NoOpDatabaseConsumer.INSTANCE, DatabaseOpenFailureHandler.INSTANCE);
        }
        return databaseHandle;
    }

    /**
     * Closes the database and deletes its file, blocking until done. The next use opens a new,
     * empty database.
     */
    public void deleteDatabase(Context context) {
        final DatabaseHandle handle = getDatabaseHandle(context);
        synchronized (this) {
            databaseHandle = null;
        }
        Completable.create(emitter -> handle.open().subscribe(
                        new DatabaseDeleteCallback<>(context, emitter),
                        new ErrorForwarder<>(emitter)))
                .blockingAwait();
    }
}
