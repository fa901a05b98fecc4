/*
 * Opens an SQLite database and reads whole tables through one shared handle. open() and both
 * getters open the database lazily through the framework's readable path and cache it in the
 * volatile field; close() clears that cache before closing. The query methods use the cached
 * handle directly, so one of the opening methods must run first or the field is still null. The
 * schema callbacks are empty, so no table creation or migration happens in this class.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared by every method; volatile so that the unsynchronized getters see a handle set by
     * another thread.
     */
    private volatile SQLiteDatabase database;

    public ChatDatabaseHelper(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // onConfigure runs before the connection is used, so turning off write-ahead logging here
        // applies to every later access.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public synchronized void close() {
        // Cleared before closing so no later call hands out the closed handle; the next open or
        // getter reopens it.
        this.database = null;
        super.close();
    }

    public synchronized boolean open() throws SQLException {
        // Reopens when nothing has been opened yet or the handle was closed. Returns whether the
        // resulting handle is open.
        if (this.database == null || !this.database.isOpen()) {
            this.database = super.getReadableDatabase();
        }
        return this.database.isOpen();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Reads the volatile field once, so the check and the return use the same handle. This
        // getter is not synchronized, so two threads may both call the superclass getter.
        SQLiteDatabase db = this.database;
        if (db == null || !db.isOpen()) {
            db = this.database = super.getReadableDatabase();
        }
        return db;
    }

    // Hands out the same cached database that getReadableDatabase() opens
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = this.database;
        if (db == null || !db.isOpen()) {
            db = this.database = super.getReadableDatabase();
        }
        return db;
    }

    /**
     * Returns false when nothing has been opened yet, instead of opening the database just to
     * check it.
     */
    public synchronized boolean isIntegrityOk() {
        if (this.database != null) {
            return this.database.isDatabaseIntegrityOk();
        }
        return false;
    }

    /**
     * Each query returns every column and row of one table with no filter; the caller owns the
     * cursor and must close it.
     */
    public synchronized Cursor queryActiveChats() {
        return this.database.query("ActiveChat", null, null, null, null, null, null);
    }

    public synchronized Cursor queryChats() {
        // The only query here that sorts rows, by _id ascending.
        return this.database.query("chats", null, null, null, null, null, "_id ASC", null);
    }

    public synchronized Cursor queryConversationMeta() {
        return this.database.query("ConversationMeta", null, null, null, null, null, null);
    }

    public synchronized Cursor queryContactGroups() {
        return this.database.query("ContactGroup", null, null, null, null, null, null);
    }

    public synchronized Cursor queryContacts() {
        return this.database.query("Contact", null, null, null, null, null, null);
    }

    public synchronized Cursor queryContactProfiles() {
        return this.database.query("ContactProfile", null, null, null, null, null, null);
    }

    public synchronized Cursor queryMessages() {
        return this.database.query("Message", null, null, null, null, null, null);
    }

    public synchronized Cursor queryMessageIdRanges() {
        return this.database.query("MessageIdRange", null, null, null, null, null, null);
    }

    public synchronized Cursor queryEmoticons() {
        return this.database.query("Emoticons", null, null, null, null, null, null);
    }

    public synchronized Cursor queryEmoticonOwnerships() {
        return this.database.query("EmoticonOwnership", null, null, null, null, null, null);
    }

    public synchronized Cursor queryShares() {
        return this.database.query("Share", null, null, null, null, null, null);
    }

    public synchronized Cursor queryUserProfiles() {
        return this.database.query("UserProfile", null, null, null, null, null, null);
    }

    public synchronized Cursor queryUsersAnnouncementEvents() {
        return this.database.query("UsersAnnouncementEvents", null, null, null, null, null, null);
    }

    public synchronized Cursor queryRoomReactions() {
        return this.database.query("RoomReactions", null, null, null, null, null, null);
    }

    public synchronized Cursor queryRoomMessages() {
        return this.database.query("RoomMessage", null, null, null, null, null, null);
    }

    public synchronized Cursor queryActiveRoomChats() {
        return this.database.query("ActiveRoomChat", null, null, null, null, null, null);
    }

    /**
     * Unlike the other queries, any exception here, such as the table not existing, gives null
     * instead of propagating, so callers must check for null.
     */
    public synchronized Cursor queryPrivateChatReactions() {
        try {
            return this.database.query("PrivateChatReactions", null, null, null, null, null, null);
        } catch (Exception e) {
            return null;
        }
    }
}
