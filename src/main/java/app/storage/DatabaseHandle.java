package app.storage;

import android.database.sqlite.SQLiteDatabase;

import app.database.ChatDatabaseHelper;

import io.reactivex.rxjava3.core.Single;

/**
 * The app's database: opens it on first use (creating or upgrading the schema) and hands out the
 * open database.
 */
public final class DatabaseHandle {

    private final ChatDatabaseHelper helper;

    public DatabaseHandle(ChatDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * The open database; the first call opens it.
     */
    public SQLiteDatabase get() {
        return helper.openWritable();
    }

    /**
     * Opens the database when subscribed to.
     */
    public Single<SQLiteDatabase> open() {
        return Single.fromCallable(this::get);
    }

    /**
     * The schema versions of the open: the upgrade made, or the unknown version when none was.
     */
    public Single getVersionStream() {
        return helper.getVersionStream();
    }

    public void close() {
        helper.close();
    }
}
