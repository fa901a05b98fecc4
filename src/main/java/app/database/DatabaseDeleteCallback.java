/*
 * Closes the given database if it is still open, then deletes the database file named by the
 * "database_name" preference (default "chats.db"), then completes the emitter's Completable.
 * Completion is signalled whatever deleteDatabase returns, and a non-database argument to accept
 * throws ClassCastException.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.db.AppPrefs;

import io.reactivex.rxjava3.core.CompletableEmitter;

import io.reactivex.rxjava3.functions.Consumer;

final class DatabaseDeleteCallback<T> implements Consumer {
    final Context context;
    final CompletableEmitter emitter;

    public DatabaseDeleteCallback(Context context, CompletableEmitter emitter) {
        this.context = context;
        this.emitter = emitter;
    }

    public final void deleteAndComplete(SQLiteDatabase sqLiteDatabase) {
        if (sqLiteDatabase.isOpen()) {
            sqLiteDatabase.close();
        }
        Context context = this.context;
        String stringPref = AppPrefs.getStringPref("database_name", "chats.db");
        context.deleteDatabase(stringPref);
        this.emitter.onComplete();
    }

    @Override
    public void accept(Object o) {
        deleteAndComplete((SQLiteDatabase) o);
    }
}
