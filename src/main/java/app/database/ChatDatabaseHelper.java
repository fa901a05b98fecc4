/*
 * Opens the app's SQLite chat database through Android's SQLiteOpenHelper and builds the full
 * schema on first use. It also turns the helper's lifecycle callbacks into a single version
 * report. Android calls onConfigure first, then onCreate, onUpgrade or onDowngrade as the stored
 * version requires, and then onOpen. These callbacks run only when a caller asks for the database,
 * as openWritable does. The upgrade, downgrade and open callbacks all write to one SingleSubject,
 * which callers reach through getVersionStream. It reports an (old, new) pair after an upgrade,
 * the unknown version (-1, -1) when no upgrade ran, or an error on a downgrade.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db.SqlQueries;

import io.reactivex.rxjava3.subjects.SingleSubject;

import java.sql.SQLException;

import io.reactivex.rxjava3.core.Single;

public final class ChatDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Holds the one version outcome for the helper's whole lifetime. Subscribers who arrive later
     * still receive the cached success or error.
     */
    private final SingleSubject versionSubject = SingleSubject.create();
    /**
     * Read-only view handed out by getVersionStream. hide() stops callers from casting it back to
     * the subject and emitting into it.
     */
    private final Single versionStream;

    public ChatDatabaseHelper(Context context, String name, int version) {
        // A null CursorFactory makes queries return the platform's default cursors. Android
        // compares the version passed here with the stored one to choose between onCreate,
        // onUpgrade and onDowngrade.
        super(context, name, null, version);
        versionStream = versionSubject.hide();
    }

    /**
     * The first call starts the open sequence, so this is what makes the version stream emit. An
     * exception thrown by any create or upgrade step surfaces from this call.
     */
    public final SQLiteDatabase openWritable() {
        return getWritableDatabase();
    }

    /**
     * Subscribers get nothing until the database has been opened at least once, for example
     * through openWritable. After that, each new subscriber gets the same replayed outcome.
     */
    public final Single getVersionStream() {
        return versionStream;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Runs before any create or upgrade step, so the whole schema is built with write-ahead
        // logging on. This lets readers proceed while a write is in progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Android runs onCreate only for a file with no stored version and wraps it in a
        // transaction, so if any statement below fails, the whole schema rolls back and the open
        // fails. COLLATE NOCASE folds ASCII case, and this applies to the UNIQUE pairs too:
        // localUserId 'Alice' with groupName 'Friends' conflicts with 'alice' and 'FRIENDS'.
        db.execSQL("CREATE TABLE IF NOT EXISTS ContactGroup (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, groupName TEXT COLLATE NOCASE NOT NULL, isCollapsed INTEGER NOT NULL DEFAULT 0, UNIQUE (localUserId, groupName));");
        db.execSQL("CREATE INDEX index_group ON ContactGroup (localUserId, groupName);");
        // The Contact table is defined by the SqlQueries constant. The index on the next line only
        // succeeds if that definition has localUserId, jid, groupName, rosterReceived and
        // displayName.
        db.execSQL(SqlQueries.CREATE_CONTACT_TABLE);
        db.execSQL("CREATE INDEX index_contact ON Contact (localUserId, jid, groupName, rosterReceived, displayName);");
        // SQLite treats NULLs in a UNIQUE tuple as distinct, so rows whose hash or fileId is NULL
        // never collide on (localUserId, hash, fileId). shareId, by contrast, must be unique
        // across all users.
        db.execSQL("CREATE TABLE IF NOT EXISTS Share (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, fileId TEXT, shareId TEXT UNIQUE NOT NULL, hash TEXT, shareType TEXT NOT NULL, detail TEXT, length INTEGER, filePath TEXT, fileHandle TEXT, thumbFilename TEXT, filename TEXT, shareState TEXT NOT NULL,UNIQUE (localUserId, hash, fileId));");
        db.execSQL("CREATE INDEX index_share ON Share (localUserId, shareId);");
        // shareId is UNIQUE but nullable, so any number of messages may hold NULL, yet no two
        // messages can name the same share. Flag columns such as isEdited and isDeletedForMe store
        // 0 when an insert omits them.
        db.execSQL("CREATE TABLE IF NOT EXISTS Message (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, chatId TEXT COLLATE NOCASE NOT NULL, senderId TEXT COLLATE NOCASE NOT NULL, timestamp INTEGER, lastUpdatedTimestamp INTEGER, messageText TEXT, msgType TEXT NOT NULL, shareId TEXT UNIQUE, updateType TEXT, updateDetail TEXT, msgState TEXT NOT NULL, messageId INTEGER, source INTEGER DEFAULT 0, replyToMessageId INTEGER DEFAULT 0, isEdited INTEGER DEFAULT 0, editTimestamp INTEGER DEFAULT 0, eventType INTEGER DEFAULT 0, gifSourceType INTEGER DEFAULT 0, gifSourceId TEXT, fileMetadataId INTEGER DEFAULT 0, fileSizeBytes INTEGER DEFAULT 0, mediaWidth INTEGER DEFAULT 0, mediaHeight INTEGER DEFAULT 0, thumbnailFileMetadataId INTEGER DEFAULT 0, mediaDuration INTEGER DEFAULT 0, isSelfieVideo INTEGER DEFAULT 0, isDeletedForMe INTEGER DEFAULT 0, isForwarded INTEGER DEFAULT 0, hash TEXT, thumbnailHash TEXT, linkPreviewUrl TEXT, linkPreviewTitle TEXT, linkPreviewDescription TEXT, linkPreviewSiteName TEXT, linkPreviewImageUrl TEXT, localThumbnailPath TEXT);");
        // A composite index serves filters that fix its leading columns in order. Filtering on
        // localUserId and msgType can use it; a filter on chatId alone cannot.
        db.execSQL("CREATE INDEX index_message ON Message (localUserId, msgType, chatId, msgState, timestamp, shareId);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ActiveChat (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, chatId TEXT COLLATE NOCASE NOT NULL, triggerChatTabNotification INTEGER default 0, UNIQUE (localUserId, chatId));");
        db.execSQL("CREATE INDEX index_active_chat ON ActiveChat (localUserId, chatId);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ContactProfile (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, jid TEXT COLLATE NOCASE NOT NULL, gender TEXT, age INTEGER, location TEXT, roomNick TEXT, relationshipStatus INTEGER, lookingForStatus INTEGER, starLevel INTEGER, verified INTEGER NOT NULL DEFAULT 0, vip TEXT NOT NULL, UNIQUE (localUserId, jid));");
        db.execSQL("CREATE INDEX index_contact_profile ON ContactProfile (localUserId, jid);");
        // UserProfile has no localUserId column and is unique on jid alone, so there is one row
        // per jid whichever local user stored it.
        db.execSQL("CREATE TABLE IF NOT EXISTS UserProfile (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT COLLATE NOCASE NOT NULL, imageId TEXT, displayName TEXT, statusMessage TEXT, gender TEXT, age INTEGER, mobileNumber TEXT, location TEXT, starLevel INTEGER, creditsRemaining INTEGER, rewardDisplayBalance TEXT, rewardBalance TEXT, pointsRequiredForNextLevel INTEGER, pointsAtThisStarLevel INTEGER, relationshipStatus INTEGER, lookingForStatus INTEGER, chatBackground TEXT, chatBackgroundFileHandle TEXT, verified INTEGER NOT NULL DEFAULT 0, vip TEXT NOT NULL, vip_badge_state TEXT, tipAllocation DOUBLE NOT NULL DEFAULT 0.0, tipAllocationExpiration TEXT, UNIQUE (jid));");
        db.execSQL("CREATE INDEX index_user_profile ON UserProfile (jid);");
        db.execSQL("CREATE TABLE IF NOT EXISTS EmoticonOwnership (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, emoticonPackId INTEGER, emoticonPackSize INTEGER);");
        db.execSQL("CREATE INDEX index_emoticon_ownership ON EmoticonOwnership (localUserId, emoticonPackId);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Emoticons (_id INTEGER PRIMARY KEY AUTOINCREMENT, emoticonPackId INTEGER, emoticonIndex INTEGER, emoticonTextEquivalent TEXT);");
        db.execSQL("CREATE INDEX index_emoticons ON Emoticons (emoticonPackId, emoticonIndex);");
        // No UNIQUE constraint exists here, so the schema itself does not limit how many range
        // rows one localUserId may have.
        db.execSQL("CREATE TABLE IF NOT EXISTS MessageIdRange (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, messageIdLow INTEGER, messageIdHigh INTEGER, messageIdCurrent INTEGER);");
        // messageId is TEXT in this table but INTEGER in Message, so ids from the two tables
        // cannot be compared numerically without conversion.
        db.execSQL("CREATE TABLE IF NOT EXISTS RoomMessage (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT COLLATE NOCASE NOT NULL, senderNickname TEXT COLLATE NOCASE NOT NULL, controlNickname TEXT COLLATE NOCASE, senderProfileImageId TEXT NOT NULL, timestamp INTEGER, authoredByMe INTEGER, colourIndex INTEGER, sendTag TEXT, reactable INTEGER NOT NULL, messageText TEXT, messageId TEXT, reactions TEXT, sent TEXT, starLevel INTEGER, vip TEXT NOT NULL, msgState TEXT NOT NULL, gifSourceType INTEGER, gifSourceId TEXT, replyToServerMessageId TEXT, replyToNickname TEXT, replyToContentType TEXT, replyToPreview TEXT);");
        db.execSQL("CREATE INDEX index_room_message ON RoomMessage (localUserId, roomPath, msgState, timestamp);");
        db.execSQL("CREATE TABLE IF NOT EXISTS RoomReactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT COLLATE NOCASE NOT NULL, senderNickname TEXT COLLATE NOCASE NOT NULL, controlNickname TEXT COLLATE NOCASE, senderProfileImageId TEXT NOT NULL, authoredByMe INTEGER, messageId TEXT, reaction INTEGER);");
        db.execSQL("CREATE INDEX index_room_reactions ON RoomReactions (localUserId, roomPath, authoredByMe, messageId);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ActiveRoomChat (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT COLLATE NOCASE, roomName TEXT COLLATE NOCASE, joinOrigin TEXT NOT NULL, timeLastConnected INTEGER, timeLastDisconnected INTEGER, isPrivateRoom INTEGER, triggerChatTabNotification INTEGER default 0, UNIQUE (localUserId, roomPath));");
        db.execSQL("CREATE INDEX index_active_room_chat ON ActiveRoomChat (localUserId, roomPath);");
        // UNIQUE (localUserId, adSlotId) keeps exactly one counter row per ad slot for each user.
        db.execSQL("CREATE TABLE IF NOT EXISTS BannerAdCounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, adSlotId INTEGER NOT NULL, timestamp INTEGER NOT NULL, adsShownCount INTEGER NOT NULL default 0, initialProbabilityUsed INTEGER NOT NULL default 0, UNIQUE (localUserId, adSlotId));");
        db.execSQL("CREATE TABLE IF NOT EXISTS ProfileAlbums (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, jid TEXT COLLATE NOCASE NOT NULL, profileAlbumSizeCap INTEGER NOT NULL);");
        db.execSQL("CREATE INDEX index_profile_albums ON ProfileAlbums (localUserId, jid);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ProfileAlbumImages (_id INTEGER PRIMARY KEY AUTOINCREMENT, jid TEXT COLLATE NOCASE NOT NULL, profileAlbumImageIndex INTEGER NOT NULL,fileId TEXT,hash TEXT);");
        db.execSQL("CREATE INDEX index_profile_album_images ON ProfileAlbumImages (jid, profileAlbumImageIndex);");
        db.execSQL("CREATE TABLE IF NOT EXISTS ImageMetada (_id INTEGER PRIMARY KEY AUTOINCREMENT, imageId TEXT COLLATE NOCASE NOT NULL, thumbLeft INTEGER NOT NULL, thumbTop INTEGER NOT NULL, thumbRight INTEGER NOT NULL, thumbBottom INTEGER NOT NULL);");
        db.execSQL("CREATE INDEX index_image_metadata ON ImageMetada (imageId);");
        db.execSQL("CREATE TABLE IF NOT EXISTS RoomJoinPartEvents (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT COLLATE NOCASE NOT NULL, eventId INTEGER NOT NULL, eventType INTEGER NOT NULL, eventRoomsNickname TEXT NOT NULL, eventControlNickname TEXT, eventProfileImageId TEXT, eventEpochTime INTEGER NOT NULL, eventStarLevel INTEGER NOT NULL, eventShouldShow INTEGER NOT NULL, eventVip TEXT NOT NULL, eventShowProfileImage INTEGER NOT NULL DEFAULT 0, eventBatchEpochTime INTEGER NOT NULL);");
        db.execSQL("CREATE INDEX index_room_join_parts ON RoomJoinPartEvents (localUserId, roomPath, eventBatchEpochTime);");
        db.execSQL("CREATE TABLE IF NOT EXISTS UsersAnnouncementEvents (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT COLLATE NOCASE NOT NULL, messageText TEXT, announcedUsers TEXT NOT NULL, showIndexes INTEGER NOT NULL DEFAULT 0, eventBatchEpochTime INTEGER NOT NULL);");
        db.execSQL("CREATE INDEX index_room_users_announcement ON UsersAnnouncementEvents (localUserId, roomPath, eventBatchEpochTime);");
        db.execSQL("CREATE TABLE IF NOT EXISTS RoomListing (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomPath TEXT NOT NULL, virtualRoomPath TEXT, imageId TEXT, isRecommendedRoom INTEGER NOT NULL, searchTags TEXT, roomListingOrderingKey INTEGER NOT NULL, recommendedRoomListingOrderingKey INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS SessionSpecificInfo (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, roomListingChecksum TEXT, recommendedRoomListingChecksum TEXT, roomListingVirtualRoot TEXT, epochTimeLocationLastRequested INTEGER NOT NULL DEFAULT 0, userIsModerator INTEGER NOT NULL DEFAULT 0, isOwnProfilePrivate INTEGER NOT NULL DEFAULT 0, showOfflineProfile INTEGER NOT NULL DEFAULT 0, rosterVerificationToken TEXT);");
        db.execSQL("CREATE TABLE IF NOT EXISTS NetworkUsage (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER NOT NULL, bytesSent INTEGER NOT NULL, bytesReceived TEXT NOT NULL);");
        db.execSQL("CREATE TABLE IF NOT EXISTS Purchases (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, productId TEXT NOT NULL, purchaseToken TEXT NOT NULL, purchaseType TEXT NOT NULL, lastKnownPurchaseState TEXT NOT NULL, consumed INTEGER NOT NULL, acknowledged INTEGER NOT NULL, entitlementGranted INTEGER NOT NULL, quantity INTEGER NOT NULL, purchaseTime INTEGER NOT NULL);");
        // One row per conversation, matched case-insensitively on (localUserId, peerUsername).
        // draftText starts as NULL and the counters and timestamps start at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS ConversationMeta (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, peerUsername TEXT COLLATE NOCASE NOT NULL, lastActivityTimestamp INTEGER DEFAULT 0, fromUsername TEXT, msgType INTEGER DEFAULT 0, preview TEXT, hasUnread INTEGER DEFAULT 0, unreadCount INTEGER DEFAULT 0, deletionFloor INTEGER DEFAULT 0, lastSyncTimestamp INTEGER DEFAULT 0, isPinned INTEGER DEFAULT 0, pinTimestamp INTEGER DEFAULT 0, draftText TEXT DEFAULT NULL, lastReadTimestamp INTEGER DEFAULT 0, lastModifiedTimestamp INTEGER DEFAULT 0, lastMutationTimestamp INTEGER DEFAULT 0, UNIQUE (localUserId, peerUsername));");
        db.execSQL("CREATE INDEX index_conversation_meta ON ConversationMeta (localUserId, peerUsername);");
        // The four-column UNIQUE allows one emoji per reactor per message. A second reaction by
        // the same reactor on the same message conflicts instead of adding a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS PrivateChatReactions (_id INTEGER PRIMARY KEY AUTOINCREMENT, localUserId TEXT COLLATE NOCASE NOT NULL, chatId TEXT COLLATE NOCASE NOT NULL, reactedMessageId INTEGER NOT NULL, reactor INTEGER NOT NULL, emoji TEXT NOT NULL, UNIQUE (localUserId, chatId, reactedMessageId, reactor));");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_private_chat_reactions ON PrivateChatReactions (localUserId, chatId, reactedMessageId);");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Reports the downgrade as a java.sql.SQLException on the version stream instead of
        // throwing. Because nothing is thrown, opening goes on to onOpen and subscribers see the
        // error.
        synchronized (this) {
            versionSubject.onError(new SQLException("Database downgrade requested, but we don't support downgrades! oldVersion: " + oldVersion + ", newVersion: " + newVersion));
        }
    }

    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        // The lock makes the hasValue check and the emission one step relative to the other
        // callbacks. After a downgrade error hasValue is still false, but the subject has already
        // terminated, so subscribers keep seeing that error.
        synchronized (this) {
            // No upgrade was reported before opening, so report an unknown version
            if (!versionSubject.hasValue()) {
                // A fresh file goes through onCreate, which reports nothing, so a new install ends
                // up here with (-1, -1), for which isUnknown() returns true.
                versionSubject.onSuccess(DatabaseVersion.Companion.create());
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (this) {
            // For a file at version 3 opened by a helper built with version 5, this emits (3, 5).
            // onOpen then finds hasValue true and adds nothing.
            versionSubject.onSuccess(new DatabaseVersion(oldVersion, newVersion));
        }
    }
}
