/*
 * Copies rows from a legacy chat database, read through the ChatDatabaseHelper query methods, into
 * a new SQLiteDatabase, one table at a time. Each public migrate method is a recipe that calls
 * private copy steps in a fixed order. Each step opens its own transaction on the target, walks a
 * legacy cursor row by row, and inserts through a small insert helper that builds ContentValues.
 * Each step commits on its own, so an exception stops the recipe and rolls back only the failing
 * step; tables copied by earlier steps stay committed. The recipes differ in which legacy columns
 * they expect (VIP status, file handles, room messages, conversation metadata, pins), and several
 * end by writing the roster verification preference through AppPrefs.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.contacts.ChatModel;
import utils.file.FileHandle;
import app.chat.MessageState;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomPath;
import app.model.vip.VipStatus;

import java.util.Objects;

/**
 * Every member shown is static and there are no fields. The class is abstract, so callers use the
 * static migrate methods directly and no state is carried from one call to the next.
 */
public abstract class MessageDbMigrator {

    /**
     * Copies each legacy emoticon row (pack id, index and text equivalent) into the Emoticons
     * table in one transaction. All three values are read as strings and passed to insertEmoticon
     * unchanged, so the target table's column types decide how they end up stored.
     */
    private static void copyEmoticons(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryEmoticons()) {
            db.beginTransaction();
            // On an empty cursor moveToFirst returns false and isAfterLast is true, so the loop
            // body never runs and an empty transaction is committed. The same moveToFirst and
            // isAfterLast pattern is used by most copy steps that advance with moveToNext at the
            // bottom of the loop.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String emoticonPackId = cursor.getString(cursor.getColumnIndexOrThrow("emoticonPackId"));
                String emoticonIndex = cursor.getString(cursor.getColumnIndexOrThrow("emoticonIndex"));
                String emoticonTextEquivalent = cursor.getString(cursor.getColumnIndexOrThrow("emoticonTextEquivalent"));
                insertEmoticon(db, emoticonPackId, emoticonIndex, emoticonTextEquivalent);
                cursor.moveToNext();
            }
            // Reached only when every row was read. Without this call, endTransaction in the
            // finally rolls back all inserted emoticons; that happens, for example, when
            // getColumnIndexOrThrow throws IllegalArgumentException on a missing column.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies messages, shares, user profiles and active chats in four inline blocks, then runs the
     * shared steps for contact groups, contact profiles without VIP, message id ranges, emoticon
     * ownership and emoticons. Each block is its own transaction, so a failure in the active chats
     * block leaves messages, shares and profiles committed. No Contact rows are written by this
     * recipe. The legacy messageId is not read and every message gets "0".
     */
    public static void migrateLegacyDatabaseFull(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        // 1. Messages
        try (Cursor cursor = legacy.queryMessages()) {
            // The transaction begins after the cursor is opened. The finally below ends it whether
            // the loop finishes or throws, and it commits only if setTransactionSuccessful was
            // reached.
            newMessageDb.beginTransaction();
            // A fresh cursor sits before the first row, so moveToNext both advances and ends the
            // loop when it returns false. An empty legacy message table inserts nothing and still
            // commits.
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String senderId = cursor.getString(cursor.getColumnIndexOrThrow("senderId"));
                // Both timestamps are read as longs and passed through unchanged. Unlike the later
                // date-based recipes, the stored times come from the legacy row and not from the
                // migration clock.
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                long lastUpdatedTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String msgType = cursor.getString(cursor.getColumnIndexOrThrow("msgType"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String updateType = cursor.getString(cursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = cursor.getString(cursor.getColumnIndexOrThrow("updateDetail"));
                // msgState is copied exactly as stored here. Only migrateChatsTable and the two
                // later message recipes convert it to one of the LEGACY_ states of
                // MessageState.ChatItemListener.
                String msgState = cursor.getString(cursor.getColumnIndexOrThrow("msgState"));

                // The four room message types stay out of the Message table. A null msgType passes
                // all four tests, because calling equals on a constant with a null argument
                // returns false, so such a row is copied with msgType NULL.
                if (!"ROOM_CHAT".equals(msgType) &&
                    !"ROOM_SERVER_CHAT".equals(msgType) &&
                    !"ROOM_CHAT_SENT".equals(msgType) &&
                    !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    // insertMessage reports a rejected row by returning -1, and the result is
                    // ignored here. A row that breaks a constraint is skipped and the transaction
                    // still commits.
                    insertMessage(newMessageDb, localUserId, chatId, senderId, timestamp, lastUpdatedTimestamp, messageText,
                            msgType, shareId, updateType, updateDetail, msgState, "0");
                }
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // 2. Shares
        try (Cursor cursor = legacy.queryShares()) {
            // Shares get their own transaction. A failure while copying them rolls back only the
            // shares, while the messages copied above stay committed.
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                // filePath is stored as given and also, when non-null, wrapped in a new FileHandle
                // whose toJson form goes into the fileHandle column. A null path leaves both
                // columns NULL.
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = cursor.getString(cursor.getColumnIndexOrThrow("shareState"));
                // Legacy shares carry no fileId, hash, length or filename
                insertShare(newMessageDb, localUserId, null, shareId, null, shareType, detail, null,
                        filePath, null, filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // 3. User Profiles
        try (Cursor cursor = legacy.queryUserProfiles()) {
            // User profiles follow shares in their own transaction. Only the fourteen basic
            // columns are read, so a legacy profile table without rewards, verified or vip columns
            // works here.
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // No localUserId is read for profiles, and insertUserProfileWithoutVip writes
                // none. The jid alone identifies a UserProfile row.
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                // starLevel is read and stored as a string here. The contact copies read the same
                // column name with getInt instead.
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                // Legacy profiles have no rewards, chat background, verification or VIP status
                insertUserProfileWithoutVip(newMessageDb, jid, imageId, displayName, statusMessage,
                        gender, age, mobileNumber, location, starLevel, creditsRemaining,
                        null, null, pointsRequiredForNextLevel, pointsAtThisStarLevel,
                        relationshipStatus, lookingForStatus, "", null, false);
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // 4. Active Chats
        try (Cursor cursor = legacy.queryActiveChats()) {
            // Active chats are the last inline block. The roomId column must exist because it is
            // read with getColumnIndexOrThrow, even though its value is only used as a filter.
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                // Rows with a roomId (per ViewUtils.hasLength) belong to rooms and are not
                // copied as active chats. The notification flag is always false because the legacy
                // row's value is not read.
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // From here each call is a shared private step that opens and commits its own transaction.
        // Each reads only the legacy tables and writes only to the target, so none of them depends
        // on rows written by the blocks above.
        copyContactGroups(newMessageDb, legacy);
        // The stored contact profiles always get IS_NOT_VIP and a default verified value, whatever
        // the legacy row held.
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        // Emoticons are the last step. If any step above throws, the method leaves before the
        // roster preference is written, so the preference is written only after a full run.
        copyEmoticons(newMessageDb, legacy);

        // Clear roster token to force re-sync
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies which emoticon packs each local user owns into EmoticonOwnership, with the pack size
     * read and stored as a string. One transaction covers all rows, so a missing column rolls back
     * every ownership row of this step while earlier steps stay committed.
     */
    private static void copyEmoticonOwnership(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryEmoticonOwnerships()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String emoticonPackId = cursor.getString(cursor.getColumnIndexOrThrow("emoticonPackId"));
                String emoticonPackSize = cursor.getString(cursor.getColumnIndexOrThrow("emoticonPackSize"));
                insertEmoticonOwnership(db, localUserId, emoticonPackId, emoticonPackSize);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies profiles, shares and active chats inline first, then the shared steps, and copies
     * messages last through copyMessagesAndShares, which keeps each legacy messageId. As in
     * migrateLegacyDatabaseFull, it finishes with the roster preference write, which runs only if
     * no step threw.
     */
    public static void migrateLegacyDatabaseWithRooms(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryUserProfiles()) {
            // Profiles come first in this recipe, before any shares or messages. Their rewards,
            // chat background, verified flag and VIP status are fixed values, not read from the
            // legacy row.
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                // Legacy profiles have no rewards, chat background, verification or VIP status
                insertUserProfileWithoutVip(db, jid, imageId, displayName, statusMessage,
                        gender, age, mobileNumber, location, starLevel, creditsRemaining,
                        null, null, pointsRequiredForNextLevel, pointsAtThisStarLevel,
                        relationshipStatus, lookingForStatus, "", null, false);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The same legacy Share table is read again by copyMessagesAndShares at the end of this
        // method. This pass stores length as NULL, while that one stores the string "0".
        try (Cursor cursor = legacy.queryShares()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = cursor.getString(cursor.getColumnIndexOrThrow("shareState"));
                insertShare(db, localUserId, null, shareId, null, shareType, detail, null, filePath, null,
                        filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // The same roomId filter as in migrateLegacyDatabaseFull applies, and the notification
        // flag is again passed as false rather than read.
        try (Cursor cursor = legacy.queryActiveChats()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(db, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        copyContactGroups(db, legacy);
        copyContactProfilesWithoutVip(db, legacy);
        copyMessageIdRanges(db, legacy);
        copyEmoticonOwnership(db, legacy);
        copyEmoticons(db, legacy);
        // This call runs after the emoticon steps. Messages and the second pass over shares share
        // one transaction inside copyMessagesAndShares, so a share failure there also undoes the
        // messages.
        copyMessagesAndShares(db, legacy);
        // Clear roster token to force re-sync
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies each local user's low, high and current message id values into MessageIdRange as
     * strings. They are passed through without being compared or converted to numbers.
     */
    private static void copyMessageIdRanges(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryMessageIdRanges()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String messageIdLow = cursor.getString(cursor.getColumnIndexOrThrow("messageIdLow"));
                String messageIdHigh = cursor.getString(cursor.getColumnIndexOrThrow("messageIdHigh"));
                String messageIdCurrent = cursor.getString(cursor.getColumnIndexOrThrow("messageIdCurrent"));
                insertMessageIdRange(db, localUserId, messageIdLow, messageIdHigh, messageIdCurrent);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies active chats inline first, then messages and shares through
     * copyMessagesAndSharesUnfiltered. It then copies message id ranges, basic profiles with chat
     * background, contact groups, contact profiles without VIP and emoticon data, and ends with
     * the roster preference write. No Contact rows are written by this recipe.
     */
    public static void migrateLegacyDatabaseWithContacts(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Messages and shares commit together in this step. The active chats copied above are
        // already committed if it fails.
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        // copyUserProfilesBasic keeps the chat background and builds a FileHandle from it. It
        // stores NULL rewards, a false verified flag and IS_NOT_VIP.
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        // This preference write is the same one as in the inline recipes. It runs only if every
        // step above returned normally, because an exception leaves the method first.
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies messages, keeping each legacy messageId, and then every share, all inside one
     * transaction. A failure on any share row also undoes every message row. The cursors are
     * opened inside the try, so the finally can close whichever of them were actually assigned.
     */
    private static void copyMessagesAndShares(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor messageCursor = null;
        Cursor shareCursor = null;
        try {
            db.beginTransaction();
            messageCursor = legacy.queryMessages();
            // The cursor is opened after beginTransaction, so a failing query still reaches the
            // finally and ends the transaction that was begun.
            while (messageCursor.moveToNext()) {
                String localUserId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("localUserId"));
                String chatId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("chatId"));
                String senderId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("senderId"));
                long timestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("timestamp"));
                long lastUpdatedTimestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                String messageText = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageText"));
                String msgType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgType"));
                String shareId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("shareId"));
                String updateType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateDetail"));
                String msgState = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgState"));
                String messageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageId"));
                // The same four room types are dropped as in the other message copies. Every other
                // type, including null, is inserted.
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    insertMessage(db, localUserId, chatId, senderId, timestamp, lastUpdatedTimestamp, messageText, msgType, shareId, updateType, updateDetail, msgState, messageId);
                }
            }
            // The share cursor is opened only after every message row has been read, still within
            // the same transaction.
            shareCursor = legacy.queryShares();
            while (shareCursor.moveToNext()) {
                String localUserId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("localUserId"));
                String shareId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareId"));
                String shareType = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareType"));
                String detail = shareCursor.getString(shareCursor.getColumnIndexOrThrow("detail"));
                String filePath = shareCursor.getString(shareCursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = shareCursor.getString(shareCursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareState"));
                // Shares here keep no fileId or hash, and length is stored as the string "0"
                // rather than NULL. The FileHandle is built from filePath when the path is
                // non-null.
                insertShare(db, localUserId, null, shareId, null, shareType, detail, "0",
                        filePath, null, filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
            }
            db.setTransactionSuccessful();
        } finally {
            // Both cursors are null-checked because an exception from queryMessages or queryShares
            // leaves one or both unassigned. endTransaction runs after both closes and commits
            // only if setTransactionSuccessful was reached.
            if (messageCursor != null) messageCursor.close();
            if (shareCursor != null) shareCursor.close();
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateLegacyDatabaseWithContacts. These are the
     * inline active chats, messages and shares, message id ranges, basic profiles, contact groups,
     * contact profiles without VIP, emoticon ownership and emoticons, followed by the roster
     * preference write.
     */
    public static void migrateLegacyDatabaseWithContacts2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies messages as copyMessagesAndShares does, but each share keeps its fileId, hash, length
     * and filename. The share's file handle is produced by ChatDatabase.getBackgroundFileHandle
     * from the filePath and fileHandle columns instead of being built from the path.
     */
    private static void copyMessagesAndSharesWithFilenames(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor messageCursor = null;
        Cursor shareCursor = null;
        try {
            db.beginTransaction();
            messageCursor = legacy.queryMessages();
            while (messageCursor.moveToNext()) {
                String localUserId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("localUserId"));
                String chatId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("chatId"));
                String senderId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("senderId"));
                long timestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("timestamp"));
                long lastUpdatedTimestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                String messageText = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageText"));
                String msgType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgType"));
                String shareId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("shareId"));
                String updateType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateDetail"));
                String msgState = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgState"));
                // The legacy messageId is carried over here, unlike the inline message blocks,
                // which store "0" for every row.
                String messageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageId"));
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    insertMessage(db, localUserId, chatId, senderId, timestamp, lastUpdatedTimestamp, messageText, msgType, shareId, updateType, updateDetail, msgState, messageId);
                }
            }
            shareCursor = legacy.queryShares();
            while (shareCursor.moveToNext()) {
                String localUserId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("localUserId"));
                String shareId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareId"));
                String fileId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("fileId"));
                String shareType = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareType"));
                String hash = shareCursor.getString(shareCursor.getColumnIndexOrThrow("hash"));
                String detail = shareCursor.getString(shareCursor.getColumnIndexOrThrow("detail"));
                String length = shareCursor.getString(shareCursor.getColumnIndexOrThrow("length"));
                String filePath = shareCursor.getString(shareCursor.getColumnIndexOrThrow("filePath"));
                // The filename column must exist, because getColumnIndexOrThrow throws otherwise.
                // That exception leaves the loop, and the shared transaction rolls back messages
                // and shares together.
                String filename = shareCursor.getString(shareCursor.getColumnIndexOrThrow("filename"));
                String thumbFilename = shareCursor.getString(shareCursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareState"));
                // The handle is read from the stored fileHandle column, with filePath also given
                // to ChatDatabase.getBackgroundFileHandle. An exception there is not caught, so it
                // rolls back messages and shares together.
                insertShare(db, localUserId, fileId, shareId, hash, shareType, detail, length, filePath, filename,
                        ChatDatabase.getBackgroundFileHandle(shareCursor, "filePath", "fileHandle"), thumbFilename, shareState);
            }
            // Reached only after both loops finish. endTransaction in the finally then commits
            // messages and shares as one unit.
            db.setTransactionSuccessful();
        } finally {
            if (messageCursor != null) messageCursor.close();
            if (shareCursor != null) shareCursor.close();
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateLegacyDatabaseWithContacts and
     * migrateLegacyDatabaseWithContacts2, including the roster preference write at the end.
     */
    public static void migrateLegacyDatabaseWithContacts3(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies messages with their legacy messageId, dropping the same four room message types as
     * the other variants. It then copies shares in the same transaction, keeping fileId, hash and
     * length as read. filename is stored as NULL, and the file handle is built from filePath
     * rather than read from a stored column.
     */
    private static void copyMessagesAndSharesUnfiltered(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor messageCursor = null;
        Cursor shareCursor = null;
        try {
            db.beginTransaction();
            messageCursor = legacy.queryMessages();
            while (messageCursor.moveToNext()) {
                String localUserId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("localUserId"));
                String chatId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("chatId"));
                String senderId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("senderId"));
                long timestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("timestamp"));
                long lastUpdatedTimestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                String messageText = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageText"));
                String msgType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgType"));
                String shareId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("shareId"));
                String updateType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateDetail"));
                String msgState = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgState"));
                String messageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageId"));
                // A row whose msgType is null passes these tests and is inserted with msgType
                // NULL, as in the other message copies.
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    insertMessage(db, localUserId, chatId, senderId, timestamp, lastUpdatedTimestamp, messageText, msgType, shareId, updateType, updateDetail, msgState, messageId);
                }
            }
            shareCursor = legacy.queryShares();
            while (shareCursor.moveToNext()) {
                String localUserId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("localUserId"));
                String shareId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareId"));
                String fileId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("fileId"));
                String shareType = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareType"));
                String hash = shareCursor.getString(shareCursor.getColumnIndexOrThrow("hash"));
                String detail = shareCursor.getString(shareCursor.getColumnIndexOrThrow("detail"));
                String length = shareCursor.getString(shareCursor.getColumnIndexOrThrow("length"));
                String filePath = shareCursor.getString(shareCursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = shareCursor.getString(shareCursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareState"));
                // length is the legacy string value here, not the fixed "0" used by
                // copyMessagesAndShares. The file handle is still derived from filePath.
                insertShare(db, localUserId, fileId, shareId, hash, shareType, detail, length,
                        filePath, null, filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
            }
            db.setTransactionSuccessful();
        } finally {
            if (messageCursor != null) messageCursor.close();
            if (shareCursor != null) shareCursor.close();
            db.endTransaction();
        }
    }

    /**
     * Works like copyMessagesAndSharesUnfiltered, except that each share's handle comes from
     * ChatDatabase.getBackgroundFileHandle reading the filePath and fileHandle columns. filename
     * is still stored as NULL. An exception from that call is not caught, so it rolls back
     * messages and shares together.
     */
    private static void copyMessagesAndSharesWithFileHandles(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor messageCursor = null;
        Cursor shareCursor = null;
        try {
            db.beginTransaction();
            messageCursor = legacy.queryMessages();
            while (messageCursor.moveToNext()) {
                String localUserId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("localUserId"));
                String chatId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("chatId"));
                String senderId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("senderId"));
                long timestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("timestamp"));
                long lastUpdatedTimestamp = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                String messageText = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageText"));
                String msgType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgType"));
                String shareId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("shareId"));
                String updateType = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = messageCursor.getString(messageCursor.getColumnIndexOrThrow("updateDetail"));
                String msgState = messageCursor.getString(messageCursor.getColumnIndexOrThrow("msgState"));
                String messageId = messageCursor.getString(messageCursor.getColumnIndexOrThrow("messageId"));
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    insertMessage(db, localUserId, chatId, senderId, timestamp, lastUpdatedTimestamp, messageText, msgType, shareId, updateType, updateDetail, msgState, messageId);
                }
            }
            // Shares are read only after all messages, inside the same transaction that holds the
            // message inserts.
            shareCursor = legacy.queryShares();
            while (shareCursor.moveToNext()) {
                String localUserId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("localUserId"));
                String shareId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareId"));
                String fileId = shareCursor.getString(shareCursor.getColumnIndexOrThrow("fileId"));
                String shareType = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareType"));
                String hash = shareCursor.getString(shareCursor.getColumnIndexOrThrow("hash"));
                String detail = shareCursor.getString(shareCursor.getColumnIndexOrThrow("detail"));
                String length = shareCursor.getString(shareCursor.getColumnIndexOrThrow("length"));
                String filePath = shareCursor.getString(shareCursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = shareCursor.getString(shareCursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = shareCursor.getString(shareCursor.getColumnIndexOrThrow("shareState"));
                // Unlike copyShares, no try surrounds the handle lookup here, so a failing lookup
                // for one share ends the whole step.
                insertShare(db, localUserId, fileId, shareId, hash, shareType, detail, length, filePath, null,
                        ChatDatabase.getBackgroundFileHandle(shareCursor, "filePath", "fileHandle"), thumbFilename, shareState);
            }
            db.setTransactionSuccessful();
        } finally {
            if (messageCursor != null) messageCursor.close();
            if (shareCursor != null) shareCursor.close();
            db.endTransaction();
        }
    }

    /**
     * Copies messages by handing the cursor itself to insertMessageFromCursor, which also carries
     * any optional columns the legacy Message table has. The twelve reads in the loop touch each
     * required column before the insert. Only msgType is kept, because the room filter needs it.
     */
    private static void copyMessagesFromCursor(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor cursor = null;
        try {
            db.beginTransaction();
            // The query runs after beginTransaction here. If it throws, cursor stays null, the
            // close is skipped and endTransaction still balances the begin.
            cursor = legacy.queryMessages();
            while (cursor.moveToNext()) {
                // Each read checks that the column exists
                cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                cursor.getString(cursor.getColumnIndexOrThrow("senderId"));
                cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdatedTimestamp"));
                cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String msgType = cursor.getString(cursor.getColumnIndexOrThrow("msgType"));
                cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                cursor.getString(cursor.getColumnIndexOrThrow("updateType"));
                cursor.getString(cursor.getColumnIndexOrThrow("updateDetail"));
                cursor.getString(cursor.getColumnIndexOrThrow("msgState"));
                cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
                // The room filter uses the msgType read above. insertMessageFromCursor then reads
                // every column again from the same cursor position.
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)) {
                    insertMessageFromCursor(db, cursor);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies private chat reactions and builds the ContentValues inline instead of through an
     * insert helper. If queryPrivateChatReactions returns a null cursor, the step returns at once
     * and copies nothing.
     */
    private static void copyPrivateChatReactions(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor cursor = null;
        try {
            cursor = legacy.queryPrivateChatReactions();
            // This early return happens before beginTransaction. The finally below checks
            // inTransaction, so this path does not end a transaction that this method never began.
            if (cursor == null) {
                return;
            }
            db.beginTransaction();
            while (cursor.moveToNext()) {
                // A new ContentValues object for each row keeps values from one reaction out of
                // the next insert.
                final ContentValues values = new ContentValues();
                values.put("localUserId", cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
                values.put("chatId", cursor.getString(cursor.getColumnIndexOrThrow("chatId")));
                // reactedMessageId is read and stored as a long and reactor as an int, so neither
                // is turned into a string on the way through.
                values.put("reactedMessageId", cursor.getLong(cursor.getColumnIndexOrThrow("reactedMessageId")));
                values.put("reactor", cursor.getInt(cursor.getColumnIndexOrThrow("reactor")));
                values.put("emoji", cursor.getString(cursor.getColumnIndexOrThrow("emoji")));
                // insert returns -1 on failure without throwing, and the result is ignored. A
                // rejected reaction is skipped while the rest of the rows still commit.
                db.insert("PrivateChatReactions", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            if (cursor != null) cursor.close();
            if (db.inTransaction()) db.endTransaction();
        }
    }

    /**
     * Copies the room chats each user has joined into ActiveRoomChat. Most columns are read
     * through ChatDatabase helpers that take a fallback value, while triggerChatTabNotification is
     * read with getColumnIndexOrThrow. Rows lacking a local user, room path or room name are
     * skipped.
     */
    private static void copyActiveRoomChats(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryActiveRoomChats()) {
            db.beginTransaction();
            while (cursor.moveToNext()) {
                String localUserId = ChatDatabase.getStringColumn(cursor, "localUserId", null);
                String roomPath = ChatDatabase.getStringColumn(cursor, "roomPath", null);
                String roomName = ChatDatabase.getStringColumn(cursor, "roomName", null);
                // The fallback given for joinOrigin is the toString form of a new RoomListingSet
                // of listing type INTERNAL.
                String joinOrigin = ChatDatabase.getStringColumn(cursor, "joinOrigin", new RoomListingSet(RoomListingSet.ListingType.INTERNAL).toString());
                // 0L is the fallback handed to the helper for both connection times, and false for
                // isPrivateRoom.
                long timeLastConnected = ChatDatabase.getLongColumn(cursor, "timeLastConnected", 0L);
                long timeLastDisconnected = ChatDatabase.getLongColumn(cursor, "timeLastDisconnected", 0L);
                boolean isPrivateRoom = ChatDatabase.getBooleanColumn(cursor, "isPrivateRoom", false);
                // This column must exist, because it is read with getColumnIndexOrThrow. Any value
                // of 1 or more counts as true: 2 gives true, while 0 and -1 give false.
                boolean triggerChatTabNotification = cursor.getInt(cursor.getColumnIndexOrThrow("triggerChatTabNotification")) >= 1;
                // This check runs after every column has been read, so a row with a blank room
                // name still needs triggerChatTabNotification present before it can be skipped.
                if (ViewUtils.isBlank(localUserId) || ViewUtils.isBlank(roomPath) || ViewUtils.isBlank(roomName)) {
                    continue;
                }
                // Throws NullPointerException when joinOrigin is null. That leaves the loop, and
                // every room chat row of this step is rolled back.
                Objects.requireNonNull(joinOrigin);
                insertActiveRoomChat(db, localUserId, roomPath, roomName, isPrivateRoom, joinOrigin, timeLastConnected, timeLastDisconnected, triggerChatTabNotification);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies room messages with their row _id, star level, VIP status and, when present, the GIF
     * and reply columns. A parsing failure on any row rolls back all room messages of this step.
     * One example is an msgState that names no MessageState.ChatItemListener constant.
     */
    private static void copyRoomMessages(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryRoomMessages()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // localUserId passes through Jid.parse and is stored as that object's toString,
                // not as the raw column text.
                Jid localUserId = Jid.parse(cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String senderNickname = cursor.getString(cursor.getColumnIndexOrThrow("senderNickname"));
                String controlNickname = cursor.getString(cursor.getColumnIndexOrThrow("controlNickname"));
                String senderProfileImageId = cursor.getString(cursor.getColumnIndexOrThrow("senderProfileImageId"));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                // valueOf needs the exact constant name. A null or unknown state throws and ends
                // the step with a rollback.
                MessageState.ChatItemListener msgState = MessageState.ChatItemListener.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("msgState")));
                int colourIndex = cursor.getInt(cursor.getColumnIndexOrThrow("colourIndex"));
                String sent = cursor.getString(cursor.getColumnIndexOrThrow("sent"));
                // Only the value 1 counts as true here, unlike the >= 1 tests used for
                // notification and hidden flags, so a stored 2 gives false.
                boolean reactable = cursor.getInt(cursor.getColumnIndexOrThrow("reactable")) == 1;
                String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
                String reactions = cursor.getString(cursor.getColumnIndexOrThrow("reactions"));
                String sendTag = cursor.getString(cursor.getColumnIndexOrThrow("sendTag"));
                boolean authoredByMe = cursor.getInt(cursor.getColumnIndexOrThrow("authoredByMe")) == 1;
                // The room path is wrapped in RoomPath and stored as its toString.
                RoomPath roomPath = new RoomPath(cursor.getString(cursor.getColumnIndexOrThrow("roomPath")));
                // A null starLevel leaves the column out of the insert, so the table default
                // applies. Otherwise the int goes through StarLevel.of, and
                // the stored value is whatever getValue() returns.
                StarLevel starLevel = cursor.isNull(cursor.getColumnIndexOrThrow("starLevel")) ? null : StarLevel.of(cursor.getInt(cursor.getColumnIndexOrThrow("starLevel")));
                String vip = cursor.getString(cursor.getColumnIndexOrThrow("vip"));
                // A non-blank vip that names no VipStatus constant makes valueOf throw. A value
                // that ViewUtils.hasText rejects becomes IS_NOT_VIP.
                VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;

                ContentValues values = new ContentValues();
                // _id is copied explicitly, so a room message keeps its legacy row id. If the
                // target already holds that id, insert returns -1 and only that message is
                // skipped.
                values.put("_id", id);
                values.put("localUserId", localUserId.toString());
                values.put("roomPath", roomPath.toString());
                values.put("messageText", messageText);
                values.put("msgState", msgState.toString());
                values.put("timestamp", timestamp);
                values.put("senderNickname", senderNickname);
                values.put("controlNickname", controlNickname);
                values.put("senderProfileImageId", senderProfileImageId);
                values.put("colourIndex", colourIndex);
                values.put("sent", sent);
                // Booleans put into ContentValues are bound as 1 or 0, which matches the == 1 test
                // used when the columns are read.
                values.put("reactable", reactable);
                values.put("messageId", messageId);
                values.put("sendTag", sendTag);
                values.put("authoredByMe", authoredByMe);
                values.put("reactions", reactions);
                if (starLevel != null) {
                    values.put("starLevel", starLevel.getValue());
                }
                values.put("vip", vipStatus.name());
                // These optional columns are added only when the legacy cursor has them and the
                // value is non-null. Otherwise the key is left out and the target's default
                // applies.
                copyIntColumn(cursor, values, "gifSourceType");
                copyStringColumn(cursor, values, "gifSourceId");
                copyStringColumn(cursor, values, "replyToServerMessageId");
                copyStringColumn(cursor, values, "replyToNickname");
                copyStringColumn(cursor, values, "replyToContentType");
                copyStringColumn(cursor, values, "replyToPreview");
                // A rejected row makes insert return -1 rather than throw, so the loop goes on to
                // the next message.
                db.insert("RoomMessage", null, values);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the same required columns as copyRoomMessages but never reads vip, and adds none of
     * the GIF or reply columns. Every row is stored with IS_NOT_VIP. The same parse failures as in
     * copyRoomMessages roll back the whole step.
     */
    private static void copyRoomMessagesWithoutVip(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryRoomMessages()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Jid localUserId = Jid.parse(cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String senderNickname = cursor.getString(cursor.getColumnIndexOrThrow("senderNickname"));
                String controlNickname = cursor.getString(cursor.getColumnIndexOrThrow("controlNickname"));
                String senderProfileImageId = cursor.getString(cursor.getColumnIndexOrThrow("senderProfileImageId"));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                MessageState.ChatItemListener msgState = MessageState.ChatItemListener.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("msgState")));
                int colourIndex = cursor.getInt(cursor.getColumnIndexOrThrow("colourIndex"));
                String sent = cursor.getString(cursor.getColumnIndexOrThrow("sent"));
                boolean reactable = cursor.getInt(cursor.getColumnIndexOrThrow("reactable")) == 1;
                String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
                String reactions = cursor.getString(cursor.getColumnIndexOrThrow("reactions"));
                String sendTag = cursor.getString(cursor.getColumnIndexOrThrow("sendTag"));
                boolean authoredByMe = cursor.getInt(cursor.getColumnIndexOrThrow("authoredByMe")) == 1;
                RoomPath roomPath = new RoomPath(cursor.getString(cursor.getColumnIndexOrThrow("roomPath")));
                // The star level rule is the same as in copyRoomMessages: a NULL leaves the column
                // out so the table default applies.
                StarLevel starLevel = cursor.isNull(cursor.getColumnIndexOrThrow("starLevel")) ? null : StarLevel.of(cursor.getInt(cursor.getColumnIndexOrThrow("starLevel")));

                ContentValues values = new ContentValues();
                values.put("_id", id);
                values.put("localUserId", localUserId.toString());
                values.put("roomPath", roomPath.toString());
                values.put("messageText", messageText);
                values.put("msgState", msgState.toString());
                values.put("timestamp", timestamp);
                values.put("senderNickname", senderNickname);
                values.put("controlNickname", controlNickname);
                values.put("senderProfileImageId", senderProfileImageId);
                values.put("colourIndex", colourIndex);
                values.put("sent", sent);
                values.put("reactable", reactable);
                values.put("messageId", messageId);
                values.put("sendTag", sendTag);
                values.put("authoredByMe", authoredByMe);
                values.put("reactions", reactions);
                if (starLevel != null) {
                    values.put("starLevel", starLevel.getValue());
                }
                // Every copied room message gets the same VIP value here, whatever the sender's
                // status was.
                values.put("vip", VipStatus.IS_NOT_VIP.name());
                db.insert("RoomMessage", null, values);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies room reactions into RoomReactions. The local user is stored as the toString of
     * Jid.parse and the room path as the toString of RoomPath. No _id is copied, so each reaction
     * gets a new row id, while messageId is copied unchanged.
     */
    private static void copyRoomReactions(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryRoomReactions()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Jid localUserId = Jid.parse(cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
                String senderNickname = cursor.getString(cursor.getColumnIndexOrThrow("senderNickname"));
                String senderProfileImageId = cursor.getString(cursor.getColumnIndexOrThrow("senderProfileImageId"));
                // reaction is read and stored as an int. authoredByMe below counts as true only
                // for exactly 1.
                int reaction = cursor.getInt(cursor.getColumnIndexOrThrow("reaction"));
                boolean authoredByMe = cursor.getInt(cursor.getColumnIndexOrThrow("authoredByMe")) == 1;
                RoomPath roomPath = new RoomPath(cursor.getString(cursor.getColumnIndexOrThrow("roomPath")));
                String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
                String controlNickname = cursor.getString(cursor.getColumnIndexOrThrow("controlNickname"));
                ContentValues values = new ContentValues();
                values.put("localUserId", localUserId.toString());
                values.put("roomPath", roomPath.toString());
                values.put("senderNickname", senderNickname);
                values.put("controlNickname", controlNickname);
                values.put("senderProfileImageId", senderProfileImageId);
                values.put("messageId", messageId);
                values.put("authoredByMe", authoredByMe);
                values.put("reaction", reaction);
                db.insert("RoomReactions", null, values);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies shares in their own transaction, keeping fileId, hash, length and filename. The
     * handle is looked up for each row through ChatDatabase.getBackgroundFileHandle. Messages are
     * copied separately by copyMessagesFromCursor, so a failure here does not undo messages
     * already committed.
     */
    private static void copyShares(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        Cursor cursor = null;
        try {
            db.beginTransaction();
            cursor = legacy.queryShares();
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow("fileId"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
                String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                String length = cursor.getString(cursor.getColumnIndexOrThrow("length"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = cursor.getString(cursor.getColumnIndexOrThrow("shareState"));
                // The handle starts as null, and that is what insertShare receives if the lookup
                // below throws.
                FileHandle fileHandle = null;
                try {
                    // Any exception from getBackgroundFileHandle is caught, not only a missing column.
                    // The share is still inserted, with a null handle.
                    fileHandle = ChatDatabase.getBackgroundFileHandle(cursor, "filePath", "fileHandle");
                } catch (Exception e) {
                    // The share is kept without a file handle
                }
                // A null fileHandle makes insertShare write NULL into the fileHandle column, next
                // to whatever filePath was read.
                insertShare(db, localUserId, fileId, shareId, hash, shareType, detail, length, filePath, filename, fileHandle,
                        thumbFilename, shareState);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Copies user profiles with every field the newer layout has: rewards, chat background with
     * its FileHandle, the verified flag and VIP status. All columns except verified and vip must
     * exist, because they are read with getColumnIndexOrThrow.
     */
    private static void copyUserProfiles(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryUserProfiles()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                // The chat background string is stored as given and, when non-null, wrapped in a
                // FileHandle whose toJson form insertUserProfile writes to
                // chatBackgroundFileHandle.
                String chatBackground = cursor.getString(cursor.getColumnIndexOrThrow("chatBackground"));
                String rewardBalance = cursor.getString(cursor.getColumnIndexOrThrow("rewardBalance"));
                String rewardDisplayBalance = cursor.getString(cursor.getColumnIndexOrThrow("rewardDisplayBalance"));
                // verified and vip are read through ChatDatabase helpers with the fallbacks false
                // and "". The hasText test below then picks the VIP value.
                boolean verified = ChatDatabase.getBooleanColumn(cursor, "verified", false);
                String vip = ChatDatabase.getStringColumn(cursor, "vip", "");
                // A vip that names no VipStatus constant throws from valueOf and rolls back every
                // profile of this step.
                VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
                // rewardDisplayBalance is passed before rewardBalance, which matches
                // insertUserProfile's parameter order rather than the order the two values were
                // read in.
                insertUserProfile(db, jid, imageId, displayName, statusMessage, gender, age, mobileNumber, location,
                        starLevel, creditsRemaining, rewardDisplayBalance, rewardBalance,
                        pointsRequiredForNextLevel, pointsAtThisStarLevel, relationshipStatus, lookingForStatus,
                        chatBackground, chatBackground != null ? new FileHandle(chatBackground) : null, verified, vipStatus);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies profiles with the chat background and its FileHandle but without rewards,
     * verification or VIP. insertUserProfileWithoutVip receives NULL rewards and false for
     * verified, and stores IS_NOT_VIP.
     */
    private static void copyUserProfilesBasic(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryUserProfiles()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                // chatBackground must exist as a column here, unlike in the inline profile blocks,
                // which never read it.
                String chatBackground = cursor.getString(cursor.getColumnIndexOrThrow("chatBackground"));
                insertUserProfileWithoutVip(db, jid, imageId, displayName, statusMessage, gender, age, mobileNumber, location,
                        starLevel, creditsRemaining, null, null, pointsRequiredForNextLevel, pointsAtThisStarLevel,
                        relationshipStatus, lookingForStatus, chatBackground,
                        chatBackground != null ? new FileHandle(chatBackground) : null, false);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps the rewards and the verified flag but not VIP status, which
     * insertUserProfileWithoutVip always stores as IS_NOT_VIP. verified goes through the helper
     * with fallback false, and every other column must exist.
     */
    private static void copyUserProfilesVerified(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryUserProfiles()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                String chatBackground = cursor.getString(cursor.getColumnIndexOrThrow("chatBackground"));
                String rewardBalance = cursor.getString(cursor.getColumnIndexOrThrow("rewardBalance"));
                String rewardDisplayBalance = cursor.getString(cursor.getColumnIndexOrThrow("rewardDisplayBalance"));
                // As in copyUserProfiles, the display balance is passed before the raw balance to
                // match the insert helper's parameter order.
                boolean verified = ChatDatabase.getBooleanColumn(cursor, "verified", false);
                insertUserProfileWithoutVip(db, jid, imageId, displayName, statusMessage, gender, age, mobileNumber, location,
                        starLevel, creditsRemaining, rewardDisplayBalance, rewardBalance,
                        pointsRequiredForNextLevel, pointsAtThisStarLevel, relationshipStatus, lookingForStatus,
                        chatBackground, chatBackground != null ? new FileHandle(chatBackground) : null, verified);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies user announcement events into UsersAnnouncementEvents in one transaction. Any parse
     * or missing-column failure rolls back all events of this step.
     */
    private static void copyUsersAnnouncementEvents(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryUsersAnnouncementEvents()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // localUserId passes through Jid.parse and is stored as its toString. roomPath, in
                // contrast, is stored as the raw column text without going through RoomPath.
                Jid localUserId = Jid.parse(cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String roomPath = cursor.getString(cursor.getColumnIndexOrThrow("roomPath"));
                long eventBatchEpochTime = cursor.getLong(cursor.getColumnIndexOrThrow("eventBatchEpochTime"));
                String announcedUsers = cursor.getString(cursor.getColumnIndexOrThrow("announcedUsers"));
                // showIndexes counts as true only for exactly 1 and is stored back as 1 or 0.
                boolean showIndexes = cursor.getInt(cursor.getColumnIndexOrThrow("showIndexes")) == 1;
                ContentValues values = new ContentValues();
                values.put("localUserId", localUserId.toString());
                values.put("messageText", messageText);
                values.put("roomPath", roomPath);
                values.put("eventBatchEpochTime", eventBatchEpochTime);
                values.put("announcedUsers", announcedUsers);
                values.put("showIndexes", showIndexes);
                db.insert("UsersAnnouncementEvents", null, values);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps as migrateLegacyDatabaseWithContacts, but the inline active chats block
     * runs last instead of first. Messages, profiles and emoticon data are therefore committed
     * before the active chats are read. It ends with the roster preference write.
     */
    public static void migrateMessagesThenActiveChats(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        // This is an inline copy with the roomId filter and a false notification flag, as in the
        // earlier recipes.
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Uses copyActiveChats in place of the inline block, so each legacy notification flag is kept
     * and no roomId is read. The remaining steps and their order match
     * migrateLegacyDatabaseWithContacts, including the roster preference write.
     */
    public static void migrateWithActiveChatNotifications(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyActiveChats(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Copies Contact rows first through copyContactsWithoutVip, then the steps of
     * migrateLegacyDatabaseWithContacts. Active chats come last with the inline roomId filter.
     * This recipe writes no roster preference.
     */
    public static void migrateContactsThenActiveChats(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        // The active chats read here are not checked against the contacts copied above. Only the
        // roomId and blank checks decide which rows are inserted.
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
    }

    /**
     * Copies contacts without VIP first, then messages and shares, message id ranges, basic
     * profiles, contact groups, contact profiles without VIP and emoticon data. It ends with
     * copyActiveChats, which keeps the legacy notification flag. No roster preference is written.
     */
    public static void migrateContactsAndActiveChats(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Runs the same steps in the same order as migrateContactsAndActiveChats.
     */
    public static void migrateContactsAndActiveChats2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Runs the same steps in the same order as migrateContactsAndActiveChats.
     */
    public static void migrateContactsAndActiveChats3(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Runs the same steps in the same order as migrateContactsAndActiveChats.
     */
    public static void migrateContactsAndActiveChats4(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Runs the same steps in the same order as migrateContactsAndActiveChats.
     */
    public static void migrateContactsAndActiveChats5(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Copies one optional int column. getColumnIndex returns -1 when the cursor has no such
     * column, and a NULL value is skipped as well. In both cases the key stays out of the values,
     * so the insert leaves that column to the target table's default. For example, a legacy room
     * message without gifSourceType gets the default.
     */
    private static void copyIntColumn(Cursor c, ContentValues v, String col) {
        int i = c.getColumnIndex(col);
        if (i >= 0 && !c.isNull(i)) v.put(col, c.getInt(i));
    }

    /**
     * Runs the same steps in the same order as migrateContactsAndActiveChats.
     */
    public static void migrateContactsAndActiveChats6(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Works like copyIntColumn but reads with getLong, so a value such as 3000000000, which is
     * beyond the int range, is kept whole.
     */
    private static void copyLongColumn(Cursor c, ContentValues v, String col) {
        int i = c.getColumnIndex(col);
        if (i >= 0 && !c.isNull(i)) v.put(col, c.getLong(i));
    }

    /**
     * Runs the steps of migrateContactsAndActiveChats, except that basic user profiles are copied
     * first, before the contacts.
     */
    public static void migrateUserProfilesFirst(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesUnfiltered(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * String counterpart of copyIntColumn: when the source column is absent or NULL, the key is
     * left out.
     */
    private static void copyStringColumn(Cursor c, ContentValues v, String col) {
        int i = c.getColumnIndex(col);
        if (i >= 0 && !c.isNull(i)) v.put(col, c.getString(i));
    }

    /**
     * Migrates from a single chats table and splits each row into a Message row and, for the two
     * share types, a Share row. The timestamp is parsed from the date column by TimeFormatter, and
     * lastUpdatedTimestamp is the current time. The message state is derived from the message
     * type, while the row's state column becomes the share state. Everything runs in one
     * transaction, and no other table is copied.
     */
    public static void migrateChatsTable(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryChats()) {
            newMessageDb.beginTransaction();
            while (cursor.moveToNext()) {
                // The column names in this table use underscores, such as user_id, chat_id and
                // share_id. Each one must exist, because getColumnIndexOrThrow is used.
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
                String senderId = cursor.getString(cursor.getColumnIndexOrThrow("sender_id"));
                String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("message"));
                String msgType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("share_id"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("share_type"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumb_filename"));
                String state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
                String updateType = cursor.getString(cursor.getColumnIndexOrThrow("update_type"));

                // Room types are skipped before the enum conversion below, so they never reach
                // valueOf.
                if ("ROOM_CHAT".equals(msgType) || "ROOM_SERVER_CHAT".equals(msgType) || "ROOM_CHAT_SENT".equals(msgType) || "ROOM_CHAT_RECEIVED".equals(msgType)) {
                    continue;
                }

                // With an update type the detail belongs to the update, otherwise to the share
                String updateDetail = detail;
                String shareDetail;
                // The detail goes to the update only when both values have length. Detail "x" with
                // updateType "y" gives updateDetail "x" and shareDetail null. Detail "x" with no
                // update type gives shareDetail "x" and updateDetail null. A detail without length
                // leaves both null, because updateDetail is cleared in the else branch.
                if (ViewUtils.hasLength(detail) && ViewUtils.hasLength(updateType)) {
                    shareDetail = null;
                } else {
                    shareDetail = detail;
                    updateDetail = null;
                }

                // valueOf throws for a type name that is not in ChatModel.MessageType, and for a
                // null type. That exception leaves the loop, so endTransaction runs without
                // setTransactionSuccessful and every row of this migration is rolled back.
                ChatModel.MessageType msgTypeEnum = ChatModel.MessageType.valueOf(msgType);
                String readState;
                // Received chats, received shares and updates are marked READ, and sent chats and
                // shares DELIVERED. Any other type leaves readState null, but the switch below
                // skips such rows before readState is used.
                if (msgTypeEnum == ChatModel.MessageType.SHARE_RECEIVED || msgTypeEnum == ChatModel.MessageType.CHAT_RECEIVED
                        || msgTypeEnum == ChatModel.MessageType.UPDATE) {
                    readState = MessageState.ReadState.READ.toString();
                } else if (msgTypeEnum == ChatModel.MessageType.SHARE_SENT || msgTypeEnum == ChatModel.MessageType.CHAT_SENT) {
                    readState = MessageState.ReadState.DELIVERED.toString();
                } else {
                    readState = null;
                }

                // SHARE_RECEIVED and SHARE_SENT rows also produce a Share row. CHAT_SENT, UPDATE
                // and CHAT_RECEIVED produce only a message. The continue in the default branch
                // moves on to the next cursor row, so every other type is dropped entirely.
                switch (msgTypeEnum) {
                    case SHARE_RECEIVED:
                    case SHARE_SENT:
                        // The share is inserted before the validity check below. A share row is
                        // therefore kept even when its message is dropped for a missing local
                        // user, chat or sender.
                        insertShare(newMessageDb, localUserId, null, shareId, null, shareType, shareDetail, null, filePath,
                                null, filePath != null ? new FileHandle(filePath) : null, thumbFilename, state);
                        break;
                    case CHAT_SENT:
                    case UPDATE:
                    case CHAT_RECEIVED:
                        break;
                    default:
                        continue;
                }
                // A message row needs a non-empty local user, chat, sender and type, as judged by
                // ViewUtils.hasLength. Rows failing any of these are dropped silently and do not
                // roll back the table.
                if (ViewUtils.hasLength(localUserId) && ViewUtils.hasLength(chatId) && ViewUtils.hasLength(senderId) && ViewUtils.hasLength(msgType)) {
                    MessageState.ChatItemListener legacyState = null;
                    // readState is READ or DELIVERED by this point. For example, a CHAT_SENT row
                    // maps DELIVERED to LEGACY_SENT, and a CHAT_RECEIVED row maps READ to
                    // LEGACY_READ.
                    switch (MessageState.ReadState.valueOf(readState)) {
                        case DELIVERED:
                        case FAILED:
                        case SENDING:
                        case SENT:
                            legacyState = MessageState.ChatItemListener.LEGACY_SENT;
                            break;
                        case UNREAD:
                            legacyState = MessageState.ChatItemListener.LEGACY_UNREAD;
                            break;
                        case READ:
                            legacyState = MessageState.ChatItemListener.LEGACY_READ;
                            break;
                        default:
                            break;
                    }
                    String readStateStr = legacyState.toString();
                    // The clock is read once per row, so rows of one run get migration times close
                    // together rather than legacy update times.
                    long lastUpdated = System.currentTimeMillis();
                    // TimeFormatter.parseUtcMillis turns the date string into the stored
                    // timestamp, and messageId is stored as "0" for every row.
                    insertMessage(newMessageDb, localUserId, chatId, senderId, TimeFormatter.parseUtcMillis(dateStr), lastUpdated,
                            messageText, msgType, shareId, updateType, updateDetail, readStateStr, "0");
                }
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
    }

    /**
     * Writes one Contact row with VIP status stored by constant name. vipStatus must not be null,
     * because name() is called on it, and the callers shown pass IS_NOT_VIP when the source has no
     * text. isHidden is bound as 1 or 0.
     */
    private static void insertContact(SQLiteDatabase db, String localUserId, String jid, String displayName, String imageId,
                                      String statusMessage, String groupName, String contactType, int rosterReceived,
                                      int starLevel, boolean isHidden, VipStatus vipStatus) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("jid", jid);
        values.put("displayName", displayName);
        values.put("imageId", imageId);
        values.put("statusMessage", statusMessage);
        values.put("groupName", groupName);
        values.put("contactType", contactType);
        values.put("rosterReceived", rosterReceived);
        values.put("starLevel", starLevel);
        values.put("isHidden", isHidden);
        values.put("vip", vipStatus.name());
        db.insert("Contact", null, values);
    }

    /**
     * Copies basic profiles, then contacts without VIP, then messages and shares with stored file
     * handles through copyMessagesAndSharesWithFileHandles. The remaining shared steps follow,
     * ending with copyActiveChats. No roster preference is written.
     */
    public static void migrateWithShareFileHandles(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFileHandles(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Writes one ContactGroup row. isCollapsed is passed as the legacy string, unchanged.
     */
    private static void insertContactGroup(SQLiteDatabase db, String localUserId, String groupName, String isCollapsed) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("groupName", groupName);
        values.put("isCollapsed", isCollapsed);
        db.insert("ContactGroup", null, values);
    }

    /**
     * Runs the same steps in the same order as migrateWithShareFileHandles.
     */
    public static void migrateWithShareFileHandles2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesBasic(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFileHandles(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Writes the same columns as insertContact, with vip always IS_NOT_VIP.
     */
    private static void insertContactWithoutVip(SQLiteDatabase db, String localUserId, String jid, String displayName, String imageId,
                                                 String statusMessage, String groupName, String contactType, int rosterReceived,
                                                 int starLevel, boolean isHidden) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("jid", jid);
        values.put("displayName", displayName);
        values.put("imageId", imageId);
        values.put("statusMessage", statusMessage);
        values.put("groupName", groupName);
        values.put("contactType", contactType);
        values.put("rosterReceived", rosterReceived);
        values.put("starLevel", starLevel);
        values.put("isHidden", isHidden);
        values.put("vip", VipStatus.IS_NOT_VIP.name());
        db.insert("Contact", null, values);
    }

    /**
     * Runs the steps of migrateWithShareFileHandles, except that profiles keep their rewards and
     * verified flag through copyUserProfilesVerified.
     */
    public static void migrateWithVerifiedProfiles(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesVerified(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFileHandles(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
    }

    /**
     * Writes one ContactProfile row. starLevel is the string read from the legacy row, verified is
     * bound as 1 or 0, and vipStatus must not be null.
     */
    private static void insertContactProfile(SQLiteDatabase db, String localUserId, String jid, String gender, String age,
                                             String location, String roomNick, String relationshipStatus, String lookingForStatus,
                                             String starLevel, boolean verified, VipStatus vipStatus) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("jid", jid);
        values.put("gender", gender);
        values.put("age", age);
        values.put("location", location);
        values.put("roomNick", roomNick);
        values.put("relationshipStatus", relationshipStatus);
        values.put("lookingForStatus", lookingForStatus);
        values.put("starLevel", starLevel);
        values.put("verified", verified);
        values.put("vip", vipStatus.name());
        db.insert("ContactProfile", null, values);
    }

    /**
     * Copies verified profiles, contacts without VIP, messages and shares with stored file
     * handles, and then room messages and reactions. An exception from a step is printed and
     * rethrown, so the caller does not take a partial copy for a finished one.
     */
    public static void migrateWithRoomMessages(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try {
            // These first nine steps are the same as in migrateWithVerifiedProfiles. The last two
            // add room messages, all stored with IS_NOT_VIP, and room reactions.
            copyUserProfilesVerified(newMessageDb, legacy);
            copyContactsWithoutVip(newMessageDb, legacy);
            copyMessagesAndSharesWithFileHandles(newMessageDb, legacy);
            copyMessageIdRanges(newMessageDb, legacy);
            copyContactGroups(newMessageDb, legacy);
            copyContactProfilesWithoutVip(newMessageDb, legacy);
            copyEmoticonOwnership(newMessageDb, legacy);
            copyEmoticons(newMessageDb, legacy);
            copyActiveChats(newMessageDb, legacy);
            // Room messages keep their legacy _id, so they come after the private message step and
            // use a separate transaction on the RoomMessage table.
            copyRoomMessagesWithoutVip(newMessageDb, legacy);
            copyRoomReactions(newMessageDb, legacy);
        } catch (Exception e) {
            // Any exception from a step is printed and rethrown, so the caller sees the failure.
            // Tables copied by steps that finished before the failure stay committed.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Works like insertContactProfile but writes no verified column, which leaves it to the table
     * default, and stores IS_NOT_VIP.
     */
    private static void insertContactProfileWithoutVip(SQLiteDatabase db, String localUserId, String jid, String gender, String age,
                                                        String location, String roomNick, String relationshipStatus, String lookingForStatus,
                                                        String starLevel) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("jid", jid);
        values.put("gender", gender);
        values.put("age", age);
        values.put("location", location);
        values.put("roomNick", roomNick);
        values.put("relationshipStatus", relationshipStatus);
        values.put("lookingForStatus", lookingForStatus);
        values.put("starLevel", starLevel);
        values.put("vip", VipStatus.IS_NOT_VIP.name());
        db.insert("ContactProfile", null, values);
    }

    /**
     * Runs the steps of migrateWithRoomMessages, but shares also keep their filename through
     * copyMessagesAndSharesWithFilenames. No try surrounds the steps, so an exception reaches the
     * caller directly.
     */
    public static void migrateWithShareFilenames(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesVerified(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFilenames(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessagesWithoutVip(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
    }

    /**
     * Writes one Emoticons row. All three values are strings, and a null becomes a NULL column.
     */
    private static void insertEmoticon(SQLiteDatabase db, String emoticonPackId, String emoticonIndex, String emoticonTextEquivalent) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("emoticonPackId", emoticonPackId);
        values.put("emoticonIndex", emoticonIndex);
        values.put("emoticonTextEquivalent", emoticonTextEquivalent);
        db.insert("Emoticons", null, values);
    }

    /**
     * Adds copyUsersAnnouncementEvents after the room reactions to the steps of
     * migrateWithShareFilenames.
     */
    public static void migrateWithAnnouncementEvents(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesVerified(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFilenames(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessagesWithoutVip(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
    }

    /**
     * Writes one EmoticonOwnership row, with the pack size as the legacy string.
     */
    private static void insertEmoticonOwnership(SQLiteDatabase db, String localUserId, String emoticonPackId, String emoticonPackSize) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("emoticonPackId", emoticonPackId);
        values.put("emoticonPackSize", emoticonPackSize);
        db.insert("EmoticonOwnership", null, values);
    }

    /**
     * Runs the same steps in the same order as migrateWithAnnouncementEvents.
     */
    public static void migrateWithAnnouncementEvents2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesVerified(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFilenames(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessagesWithoutVip(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
    }

    /**
     * Writes one MessageIdRange row. The three id values stay strings, as read.
     */
    private static void insertMessageIdRange(SQLiteDatabase db, String localUserId, String messageIdLow, String messageIdHigh, String messageIdCurrent) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("messageIdLow", messageIdLow);
        values.put("messageIdHigh", messageIdHigh);
        values.put("messageIdCurrent", messageIdCurrent);
        db.insert("MessageIdRange", null, values);
    }

    /**
     * Adds copyActiveRoomChats just before copyActiveChats to the steps of
     * migrateWithAnnouncementEvents.
     */
    public static void migrateWithActiveRoomChats(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfilesVerified(newMessageDb, legacy);
        copyContactsWithoutVip(newMessageDb, legacy);
        copyMessagesAndSharesWithFilenames(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessagesWithoutVip(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
    }

    /**
     * Writes one Message row and returns the id from SQLiteDatabase.insert, which is -1 when the
     * row is rejected instead of an exception. The callers shown ignore it, so a rejected message
     * is skipped and the transaction still commits.
     */
    private static long insertMessage(SQLiteDatabase db, String localUserId, String chatId, String senderId, long timestamp, long lastUpdatedTimestamp,
                                      String messageText, String msgType, String shareId, String updateType, String updateDetail, String msgState, String messageId) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("chatId", chatId);
        values.put("senderId", senderId);
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", lastUpdatedTimestamp);
        values.put("messageText", messageText);
        values.put("msgType", msgType);
        values.put("shareId", shareId);
        values.put("updateType", updateType);
        values.put("updateDetail", updateDetail);
        values.put("msgState", msgState);
        values.put("messageId", messageId);
        return db.insert("Message", null, values);
    }

    /**
     * Runs the steps of migrateWithActiveRoomChats using the VIP-aware variants copyUserProfiles,
     * copyContacts, copyContactProfiles and copyRoomMessages. copyContacts, copyContactProfiles
     * and copyRoomMessages read vip with getColumnIndexOrThrow, so each of those steps throws when
     * the legacy table has no vip column.
     */
    public static void migrateWithVipStatus(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesAndSharesWithFilenames(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
    }

    /**
     * Builds a Message row from the cursor's current position. The twelve core columns must exist.
     * The media, reply, edit, GIF and link preview columns go through the copy helpers and are
     * written only when present and non-null.
     */
    private static long insertMessageFromCursor(SQLiteDatabase db, Cursor cursor) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", cursor.getString(cursor.getColumnIndexOrThrow("localUserId")));
        values.put("chatId", cursor.getString(cursor.getColumnIndexOrThrow("chatId")));
        values.put("senderId", cursor.getString(cursor.getColumnIndexOrThrow("senderId")));
        values.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
        values.put("lastUpdatedTimestamp", cursor.getLong(cursor.getColumnIndexOrThrow("lastUpdatedTimestamp")));
        values.put("messageText", cursor.getString(cursor.getColumnIndexOrThrow("messageText")));
        values.put("msgType", cursor.getString(cursor.getColumnIndexOrThrow("msgType")));
        values.put("shareId", cursor.getString(cursor.getColumnIndexOrThrow("shareId")));
        values.put("updateType", cursor.getString(cursor.getColumnIndexOrThrow("updateType")));
        values.put("updateDetail", cursor.getString(cursor.getColumnIndexOrThrow("updateDetail")));
        values.put("msgState", cursor.getString(cursor.getColumnIndexOrThrow("msgState")));
        values.put("messageId", cursor.getString(cursor.getColumnIndexOrThrow("messageId")));
        // Optional columns are copied only when the source has them
        int sourceIndex = cursor.getColumnIndex("source");
        // source is handled unlike the other optional columns: when the legacy table lacks it, 0
        // is written explicitly instead of leaving the column to its default.
        values.put("source", sourceIndex >= 0 ? cursor.getInt(sourceIndex) : 0);
        // hash and the keys after it are copied only when the cursor has the column and its value
        // is non-null.
        copyStringColumn(cursor, values, "hash");
        copyLongColumn(cursor, values, "fileMetadataId");
        copyLongColumn(cursor, values, "fileSizeBytes");
        copyIntColumn(cursor, values, "mediaWidth");
        copyIntColumn(cursor, values, "mediaHeight");
        copyLongColumn(cursor, values, "thumbnailFileMetadataId");
        copyStringColumn(cursor, values, "thumbnailHash");
        copyLongColumn(cursor, values, "replyToMessageId");
        copyIntColumn(cursor, values, "isEdited");
        copyLongColumn(cursor, values, "editTimestamp");
        copyIntColumn(cursor, values, "eventType");
        copyStringColumn(cursor, values, "gifSourceType");
        copyStringColumn(cursor, values, "gifSourceId");
        copyLongColumn(cursor, values, "mediaDuration");
        copyStringColumn(cursor, values, "thumbnailHash");
        copyIntColumn(cursor, values, "isForwarded");
        copyStringColumn(cursor, values, "linkPreviewUrl");
        copyStringColumn(cursor, values, "linkPreviewTitle");
        copyStringColumn(cursor, values, "linkPreviewDescription");
        copyStringColumn(cursor, values, "linkPreviewSiteName");
        copyStringColumn(cursor, values, "linkPreviewImageUrl");
        copyStringColumn(cursor, values, "localThumbnailPath");
        return db.insert("Message", null, values);
    }

    /**
     * Copies messages and shares in separate steps: messages through copyMessagesFromCursor with
     * their optional columns, and shares through copyShares. A share failure therefore does not
     * undo the messages. The other steps and their order match migrateWithVipStatus.
     */
    public static void migrateWithFullMessageColumns(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        // Messages are copied before shares here, so a message's shareId may point at a share that
        // is inserted only in the next step.
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
    }

    /**
     * Skips the insert unless both the local user and the chat id are non-blank according to
     * ViewUtils.isBlank. No ActiveChat row is written without them, whatever the caller checked.
     */
    private static void insertActiveChat(SQLiteDatabase db, String localUserId, String chatId, boolean triggerChatTabNotification) throws SQLiteException {
        if (!ViewUtils.isBlank(localUserId) && !ViewUtils.isBlank(chatId)) {
            ContentValues values = new ContentValues();
            values.put("localUserId", localUserId);
            values.put("chatId", chatId);
            values.put("triggerChatTabNotification", triggerChatTabNotification);
            db.insert("ActiveChat", null, values);
        }
    }

    /**
     * Copies messages whose time is stored as a date string, mapping each legacy msgState to a
     * LEGACY_ state. It then copies active chats with the roomId filter, shares without fileId,
     * and contact groups, each committed on its own, and ends with the roster preference write.
     * Profiles, contact profiles, message id ranges and emoticons are not copied.
     */
    public static void migrateLegacyMessagesWithDates(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryMessages()) {
            newMessageDb.beginTransaction();
            while (cursor.moveToNext()) {
                // legacyState is reset to null for each row before the state mapping below.
                MessageState.ChatItemListener legacyState = null;
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String senderId = cursor.getString(cursor.getColumnIndexOrThrow("senderId"));
                String messageText = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
                String msgType = cursor.getString(cursor.getColumnIndexOrThrow("msgType"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String updateType = cursor.getString(cursor.getColumnIndexOrThrow("updateType"));
                String updateDetail = cursor.getString(cursor.getColumnIndexOrThrow("updateDetail"));
                String msgState = cursor.getString(cursor.getColumnIndexOrThrow("msgState"));
                // A row is kept only if it is not a room type and the local user, chat, sender,
                // type and state all have length. Any other row is skipped without affecting the
                // transaction.
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType)
                        && !"ROOM_CHAT_SENT".equals(msgType) && !"ROOM_CHAT_RECEIVED".equals(msgType)
                        && ViewUtils.hasLength(localUserId) && ViewUtils.hasLength(chatId) && ViewUtils.hasLength(senderId)
                        && ViewUtils.hasLength(msgType) && ViewUtils.hasLength(msgState)) {
                    // For example, msgState "FAILED" maps to LEGACY_SENT and "UNREAD" to
                    // LEGACY_UNREAD. A state that names no ReadState constant makes valueOf throw,
                    // which rolls back every message of this block.
                    switch (MessageState.ReadState.valueOf(msgState)) {
                        case DELIVERED:
                        case FAILED:
                        case SENDING:
                        case SENT:
                            legacyState = MessageState.ChatItemListener.LEGACY_SENT;
                            break;
                        case UNREAD:
                            legacyState = MessageState.ChatItemListener.LEGACY_UNREAD;
                            break;
                        case READ:
                            legacyState = MessageState.ChatItemListener.LEGACY_READ;
                            break;
                        default:
                            break;
                    }
                    String readStateStr = legacyState.toString();
                    long lastUpdated = System.currentTimeMillis();
                    // The date column is read only for rows that pass the filter, and the legacy
                    // messageId is never read, so "0" is stored.
                    insertMessage(newMessageDb, localUserId, chatId, senderId,
                            TimeFormatter.parseUtcMillis(cursor.getString(cursor.getColumnIndexOrThrow("date"))),
                            lastUpdated, messageText, msgType, shareId, updateType, updateDetail, readStateStr, "0");
                }
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Active chats are copied with the roomId filter and a false notification flag. This block
        // commits separately from the messages above.
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Shares follow messages and active chats, each block committing on its own. They keep no
        // fileId, hash, length or filename.
        try (Cursor cursor = legacy.queryShares()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = cursor.getString(cursor.getColumnIndexOrThrow("shareState"));
                insertShare(newMessageDb, localUserId, null, shareId, null, shareType, detail, null, filePath, null,
                        filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Contact groups are the only shared step this recipe runs.
        copyContactGroups(newMessageDb, legacy);
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Writes one ActiveRoomChat row. The two booleans are bound as 1 or 0, and copyActiveRoomChats
     * checks joinOrigin for null before calling.
     */
    private static void insertActiveRoomChat(SQLiteDatabase db, String localUserId, String roomPath, String roomName, boolean isPrivateRoom, String joinOrigin, long timeLastConnected, long timeLastDisconnected, boolean triggerChatTabNotification) {
        ContentValues values = new ContentValues();
        values.put("roomPath", roomPath);
        values.put("roomName", roomName);
        values.put("timeLastConnected", timeLastConnected);
        values.put("timeLastDisconnected", timeLastDisconnected);
        values.put("localUserId", localUserId);
        values.put("isPrivateRoom", isPrivateRoom);
        values.put("joinOrigin", joinOrigin);
        values.put("triggerChatTabNotification", triggerChatTabNotification);
        db.insert("ActiveRoomChat", null, values);
    }

    /**
     * Runs the steps of migrateWithFullMessageColumns and then copyConversationMeta.
     */
    public static void migrateWithConversationMeta(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        // Conversation metadata is the last step here, so it is copied only if every table above
        // finished without an exception.
        copyConversationMeta(newMessageDb, legacy);
    }

    /**
     * Writes one Share row. When a FileHandle is given, its toJson text goes into fileHandle next
     * to the raw filePath. Null arguments become NULL columns, which is how the variants without
     * fileId, hash, length or filename store them.
     */
    private static void insertShare(SQLiteDatabase db, String localUserId, String fileId, String shareId, String hash, String shareType, String detail,
                                    String length, String filePath, String filename, FileHandle fileHandle, String thumbFilename, String shareState) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId);
        values.put("fileId", fileId);
        values.put("shareId", shareId);
        values.put("hash", hash);
        values.put("shareType", shareType);
        values.put("detail", detail);
        values.put("length", length);
        values.put("filePath", filePath);
        // toJson is called only on a non-null handle, so a share with no path gets a NULL
        // fileHandle instead of an exception.
        values.put("fileHandle", fileHandle != null ? fileHandle.toJson() : null);
        values.put("filename", filename);
        values.put("thumbFilename", thumbFilename);
        values.put("shareState", shareState);
        db.insert("Share", null, values);
    }

    /**
     * Runs the steps of migrateWithConversationMeta and then copyPrivateChatReactions. That step
     * copies nothing when the legacy reactions query returns a null cursor.
     */
    public static void migrateWithPrivateChatReactions(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMeta(newMessageDb, legacy);
        // This is the one step that can return without opening a transaction, so a recipe ending
        // here still completes when the legacy reactions query gives no cursor.
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Writes one UserProfile row with rewards, the chat background and its handle as JSON,
     * verified bound as 1 or 0, and VIP status by name. vipStatus must not be null. The return
     * value is the new row id or -1, and the callers shown ignore it.
     */
    private static long insertUserProfile(SQLiteDatabase db, String jid, String imageId, String displayName, String statusMessage,
                                          String gender, String age, String mobileNumber, String location, String starLevel, String creditsRemaining,
                                          String rewardDisplayBalance, String rewardBalance, String pointsRequiredForNextLevel, String pointsAtThisStarLevel,
                                          String relationshipStatus, String lookingForStatus, String chatBackground, FileHandle chatBackgroundFileHandle,
                                          boolean verified, VipStatus vipStatus) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("imageId", imageId);
        values.put("displayName", displayName);
        values.put("statusMessage", statusMessage);
        values.put("gender", gender);
        values.put("age", age);
        values.put("mobileNumber", mobileNumber);
        values.put("location", location);
        values.put("starLevel", starLevel);
        values.put("creditsRemaining", creditsRemaining);
        values.put("rewardBalance", rewardBalance);
        values.put("rewardDisplayBalance", rewardDisplayBalance);
        values.put("pointsRequiredForNextLevel", pointsRequiredForNextLevel);
        values.put("pointsAtThisStarLevel", pointsAtThisStarLevel);
        values.put("relationshipStatus", relationshipStatus);
        values.put("lookingForStatus", lookingForStatus);
        values.put("chatBackground", chatBackground);
        values.put("chatBackgroundFileHandle", chatBackgroundFileHandle != null ? chatBackgroundFileHandle.toJson() : null);
        values.put("verified", verified);
        values.put("vip", vipStatus.name());
        return db.insert("UserProfile", null, values);
    }

    /**
     * Runs the same steps in the same order as migrateWithPrivateChatReactions.
     */
    public static void migrateWithPrivateChatReactions2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMeta(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Writes the same columns as insertUserProfile, with vip always IS_NOT_VIP.
     */
    private static long insertUserProfileWithoutVip(SQLiteDatabase db, String jid, String imageId, String displayName, String statusMessage,
                                                     String gender, String age, String mobileNumber, String location, String starLevel, String creditsRemaining,
                                                     String rewardDisplayBalance, String rewardBalance, String pointsRequiredForNextLevel, String pointsAtThisStarLevel,
                                                     String relationshipStatus, String lookingForStatus, String chatBackground, FileHandle chatBackgroundFileHandle,
                                                     boolean verified) throws SQLiteException {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("imageId", imageId);
        values.put("displayName", displayName);
        values.put("statusMessage", statusMessage);
        values.put("gender", gender);
        values.put("age", age);
        values.put("mobileNumber", mobileNumber);
        values.put("location", location);
        values.put("starLevel", starLevel);
        values.put("creditsRemaining", creditsRemaining);
        values.put("rewardBalance", rewardBalance);
        values.put("rewardDisplayBalance", rewardDisplayBalance);
        values.put("pointsRequiredForNextLevel", pointsRequiredForNextLevel);
        values.put("pointsAtThisStarLevel", pointsAtThisStarLevel);
        values.put("relationshipStatus", relationshipStatus);
        values.put("lookingForStatus", lookingForStatus);
        values.put("chatBackground", chatBackground);
        values.put("chatBackgroundFileHandle", chatBackgroundFileHandle != null ? chatBackgroundFileHandle.toJson() : null);
        values.put("verified", verified);
        values.put("vip", VipStatus.IS_NOT_VIP.name());
        return db.insert("UserProfile", null, values);
    }

    /**
     * Runs the same steps in the same order as migrateWithPrivateChatReactions.
     */
    public static void migrateWithPrivateChatReactions3(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMeta(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Copies active chats and keeps the legacy triggerChatTabNotification flag. Unlike the inline
     * blocks, it reads no roomId, so every row with a non-blank local user and chat id is
     * inserted. The blank check here is repeated inside insertActiveChat.
     */
    private static void copyActiveChats(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryActiveChats()) {
            db.beginTransaction();
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                // Any value of 1 or more counts as true, so 2 gives true and 0 gives false. The
                // column must exist because it is read with getColumnIndexOrThrow.
                int triggerChatTabNotificationValue = cursor.getInt(cursor.getColumnIndexOrThrow("triggerChatTabNotification"));
                boolean triggerChatTabNotification = triggerChatTabNotificationValue >= 1;
                if (!ViewUtils.isBlank(localUserId) && !ViewUtils.isBlank(chatId)) {
                    insertActiveChat(db, localUserId, chatId, triggerChatTabNotification);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPrivateChatReactions.
     */
    public static void migrateWithPrivateChatReactions4(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMeta(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Copies contact groups, passing isCollapsed through as a legacy string. Every public recipe
     * except migrateChatsTable calls this step.
     */
    private static void copyContactGroups(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryContactGroups()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
                String isCollapsed = cursor.getString(cursor.getColumnIndexOrThrow("isCollapsed"));
                insertContactGroup(db, localUserId, groupName, isCollapsed);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the steps of migrateWithPrivateChatReactions, but copies conversation metadata through
     * copyConversationMetaWithPins, so the pinned flag and pin time are kept.
     */
    public static void migrateWithPinnedConversations(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        // The pinned variant replaces copyConversationMeta. Both write the same ConversationMeta
        // table, and only one of them runs in a recipe.
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * The vip column must exist, because it is read with getColumnIndexOrThrow. A value that
     * ViewUtils.hasText rejects becomes IS_NOT_VIP, and an unknown name throws, which rolls back
     * all contact profiles of this step.
     */
    private static void copyContactProfiles(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        // Verified and VIP status come from the stored columns
        try (Cursor cursor = legacy.queryContactProfiles()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String roomNick = cursor.getString(cursor.getColumnIndexOrThrow("roomNick"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                boolean verified = ChatDatabase.getBooleanColumn(cursor, "verified", false);
                String vip = cursor.getString(cursor.getColumnIndexOrThrow("vip"));
                VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
                insertContactProfile(db, localUserId, jid, gender, age, location, roomNick,
                        relationshipStatus, lookingForStatus, starLevel, verified, vipStatus);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPinnedConversations.
     */
    public static void migrateWithPinnedConversations2(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Copies contact profiles without reading verified or vip. insertContactProfileWithoutVip
     * stores IS_NOT_VIP and leaves verified to the table default.
     */
    private static void copyContactProfilesWithoutVip(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryContactProfiles()) {
            db.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String roomNick = cursor.getString(cursor.getColumnIndexOrThrow("roomNick"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                insertContactProfileWithoutVip(db, localUserId, jid, gender, age, location, roomNick,
                        relationshipStatus, lookingForStatus, starLevel);
                cursor.moveToNext();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPinnedConversations.
     */
    public static void migrateWithPinnedConversations3(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Copies contacts with VIP status. A row is skipped when its jid, local user or contact type
     * is null or blank after trimming, or when the type is GATEWAY or GATEWAY_INVITE. ROOM rows
     * pass that check but are not inserted either.
     */
    private static void copyContacts(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryContacts()) {
            db.beginTransaction();
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
                String contactType = cursor.getString(cursor.getColumnIndexOrThrow("contactType"));
                int rosterReceived = cursor.getInt(cursor.getColumnIndexOrThrow("rosterReceived"));
                int starLevel = cursor.getInt(cursor.getColumnIndexOrThrow("starLevel"));
                // isHidden counts as true for 1 or more, so 2 gives true and 0 gives false.
                boolean isHidden = cursor.getInt(cursor.getColumnIndexOrThrow("isHidden")) >= 1;
                String vip = cursor.getString(cursor.getColumnIndexOrThrow("vip"));
                VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;

                // Trimming applies only to the check: a jid " a " passes and is stored untrimmed.
                // The GATEWAY and ROOM comparisons are exact and case-sensitive, so a lower-case
                // "room" would be inserted.
                if (jid == null || !ViewUtils.hasLength(jid.trim()) ||
                    localUserId == null || !ViewUtils.hasLength(localUserId.trim()) ||
                    contactType == null || !ViewUtils.hasLength(contactType.trim()) ||
                    "GATEWAY".equals(contactType) || "GATEWAY_INVITE".equals(contactType)) {
                    continue;
                }
                // Room entries are not migrated as contacts
                if (!"ROOM".equals(contactType)) {
                    // The vip value parsed above is passed through, so a contact without VIP text
                    // is stored as IS_NOT_VIP.
                    insertContact(db, localUserId, jid, displayName, imageId, statusMessage,
                            groupName, contactType, rosterReceived, starLevel, isHidden, vipStatus);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPinnedConversations.
     */
    public static void migrateWithPinnedConversations4(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Applies the same skip rules as copyContacts but does not read vip, and every stored contact
     * gets IS_NOT_VIP.
     */
    private static void copyContactsWithoutVip(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryContacts()) {
            db.beginTransaction();
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String groupName = cursor.getString(cursor.getColumnIndexOrThrow("groupName"));
                String contactType = cursor.getString(cursor.getColumnIndexOrThrow("contactType"));
                int rosterReceived = cursor.getInt(cursor.getColumnIndexOrThrow("rosterReceived"));
                int starLevel = cursor.getInt(cursor.getColumnIndexOrThrow("starLevel"));
                boolean isHidden = cursor.getInt(cursor.getColumnIndexOrThrow("isHidden")) >= 1;
                if (jid == null || !ViewUtils.hasLength(jid.trim()) ||
                    localUserId == null || !ViewUtils.hasLength(localUserId.trim()) ||
                    contactType == null || !ViewUtils.hasLength(contactType.trim()) ||
                    "GATEWAY".equals(contactType) || "GATEWAY_INVITE".equals(contactType)) {
                    continue;
                }
                // Room entries are not migrated as contacts
                if (!"ROOM".equals(contactType)) {
                    insertContactWithoutVip(db, localUserId, jid, displayName, imageId, statusMessage,
                            groupName, contactType, rosterReceived, starLevel, isHidden);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPinnedConversations.
     */
    public static void migrateWithPinnedConversations5(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

    /**
     * Copies per-conversation metadata such as unread counts, the deletion floor and the last sync
     * time into ConversationMeta. All ten columns must exist, because each is read with
     * getColumnIndexOrThrow.
     */
    private static void copyConversationMeta(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        db.beginTransaction();
        // The transaction begins before the query. try-with-resources closes the cursor before the
        // finally ends the transaction, and a failing query still reaches that finally.
        try (Cursor cursor = legacy.queryConversationMeta()) {
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String peerUsername = cursor.getString(cursor.getColumnIndexOrThrow("peerUsername"));
                long lastActivityTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastActivityTimestamp"));
                String fromUsername = cursor.getString(cursor.getColumnIndexOrThrow("fromUsername"));
                int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msgType"));
                String preview = cursor.getString(cursor.getColumnIndexOrThrow("preview"));
                // hasUnread is copied as an int rather than turned into a boolean, so a legacy 2
                // is stored as 2.
                int hasUnread = cursor.getInt(cursor.getColumnIndexOrThrow("hasUnread"));
                int unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unreadCount"));
                long deletionFloor = cursor.getLong(cursor.getColumnIndexOrThrow("deletionFloor"));
                long lastSyncTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncTimestamp"));
                ContentValues values = new ContentValues();
                values.put("localUserId", localUserId);
                values.put("peerUsername", peerUsername);
                values.put("lastActivityTimestamp", lastActivityTimestamp);
                values.put("fromUsername", fromUsername);
                values.put("msgType", msgType);
                values.put("preview", preview);
                values.put("hasUnread", hasUnread);
                values.put("unreadCount", unreadCount);
                values.put("deletionFloor", deletionFloor);
                values.put("lastSyncTimestamp", lastSyncTimestamp);
                db.insert("ConversationMeta", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies messages with values read through ChatDatabase helpers with fallbacks, keeping the
     * stored timestamp, mapping msgState to a LEGACY_ state and setting lastUpdatedTimestamp to
     * the current time. It then copies shares, basic profiles, contact groups, contact profiles
     * without VIP and active chats, each committed separately, and ends with the roster preference
     * write.
     */
    public static void migrateLegacyMessagesWithDefaults(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        try (Cursor cursor = legacy.queryMessages()) {
            newMessageDb.beginTransaction();
            while (cursor.moveToNext()) {
                MessageState.ChatItemListener legacyState = null;
                // None of these reads uses getColumnIndexOrThrow, and the fallback for the
                // timestamp is 0L.
                String localUserId = ChatDatabase.getStringColumn(cursor, "localUserId", "");
                String chatId = ChatDatabase.getStringColumn(cursor, "chatId", "");
                String senderId = ChatDatabase.getStringColumn(cursor, "senderId", "");
                long timestamp = ChatDatabase.getLongColumn(cursor, "timestamp", 0L);
                String messageText = ChatDatabase.getStringColumn(cursor, "messageText", "");
                String msgType = ChatDatabase.getStringColumn(cursor, "msgType", "");
                String shareId = ChatDatabase.getStringColumn(cursor, "shareId", "");
                String updateType = ChatDatabase.getStringColumn(cursor, "updateType", "");
                String updateDetail = ChatDatabase.getStringColumn(cursor, "updateDetail", "");
                String msgState = ChatDatabase.getStringColumn(cursor, "msgState", "");
                // The hasLength checks decide whether a row is kept, whatever the helpers
                // returned. A row that fails them is skipped without affecting the rest.
                if (!"ROOM_CHAT".equals(msgType) && !"ROOM_SERVER_CHAT".equals(msgType) && !"ROOM_CHAT_SENT".equals(msgType)
                        && !"ROOM_CHAT_RECEIVED".equals(msgType) && ViewUtils.hasLength(localUserId) && ViewUtils.hasLength(chatId)
                        && ViewUtils.hasLength(senderId) && ViewUtils.hasLength(msgType) && ViewUtils.hasLength(msgState)) {
                    // For example, "SENDING" maps to LEGACY_SENT and "READ" to LEGACY_READ. A
                    // state that names no ReadState constant throws and rolls back every message
                    // of this block.
                    switch (MessageState.ReadState.valueOf(msgState)) {
                        case DELIVERED:
                        case FAILED:
                        case SENDING:
                        case SENT:
                            legacyState = MessageState.ChatItemListener.LEGACY_SENT;
                            break;
                        case UNREAD:
                            legacyState = MessageState.ChatItemListener.LEGACY_UNREAD;
                            break;
                        case READ:
                            legacyState = MessageState.ChatItemListener.LEGACY_READ;
                            break;
                        default:
                            break;
                    }
                    String readStateStr = legacyState.toString();
                    // The legacy messageId and lastUpdatedTimestamp are not used. "0" and the
                    // migration time are stored instead.
                    insertMessage(newMessageDb, localUserId, chatId, senderId, timestamp, System.currentTimeMillis(), messageText,
                            msgType, shareId, updateType, updateDetail, readStateStr, "0");
                }
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Shares are copied with no fileId, hash, length or filename in their own transaction,
        // after the messages commit.
        try (Cursor cursor = legacy.queryShares()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String shareId = cursor.getString(cursor.getColumnIndexOrThrow("shareId"));
                String shareType = cursor.getString(cursor.getColumnIndexOrThrow("shareType"));
                String detail = cursor.getString(cursor.getColumnIndexOrThrow("detail"));
                String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
                String thumbFilename = cursor.getString(cursor.getColumnIndexOrThrow("thumbFilename"));
                String shareState = cursor.getString(cursor.getColumnIndexOrThrow("shareState"));
                insertShare(newMessageDb, localUserId, null, shareId, null, shareType, detail, null, filePath, null,
                        filePath != null ? new FileHandle(filePath) : null, thumbFilename, shareState);
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Profiles here get the same fixed chat background argument and no handle as in
        // migrateLegacyDatabaseFull. Rewards are NULL and verified is false.
        try (Cursor cursor = legacy.queryUserProfiles()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String jid = cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                String imageId = cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                String displayName = cursor.getString(cursor.getColumnIndexOrThrow("displayName"));
                String statusMessage = cursor.getString(cursor.getColumnIndexOrThrow("statusMessage"));
                String gender = cursor.getString(cursor.getColumnIndexOrThrow("gender"));
                String age = cursor.getString(cursor.getColumnIndexOrThrow("age"));
                String mobileNumber = cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber"));
                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                String creditsRemaining = cursor.getString(cursor.getColumnIndexOrThrow("creditsRemaining"));
                String pointsRequiredForNextLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsRequiredForNextLevel"));
                String pointsAtThisStarLevel = cursor.getString(cursor.getColumnIndexOrThrow("pointsAtThisStarLevel"));
                String relationshipStatus = cursor.getString(cursor.getColumnIndexOrThrow("relationshipStatus"));
                String lookingForStatus = cursor.getString(cursor.getColumnIndexOrThrow("lookingForStatus"));
                String starLevel = cursor.getString(cursor.getColumnIndexOrThrow("starLevel"));
                insertUserProfileWithoutVip(newMessageDb, jid, imageId, displayName, statusMessage,
                        gender, age, mobileNumber, location, starLevel, creditsRemaining,
                        null, null, pointsRequiredForNextLevel, pointsAtThisStarLevel,
                        relationshipStatus, lookingForStatus, "", null, false);
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        // Contact groups and contact profiles are the only shared steps this recipe runs.
        // Emoticons and message id ranges are not copied.
        copyContactGroups(newMessageDb, legacy);
        copyContactProfilesWithoutVip(newMessageDb, legacy);
        // Active chats come last, with the roomId filter and a false notification flag.
        try (Cursor cursor = legacy.queryActiveChats()) {
            newMessageDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String chatId = cursor.getString(cursor.getColumnIndexOrThrow("chatId"));
                String roomId = cursor.getString(cursor.getColumnIndexOrThrow("roomId"));
                if (!ViewUtils.hasLength(roomId)) {
                    insertActiveChat(newMessageDb, localUserId, chatId, false);
                }
                cursor.moveToNext();
            }
            newMessageDb.setTransactionSuccessful();
        } finally {
            newMessageDb.endTransaction();
        }
        AppPrefs.setStringPref("encoded_roster_verification_token", "");
    }

    /**
     * Works like copyConversationMeta and also copies isPinned and pinTimestamp, both required
     * columns. isPinned is stored as the int read, so a legacy value such as 2 stays 2.
     */
    private static void copyConversationMetaWithPins(SQLiteDatabase db, ChatDatabaseHelper legacy) {
        db.beginTransaction();
        try (Cursor cursor = legacy.queryConversationMeta()) {
            while (cursor.moveToNext()) {
                String localUserId = cursor.getString(cursor.getColumnIndexOrThrow("localUserId"));
                String peerUsername = cursor.getString(cursor.getColumnIndexOrThrow("peerUsername"));
                long lastActivityTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastActivityTimestamp"));
                String fromUsername = cursor.getString(cursor.getColumnIndexOrThrow("fromUsername"));
                int msgType = cursor.getInt(cursor.getColumnIndexOrThrow("msgType"));
                String preview = cursor.getString(cursor.getColumnIndexOrThrow("preview"));
                int hasUnread = cursor.getInt(cursor.getColumnIndexOrThrow("hasUnread"));
                int unreadCount = cursor.getInt(cursor.getColumnIndexOrThrow("unreadCount"));
                long deletionFloor = cursor.getLong(cursor.getColumnIndexOrThrow("deletionFloor"));
                long lastSyncTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("lastSyncTimestamp"));
                // Both pin columns are read with getColumnIndexOrThrow, so a legacy table without
                // them ends this step before any row commits.
                int isPinned = cursor.getInt(cursor.getColumnIndexOrThrow("isPinned"));
                long pinTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("pinTimestamp"));
                ContentValues values = new ContentValues();
                values.put("localUserId", localUserId);
                values.put("peerUsername", peerUsername);
                values.put("lastActivityTimestamp", lastActivityTimestamp);
                values.put("fromUsername", fromUsername);
                values.put("msgType", msgType);
                values.put("preview", preview);
                values.put("hasUnread", hasUnread);
                values.put("unreadCount", unreadCount);
                values.put("deletionFloor", deletionFloor);
                values.put("lastSyncTimestamp", lastSyncTimestamp);
                values.put("isPinned", isPinned);
                values.put("pinTimestamp", pinTimestamp);
                db.insert("ConversationMeta", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Runs the same steps in the same order as migrateWithPinnedConversations.
     */
    public static void migrateWithPinnedConversations6(SQLiteDatabase newMessageDb, ChatDatabaseHelper legacy) {
        copyUserProfiles(newMessageDb, legacy);
        copyContacts(newMessageDb, legacy);
        copyMessagesFromCursor(newMessageDb, legacy);
        copyShares(newMessageDb, legacy);
        copyMessageIdRanges(newMessageDb, legacy);
        copyContactGroups(newMessageDb, legacy);
        copyContactProfiles(newMessageDb, legacy);
        copyEmoticonOwnership(newMessageDb, legacy);
        copyEmoticons(newMessageDb, legacy);
        copyActiveRoomChats(newMessageDb, legacy);
        copyActiveChats(newMessageDb, legacy);
        copyRoomMessages(newMessageDb, legacy);
        copyRoomReactions(newMessageDb, legacy);
        copyUsersAnnouncementEvents(newMessageDb, legacy);
        copyConversationMetaWithPins(newMessageDb, legacy);
        copyPrivateChatReactions(newMessageDb, legacy);
    }

}
