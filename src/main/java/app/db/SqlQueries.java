/*
 * Holds the SQL text used against the chat database: one table definition, plus parameterized
 * statements built once in the static initializer with String.format. Table and column names fill
 * the %s slots, while the ? placeholders stay for bind arguments, so each statement's arguments
 * must be bound in the order its ? marks appear.
 */
package app.db;

import app.contacts.ContactItem.ContactType;

public abstract class SqlQueries {
    /**
     * A contact row is unique per (localUserId, jid), compared case-insensitively through NOCASE;
     * contactType defaults to the string form of ContactType.FULL.
     */
    public static final String CREATE_CONTACT_TABLE = "CREATE TABLE IF NOT EXISTS Contact (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, jid TEXT COLLATE NOCASE NOT NULL, displayName TEXT, imageId TEXT, starLevel INTEGER, statusMessage TEXT, groupName TEXT, contactType TEXT NOT NULL DEFAULT '" + ContactType.FULL + "', rosterReceived INTEGER NOT NULL DEFAULT 0, isHidden INTEGER DEFAULT 0, vip TEXT NOT NULL, UNIQUE (localUserId, jid));";
    public static final String SELECT_ACTIVE_CHATS;
    public static final String SELECT_CONTACT_BY_ID;
    public static final String SELECT_MESSAGE_STATUS;
    public static final String SELECT_LATEST_SHARED_MESSAGES;
    public static final String SELECT_LAST_MESSAGE_PER_CHAT;
    public static final String SELECT_LAST_MESSAGE;
    public static final String DELETE_OLD_MESSAGES;
    public static final String DELETE_OLD_ROOM_MESSAGES;
    public static final String SELECT_ROOM_SENDER_IMAGES;
    public static final String SELECT_MESSAGE_WITH_SHARE;

    static {
        // Binds localUserId, then jid.
        SELECT_CONTACT_BY_ID = String.format("SELECT * FROM %s WHERE %s.%s = ? AND %s.%s = ?", new Object[]{"Contact", "Contact", "localUserId", "Contact", "jid"});
        // Subquery z finds the newest message _id per chatId for one user, skipping one msgType
        // and deleted-for-me rows. It is joined with the message-plus-share rows x to fetch that
        // message, then with ActiveChat. Binds the message localUserId, the excluded msgType, then
        // the ActiveChat localUserId.
        SELECT_ACTIVE_CHATS = String.format("SELECT %s.%s, %s.* FROM (%s INNER JOIN (SELECT * FROM (SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s) AS %s INNER JOIN (SELECT %s, MAX(%s) as %s FROM %s WHERE %s.%s = ? AND %s != ? AND %s = 0 GROUP BY %s) AS %s ON %s.%s = %s.%s AND %s.%s = %s.%s) AS %s ON %s.%s = %s.%s) WHERE %s.%s = ? GROUP BY %s.%s", new Object[]{"ActiveChat", "chatId", "y", "ActiveChat", "Message", "Share", "Message", "shareId", "Share", "shareId", "x", "chatId", "_id", "_id", "Message", "Message", "localUserId", "msgType", "isDeletedForMe", "chatId", "z", "x", "chatId", "z", "chatId", "x", "_id", "z", "_id", "y", "ActiveChat", "chatId", "y", "chatId", "ActiveChat", "localUserId", "ActiveChat", "chatId"});
        // Takes the newest N messages of one chat, ordered by timestamp then _id descending, with
        // the share and the chat partner's contact display name. It then sorts them ascending so
        // they read oldest first. Binds localUserId, chatId and N.
        SELECT_LATEST_SHARED_MESSAGES = String.format("SELECT * FROM (SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s LEFT OUTER JOIN (SELECT %s, %s, %s FROM %s) AS %s ON %s.%s = %s.%s AND %s = %s WHERE %s.%s = ? AND %s = ? AND %s = 0 ORDER BY %s.%s DESC, %s.%s DESC LIMIT ?)ORDER BY %s ASC, %s ASC", new Object[]{"Message", "Share", "Message", "shareId", "Share", "shareId", "localUserId", "jid", "displayName", "Contact", "u", "Message", "localUserId", "u", "localUserId", "chatId", "jid", "Message", "localUserId", "chatId", "isDeletedForMe", "Message", "timestamp", "Message", "_id", "timestamp", "_id"});
        // Newest message that is not deleted-for-me in each chat of one user, found through
        // MAX(_id) grouped by chatId. Binds localUserId.
        SELECT_LAST_MESSAGE_PER_CHAT = String.format("SELECT %s.* FROM %s AS %s JOIN (SELECT %s, MAX(%s) AS %s FROM %s WHERE %s = ? AND %s = 0 GROUP BY %s) AS %s ON %s.%s = %s.%s AND %s.%s = %s.%s", new Object[]{"u", "Message", "u", "chatId", "_id", "_id", "Message", "localUserId", "isDeletedForMe", "chatId", "w", "u", "chatId", "w", "chatId", "u", "_id", "w", "_id"});
        // Binds localUserId, chatId and a row limit; the newest _id comes first.
        SELECT_MESSAGE_STATUS = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ? AND %s = ? ORDER BY %s DESC LIMIT ?", new Object[]{"msgType", "msgState", "updateType", "Message", "localUserId", "chatId", "_id"});
        // Newest visible message of one chat, by timestamp, excluding one message type. Binds
        // localUserId, chatId and the excluded msgType.
        SELECT_LAST_MESSAGE = String.format("SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = ? AND %s = ? AND %s != ? AND %s = 0 ORDER BY %s DESC LIMIT 1", new Object[]{"Message", "Share", "Message", "shareId", "Share", "shareId", "Message", "localUserId", "chatId", "msgType", "isDeletedForMe", "timestamp"});
        // Keeps the 5000 newest messages by timestamp in each chat of one user and deletes the
        // rest; the correlated subquery matches the outer row's chatId. Both ? take the same
        // localUserId, and the cap is written into the text instead of being bound.
        DELETE_OLD_MESSAGES = String.format("DELETE FROM %s WHERE %s.%s NOT IN (SELECT %s.%s FROM %s AS %s WHERE %s.%s = ? AND %s.%s = %s.%s ORDER BY %s.%s DESC LIMIT %s) AND %s.%s = ?", "Message", "Message", "_id", "u", "_id", "Message", "u", "u", "localUserId", "u", "chatId", "Message", "chatId", "u", "timestamp", Long.valueOf(5000L), "Message", "localUserId");
        // The same pruning for room messages, with a cap of 500 per roomPath. Both ? take the same
        // localUserId.
        DELETE_OLD_ROOM_MESSAGES = String.format("DELETE FROM %s WHERE %s.%s NOT IN (SELECT %s.%s FROM %s AS %s WHERE %s.%s = ? AND %s.%s = %s.%s ORDER BY %s.%s DESC LIMIT %s) AND %s = ?", "RoomMessage", "RoomMessage", "_id", "u", "_id", "RoomMessage", "u", "u", "localUserId", "RoomMessage", "roomPath", "u", "roomPath", "u", "timestamp", Long.valueOf(500L), "localUserId");
        // Takes no parameters.
        SELECT_ROOM_SENDER_IMAGES = String.format("SELECT DISTINCT %s FROM %s", new Object[]{"senderProfileImageId", "RoomMessage"});
        // Binds a single Message _id.
        SELECT_MESSAGE_WITH_SHARE = String.format("SELECT * FROM %s LEFT OUTER JOIN %s ON %s.%s = %s.%s WHERE %s.%s = ?", new Object[]{"Message", "Share", "Message", "shareId", "Share", "shareId", "Message", "_id"});
    }
}
