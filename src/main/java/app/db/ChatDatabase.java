/*
 * Static helpers that read and write the app's SQLite tables on behalf of the signed-in user. The
 * tables cover profile and contact rows, per-session settings, private and room chat messages,
 * shares, reactions, room listings, purchases, banner ad counts, emoticons and network usage. Most
 * methods first look up the local user id from AccountManager. When none is signed in they return
 * a neutral value (false, 0, -1, null or an empty collection); otherwise they scope their SQL by
 * that id. Many writes go through upsert, which updates matching rows and inserts only when none
 * matched. Several message inserts run refreshMessageIndex or refreshRoomMessageIndex when the new
 * row id lands on a multiple of 2000. Profile and contact writes notify content observers through
 * GoContentProvider URIs.
 */
package app.db;

import app.contacts.ChatModel;
import app.contacts.ChatShareItem;
import app.contacts.ContactItem;
import app.contacts.ContactUpdates;
import app.contacts.EmptyChatState;
import app.contacts.LinkPreview;
import app.contacts.PrivateChatMessage;
import app.contacts.UpdateMessage;
import app.contacts.VoiceNoteMessage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import account.AccountManager;
import app.billing.purchase.OwnedPurchase;
import app.chat.colour.NickColour;
import app.chat.list.PrivateChatEntry;
import app.chat.room.AnnouncedUser;
import app.chat.room.AnnouncedUsers;
import app.chat.room.BrowserPath;
import app.chat.room.ChatMessage;
import app.chat.room.ControlNick;
import app.chat.room.DisplayNick;
import app.chat.room.RoomListingSet;
import app.chat.room.RoomManager;
import app.chat.room.RoomMemberEvent;
import app.chat.room.RoomPath;
import app.chat.room.RoomListing;
import app.database.ServiceLocator;
import app.image.ImageSpec;
import logging.ErrorLogger;
import app.chat.MessageState;
import app.model.vip.VipStatus;
import app.reaction.Reaction;
import app.reaction.ReactionCount;
import app.reaction.ReactionDetail;
import app.reaction.Reactions;
import app.storage.DatabaseHandle;
import utils.file.FileHandle;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.GoContentProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Static database access helpers for the private chat and room chat tables.
 */
public abstract class ChatDatabase {

    //---------------------------------------------------------------------------------------------
    // Database access
    //---------------------------------------------------------------------------------------------

    /** Returns the database handle of the application. */
    public static DatabaseHandle getDatabase() {
        // Every caller fetches the handle again through ServiceLocator.
        return ServiceLocator.INSTANCE.getDatabaseHandle(GoApp.getAppInstance());
    }

    //---------------------------------------------------------------------------------------------
    // Query and insert utilities
    //---------------------------------------------------------------------------------------------

    /** Attempts to update the table, inserting a new row when nothing was updated. Returns TRUE if successful. */
    private static boolean upsert(String table, ContentValues values, String where, String[] args) {
        // The update runs first and returns the number of rows it changed. The insert runs only
        // when that count is zero, thanks to the short-circuit ||, and insert reports failure as
        // -1. The two statements are separate and run outside any transaction of their own, so a
        // caller that needs them to commit together must open one, as savePurchases does. Callers
        // usually put the key columns into values as well, so a row created by the insert branch
        // matches the same where clause on the next call.
        return (
            getDatabase().get().update(table, values, where, args) > 0
                ||
            getDatabase().get().insert(table, null, values) != -1L
        );
    }

    // Columns

    public static int getIntColumn(@NonNull Cursor cursor, String column, int def) {
        // getColumnIndex returns -1 only when the result set has no column of that name, for
        // example when a projection left it out. So def stands in for an absent column, not for a
        // NULL value; Cursor.getInt reads a NULL as 0.
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getInt(index) : def;
    }

    /**
     * Same pattern as getIntColumn: def applies only when the column is missing from the cursor,
     * and a NULL value reads as 0.
     */
    public static long getLongColumn(@NonNull Cursor cursor, String column, long def) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getLong(index) : def;
    }

    /**
     * Same pattern for doubles: def covers only a missing column, and a NULL value reads as 0.0.
     */
    public static double getDoubleColumn(@NonNull Cursor cursor, String column, double def) {
        int index = cursor.getColumnIndex(column);
        return (index != -1) ? cursor.getDouble(index) : def;
    }

    /**
     * Booleans are stored as integers, so the truthiness rule below decides how any stored number
     * maps to true or false.
     */
    public static boolean getBooleanColumn(@NonNull Cursor cursor, String column, boolean def) {
        int index = cursor.getColumnIndex(column);
        // Any stored integer of 1 or more reads as true. Zero, negative values and NULL (read as
        // 0) read as false.
        return (index != -1) ? cursor.getInt(index) >= 1 : def;
    }

    /**
     * Unlike the numeric getters, a present column holding NULL returns null rather than def.
     */
    public static String getStringColumn(@NonNull Cursor cursor, String column, String def) {
        int index = cursor.getColumnIndex(column);
        // Callers that pass "" as def can therefore still receive null when the column exists but
        // holds NULL, which is why getBackgroundFileHandle checks for null as well as empty.
        return (index != -1) ? cursor.getString(index) : def;
    }

    // Background & media

    @Nullable
    public static FileHandle getBackgroundFileHandle(
        @NonNull Cursor cursor,
        String oldPathCol,
        String oldHandleCol
    ) {
        // Prefer the stored file handle, falling back to the legacy path column
        final String handle = getStringColumn(cursor, oldHandleCol, "");
        // A non-empty handle column wins and is parsed by FileHandle.fromJson. The null check is
        // needed because getStringColumn returns null, not the "" default, when the column exists
        // but holds NULL.
        if (handle != null && !handle.isEmpty()) return FileHandle.fromJson(handle);

        // This is the legacy fallback: a bare path is trimmed and wrapped in a new FileHandle.
        // When both columns are empty, NULL or absent, the result is null.
        final String path = getStringColumn(cursor, oldPathCol, "");
        return (path != null && !path.isEmpty()) ? new FileHandle(path.trim()) : null;
    }

    /** Returns true for every 2000th row id. */
    public static boolean isBatchBoundary(long rowId) {
        // Zero is excluded on purpose, since 0 % 2000 is also 0. Example: 2000 and 4000 give true,
        // while 0, 1999 and 4001 give false. A failed insert's -1 gives false, since -1 % 2000 is
        // -1.
        return (rowId != 0L) && ((rowId % 2000L) == 0L);
    }

    //---------------------------------------------------------------------------------------------
    // User profile
    //---------------------------------------------------------------------------------------------

    public static boolean updateUserProfile(Jid jid, ContentValues values) {
        // The row is keyed on jid alone, and the caller's values decide what is written. For the
        // insert branch to create a row that later reads can find, values must include the jid
        // column. Observers are notified only when the update or insert succeeded.
        final boolean updated = upsert("UserProfile", values, "jid =?", new String[]{jid.toString()});
        if (updated) notifyUserProfileChanged();
        return updated;
    }

    /**
     * Returns every column of the profile rows for this jid, with no user scoping. The caller owns
     * the cursor and must close it.
     */
    public static Cursor getUserProfileCursor(Jid jid) {
        final String[] args = new String[]{jid.toString()};
        final String table = "UserProfile";
        return getDatabase().get().query(table, null, "jid =?", args, null, null, null);
    }

    @Nullable
    public static FileHandle getChatBackground() {
        // Without a signed-in user there is no profile row to read, so the answer is null before
        // any query runs.
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return null;

        final String table = "UserProfile";
        final String selection = "jid = ?";
        final String[] selectionArgs = new String[]{localId.toString()};
        final String[] projection = new String[]{
            "chatBackground",
            "chatBackgroundFileHandle"
        };

        // try-with-resources closes the cursor on every path, including the return from inside the
        // block.
        try (Cursor cursor = getDatabase().get().query(
            table, projection, selection, selectionArgs, null, null, null
        )) {
            // Only the first matching row is read. Both the legacy path column and the handle
            // column are projected, so getBackgroundFileHandle can fall back from one to the
            // other.
            return cursor.moveToFirst()
                ? getBackgroundFileHandle(cursor, "chatBackground", "chatBackgroundFileHandle")
                : null;
        }
    }

    /**
     * Writes only the handle column. The legacy chatBackground path is left as it is, so
     * getChatBackground still falls back to it after a null handle is set.
     */
    public static void setChatBackground(@Nullable FileHandle handle) {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return;

        final String table = "UserProfile";
        final String selection = "jid = ?";
        final String[] selectionArgs = new String[]{localId.toString()};
        final ContentValues values = new ContentValues();

        // A null handle is stored as SQL NULL. getBackgroundFileHandle treats that as no handle
        // and tries the legacy path column instead.
        values.put("chatBackgroundFileHandle", (handle != null) ? handle.toJson() : null);
        // This is a plain update, not an upsert. If the user has no profile row, nothing is
        // written, and the changed-row count is ignored.
        getDatabase().get().update(table, values, selection, selectionArgs);
    }

    @Nullable
    public static String getUserImageId() {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return null;

        final String table = "UserProfile";
        final String[] projection = new String[]{"imageId"};
        final String selection = "jid = ?";
        final String[] selectionArgs = new String[]{localId.toString()};

        try (Cursor cursor = getDatabase().get().query(
            table, projection, selection, selectionArgs, null, null, null
        )) {
            // Passing null as the default makes a missing column and a NULL value both come back
            // as null.
            return cursor.moveToFirst()
                ? getStringColumn(cursor, "imageId", null)
                : null;
        }
    }

    /**
     * Reads the same imageId column as getUserImageId, but through getColumnIndexOrThrow instead
     * of the lenient getter.
     */
    @Nullable
    public static String getProfileImageId() {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return null;

        final String table = "UserProfile";
        final String[] projection = new String[]{"imageId"};
        final String selection = "jid = ? ";
        final String[] selectionArgs = new String[]{localId.toString()};
        try(Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                // imageId is in the projection, so getColumnIndexOrThrow finds it. The value
                // returned may still be null when the column holds NULL.
                return cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
            }
        }
        return null;
    }

    public static boolean setLookingForStatus(int status) {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return false;

        final String table = "UserProfile";
        final ContentValues values = new ContentValues();
        // The jid goes into values so that, when upsert falls through to insert, the new row
        // carries the key the where clause matches.
        values.put("jid", localId.toString());
        // A negative status leaves the column out entirely. For example, -1 writes only the jid,
        // which still creates a row for a new user and triggers a change notification.
        if (status >= 0) {
            values.put("lookingForStatus", status);
        }

        boolean updated = upsert(table,
                values, "jid =?", new String[]{localId.toString()});

        if (updated) {
            notifyUserProfileChanged();
        }
        return updated;
    }

    /**
     * Same upsert-and-notify flow as setLookingForStatus, applied to relationshipStatus.
     */
    public static boolean setRelationshipStatus(int status) {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return false;

        final String table = "UserProfile";
        final ContentValues values = new ContentValues();

        values.put("jid", localId.toString());
        // A negative status is skipped, so the row is created or updated with its jid alone.
        if (status >= 0) {
            values.put("relationshipStatus", status);
        }

        boolean updated = upsert(table, values, "jid =?", new String[]{localId.toString()});
        if (updated) {
            notifyUserProfileChanged();
        }
        return updated;
    }

    /**
     * The status text is written as given, and a null value stores SQL NULL.
     */
    public static boolean setStatusMessage(String value) {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return false;

        final String table = "UserProfile";
        final ContentValues values = new ContentValues();
        values.put("jid", localId.toString());
        // There is no emptiness check here, so an empty string is stored as an empty string.
        // setUserImageId, by contrast, turns it into NULL.
        values.put("statusMessage", value);

        boolean updated = upsert(table,
                values, "jid =?", new String[]{localId.toString()});

        if (updated) {
            notifyUserProfileChanged();
        }
        return updated;
    }

    public static boolean setUserImageId(String value) {
        final Jid localId = AccountManager.getLocalUserId();
        if (localId == null) return false;

        final String table = "UserProfile";
        final ContentValues values = new ContentValues();

        values.put("jid", localId.toString());
        // Any value that ViewUtils.hasLength rejects, including null, is stored as SQL NULL
        // instead of being written as given.
        values.put("imageId", !ViewUtils.hasLength(value) ? null : value);

        boolean updated = upsert(table,
                values, "jid =?", new String[]{localId.toString()});

        if (updated) {
            notifyUserProfileChanged();
        }
        return updated;
    }

    /**
     * The nick argument is not stored here. Only observers of the local user's profile URI are
     * told to requery.
     */
    public static void onNicknameChanged(@NonNull DisplayNick nick) {
        notifyUserProfileChanged();
    }

    /**
     * This is an update only: a contact without a ContactProfile row is not created, and the
     * method then returns 0. The where clause has no localUserId, so matching rows of any local
     * user change.
     */
    public static int setContactLookingFor(Jid contact, int status) {
        final String table = "ContactProfile";
        final ContentValues values = new ContentValues();
        int updated = 0;

        values.put("lookingForStatus", status);

        String args[] = new String[]{contact.toString()};

        // The count of changed rows is returned to the caller as is, and observers are notified
        // only when it is above zero.
        updated = getDatabase().get().update(table, values, "jid =?", args);
        if( updated > 0 ) {
            notifyContactProfileChanged(contact);
        }
        return updated;
    }

    /**
     * Same update-only flow as setContactLookingFor, applied to relationshipStatus and keyed on
     * jid alone.
     */
    public static int setContactRelationship(Jid contact, int status) {
        final String table = "ContactProfile";
        final ContentValues values = new ContentValues();
        int updated = 0;

        values.put("relationshipStatus", status);

        String args[] = new String[]{contact.toString()};

        updated = getDatabase().get().update(table, values, "jid =?", args);
        if( updated > 0 ) {
            notifyContactProfileChanged(contact);
        }
        return updated;
    }

    /**
     * Observers registered on this contact's profile URI are told to requery. Unlike the notifiers
     * at the end of the class, a SecurityException is not caught here.
     */
    private static void notifyContactProfileChanged(Jid jid) {
        Uri uri = GoContentProvider.getContactProfileUri(jid.toString());
        GoApp.getInstance().getContentResolver().notifyChange(uri, null);
    }

    public static boolean saveContactProfile(
            Jid jid,
            String gender,
            int age,
            String location,
            String roomNick,
            int relationship,
            int lookingFor,
            int starLevel,
            boolean verified,
            VipStatus vipStatus) {

        // The row belongs to the local user as well as the contact, so nothing is saved without
        // one.
        final Jid localUserId = AccountManager.getLocalUserId();

        if (localUserId == null) return false;

        final String table = "ContactProfile";
        final ContentValues values = new ContentValues();
        boolean updated = false;

        // Both localUserId and jid go into values, so the insert branch of upsert creates a row
        // that the two-column where clause below matches.
        values.put("localUserId", localUserId.toString());
        values.put("jid", jid.toString());
        values.put("gender", gender);
        values.put("age", age);
        values.put("location", location);
        values.put("roomNick", roomNick);
        values.put("relationshipStatus", relationship);
        values.put("lookingForStatus", lookingFor);
        values.put("starLevel", starLevel);
        // ContentValues keeps the boolean, and SQLite stores it as 1 or 0. getBooleanColumn reads
        // it back with its >= 1 rule.
        values.put("verified", verified);
        // VipStatus is stored by its enum name so that VipStatus.valueOf can rebuild it on read.
        values.put("vip", vipStatus.name());

        String args[] = new String[]{jid.toString(), localUserId.toString()};

        // The key is the pair (jid, localUserId), so each local user keeps a separate copy of a
        // contact's profile.
        updated = upsert(table, values, "jid =? AND localUserId =?", args);
        if( updated ) {
            notifyContactProfileChanged(jid);
        }
        return updated;
    }

    /**
     * Upserts the album size cap for this contact under the local user. It returns false when
     * there is no user or when both the update and the insert failed.
     */
    public static boolean saveProfileAlbumSizeCap(Jid jid, int cap) {
        boolean created = false;
        final Jid localUserId = AccountManager.getLocalUserId();

        if (localUserId == null) return false;

        final String Table = "ProfileAlbums";
        final ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("jid", jid.toString());
        values.put("profileAlbumSizeCap", cap);

        // The argument order matches the placeholders: localUserId first, then jid.
        String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        // Update or insert the profile album size cap
        created = upsert(Table, values, "localUserId = ? AND jid = ?", whereArgs);

        return created;
    }

    /**
     * Image rows carry no localUserId. They are shared across local users and keyed on the contact
     * and the image index.
     */
    public static boolean saveProfileAlbumImage(Jid contact, int imageIndex,
                                                String fileId, String hash) {
        final String table = "ProfileAlbumImages";
        final ContentValues values = new ContentValues();
        values.put("jid", contact.toString());
        values.put("profileAlbumImageIndex", imageIndex);
        values.put("fileId", fileId);
        values.put("hash", hash);

        String[] whereArgs = new String[]{contact.toString(), String.valueOf(imageIndex)};
        // Saving the same index again replaces fileId and hash in place, thanks to the update
        // branch of upsert.
        return upsert(table, values, "jid = ? AND profileAlbumImageIndex = ?", whereArgs);
    }

    // Get the profile album size cap
    public static int getProfileAlbumSizeCap(Jid jid) {
        final Jid localUserId = AccountManager.getLocalUserId();
        // -1 means no user or no stored cap, which keeps it distinct from a stored cap of 0.
        int sizeCap = -1;
        if (localUserId == null) return sizeCap;

        String Table = "ProfileAlbums";
        String[] Columns = new String[]{"profileAlbumSizeCap"};
        String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};
        try (Cursor cursor = getDatabase().get().query(
                Table, Columns, "localUserId = ? AND jid = ?", whereArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow is safe here because the column is the only one projected.
                sizeCap = cursor.getInt(cursor.getColumnIndexOrThrow("profileAlbumSizeCap"));
            }
        }
        return sizeCap;
    }

    public static List<Triple<Integer, String, String>> getProfileAlbumImages(Jid jid) {
        // A LinkedList is used, and its entries keep the order the rows were read in.
        List<Triple<Integer, String, String>> subscribedImages = new LinkedList<>() ;

        String Table = "ProfileAlbumImages";
        String[] Columns = new String[]{"profileAlbumImageIndex", "fileId", "hash"};
        String[] whereArgs = new String[] { jid.toString() };

        try (Cursor cursor = getDatabase().get().query(
                Table, Columns, "jid = ?", whereArgs, null, null, null)) {

            // No ORDER BY is given, so rows arrive in the order the database returns them. Callers
            // should rely on the index in each triple rather than on list position.
            while (cursor.moveToNext()) {
                int index = cursor.getInt(cursor.getColumnIndexOrThrow("profileAlbumImageIndex"));
                String fileId = cursor.getString(cursor.getColumnIndexOrThrow("fileId"));
                String hash = cursor.getString(cursor.getColumnIndexOrThrow("hash"));
                subscribedImages.add(Triple.of(index, fileId, hash));
            }
        }
        return subscribedImages;
    }

    public static boolean deleteProfileAlbumImages(Jid jid) {
        String[] args = new String[]{jid.toString()};
        // Removes every image row for the jid, whichever local user saved it. Returns true when at
        // least one row was deleted.
        int count = getDatabase().get().delete("ProfileAlbumImages", "jid = ? ", args);
        return count > 0;
    }

    /**
     * Removes only the size-cap row; image rows in ProfileAlbumImages are left for
     * deleteProfileAlbumImages.
     */
    public static boolean deleteProfileAlbum(Jid jid) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        String[] args = new String[]{localUserId.toString(), jid.toString()};
        // The argument order matches the placeholders: localUserId first, then jid. Nothing is
        // deleted for other local users.
        int count = getDatabase().get().delete("ProfileAlbums", "localUserId = ? AND jid = ?", args);
        return count > 0;
    }

    public static boolean deleteProfileAlbumImage(Jid jid, int imageIndex) {
        String[] args = new String[]{
                jid.toString(),
                String.valueOf(imageIndex)
        };

        int count = getDatabase().get().delete("ProfileAlbumImages",
                "jid = ? AND profileAlbumImageIndex = ?", args);

        return count > 0;
    }

    //---------------------------------------------------------------------------------------------
    // Session-specific information
    //---------------------------------------------------------------------------------------------

    @Nullable
    public static Cursor getSessionInfoCursor() {
        // No user means no session row to read, so null is returned instead of a cursor.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String table = "SessionSpecificInfo";
        final String selection = "localUserId = ?";
        final String[] selectionArgs = new String[]{localUserId.toString()};

        // Returns all columns of this user's session rows. The caller must close the cursor and
        // must cope with it being empty.
        return getDatabase().get().query(table, null, selection, selectionArgs, null, null, null, null);
    }

    public static void setLastReadTimestampForPeer(String peer, long timestamp) {
        // ConversationMeta rows are keyed by the local part of the peer's Jid. A peer string that
        // Jid.parse turns into null therefore writes nothing.
        final Jid peerJid = Jid.parse(peer);
        if (peerJid == null) return;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();
        values.put("lastReadTimestamp", timestamp);
        final String selection = "localUserId = ? AND peerUsername = ?";
        // This is an update only. When the peer has no ConversationMeta row, the timestamp is
        // dropped instead of a row being created.
        getDatabase().get().update(
            "ConversationMeta",
            values,
            selection,
            new String[]{localUserId.toString(), peerJid.getLocalPart()}
        );
    }

    /**
     * Matches by the Jid's local part, the same key setLastReadTimestampForPeer writes.
     */
    public static long getLastReadTimestamp(String peer) {
        final Jid peerJid = Jid.parse(peer);
        // 0 doubles as the answer for an unparsable peer, no user and no row, so callers cannot
        // tell these cases apart.
        if (peerJid == null) return 0;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String table = "ConversationMeta";
        final String[] projection = new String[]{"lastReadTimestamp"};
        final String selection = "localUserId = ? AND peerUsername = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), peerJid.getLocalPart()};
        final String sortOrder = null;
        final String limit = "1";

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, sortOrder, limit
        )) {
            // Column 0 is lastReadTimestamp, the only projected column. LIMIT 1 keeps a single row
            // even if several match.
            return (cursor.moveToFirst()) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Same lookup as getLastReadTimestamp, but for lastSyncTimestamp. Note that
     * setLastSyncTimestamp writes by the raw peer string, not by the local part.
     */
    public static long getLastSyncTimestamp(String peer) {
        final Jid peerJid = Jid.parse(peer);
        if (peerJid == null) return 0;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String table = "ConversationMeta";
        final String[] projection = new String[]{"lastSyncTimestamp"};
        final String selection = "localUserId = ? AND peerUsername = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), peerJid.getLocalPart()};
        final String sortOrder = null;
        final String limit = "1";

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, sortOrder, limit
        )) {
            // Returns 0 when no row matched. A NULL value also reads as 0 through getLong.
            return (cursor.moveToFirst()) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Same lookup again, for lastModifiedTimestamp, keyed by the Jid's local part.
     */
    public static long getLastModifiedTimestamp(String peer) {
        final Jid peerJid = Jid.parse(peer);
        if (peerJid == null) return 0;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String table = "ConversationMeta";
        final String[] projection = new String[]{"lastModifiedTimestamp"};
        final String selection = "localUserId = ? AND peerUsername = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), peerJid.getLocalPart()};
        final String sortOrder = null;
        final String limit = "1";

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, sortOrder, limit
        )) {
            // As with the other timestamp getters, 0 covers a missing row and a NULL value alike.
            return (cursor.moveToFirst()) ? cursor.getLong(0) : 0;
        }
    }

    /**
     * Upserts onto the user's single session row. Including localUserId in values lets the insert
     * branch create a row that this where clause finds later.
     */
    public static boolean setRecommendedRoomListingChecksum(String checksum) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final String[] selectionArgs = {localUserId.toString()};
        final ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("recommendedRoomListingChecksum", checksum);

        return upsert(table, values, "localUserId = ?", selectionArgs);
    }

    /**
     * Same session-row upsert, for the full room listing checksum.
     */
    public static boolean setRoomListingChecksum(String checksum) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final String[] selectionArgs = {localUserId.toString()};
        final ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("roomListingChecksum", checksum);

        return upsert(table, values, "localUserId = ?", selectionArgs);
    }

    /**
     * Flags an existing listing as recommended and sets its position in the recommended ordering.
     * No listing is created here.
     */
    public static boolean setRoomListingRecommended(
        RoomPath path,
        boolean isRecommended,
        int orderingKey) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "RoomListing";
        final String[] selectionArgs = {localUserId.toString(), path.toString()};
        final ContentValues values = new ContentValues();

        values.put("isRecommendedRoom", isRecommended);
        values.put("recommendedRoomListingOrderingKey", orderingKey);

        // Returns true only when exactly one listing row changed. A missing row gives false, and
        // so would duplicate rows for the same path.
        return 1 == getDatabase().get().update(
            table, values, "localUserId = ? AND roomPath = ?", selectionArgs
        );

    }

    /**
     * @param virtualRoot represents the room listing path. May be null.
     */
    public static boolean setRoomListingVirtualRoot(@Nullable BrowserPath virtualRoot) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final String[] selectionArgs = {localUserId.toString()};
        final ContentValues values = new ContentValues();

        // localUserId is included so that a first write creates the session row.
        values.put("localUserId", localUserId.toString());

        // A missing virtual root is stored as an empty string.
        if (virtualRoot != null) {
            values.put("roomListingVirtualRoot", virtualRoot.toString());
        } else {
            values.put("roomListingVirtualRoot", "");
        }

        // Readers must treat an empty stored value as no virtual root.
        return upsert(table, values, "localUserId = ?", selectionArgs);
    }

    /**
     * Each setter from here to setLocationRequestTime upserts one column of the user's session
     * row. Each returns false when no user is signed in or when both the update and the insert
     * failed.
     */
    public static boolean setRosterVerificationToken(String token) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final ContentValues values = new ContentValues();
        final String[] args = new String[]{localUserId.toString()};
        values.put("localUserId", localUserId.toString());
        // The token is stored as given; a null token stores SQL NULL.
        values.put("rosterVerificationToken", token);

        return upsert(table, values, "localUserId = ?", args);
    }

    public static boolean setShowOfflineProfile(boolean enabled) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final ContentValues values = new ContentValues();
        final String[] args = new String[]{localUserId.toString()};

        values.put("localUserId", localUserId.toString());
        // Stored as 1 or 0 through ContentValues' Boolean overload.
        values.put("showOfflineProfile", enabled);

        return upsert(table, values, "localUserId = ?", args);
    }

    public static boolean setOwnProfilePrivate(boolean isPrivate) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final ContentValues values = new ContentValues();
        final String[] args = new String[]{localUserId.toString()};

        values.put("localUserId", localUserId.toString());
        // Stored as 1 or 0 like the other session flags.
        values.put("isOwnProfilePrivate", isPrivate);

        return upsert(table, values, "localUserId = ?", args);
    }

    public static boolean setUserModerator(boolean userIsModerator) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final ContentValues values = new ContentValues();
        final String[] args = new String[]{localUserId.toString()};

        values.put("localUserId", localUserId.toString());
        // Stored as 1 or 0 like the other session flags.
        values.put("userIsModerator", userIsModerator);

        return upsert(table, values, "localUserId = ?", args);
    }

    public static boolean setLocationRequestTime(long epochTime) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "SessionSpecificInfo";
        final ContentValues values = new ContentValues();
        final String[] args = new String[]{localUserId.toString()};

        values.put("localUserId", localUserId.toString());
        // Stores the given epoch time unchanged; callers choose its unit.
        values.put("epochTimeLocationLastRequested", epochTime);

        return upsert(table, values, "localUserId = ?", args);
    }

    //---------------------------------------------------------------------------------------------
    // Active conversations
    //---------------------------------------------------------------------------------------------

    public static List<PrivateChatEntry> getActiveChats() {
        // The result stays an empty list when no user is signed in, so callers never receive null
        // here.
        final List<PrivateChatEntry> result = new ArrayList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "ActiveChat";
        final String selection = "localUserId = ?";
        final String[] selectionArgs = new String[]{localUserId.toString()};
        final String sortOrder = null;

        // No sort order is given, so entries come back in the order the database yields them.
        try (Cursor cursor = getDatabase().get().query(
                table, null, selection, selectionArgs, null, null, sortOrder
            )) {
            while (cursor.moveToNext()) {
                final String chatId = getStringColumn(cursor, "chatId", null);
                // A missing trigger column reads as false, and stored values of 1 or more read as
                // true.
                final boolean notify = getBooleanColumn(
                    cursor, "triggerChatTabNotification", false
                );

                // A row whose chatId is NULL makes requireNonNull throw NullPointerException,
                // which aborts the whole load. The cursor is still closed by try-with-resources.
                Objects.requireNonNull(chatId);
                // Only the chat id and the notification flag come from the database. The two
                // middle constructor arguments are passed as null.
                result.add(new PrivateChatEntry(chatId, null, null, notify));
            }
        }

        return result;
    }

    /**
     * Keyed on the user and chat id. The same values serve both update and insert.
     */
    public static boolean saveActiveChat(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        // Saving an already active chat resets its notification trigger to false.
        values.put("triggerChatTabNotification", false);

        return upsert(
            "ActiveChat",
            values,
            "localUserId = ? AND chatId = ?",
            new String[]{localUserId.toString(), chatId}
        );
    }

    public static int setChatTabNotification(String chatId, boolean trigger) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        int updated = 0;
        // A chat id that ViewUtils.hasLength rejects changes nothing, and the method returns 0.
        if (ViewUtils.hasLength(chatId)) {
            final ContentValues values = new ContentValues();
            values.put("triggerChatTabNotification", trigger);
            final String[] selectionArgs = new String[]{localUserId.toString(), chatId};
            // The return value is the number of ActiveChat rows changed, normally 0 or 1.
            updated = getDatabase().get().update(
                "ActiveChat",
                values,
                "localUserId = ? AND chatId = ?",
                selectionArgs
            );
            String.format("Removed chat notification trigger from %s", chatId);
        }

        return updated;
    }

    /**
     * Clears the trigger on every active chat of the user in one update.
     */
    public static int clearChatNotificationTriggers() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final ContentValues values = new ContentValues();
        values.put("triggerChatTabNotification", false);
        final String[] selectionArgs = new String[]{localUserId.toString()};

        final int c = getDatabase().get().update(
            "ActiveChat",
            values,
            "localUserId = ?",
            selectionArgs
        );

        String.format("Removed chat notification trigger from %d contacts", c);
        // The result is how many chats had their trigger row rewritten, whether or not it was
        // already false.
        return c;
    }

    public static int deleteActiveChat(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = new String[]{localUserId.toString(), chatId};

        // Returns the number of rows removed. Messages of the chat are not touched; deleteChatData
        // handles those.
        int count = getDatabase().get().delete(
            "ActiveChat", "localUserId = ? AND chatId = ?", args
        );
        return count;
    }

    /**
     * With no user the result is null, not an EmptyChatState, so callers must check for it.
     */
    public static EmptyChatState hasUnreadRoomMessages(RoomPath roomPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String table = "RoomMessage";
        final String[] projection = new String[]{"msgState"};
        // Counts this user's room messages that are still LEGACY_UNREAD. Messages whose sender
        // nickname equals ChatMessage.WILDCARD's string form are excluded.
        final String selection = "localUserId = ? AND roomPath = ? AND senderNickname != ? AND msgState = ?";

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                roomPath.toString(),
                ChatMessage.WILDCARD.toString(),
                MessageState.ChatItemListener.LEGACY_UNREAD.toString()
        };

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, null
        )) {
            // Only whether any row matched is used; the rows are never read. The first constructor
            // argument carries that answer, and the remaining arguments are fixed.
            return new EmptyChatState(cursor.getCount() > 0, false, false, null);
        }
    }

    /**
     * Returns all ActiveRoomChat rows of the user, or null without a user. The caller closes the
     * cursor.
     */
    public static Cursor getActiveRoomChatsCursor() {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String Table = "ActiveRoomChat";
        final String[] selectionArgs = {localUserId.toString()};

        final String selection = "localUserId = ?";
        final String sortOrder = null;

        return getDatabase().get().query(Table, null, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Each field is written only when supplied: an empty name or a negative time leaves the stored
     * value alone.
     */
    public static boolean updateActiveRoomChat(
            RoomPath roomPath, String roomName, long connected, long disconnected
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        String[] args = new String[]{localUserId.toString(), roomPath.toString()};
        final String where = "localUserId = ? AND roomPath = ?";

        ContentValues values = new ContentValues();

        if (ViewUtils.hasLength(roomName)) values.put("roomName", roomName);
        if (connected >= 0) values.put("timeLastConnected", connected);
        // Example: connected = 1500 and disconnected = -1 updates timeLastConnected only. At least
        // one of the three must pass its check, because SQLiteDatabase.update throws
        // IllegalArgumentException on empty values.
        if (disconnected >= 0) values.put("timeLastDisconnected", disconnected);

        // True only when exactly one row changed. A room without an ActiveRoomChat row is not
        // created here; saveActiveRoomChat does that.
        return (getDatabase().get().update("ActiveRoomChat", values, where, args) == 1);
    }

    /**
     * Only the ActiveRoomChat row is moved to the new path. Room messages, listings and reactions
     * stored under the old path keep it.
     */
    public static boolean renameActiveRoom(@NonNull RoomPath oldPath, @NonNull RoomPath newPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "ActiveRoomChat";
        final String[] args = new String[]{localUserId.toString(), oldPath.toString()};
        final String where = "localUserId = ? AND roomPath = ?";

        ContentValues values = new ContentValues();
        values.put("roomPath", newPath.toString());

        int updated = getDatabase().get().update(table, values, where, args);
        oldPath.toString();
        newPath.toString();
        // Succeeds only if exactly one row was renamed.
        return updated == 1;
    }

    /**
     * Creates or refreshes the room's ActiveRoomChat row for the user.
     */
    public static boolean saveActiveRoomChat(
            RoomPath roomPath,
            String roomName,
            boolean private_,
            RoomListingSet joinOrigin
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        ContentValues values = new ContentValues();
        values.put("roomPath", roomPath.toString());
        values.put("roomName", roomName);
        // timeLastConnected is set to the current wall-clock time. Rejoining an existing room also
        // overwrites its name, privacy flag and join origin.
        values.put("timeLastConnected", System.currentTimeMillis());
        values.put("localUserId", localUserId.toString());
        values.put("isPrivateRoom", private_);
        // The join origin is stored through RoomListingSet.toString().
        values.put("joinOrigin", joinOrigin.toString());

        return upsert(
            "ActiveRoomChat",
            values,
            "localUserId = ? AND roomPath = ?",
            new String[]{localUserId.toString(), roomPath.toString()}
        );
    }

    /**
     * Returns the number of rows removed. The room's messages and join/part events are left for
     * deleteRoomData.
     */
    public static int deleteActiveRoomChat(RoomPath roomPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String table = "ActiveRoomChat";
        final String[] args = new String[]{localUserId.toString(), roomPath.toString()};
        final String where = "localUserId = ? AND roomPath = ?";

        return getDatabase().get().delete(table, where, args);
    }

    //---------------------------------------------------------------------------------------------
    // Image metadata
    //---------------------------------------------------------------------------------------------

    public static ImageSpec getImageMetadata(String imageId) {
        // Image metadata is keyed on imageId alone and is not scoped by user.
        final String table = "ImageMetada";
        final String selection = "imageId = ?";
        final String[] selectionArgs = new String[]{imageId};

        try (Cursor cursor = getDatabase().get().query(
                table, null, selection, selectionArgs, null, null, null
        )) {
            if (cursor.moveToFirst()) {
                int l = cursor.getInt(cursor.getColumnIndexOrThrow("thumbLeft"));
                int t = cursor.getInt(cursor.getColumnIndexOrThrow("thumbTop"));
                int r = cursor.getInt(cursor.getColumnIndexOrThrow("thumbRight"));
                int b = cursor.getInt(cursor.getColumnIndexOrThrow("thumbBottom"));
                // Rect takes left, top, right and bottom in that order, matching the columns
                // written by saveImageMetadata.
                Rect frame = new Rect(l, t, r, b);
                return new ImageSpec(imageId, frame);
            } else {
                // No row for the id gives null, not an empty spec.
                return null;
            }
        }
    }

    public static boolean saveImageMetadata(ImageSpec imageSpec) {
        final String table = "ImageMetada";

        // The bounds are copied into four integer columns, so a Rect round-trips through
        // getImageMetadata unchanged.
        Rect frame = imageSpec.getBounds();
        ContentValues values = new ContentValues();
        values.put("imageId", imageSpec.getKey());
        values.put("thumbLeft", frame.left);
        values.put("thumbTop", frame.top);
        values.put("thumbRight", frame.right);
        values.put("thumbBottom", frame.bottom);
        // Keyed on the spec's key, so saving the same image again replaces its bounds.
        return upsert(table, values, "imageId = ?", new String[]{imageSpec.getKey()});
    }

    public static boolean deleteImageMetadata(String id) {
        // Returns true when at least one metadata row was removed.
        int c = getDatabase().get().delete("ImageMetada","imageId = ?", new String[]{id});
        return c > 0;
    }

    //---------------------------------------------------------------------------------------------
    // Share metadata
    //---------------------------------------------------------------------------------------------

    public static Cursor getShareCursor(String shareId) {
        // The table and column names are fixed strings formatted into the SQL, giving SELECT *
        // FROM Share WHERE shareId = ?. The share id is still bound as a parameter.
        final String from = "Share";
        final String where = "shareId";
        final String tmpl = "SELECT * FROM %s WHERE %s = ?";
        final String query = String.format(tmpl, from, where);
        // Not scoped by user. The caller must close the returned cursor.
        return getDatabase().get().rawQuery(query, new String[]{shareId});
    }

    public static boolean updateShareFile(String shareId, String filename, FileHandle fileHandle) {
        // A share id that ViewUtils.hasLength rejects returns false before any write.
        if (!ViewUtils.hasLength(shareId)) return false;
        Objects.toString(fileHandle);
        final String table = "Share";
        final String selection = "shareId = ?";
        final String[] selectionArgs = new String[]{shareId};
        final ContentValues values = new ContentValues();

        values.put("filename", filename);
        // toJson is called on fileHandle unconditionally, so callers must pass a non-null handle.
        values.put("fileHandle", fileHandle.toJson());
        int result = getDatabase().get().update(table, values, selection, selectionArgs);
        // True when at least one Share row changed.
        return (result > 0);
    }

    public static boolean setShareState(String shareId, ChatShareItem.ShareState state) {
        // A share id that ViewUtils.isBlank flags returns false without touching the table.
        if (ViewUtils.isBlank(shareId)) return false;
        final ContentValues values = new ContentValues();
        final String table = "Share";
        final String selection = "shareId = ?";

        // The state is stored as its string form, which the state-based queries such as
        // resetFailedShareStates and getPendingShares compare against.
        values.put("shareState", state.toString());
        String[] selectionArgs = new String[]{shareId};

        int result = getDatabase().get().update(table, values, selection, selectionArgs);
        return (result > 0);
    }

    public static boolean completeShareUpload(String shareId, String fileId, String hash) {
        boolean result = false;
        // All three ids must pass the ViewUtils.isBlank check; otherwise nothing is written and
        // the result stays false.
        if (!ViewUtils.isBlank(shareId) && !ViewUtils.isBlank(fileId) && !ViewUtils.isBlank(hash)) {
            final ContentValues values = new ContentValues();
            values.put("fileId", fileId);
            values.put("hash", hash);
            // The share is marked SENT in the same write that stores its file id and hash.
            values.put("shareState", ChatShareItem.ShareState.SENT.toString());

            String[] selectionArgs = new String[]{shareId};
            long count = getDatabase().get().update(
                "Share", values, "shareId = ?", selectionArgs
            );

            // Update the messages referencing the share with the new file hash
            ContentValues messageValues = new ContentValues();
            messageValues.put("hash", hash);
            // The count from this message update is discarded.
            getDatabase().get().update(
                    "Message", messageValues, "shareId = ?",  selectionArgs);

            // The result reflects only whether the Share row was found and updated.
            result = (count > 0);
        }
        return result;
    }

    /**
     * No id check here: an unknown share id simply updates nothing and returns false.
     */
    public static boolean setShareThumbnail(String shareId, String filename) {
        final ContentValues values = new ContentValues();
        final String table = "Share";
        final String where = "shareId = ?";

        values.put("thumbFilename", filename);
        String[] selection = new String[]{shareId};

        long result = getDatabase().get().update(table, values, where, selection);
        return (result > 0);
    }

    /**
     * Turns in-flight transfer states into failed ones across all users: DOWNLOADING becomes
     * DOWNLOAD_FAILED, and SENDING becomes SEND_FAILED.
     */
    public static void resetFailedShareStates() {
        final String table = "Share";
        final ContentValues values = new ContentValues();
        values.put("shareState", ChatShareItem.ShareState.DOWNLOAD_FAILED.toString());
        String[] selectionArgs = new String[]{
                ChatShareItem.ShareState.DOWNLOADING.toString()
        };

        getDatabase().get().update(table, values, "shareState = ?", selectionArgs);

        // values and selectionArgs are reused. put replaces the shareState entry and the single
        // argument slot is overwritten, so the second update sees only the new pair.
        values.put("shareState", ChatShareItem.ShareState.SEND_FAILED.toString());
        selectionArgs[0] = ChatShareItem.ShareState.SENDING.toString();

        getDatabase().get().update(table, values, "shareState = ?", selectionArgs);
    }

    /**
     * Any message row of this user that carries the share id and was sent by this jid counts as a
     * match.
     */
    public static boolean hasShareFromSender(Jid jid, String shareId) {
        boolean result = false;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Message";
        final String selection = "localUserId = ? AND shareId = ? AND senderId = ?";
        final String[] args = new String[]{
                localUserId.toString(), shareId, jid.toString()
        };

        Cursor cursor = getDatabase().get().query(
                table, null, selection, args, null, null, null, null);

        // getCount walks the result to count it; only whether it is above zero matters.
        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Contact info and groups
    //---------------------------------------------------------------------------------------------

    public static List<ContactItem> getContacts() {
        // Returns an empty list, never null, when no user is signed in.
        final List<ContactItem> result = new ArrayList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Contact";
        final String[] projection = new String[]{"jid", "displayName",  "imageId",
                "groupName", "contactType", "statusMessage", "starLevel", "vip" };
        // Hidden contacts are left out by matching isHidden against the bound string "0".
        final String selection = "localUserId = ? AND isHidden = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), "0"};
        // GROUP BY jid collapses several rows for the same jid into one. Results are then sorted
        // by displayName in descending order.
        final String groupBy = "jid";
        final String having = null;
        final String orderBy = "displayName DESC";

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, groupBy, having, orderBy
        )) {
            while (cursor.moveToNext()) {
                String jidString = getStringColumn(cursor, "jid", null);
                // A NULL jid aborts the load with NullPointerException.
                Objects.requireNonNull(jidString);
                Jid jid = Jid.parse(jidString);
                String name = getStringColumn(cursor, "displayName", null);
                String imageId = getStringColumn(cursor, "imageId", "");
                // imageId is in the projection, so a NULL value comes back as null and
                // requireNonNull throws. The "" default applies only if the column were absent.
                Objects.requireNonNull(imageId);
                String groupName = getStringColumn(cursor, "groupName", null);
                String contactTypeString = getStringColumn(
                    cursor, "contactType", ContactItem.ContactType.FULL.toString()
                );
                String status = getStringColumn(cursor, "statusMessage", null);
                // valueOf throws IllegalArgumentException for a stored name that is not a
                // ContactType constant. The FULL default covers only a missing column.
                ContactItem.ContactType type = ContactItem.ContactType.valueOf(contactTypeString);
                // -1 is the fallback for a missing starLevel column; a NULL value reads as 0.
                int starLevel = getIntColumn(cursor, "starLevel", -1);
                String vip = getStringColumn(cursor, "vip", "");
                // An empty or missing vip maps to IS_NOT_VIP. Any other text must be a VipStatus
                // constant name, as insertContact and the update methods write.
                VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;

                // Presence is not read from the table; every contact loaded here starts OFFLINE.
                result.add(
                        new ContactItem(
                                jid,
                                imageId,
                                name,
                                groupName,
                                status,
                                type,
                                ContactItem.Presence.OFFLINE,
                                false,
                                starLevel, vipStatus));
            }
        }

        return result;
    }

    /**
     * Inserts all contacts in a single transaction.
     */
    public static void saveContacts(List<ContactItem> contacts) {
        // All inserts share one transaction. If one throws, setTransactionSuccessful is skipped
        // and endTransaction rolls every insert back. An insert that merely returns false does not
        // stop the rest.
        getDatabase().get().beginTransaction();

        try {
            for (ContactItem contact : contacts) {
                // getNonEmptyName is what gets stored as displayName. Each insertContact also
                // ensures the group row and notifies observers inside the open transaction.
                insertContact(
                        contact.getJid(),
                        contact.getImageId(),
                        contact.getNonEmptyName(),
                        contact.getGroupName(),
                        contact.getContactType(),
                        contact.getStatusMessage(), contact.getStarLevel(), contact.getVip());
            }

            // Without this mark, endTransaction in the finally block would roll back all the
            // inserts.
            getDatabase().get().setTransactionSuccessful();
        } finally {
            getDatabase().get().endTransaction();
        }
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean updateContact(
        Jid jid,
        String imageId,
        String name,
        String groupName,
        ContactItem.ContactType type,
        String statusMessage,
        int starLevel,
        VipStatus vip
    ) {
        // This is a partial update, and the method returns false without touching the table when
        // no user is signed in.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        ContentValues values = new ContentValues();

        if (ViewUtils.hasLength(imageId)) values.put("imageId", imageId);
        if (ViewUtils.hasLength(name)) values.put("displayName", name);
        if (ViewUtils.hasLength(groupName)) values.put("groupName", groupName);
        if (type != null) values.put("contactType", type.toString());
        if (ViewUtils.hasLength(statusMessage)) values.put("statusMessage", statusMessage);
        if (starLevel > -1) values.put("starLevel", starLevel);
        // Null or empty strings, a null type or vip and a starLevel below 0 leave those columns
        // unchanged. Example: (jid, null, "New name", null, null, null, -1, null) changes
        // displayName only. At least one field must qualify, since update rejects empty values.
        if (vip != null) values.put("vip",vip.name());

        String where = "localUserId = ? AND jid = ?";
        String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, whereArgs);

        if (count > 0) {
            // The group row is ensured only after the contact row actually changed, and only for a
            // non-empty group name.
            if (ViewUtils.hasLength(groupName)) ensureContactGroup(groupName);
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean setContactGroup(Jid jid, String groupName) {
        // Unlike updateContact, the group name is written as given. A null value clears the
        // contact's group.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        values.put("groupName", groupName);

        final String where = "localUserId = ? AND jid = ?";
        final String[] args = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, args);

        if (count > 0) {
            // The ContactGroup row is ensured only for a non-empty name, so clearing a group
            // creates no row.
            if (ViewUtils.hasLength(groupName)) ensureContactGroup(groupName);
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Moves all contacts of a group to a new group and removes the old group.
     */
    public static boolean setContactGroup(String oldGroupName, String newGroupName) {
        // Moves the contacts first, then deletes the old group row.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues groupValues = new ContentValues();
        groupValues.put("groupName", newGroupName);

        final String where = "localUserId = ? AND groupName = ?";
        final String[] whereArgs = new String[]{localUserId.toString(), oldGroupName};

        int count = getDatabase().get().update("Contact", groupValues, where, whereArgs);

        // The new group row is created only if at least one contact moved.
        if (count > 0) ensureContactGroup(newGroupName);

        // The old group row is deleted whatever the count. The same where clause and arguments
        // work here because ContactGroup also has localUserId and groupName columns.
        getDatabase().get().delete("ContactGroup", where, whereArgs);

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean setContactDisplayName(Jid jid, String displayName) {
        // Writes displayName as given, null included, and notifies only when a row changed.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        values.put("displayName", displayName);

        final String where = "localUserId = ? AND jid = ?";
        final String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, whereArgs);

        if (count > 0) {
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean setContactStarLevel(Jid jid, StarLevel starLevel) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        // Stored as the StarLevel's numeric value. Readers such as getRoomJoinPartEvents rebuild
        // it with StarLevel.of.
        values.put("starLevel", starLevel.getValue());

        final String where = "localUserId = ? AND jid = ?";
        final String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, whereArgs);

        if (count > 0) {
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean setContactVip(Jid jid, VipStatus vipStatus) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        // The enum name is stored, matching what getContacts passes to VipStatus.valueOf.
        values.put("vip", vipStatus.name());

        final String where = "localUserId = ? AND jid = ?";
        final String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, whereArgs);

        if (count > 0) {
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean setContactHidden(Jid jid, boolean hidden) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        // getContacts filters on isHidden, so hiding a contact removes it from that list without
        // deleting the row.
        values.put("isHidden", hidden);

        final String where = "localUserId = ? AND jid = ?";
        final String[] args = new String[]{localUserId.toString(), jid.toString()};

        int count = getDatabase().get().update("Contact", values, where, args);
        String.format("%d contacts hidden.", count);

        if (count > 0) {
            notifyContactChanged(jid.toString());
        }

        return count > 0;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean deleteContact(Jid jid) {
        final Jid localUserId = AccountManager.getLocalUserId();
        String[] args;

        if (localUserId == null) return false;

        args = new String[]{localUserId.toString(), jid.toString()};

        // Only the Contact row is removed. The ContactProfile row, album rows and messages for
        // this jid remain.
        int count = getDatabase().get().delete("Contact",
                "localUserId = ? AND jid = ?", args);
        String.format("%d contacts deleted.", count);
        if (count > 0) {
            notifyContactChanged(jid.toString());
        }
        return count > 0;
    }

    /**
     * Inserts or replaces a contact.
     */
    public static boolean insertContact(
        Jid jid,
        String imageId,
        String name,
        String groupName,
        ContactItem.ContactType contactType,
        String statusMessage,
        StarLevel starLevel,
        VipStatus vip
    ) {
        // Inserts or replaces a full contact row for the local user and returns false when there
        // is no user.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("jid", jid.toString());
        values.put("displayName", name);
        values.put("contactType", contactType.toString());
        values.put("imageId", imageId);
        values.put("statusMessage", statusMessage);
        values.put("groupName", groupName);
        values.put("rosterReceived", true);
        // Every row written here is marked as received in the roster and as visible. Replacing a
        // hidden contact through this path therefore makes it visible again.
        values.put("isHidden", false);
        values.put("starLevel", starLevel.getValue());
        values.put("vip",vip.name());

        // With CONFLICT_REPLACE, an insert that violates a uniqueness constraint deletes the
        // clashing row first. Columns not set above then fall back to their defaults instead of
        // keeping old values.
        long result = getDatabase().get().insertWithOnConflict(
                "Contact",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
        );

        if (result != -1) {
            // After a successful insert, the contact's group row is ensured and then observers of
            // this contact are notified.
            ensureContactGroup(groupName);
            notifyContactChanged(jid.toString());
        }

        return result != -1;
    }

    /**
     * Returns this user's profile rows for the contact, or null without a user. The caller closes
     * the cursor.
     */
    public static Cursor getContactProfileCursor(Jid jid) {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String Table = "ContactProfile";
        final String[] whereArgs = new String[]{localUserId.toString(), jid.toString()};

        final String whereClause = "localUserId =? AND jid =?";
        final String sortOrder = null;

        return getDatabase().get().query(Table, null, whereClause, whereArgs, null, null, sortOrder);
    }

    /**
     * Reads imageId from every Contact row of every local user. NULL values are included as null
     * entries.
     */
    public static List<String> getContactImageIds() {
        final List<String> result = new LinkedList<>();
        final String query = "Contact";
        final String[] projection = new String[]{"imageId"};
        String[] selectionArgs = null;
        String selection = null;
        String groupBy = null;

        Cursor cursor = null;

        try {
            // No selection is used, so the whole table is scanned.
            cursor = getDatabase().get().query(query, projection, selection, selectionArgs, groupBy, null, null);
            while (cursor.moveToNext()) {
                String imageId =
                        cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                result.add(imageId);
            }
        } finally {
            // The finally block closes the cursor even if reading a row throws.
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Same scan as getContactImageIds, over the RoomListing table.
     */
    public static List<String> getRoomImageIds() {
        final List<String> result = new LinkedList<>();
        final String query = "RoomListing";
        final String[] projection = new String[]{"imageId"};
        String[] selectionArgs = null;
        String selection = null;
        String groupBy = null;

        Cursor cursor = null;

        try {
            cursor = getDatabase().get().query(query, projection, selection, selectionArgs, groupBy, null, null);
            while (cursor.moveToNext()) {
                String imageId =
                        cursor.getString(cursor.getColumnIndexOrThrow("imageId"));
                result.add(imageId);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Modifies the database accordingly.
     */
    public static boolean ensureContactGroup(String groupName) {
        // The key values double as the data written. For an existing group, the update rewrites
        // identical values and the insert never runs, so each group appears once per user through
        // this path.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("groupName", groupName);

        return upsert(
            "ContactGroup",
            values,
            "localUserId = ? AND groupName = ?",
            new String[]{localUserId.toString(), groupName}
        );
    }

    //---------------------------------------------------------------------------------------------
    // MessageId ranges
    //---------------------------------------------------------------------------------------------

    /** Returns true when the stored message id range of the local user is consistent. */
    public static boolean hasValidMessageIdRange() {
        // A missing user or a missing row both count as an invalid range.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "MessageIdRange";
        final String[] selectionArgs = new String[]{localUserId.toString()};
        final String[] projection = new String[]{
                "messageIdCurrent",
                "messageIdLow",
                "messageIdHigh"
        };

        final String selection = "localUserId = ?";

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, null
        )) {
            if (cursor.moveToFirst()) {
                // A missing column reads as 0 and then fails the positivity checks below.
                final long low = getLongColumn(cursor, "messageIdLow", 0);
                final long high = getLongColumn(cursor, "messageIdHigh", 0);
                final long curr = getLongColumn(cursor, "messageIdCurrent", 0);
                // Valid means all three values are positive, low is strictly below high, and
                // current lies within [low, high]. Example: low 100, high 200, current 200 is
                // valid. Current 201 is not, and neither is low = high = 100.
                return ((low > 0) && (high > 0) && (curr > 0)
                        && (low < high) && (curr <= high) && (curr >= low));
            } else {
                return false;
            }
        }
    }

    public static long getMessageIdCurrent() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String Table = "MessageIdRange";
        final String[] selectionArgs = new String[]{localUserId.toString()};
        final String[] projection = new String[]{"messageIdCurrent"};
        final String selection = "localUserId = ?";
        try (Cursor cursor = getDatabase().get().query(
            Table, projection, selection, selectionArgs, null, null, null)) {
            // 0 is returned for no user, no row or a missing column. advanceMessageId treats 0 as
            // "do not advance".
            return cursor.moveToFirst() ? getLongColumn(cursor, "messageIdCurrent", 0) : 0;
        }
    }

    /**
     * Stores a fresh range for the user, replacing any earlier one through upsert.
     */
    public static boolean saveMessageIdRange(long low, long high) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "MessageIdRange";
        final String[] selectionArgs = new String[]{localUserId.toString()};
        final ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("messageIdLow", low);
        values.put("messageIdHigh", high);
        // current is reset to low whenever a new range is saved.
        values.put("messageIdCurrent", low);

        return upsert(table, values, "localUserId = ?", selectionArgs);
    }

    /**
     * Moves the stored current id forward by one.
     */
    public static boolean advanceMessageId() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        int updatedCount = 0;
        // The read and the write that follows are two separate statements.
        long current = getMessageIdCurrent();

        // A stored current of 0, or no row at all, returns false without writing.
        if (current > 0) {
            final String[] selectionArgs = new String[]{localUserId.toString()};
            final ContentValues values = new ContentValues();

            // Example: current 150 is stored as 151. There is no check against messageIdHigh here;
            // hasValidMessageIdRange is where a current above high shows up as invalid.
            values.put("messageIdCurrent", (current + 1));
            updatedCount = getDatabase().get().update(
                    "MessageIdRange", values, "localUserId = ?", selectionArgs);
        }

        return updatedCount > 0;
    }

    /**
     * Runs the message clean-up query for the local user.
     */
    public static void refreshMessageIndex() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;
        localUserId.toString();

        // Both placeholders of the clean-up query receive the same user id.
        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                localUserId.toString()
        };

        final String query = SqlQueries.DELETE_OLD_MESSAGES;

        Cursor cursor = null;

        try {
            cursor = getDatabase().get().rawQuery(query, selectionArgs);
            // moveToFirst makes the statement actually run. A cursor from rawQuery does not
            // execute its SQL until it is first moved.
            cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Runs the room message clean-up query for the local user.
     */
    public static void refreshRoomMessageIndex() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // Same two-argument binding as refreshMessageIndex, here for the room message clean-up
        // query.
        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                localUserId.toString()
        };

        final String query = SqlQueries.DELETE_OLD_ROOM_MESSAGES;

        Cursor cursor = null;

        try {
            cursor = getDatabase().get().rawQuery(query, selectionArgs);
            // Again, moving the cursor is what executes the statement.
            cursor.moveToFirst();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Chats and chat messages
    //---------------------------------------------------------------------------------------------

    /**
     * Returns the non-empty drafts of all conversations, keyed by peer username. Database errors
     * result in an empty or partial map.
     **/
    public static Map<String, String> getConversationDrafts() {
        Map<String, String> drafts = new HashMap<>();

        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId != null) {
            String[] selectionArgs = new String[]{
                    localUserId.toString()
            };
            // The SQL already filters out NULL and empty drafts, so every entry in the map has
            // text.
            try (Cursor cursor = getDatabase().get().rawQuery(
                    "SELECT peerUsername, draftText FROM ConversationMeta" +
                            " WHERE localUserId = ?" +
                            " AND draftText IS NOT NULL" +
                            " AND draftText != ''",
                    selectionArgs)) {
                // Both columns are read by position, matching the SELECT list order: peerUsername
                // first, then draftText.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String peerId = cursor.getString(0);
                        String draft = cursor.getString(1);

                        // Keyed by peerUsername. A later row for the same peer would overwrite an
                        // earlier one.
                        drafts.put(peerId, draft);
                    }
                }
            } catch (SQLiteException t) {
                // Ignored; the map is returned as far as it was filled.
            }

        }

        return drafts;
    }

    /**
     * Get the message draft of the given conversation.
     **/
    public static String getDraft(String chatId) {
        // Returns null when there is no user, no meta row or a NULL draft.
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String[] selectionArgs = new String[]{
                localUserId.toString(),
                chatId
        };

        // chatId is matched against peerUsername exactly as given. The timestamp getters, by
        // contrast, key on the Jid's local part.
        try (Cursor cursor = getDatabase().get().rawQuery(
                "SELECT draftText FROM ConversationMeta WHERE localUserId = ? AND peerUsername = ?",
                selectionArgs
        )) {
            // The cursor null check is kept defensively; only the first row is read.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Stores the draft of a conversation, creating the conversation meta row if needed.
     */
    public static void saveDraft(String peer, String draft) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId != null) {
            final ContentValues values = new ContentValues();
            values.put("draftText", draft);
            final String[] args = new String[]{localUserId.toString(), peer};
            // The update runs first. A row is inserted only when none matched and the draft is
            // non-null, so clearing the draft of an unknown peer creates nothing.
            if (getDatabase().get().update(
                    "ConversationMeta", values, "localUserId = ? AND peerUsername = ?", args) == 0
                    && draft != null) {
                // The key columns are added only for the insert path, since the update already
                // matches them through its where clause.
                values.put("localUserId", localUserId.toString());
                values.put("peerUsername", peer);
                // CONFLICT_IGNORE leaves any existing row with the same key untouched instead of
                // failing.
                getDatabase().get().insertWithOnConflict(
                        "ConversationMeta", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /**
     * Creates a cursor over the chat messages matching the given chatId.
     */
    public static Cursor getMessageCursor(String chatId, int limit) {
        // Returns null without a user.
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String[] args = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(limit)
        };

        // Binds user id, chat id and the limit as a string to
        // SqlQueries.SELECT_LATEST_SHARED_MESSAGES. The caller closes the cursor.
        return getDatabase().get().rawQuery(SqlQueries.SELECT_LATEST_SHARED_MESSAGES, args);
    }

    public static MessageState getLatestUpdateMessage(String chatId){
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        // An empty or null chat id returns null before any query runs.
        if (!ViewUtils.hasLength(chatId)) return null;

        String[] args = new String[]{
                localUserId.toString(),
                chatId,
                ChatModel.MessageType.UPDATE.toString()
        };
        MessageState message = null;
        // The arguments are user, chat id and the UPDATE type name, bound to
        // SqlQueries.SELECT_LAST_MESSAGE. Only the first row is converted, with
        // ChatModel.messageFromCursor.
        try(Cursor cursor = getDatabase().get().rawQuery(SqlQueries.SELECT_LAST_MESSAGE, args)){
            if(cursor.moveToFirst()){
                message = ChatModel.messageFromCursor(cursor);
            }
        }
        return message;
    }

    /**
     * Returns every message row of this user that references the share. The caller closes the
     * cursor.
     */
    public static Cursor getShareMessagesCursor(String shareId) {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String table = "Message";
        String[] selectionArgs = new String[]{
                localUserId.toString(),
                shareId
        };
        String selection = "localUserId = ? AND shareId = ?";
        return getDatabase().get().query(
            table, null, selection, selectionArgs, null, null, null);
    }

    public static String getChatIdForShare(String shareId) {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;
        String chatId = null;

        String table = "Message";
        String[] columns = new String[]{
                "chatId"
        };

        String selection = "localUserId = ? AND shareId = ?";
        String[] whereArgs = new String[]{
                localUserId.toString(),
                shareId
        };

        try (Cursor cursor = getDatabase().get().query(
                table,
                columns,
                selection,
                whereArgs,
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                // Only the first match is used. A row with a NULL chatId yields null, since the ""
                // default covers only a missing column.
                chatId = getStringColumn(cursor, "chatId", "");
            }
        }
        return chatId;
    }

    public static boolean hasFileMessage(String chatId, long id) {
        boolean result = false;

        // Ids of 0 or below mean no file and answer false at once.
        if (id <= 0) return result;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Message";
        final String[] columns = new String[]{"_id"};
        final String selection = "localUserId = ? AND chatId = ? AND fileMetadataId = ?";
        final String[] args = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(id)
        };

        // LIMIT 1 stops at the first match, since only existence matters.
        Cursor cursor = getDatabase().get().query(
                table, columns, selection, args, null, null, null, "1");

        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();

        return result;
    }

    public static void setMessageIdForFile(String chatId, long id, long messageId) {
        // Both ids must be positive; otherwise nothing is written.
        if (id <= 0 || messageId <= 0) return;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();

        values.put("messageId", messageId);
        String[] whereArgs = new String[]{localUserId.toString(), chatId, String.valueOf(id)};
        // Only rows whose messageId is still 0 are stamped. A message that already has a server id
        // keeps it.
        String whereClause ="localUserId = ? AND chatId = ? AND fileMetadataId = "
                +"? AND messageId = 0";
        getDatabase().get().update("Message",  values, whereClause, whereArgs);
    }

    public static void setLocalThumbnailPath(long messageId, String localThumbnailPath) {
        final ContentValues values = new ContentValues();
        values.put("localThumbnailPath", localThumbnailPath);
        // The where clause matches the row _id.
        getDatabase().get().update("Message", values, "_id = ?",
                new String[]{String.valueOf(messageId)});
    }

    public static boolean hasGifInChat(String chatId, String gifId) {
        boolean result = false;
        // A null or empty gif id answers false at once.
        if (gifId == null || gifId.isEmpty()) return result;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Message";
        final String[] columns = new String[]{"_id"};
        final String selection = "localUserId = ? AND chatId = ? AND gifSourceId = ?";
        final String[] args = new String[]{
                localUserId.toString(),
                chatId,
                gifId
        };

        // LIMIT 1 is enough, since only existence matters.
        final Cursor cursor = getDatabase().get().query(
                table,
                columns,
                selection,
                args,
                null,
                null,
                null,
                "1");

        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();

        return result;
    }

    public static void updateGifMessageId(String chatId, String gifId, long messageId) {
        // gifId must be non-null, because isEmpty is called on it directly. An empty id or a
        // non-positive messageId writes nothing.
        if (gifId.isEmpty() || messageId <= 0) return;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();
        values.put("messageId", messageId);

        final String[] whereArgs = new String[]{
                localUserId.toString(),
                chatId,
                gifId
        };
        // As with setMessageIdForFile, only rows whose messageId is still 0 receive the new id.
        final String whereClause =
                "localUserId = ? AND chatId = ? AND gifSourceId = ? AND messageId = 0";
        getDatabase().get().update("Message", values, whereClause, whereArgs);
    }

    /**
     * Creates a cursor over the chat messages matching the given chatId.
     */
    @Nullable
    public static Cursor getChatMessageCursor(String chatId, int limit) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String[] args = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(limit)
        };

        // Binds user id, chat id and the limit to SqlQueries.SELECT_MESSAGE_STATUS. Returns null
        // without a user; otherwise the caller closes the cursor.
        final String query = SqlQueries.SELECT_MESSAGE_STATUS;

        return getDatabase().get().rawQuery(query, args);
    }

    public static boolean hasMessageFrom(long messageId, Jid jid) {
        boolean result = false;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Message";
        // The match is on the server messageId and the sender within the user's messages, across
        // all chats.
        final String selection = "localUserId = ? AND messageId = ? AND senderId = ?";
        final String[] args = new String[]{
                localUserId.toString(),
                String.valueOf(messageId),
                jid.toString()
        };

        final Cursor cursor = getDatabase().get().query(
            table, null, selection, args, null, null, null, null);

        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();

        return result;
    }

    public static boolean hasMessage(String chatId, long messageId) {
        boolean result = false;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "Message";
        // Projects the constant 1, since only whether a row exists matters.
        final String[] columns = new String[]{"1"};
        final String selection = "localUserId = ? AND chatId = ? AND messageId = ?";
        final String[] args = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(messageId)
        };

        // LIMIT 1 keeps the count at most one.
        final Cursor cursor = getDatabase().get().query(
                table, columns, selection, args, null, null, null, "1");

        if (cursor.getCount() > 0) {
            result = true;
        }
        cursor.close();

        return result;
    }

    public static boolean insertPendingMessage(PrivateChatMessage message) {
        boolean result = false;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String chatId = message.getChatId();
        final ContentValues values = new ContentValues();
        values.put("senderId", message.getSenderId().toString());
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("messageText", message.getText());
        values.put("msgType", message.getMessageType().toString());
        values.put("msgState", message.getState().toString());
        values.put("timestamp", message.getTimestamp());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        // messageId 0 is the not-yet-assigned value that setMessageIdForFile and
        // updateGifMessageId look for.
        values.put("messageId", 0L);

        final long id = getDatabase().get().insert("Message", null, values);
        // A failed insert returns false without running the clean-up check.
        if( id == -1 ) return result;

        // Every 2000th row id triggers the private-message clean-up query.
        if (isBatchBoundary(id)) refreshMessageIndex();
        result = true;

        return result;
    }

    /**
     * Inserts a text message with the given server message id. Returns the new row id or -1.
     */
    public static long insertChatMessage(long messageId, PrivateChatMessage message) {
        String table = "Message";
        ContentValues values = new ContentValues();
        final Jid localUserId = AccountManager.getLocalUserId();

        // -1 signals no user, the same value insert uses for failure.
        if (localUserId == null) return -1L;

        values.put("localUserId", localUserId.toString());
        values.put("chatId", message.getChatId());
        values.put("senderId", message.getSenderId().toString());
        values.put("messageText", message.getText());
        values.put("msgType", message.getMessageType().toString());
        values.put("msgState", message.getState().toString());
        values.put("timestamp", message.getTimestamp());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", messageId);
        // replyToMessageId is written only when positive; otherwise the column keeps its default.
        if (message.getReplyToMessageId() > 0L) {
            values.put("replyToMessageId", message.getReplyToMessageId());
        }
        // Stored as 1 or 0 explicitly rather than through the Boolean overload.
        values.put("isForwarded", message.isForwarded() ? 1 : 0);

        LinkPreview linkPreview = message.getLinkPreview();
        // Preview columns are written only for a non-null preview whose isValid() holds; otherwise
        // they keep their defaults.
        if (linkPreview != null && linkPreview.isValid()) {
            values.put("linkPreviewUrl", linkPreview.getUrl());
            values.put("linkPreviewTitle", linkPreview.getTitle());
            values.put("linkPreviewDescription", linkPreview.getDescription());
            values.put("linkPreviewSiteName", linkPreview.getSiteName());
            values.put("linkPreviewImageUrl", linkPreview.getImageUrl());
        }

        long id = getDatabase().get().insert(table, null, values);
        // The clean-up check is skipped when the insert failed, and the raw row id (or -1) is
        // returned.
        if( id != -1L && isBatchBoundary(id) ) refreshMessageIndex();
        return id;
    }

    /**
     * Re-inserts the text message with the given row id as an unsent message without server id.
     */
    public static boolean resetChatMessageForResend(long rowId) {
        // Reads the row, clears its server id and marks it OUTGOING_UNSENT. It then swaps the old
        // row for a copy, so the message ends up with a new _id.
        String[] args = new String[]{String.valueOf(rowId)};
        Cursor cursor = getDatabase().get().query(
                "Message", null, "_id = ?", args, null, null, null);
        // An unknown row id returns false after closing the cursor.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        PrivateChatMessage message;
        try {
            MessageState parsed = ChatModel.messageFromCursor(cursor);
            // Returning here still runs the finally block, which closes the cursor.
            if (parsed == null) return false;
            // The cast throws ClassCastException when the row parses to some other MessageState
            // type, so this method expects a text message row.
            message = (PrivateChatMessage) parsed;
        } finally {
            cursor.close();
        }
        message.setMessageId(0L);
        message.setState(MessageState.ChatItemListener.OUTGOING_UNSENT);

        // The delete and the re-insert run in one transaction. insertChatMessage re-reads the user
        // and may run the clean-up query inside it.
        getDatabase().get().beginTransaction();
        int deleted = getDatabase().get().delete("Message", "_id = ?", args);
        boolean inserted = insertChatMessage(0L, message) > 0L;
        // The transaction is marked successful only when exactly one row was deleted and the
        // insert succeeded. Otherwise endTransaction rolls both back and false is returned.
        if (deleted == 1 && inserted) {
            getDatabase().get().setTransactionSuccessful();
        }
        getDatabase().get().endTransaction();
        return deleted == 1 && inserted;
    }

    /**
     * Re-inserts the voice note message with the given row id as an unsent message without
     * server id.
     */
    public static boolean resetVoiceNoteMessageForResend(long rowId) {
        String[] args = new String[]{String.valueOf(rowId)};
        // Loads the row through SqlQueries.SELECT_MESSAGE_WITH_SHARE, with the row id as the only
        // argument.
        Cursor cursor = getDatabase().get().rawQuery(SqlQueries.SELECT_MESSAGE_WITH_SHARE, args);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return false;
        }
        VoiceNoteMessage message;
        try {
            MessageState parsed = ChatModel.messageFromCursor(cursor);
            if (parsed == null) return false;
            // As in the text variant, a row that does not parse to a VoiceNoteMessage makes the
            // cast throw.
            message = (VoiceNoteMessage) parsed;
        } finally {
            cursor.close();
        }
        message.setMessageId(0L);
        message.setState(MessageState.ChatItemListener.OUTGOING_UNSENT);

        getDatabase().get().beginTransaction();
        int deleted = getDatabase().get().delete("Message", "_id = ?", args);
        // withShare is false, so only the message row is recreated and the existing Share row is
        // kept. saveVoiceNoteMessage opens no transaction of its own in this case, so its insert
        // sits inside this one.
        long newRowId = saveVoiceNoteMessage(0L, message, false);
        if (deleted == 1 && newRowId > 0L) {
            getDatabase().get().setTransactionSuccessful();
        }
        getDatabase().get().endTransaction();
        return deleted == 1 && newRowId > 0L;
    }

    public static boolean updateMessageState(
            long rowId,
            String chatId,
            MessageState.ChatItemListener state,
            boolean invalidateServerId
    ) {
        // Matches the row by _id alone. The chatId parameter takes no part in the where clause.
        String table = "Message";
        String[] whereArgs = new String[]{String.valueOf(rowId)};

        ContentValues values = new ContentValues();
        values.put("msgState", state.toString());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());

        // invalidateServerId resets messageId to 0, which setMessageIdForFile and
        // updateGifMessageId treat as "not yet assigned".
        if (invalidateServerId) values.put("messageId", 0L);

        int updatedRows = getDatabase().get().update(table, values, "_id = ?", whereArgs);
        return updatedRows > 0;
    }

    public static boolean markMessageDelivered(String chatId, Jid senderId, long messageId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        boolean updated = false;
        // messageId must be positive, the sender non-null and the chat id non-empty. The chat id
        // is only checked here and is not part of the where clause.
        if (messageId > 0 && senderId != null && ViewUtils.hasLength(chatId)) {

            String[] args = {
                    localUserId.toString(),
                    String.valueOf(messageId),
                    senderId.toString(),
                    MessageState.ChatItemListener.OUTGOING_SENT.toString(),
                    MessageState.ChatItemListener.OUTGOING_UNSENT.toString(),
                    MessageState.ChatItemListener.OUTGOING_ERROR.toString()
            };

            ContentValues values = new ContentValues();
            values.put("msgState", MessageState.ChatItemListener.OUTGOING_DELIVERED.toString());
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());

            // Only rows in OUTGOING_SENT, OUTGOING_UNSENT or OUTGOING_ERROR move to
            // OUTGOING_DELIVERED. A row in any other state keeps it.
            int count = getDatabase().get().update("Message", values,
                    "localUserId = ? AND messageId = ? AND senderId = ? AND (msgState = ? OR msgState = ? OR msgState = ?)", args);

            if (count > 0) {
                updated = true;
            }
        }
        return updated;
    }

    public static boolean markMessageSent(String chatId, Jid senderId,
                                          long messageId, long timestamp) {

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        boolean updated = false;
        // Same preconditions as markMessageDelivered; the chat id is checked but not used in the
        // query.
        if (messageId > 0 && senderId != null && ViewUtils.hasLength(chatId)) {

            String[] args = {
                    localUserId.toString(),
                    String.valueOf(messageId),
                    senderId.toString(),
                    MessageState.ChatItemListener.OUTGOING_UNSENT.toString(),
                    MessageState.ChatItemListener.OUTGOING_ERROR.toString(),
                    MessageState.ChatItemListener.OUTGOING_UPLOADING.toString()
            };

            ContentValues values = new ContentValues();
            // The given timestamp replaces the stored one, and lastUpdatedTimestamp takes the
            // local clock.
            values.put("timestamp", timestamp);
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());
            values.put("msgState", MessageState.ChatItemListener.OUTGOING_SENT.toString());

            // Accepts rows in OUTGOING_UNSENT, OUTGOING_ERROR or OUTGOING_UPLOADING. A row already
            // DELIVERED or READ is not in the list, so it keeps its state.
            int count = getDatabase().get().update("Message", values,
                    "localUserId = ? AND messageId = ? AND senderId = ? AND (msgState = ? OR msgState = ? OR msgState = ?)", args);

            if (count > 0) {
                updated = true;
            }
        }
        return updated;
    }

    public static boolean markMessageRead(String chatId, Jid senderId, long messageId, boolean local) {
        boolean updated = false;
        // A non-positive id or a blank chat id returns false without a query.
        if (messageId > 0 && !ViewUtils.isBlank(chatId)) {

            // local chooses OUTGOING_READ for messages the local user sent, and INCOMING_READ for
            // ones received.
            MessageState.ChatItemListener readState = (local)?
                    MessageState.ChatItemListener.OUTGOING_READ:
                    MessageState.ChatItemListener.INCOMING_READ;

            // The update is keyed on the sender and the server id, and it does not check the row's
            // current state.
            updated = updateSenderMessageState(senderId, chatId, messageId, readState, false);
        }
        return updated;
    }

    /**
     * Turns this chat's LEGACY_UNREAD rows into LEGACY_READ and notifies observers of the chat's
     * contact URI when any changed.
     */
    public static int markChatRead(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = {
                localUserId.toString(),
                chatId,
                MessageState.ChatItemListener.LEGACY_UNREAD.toString()
        };

        ContentValues values = new ContentValues();
        values.put("msgState", MessageState.ChatItemListener.LEGACY_READ.toString());

        int count = getDatabase().get().update("Message", values,
                "localUserId = ? AND chatId = ? AND msgState = ?", args);

        if (count > 0) {
            notifyContactChanged(chatId);
        }
        return count;
    }

    /**
     * Two passes: INCOMING_UNREAD rows become INCOMING_READ, then LEGACY_UNREAD rows become
     * LEGACY_READ.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static int markChatMessagesRead(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = {
                localUserId.toString(),
                chatId,
                MessageState.ChatItemListener.INCOMING_UNREAD.toString()
        };

        ContentValues values = new ContentValues();
        values.put("msgState", MessageState.ChatItemListener.INCOMING_READ.toString());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());

        int count = getDatabase().get().update("Message", values,
                "localUserId = ? AND chatId = ? AND msgState = ?", args);

        String[] reports = {
                localUserId.toString(),
                chatId,
                MessageState.ChatItemListener.LEGACY_UNREAD.toString()
        };

        ContentValues report = new ContentValues();
        report.put("msgState", MessageState.ChatItemListener.LEGACY_READ.toString());
        report.put("lastUpdatedTimestamp", System.currentTimeMillis());

        // The result is the sum of both passes. Unlike markChatRead, no change notification is
        // sent.
        count += getDatabase().get().update(
            "Message", report, "localUserId = ? AND chatId = ? AND msgState = ?", reports);

        return count;
    }

    /**
     * Marks only update-type messages of the chat that are still LEGACY_UNREAD.
     */
    public static int markUpdatesSeen(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        ContentValues values = new ContentValues();
        values.put("msgState", MessageState.ChatItemListener.LEGACY_READ.toString());
        String[] args = {
                localUserId.toString(),
                chatId,
                ChatModel.MessageType.UPDATE.toString(),
                MessageState.ChatItemListener.LEGACY_UNREAD.toString()
        };

        // Other message types in the chat keep their state.
        int count = getDatabase().get().update("Message", values,
                "localUserId = ? AND chatId = ? AND msgType = ? AND msgState = ?", args);
        String.format("%d updates marked as seen.", count);
        if (count > 0) {
            notifyContactChanged(chatId);
        }
        return count;
    }

    /**
     * Across every user, any message still OUTGOING_UPLOADING becomes OUTGOING_ERROR. Returns
     * whether at least one row changed.
     */
    public static boolean markUploadingMessagesFailed() {
        ContentValues values = new ContentValues();
        values.put("msgState", MessageState.ChatItemListener.OUTGOING_ERROR.toString());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        return getDatabase().get().update("Message", values, "msgState = ?",
                new String[]{MessageState.ChatItemListener.OUTGOING_UPLOADING.toString()}) > 0;
    }

    /**
     * The database and user id are passed in, so a caller can insert through its own
     * SQLiteDatabase instance.
     */
    public static long insertRoomMessage(SQLiteDatabase readWrite, Jid localUserId,
        ChatMessage message, boolean isFromSpool
    ) {
        final ContentValues values = new ContentValues();
        // An id of -1 leaves _id for SQLite to assign. Any other id is inserted as given.
        if (message.getId() != -1) values.put("_id",message.getId());
        values.put("localUserId", localUserId.toString());
        values.put("roomPath", message.getRoomPath().toString());
        values.put("messageText", message.getText());
        values.put("msgState", message.getStatus().toString());
        values.put("timestamp", message.getTimestamp());

        if (message.getName() != null) {
            DisplayNick nick = message.getName();
            Objects.requireNonNull(nick);
            values.put("senderNickname", nick.toString());
        }

        // A null type is stored as an empty string. readMessage turns an empty value back into
        // null through TextUtils.isEmpty.
        if (message.getType() != null) {
            values.put("controlNickname", message.getType().toString());
        } else {
            values.put("controlNickname", "");
        }

        // These ChatMessage getters feed specific columns, and readMessage reads the same columns
        // back into constructor positions. A change to this mapping needs the matching change
        // there.
        values.put("senderProfileImageId", message.getSortKey());
        values.put("colourIndex", message.getBadge().colourIndex);
        values.put("sent", message.getSource());
        values.put("reactable", message.isSelf());
        values.put("messageId", message.getNickname());
        values.put("sendTag", message.getAvatarUrl());
        values.put("authoredByMe", message.isPending());
        // Reaction counts are stored as a JSON array string, which readMessage parses back with
        // ReactionCount.Companion.parseList.
        values.put("reactions",ReactionCount.Companion.toJsonArray(message.getItems()).toString());

        // With no author value, starLevel stays NULL, and readMessage reads that as a null
        // StarLevel.
        if (message.getAuthor() != null) {
            values.put("starLevel", message.getAuthor().getValue());
        }

        values.put("vip", message.getStyle().name());

        // -1 leaves gifSourceType NULL, which readMessage reads back as -1.
        if (message.getIndex() != -1) {
            values.put("gifSourceType", message.getIndex());
        }

        values.put("gifSourceId", message.getLabel());
        values.put("replyToServerMessageId", message.getExtra());
        values.put("replyToNickname", message.getTag());
        values.put("replyToContentType", message.getThumbnail());
        values.put("replyToPreview", message.getFooter());

        long id = readWrite.insert("RoomMessage", null, values);

        // Clean-up runs only for inserts flagged isFromSpool that land on a 2000 boundary. A
        // failed insert returns -1 and never matches.
        if (isFromSpool && isBatchBoundary(id)) {
            refreshRoomMessageIndex();
        }

        return id;
    }

    public static long insertRoomMessage(ChatMessage message) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // This wrapper passes true for isFromSpool, so its inserts take part in the batch clean-up
        // check.
        return insertRoomMessage(getDatabase().get(), localUserId, message, true);
    }

    public static void deleteRoomMessages(long[] messageIds) {
        // All deletes share one transaction and are committed together at endTransaction.
        getDatabase().get().beginTransaction();
        try {
            // Each id is a row _id, deleted one statement at a time. Ids with no row are simply
            // skipped.
            for (long id : messageIds) {
                getDatabase().get().delete(
                        "RoomMessage",
                        "_id = ?",
                        new String[]{String.valueOf(id)});
            }

            getDatabase().get().setTransactionSuccessful();

        } finally {
            getDatabase().get().endTransaction();
        }
    }

    public static long insertVoiceNoteMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            String shareId,
            long fileId,
            String hash,
            long peak,
            long length,
            boolean local,
            long replyToMessageId,
            boolean isEdited,
            long editTimestamp,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // local selects the sent type, otherwise the received type.
        ChatModel.MessageType type = (local)
                ? ChatModel.MessageType.VOICE_NOTE_SENT
                : ChatModel.MessageType.VOICE_NOTE_RECEIVED;

        long newRowId;
        // Insert into database in a transaction, rolling back on failure.
        getDatabase().get().beginTransaction();
        try {

            ContentValues values = new ContentValues();
            values.put("localUserId", localUserId.toString());
            values.put("chatId", chatId);
            values.put("senderId", senderId.toString());
            values.put("timestamp", timestamp);
            values.put("msgType", type.toString());
            values.put("msgState", state.toString());
            values.put("shareId", shareId);
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());
            // The rowId parameter is stored in the messageId column, and source is fixed at 1.
            values.put("messageId", rowId);
            values.put("source", 1);
            values.put("replyToMessageId", replyToMessageId);
            values.put("isEdited", isEdited ? 1 : 0);
            values.put("editTimestamp", editTimestamp);
            values.put("isForwarded", isForwarded? 1 : 0);
            values.put("hash", hash);
            values.put("fileMetadataId", fileId);
            newRowId = getDatabase().get().insert("Message", null, values);

            // Returning here skips setTransactionSuccessful, so endTransaction in the finally
            // block rolls back.
            if (newRowId == -1) return -1;

            ContentValues shareValues = new ContentValues();
            shareValues.put("localUserId", localUserId.toString());
            shareValues.put("shareType", ChatShareItem.ShareType.VOICE_NOTE.toString());
            shareValues.put("shareId", shareId);
            // fileId is stored on the share as its decimal string, and peak goes into the detail
            // column.
            shareValues.put("fileId", String.valueOf(fileId));
            shareValues.put("hash", hash);
            shareValues.put("detail", String.valueOf(peak));
            shareValues.put("length", length);
            // The share starts as NEW_OFFER, one of the two states getPendingShares selects.
            shareValues.put("shareState", ChatShareItem.ShareState.NEW_OFFER.toString());

            // A failed share insert also rolls back the message row, through the same finally
            // path.
            if (getDatabase().get().insert("Share", null, shareValues) == -1) return -1;
            getDatabase().get().setTransactionSuccessful();

        } finally {
            getDatabase().get().endTransaction();
        }

        return newRowId;
    }

    /**
     * Inserts a voice note message and, when requested, its share record in one transaction.
     * Returns the message row id or -1.
     */
    public static long saveVoiceNoteMessage(long messageId, VoiceNoteMessage message, boolean withShare) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1L;

        // With withShare false, no transaction is opened here, so the message insert joins any
        // transaction the caller holds.
        if (withShare) {
            getDatabase().get().beginTransaction();
        }

        final ContentValues messageValues = new ContentValues();
        messageValues.put("localUserId", localUserId.toString());
        messageValues.put("chatId", message.getChatId());
        messageValues.put("senderId", message.getSenderId().toString());
        messageValues.put("timestamp", message.getTimestamp());
        messageValues.put("msgType", message.getMessageType().toString());
        messageValues.put("msgState", message.getState().toString());
        messageValues.put("shareId", message.getShareId());
        messageValues.put("lastUpdatedTimestamp", System.currentTimeMillis());
        messageValues.put("messageId", messageId);
        // replyToMessageId is written only when positive.
        if (message.getReplyToMessageId() > 0L) {
            messageValues.put("replyToMessageId", message.getReplyToMessageId());
        }
        messageValues.put("isForwarded", message.isForwarded() ? 1 : 0);
        messageValues.put("hash", message.getHash());

        long newRowId = getDatabase().get().insert("Message", null, messageValues);
        // The clean-up check runs right after the message insert, before the share is written.
        if (newRowId != -1L && isBatchBoundary(newRowId)) refreshMessageIndex();

        if (withShare) {
            final ContentValues shareValues = new ContentValues();
            shareValues.put("localUserId", localUserId.toString());
            shareValues.put("shareType", ChatShareItem.ShareType.VOICE_NOTE.toString());
            shareValues.put("shareId", message.getShareId());
            // A null file handle stores SQL NULL.
            shareValues.put("fileHandle", (message.getFileHandle() != null) ? message.getFileHandle().toJson() : null);
            shareValues.put("shareState", message.getShareState().toString());
            shareValues.put("length", message.getLength());
            shareValues.put("detail", message.getDetail());
            shareValues.put("filename", message.getFilename());
            shareValues.put("thumbFilename", message.getThumbFilename());
            shareValues.put("fileId", message.getFileId());
            shareValues.put("hash", message.getHash());

            long shareRowId = getDatabase().get().insert("Share", null, shareValues);
            // A failed share insert ends the transaction without marking it successful, which
            // rolls back the message row too. The method then returns -1.
            if (shareRowId == -1L) {
                getDatabase().get().endTransaction();
                return -1L;
            }

            getDatabase().get().setTransactionSuccessful();
            getDatabase().get().endTransaction();

            // A second clean-up check runs when the Share row id lands on a multiple of 2000, the
            // same test isBatchBoundary applies.
            if (shareRowId != 0L && shareRowId % 2000L == 0L) refreshMessageIndex();
        }

        return newRowId;
    }

    public static boolean insertShareMessage(@NonNull ChatShareItem shareItem) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        // The message and share inserts below run in one transaction.
        getDatabase().get().beginTransaction();

        final ContentValues messageValues = new ContentValues();
        messageValues.put("localUserId", localUserId.toString());
        messageValues.put("chatId", shareItem.getChatId());
        messageValues.put("senderId", shareItem.getSenderId().toString());
        messageValues.put("timestamp", shareItem.getTimestamp());
        messageValues.put("msgType", shareItem.getMessageType().toString());
        messageValues.put("msgState", shareItem.getState().toString());
        messageValues.put("shareId", shareItem.getShareId());

        // A failed message insert ends the transaction unmarked, so nothing is kept.
        if (getDatabase().get().insert("Message", null, messageValues) == -1) {
            getDatabase().get().endTransaction();
            return false;
        }

        ContentValues shareValues = new ContentValues();
        shareValues.put("localUserId", localUserId.toString());
        shareValues.put("shareId", shareItem.getShareId());
        shareValues.put("shareType", shareItem.getShareType().toString());
        shareValues.put("detail", shareItem.getDetail());
        // A null file handle stores SQL NULL.
        shareValues.put("fileHandle", (shareItem.getFileHandle() != null) ? shareItem.getFileHandle().toJson() : null);
        shareValues.put("filename", shareItem.getFilename());
        shareValues.put("thumbFilename", shareItem.getThumbFilename());
        shareValues.put("shareState", shareItem.getShareState().toString());

        long newRowId = getDatabase().get().insert("Share", null, shareValues);
        // A failed share insert also discards the message row inserted just before.
        if (newRowId == -1) {
            getDatabase().get().endTransaction();
            return false;
        }

        getDatabase().get().setTransactionSuccessful();
        getDatabase().get().endTransaction();

        // The 2000-boundary check here uses the Share row id, not the message row id.
        if (isBatchBoundary(newRowId)) refreshMessageIndex();

        return true;
    }

    public static boolean insertUpdateMessage(UpdateMessage message) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", message.getChatId());
        values.put("senderId", message.getSenderId().toString());
        // The type is always UPDATE here, whatever the message object reports.
        values.put("msgType", ChatModel.MessageType.UPDATE.toString());
        values.put("updateType", message.getUpdateType().toString());
        values.put("updateDetail", message.getUpdateDetail());
        values.put("msgState", message.getState().toString());
        values.put("timestamp", message.getTimestamp());

        final long id = getDatabase().get().insert("Message", null, values);
        if (id == -1L) return false;

        // Returns true once the insert succeeded, after any clean-up run.
        if (isBatchBoundary(id)) refreshMessageIndex();
        return true;
    }

    public static long insertImageMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            String hash,
            long fileMetadataId,
            long fileSizeBytes,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash,
            long replyToMessageId,
            String messageText,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // sent selects IMAGE_SENT, otherwise IMAGE_RECEIVED.
        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.IMAGE_SENT
                : ChatModel.MessageType.IMAGE_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        // source 0 and eventType 7 are fixed for this variant. insertReceivedImageMessage stores
        // source 1 and adds the edit columns.
        values.put("source",0);
        values.put("eventType", 7);
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("fileSizeBytes", fileSizeBytes);
        values.put("mediaWidth", mediaWidth);
        values.put("mediaHeight", mediaHeight);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isForwarded", isForwarded ? 1 : 0);

        // Caption text is written only when non-empty; otherwise the column keeps its default.
        if (messageText != null && !messageText.isEmpty()) {
            values.put("messageText", messageText);
        }
        // Returns the new row id or -1. No batch clean-up check runs on this path.
        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertReceivedImageMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            String hash,
            long fileMetadataId,
            long fileSizeBytes,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash,
            long replyToMessageId,
            boolean isEdited,
            long editTimestamp,
            String messageText,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.IMAGE_SENT
                : ChatModel.MessageType.IMAGE_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        // source 1 is what distinguishes this variant, together with the edit flag and edit
        // timestamp below.
        values.put("source", 1);
        values.put("eventType", 7);
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("fileSizeBytes", fileSizeBytes);
        values.put("mediaWidth", mediaWidth);
        values.put("mediaHeight", mediaHeight);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isEdited", isEdited ? 1 : 0);
        values.put("editTimestamp", editTimestamp);
        values.put("isForwarded", isForwarded ? 1 : 0);

        if (messageText != null && !messageText.isEmpty()) {
            values.put("messageText", messageText);
        }
        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertGifMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            int gifSourceType,
            String gifSourceId,
            long replyToMessageId,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // sent selects GIF_SENT, otherwise GIF_RECEIVED.
        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.GIF_SENT
                : ChatModel.MessageType.GIF_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        values.put("source",0);
        // source 0 and eventType 6 are fixed for this variant. The received variant stores source
        // 1 and the edit columns.
        values.put("eventType", 6);
        values.put("gifSourceType", gifSourceType);
        values.put("gifSourceId", gifSourceId);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isForwarded", isForwarded? 1 : 0);
        // Returns the new row id or -1, with no clean-up check.
        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertReceivedGifMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            int gifSourceType,
            String gifSourceId,
            long replyToMessageId,
            boolean isEdited,
            long editTimestamp,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.GIF_SENT
                : ChatModel.MessageType.GIF_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        // Same columns as insertGifMessage, with source 1 and the edit fields added.
        values.put("source", 1);
        values.put("eventType", 6);
        values.put("gifSourceType", gifSourceType);
        values.put("gifSourceId", gifSourceId);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isEdited", isEdited ? 1 : 0);
        values.put("editTimestamp", editTimestamp);
        values.put("isForwarded", isForwarded? 1 : 0);

        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertVideoMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            String hash,
            long fileMetadataId,
            long fileSizeBytes,
            long mediaDuration,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash,
            boolean isSelfieVideo,
            long replyToMessageId,
            String messageText,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.VIDEO_SENT
                : ChatModel.MessageType.VIDEO_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        values.put("source", 0);
        // source 0 and eventType 8 are fixed for this variant.
        values.put("eventType", 8);
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("fileSizeBytes", fileSizeBytes);
        values.put("mediaDuration", mediaDuration);
        values.put("mediaWidth", mediaWidth);
        values.put("mediaHeight", mediaHeight);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        // Stored as 1 or 0.
        values.put("isSelfieVideo", isSelfieVideo ? 1 : 0);
        values.put("replyToMessageId", replyToMessageId);

        values.put("isForwarded", isForwarded? 1 : 0);

        // A caption is written only when non-empty.
        if (messageText != null && !messageText.isEmpty()) {
            values.put("messageText", messageText);
        }
        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertReceivedVideoMessage(
            long rowId,
            String chatId,
            Jid senderId,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean sent,
            String hash,
            long fileMetadataId,
            long fileSizeBytes,
            long mediaDuration,
            int mediaWidth,
            int mediaHeight,
            long thumbnailFileMetadataId,
            String thumbnailHash,
            boolean isSelfieVideo,
            long replyToMessageId,
            boolean isEdited,
            long editTimestamp,
            String messageText,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        ChatModel.MessageType type = sent
                ? ChatModel.MessageType.VIDEO_SENT
                : ChatModel.MessageType.VIDEO_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        // Same as insertVideoMessage apart from source 1 and the edit columns.
        values.put("source",1);
        values.put("eventType",8);
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("fileSizeBytes", fileSizeBytes);
        values.put("mediaDuration", mediaDuration);
        values.put("mediaWidth", mediaWidth);
        values.put("mediaHeight", mediaHeight);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        values.put("isSelfieVideo", isSelfieVideo ? 1 : 0);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isEdited", isEdited ? 1 : 0);
        values.put("editTimestamp", editTimestamp);
        values.put("isForwarded", isForwarded? 1 : 0);
        if ( messageText != null && !messageText.isEmpty()) {
            values.put("messageText", messageText);
        }

        return getDatabase().get().insert("Message", null, values);
    }

    public static long insertTextMessage(
            long rowId,
            String chatId,
            Jid senderId,
            String messageText,
            long timestamp,
            MessageState.ChatItemListener state,
            boolean local,
            long replyToMessageId,
            boolean isEdited,
            long editTimestamp,
            boolean isForwarded
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // local selects CHAT_SENT, otherwise CHAT_RECEIVED.
        ChatModel.MessageType type = local
                ? ChatModel.MessageType.CHAT_SENT
                : ChatModel.MessageType.CHAT_RECEIVED;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("senderId", senderId.toString());
        values.put("messageText", messageText);
        values.put("msgType", type.toString());
        values.put("msgState", state.toString());
        values.put("timestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        values.put("messageId", rowId);
        // source is fixed at 1 for this path.
        values.put("source",1);
        values.put("replyToMessageId", replyToMessageId);
        values.put("isEdited", isEdited ? 1 : 0);
        values.put("editTimestamp", editTimestamp);
        values.put("isForwarded", isForwarded? 1 : 0);

        // Returns the new row id or -1. Unlike insertChatMessage, no clean-up check runs here.
        return getDatabase().get().insert("Message", null, values);
    }

    /**
     * Sets the timestamp of the matching message if it differs from the given one.
     */
    public static void updateMessageTimestamp(
            String chatId,
            long serverId,
            Jid senderId,
            long timestamp
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String Table = "Message";
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        String[] WhereArgs = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(serverId),
                senderId.toString(),
                String.valueOf(timestamp)
        };

        // The timestamp != ? condition skips rows that already hold the value, so nothing is
        // rewritten when the timestamp is unchanged.
        String WhereClause = "localUserId = ? AND chatId = ? AND messageId = ? AND senderId = ? AND timestamp != ?";
        getDatabase().get().update(Table, values, WhereClause, WhereArgs);
    }

    public static void setMessageSource(long rowId, int source) {
        ContentValues values = new ContentValues();
        values.put("source", source);
        // Matches the row by _id alone.
        getDatabase().get().update("Message", values, "_id = ?",
                new String[]{String.valueOf(rowId)});
    }

    public static void touchMessage(long rowId) {
        String[] whereArgs = new String[]{String.valueOf(rowId)};
        ContentValues values = new ContentValues();
        // Only lastUpdatedTimestamp changes, set to the local clock.
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        getDatabase().get().update("Message", values, "_id = ?", whereArgs);
    }

    public static void touchSenderMessage(long messageId, Jid senderId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId != null) {
            // Matches by user, server messageId and sender, across chats.
            String[] args = new String[]{localUserId.toString(), String.valueOf(messageId), senderId.toString()};
            ContentValues values = new ContentValues();
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());
            long updated = getDatabase().get().update(
                    "Message", values, "localUserId = ? AND messageId = ? AND senderId = ?", args);
            if (updated != -1L && isBatchBoundary(updated)) {
                refreshMessageIndex();
            }
        }
    }

    public static void updateSenderMessageText(long messageId, Jid senderId, String text) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId != null) {
            // Same keying as touchSenderMessage; the text and lastUpdatedTimestamp are both
            // rewritten.
            String[] args = new String[]{localUserId.toString(), String.valueOf(messageId), senderId.toString()};
            ContentValues values = new ContentValues();
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());
            values.put("messageText", text);
            long updated = getDatabase().get().update(
                    "Message", values, "localUserId = ? AND messageId = ? AND senderId = ?", args);
            if (updated != -1L && isBatchBoundary(updated)) {
                refreshMessageIndex();
            }
        }
    }

    public static boolean setMessageId(long rowId, long msgId) {
        String[] whereArgs = new String[]{String.valueOf(rowId)};

        ContentValues values = new ContentValues();
        values.put("messageId", msgId);

        // True when the row with this _id exists and was updated.
        int updatedRows = getDatabase().get().update("Message", values, "_id = ?", whereArgs);
        return (updatedRows > 0);
    }

    /**
     * Stores the file hash on the message and on the share it references, if any. Errors are
     * ignored.
     */
    public static void setMessageHash(String chatId, long messageId, String hash) {
        try {
            ContentValues values = new ContentValues();
            values.put("hash", hash);
            // The message update and the share lookup below both match on chatId and messageId,
            // without localUserId.
            getDatabase().get().update("Message", values,
                    "chatId = ? AND messageId = ?", new String[]{chatId, String.valueOf(messageId)});

            Cursor cursor = null;
            try {
                cursor = getDatabase().get().query(
                        "Message",
                        new String[]{"shareId"},
                        "chatId = ? AND messageId = ?",
                        new String[]{chatId, String.valueOf(messageId)},
                        null,
                        null,
                        null,
                        "1");
                // Only the first matching message decides which share is updated.
                if (cursor != null && cursor.moveToFirst()) {
                    String shareId = cursor.getString(0);
                    // Only a non-empty shareId leads to a Share update, so messages without a
                    // share change only their own hash.
                    if (shareId != null && !shareId.isEmpty()) {
                        ContentValues shareValues = new ContentValues();
                        shareValues.put("hash", hash);
                        getDatabase().get().update(
                                "Share", shareValues, "shareId = ?", new String[]{shareId});
                    }
                }
            } finally {
                // The inner finally closes the cursor before the outer catch sees any exception.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
    }

    public static void resetImageMessageForUpload(
            String chatId,
            Jid senderId,
            long messageId,
            String hash,
            long fileMetadataId,
            long thumbnailFileMetadataId,
            String thumbnailHash
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String[] args = new String[]{localUserId.toString(), String.valueOf(messageId), senderId.toString()};
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        // The message goes back to OUTGOING_UNSENT with new file and thumbnail ids.
        values.put("msgState", MessageState.ChatItemListener.OUTGOING_UNSENT.toString());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        // localThumbnailPath is cleared to NULL, so any earlier local thumbnail path is dropped.
        // chatId is not part of the where clause.
        values.putNull("localThumbnailPath");
        getDatabase().get().update(
                "Message", values, "localUserId = ? AND messageId = ? AND senderId = ?", args);
    }

    public static void resetVideoMessageForUpload(
            String chatId,
            Jid senderId,
            long messageId,
            String hash,
            long fileMetadataId,
            long thumbnailFileMetadataId,
            String thumbnailHash
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String[] args = new String[]{localUserId.toString(), String.valueOf(messageId), senderId.toString()};
        ContentValues values = new ContentValues();
        values.put("hash", hash);
        values.put("fileMetadataId", fileMetadataId);
        values.put("thumbnailFileMetadataId", thumbnailFileMetadataId);
        values.put("thumbnailHash", thumbnailHash);
        values.put("msgState", MessageState.ChatItemListener.OUTGOING_UNSENT.toString());
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());
        // Same reset as the image variant, for a video message.
        values.putNull("localThumbnailPath");
        getDatabase().get().update(
                "Message", values, "localUserId = ? AND messageId = ? AND senderId = ?", args);
    }

    public static void deleteRoomData(RoomPath roomPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String[] args = new String[]{localUserId.toString(), roomPath.toString()};
        // Deletes the room's messages for this user.
        getDatabase().get().delete("RoomMessage", "localUserId = ? AND roomPath = ?", args);

        // Join/part events for the room go too. Reactions, announcements and the ActiveRoomChat
        // row are not touched here.
        getDatabase().get().delete(
                "RoomJoinPartEvents", "localUserId = ? AND roomPath = ?", args);
    }

    public static int deleteChatData(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final SQLiteDatabase db = getDatabase().get();
        String[] args = new String[]{localUserId.toString(), chatId};

        // Returns the sum of deleted message rows and reaction rows for the chat.
        return db.delete("Message", "localUserId = ? AND chatId = ?", args)
                + db.delete("PrivateChatReactions", "localUserId = ? AND chatId = ?", args);
    }

    public static int deleteChatMessages(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = new String[]{localUserId.toString(), chatId};
        // Deletes messages only. Reactions in PrivateChatReactions stay, unlike with
        // deleteChatData.
        return getDatabase().get().delete("Message", "localUserId = ? AND chatId = ?", args);
    }

    public static int deleteValidChatMessages(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        // An empty or null chat id returns 0 before any delete.
        if (!ViewUtils.hasLength(chatId)) return 0;

        return getDatabase().get().delete(
                "Message", "localUserId = ? AND chatId = ?", new String[]{localUserId.toString(), chatId});
    }

    public static int deleteMessagesBefore(String chatId, long timestamp) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = new String[]{localUserId.toString(), chatId, String.valueOf(timestamp)};

        // <= includes messages stamped exactly at the given time. Example: timestamp 500 removes
        // rows at 500 and below.
        return getDatabase().get().delete(
            "Message", "localUserId = ? AND chatId = ? AND timestamp <= ?", args
        );
    }

    public static int deleteUpdateMessages(String chatId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        String[] args = new String[]{
                localUserId.toString(),
                chatId,
                ContactUpdates.UpdateType.SIMPLE_INFORMATIONAL.toString()
        };
        // Only update messages whose updateType is SIMPLE_INFORMATIONAL are removed; other updates
        // stay.
        return getDatabase().get().delete(
            "Message", "localUserId = ? AND chatId = ? AND updateType = ?", args
        );
    }

    public static boolean deleteMessage(String chatId, long id) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final SQLiteDatabase db = getDatabase().get();
        // Both deletes key on the server messageId within the user's chat.
        int c = db.delete("Message",
                "localUserId = ? AND chatId = ? AND messageId = ?",
                new String[]{localUserId.toString(), chatId, String.valueOf(id)});

        // Reactions are removed only when a message row was actually deleted.
        if (c > 0) {
            db.delete("PrivateChatReactions",
                "localUserId = ? AND " + "chatId = ? AND reactedMessageId = ?",
                new String[]{localUserId.toString(), chatId, String.valueOf(id)});
        }

        return (c > 0);
    }

    /**
     * Modifies the message at the given [chatId, messageId] accordingly, updating the message text
     * and setting the edit flag.
     *
     * @param chatId The chat of the message
     * @param messageId The server id of the message
     * @param body The new message text
     * @param timestamp The timestamp for the edit
     *
     * @return Returns true on success
     */
    public static boolean editMessage(String chatId, long messageId, String body, long timestamp
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "Message";
        final String[] selectionArgs = new String[] {
            localUserId.toString(),
            chatId,
            String.valueOf(messageId)
        };

        final ContentValues values = new ContentValues();
        // The new text replaces the stored body.
        values.put("messageText", body);
        // isEdited is set to 1 and editTimestamp takes the given time, while lastUpdatedTimestamp
        // takes the local clock.
        values.put("isEdited", 1);
        values.put("editTimestamp", timestamp);
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());

        final String where = "localUserId = ? AND chatId = ? AND messageId = ?";
        final int count = getDatabase().get().update(table, values, where, selectionArgs);

        return (count > 0);
    }

    /**
     * Marks the message at the given [chatId, messageId] as deleted for the local user.
     *
     * @param chatId The chat of the message
     * @param messageId The server id of the message
     *
     * @return Returns true on success
     */
    public static boolean markMessageDeletedForMe(String chatId, long messageId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "Message";
        final String[] selectionArgs = new String[] {
            localUserId.toString(),
            chatId,
            String.valueOf(messageId)
        };

        final ContentValues values = new ContentValues();
        // The row stays in the table. getLatestMessagesByChat filters on isDeletedForMe = 0, so
        // such messages drop out of the latest-message map.
        values.put("isDeletedForMe", 1);

        final String where = "localUserId = ? AND chatId = ? AND messageId = ?";
        final int count = getDatabase().get().update(table, values, where, selectionArgs);

        return (count > 0);
    }

    //---------------------------------------------------------------------------------------------
    // Updating message table after upgrades
    //---------------------------------------------------------------------------------------------

    /**
     * Gets the existing column names from an SQLite table.
     */
    private static Set<String> getColumnNames(SQLiteDatabase db, String tableName) {
        Set<String> columns = new HashSet<>();
        Cursor c = null;

        try {
            String sql = "PRAGMA table_info(" + tableName + ")";
            c = db.rawQuery(sql, null);
            int nameIndex = c.getColumnIndex("name");

            while (c.moveToNext()) {
                columns.add(c.getString(nameIndex));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return columns;
    }

    /**
     * Adds missing columns to the message table. Errors are ignored.
     */
    public static void upgradeMessageTable(){

        try {
            SQLiteDatabase db = getDatabase().get();

            // The current column set is read once; each ALTER below runs only when its column is
            // absent, so running this again adds nothing.
            Set<String> existingColumns = getColumnNames(db, "Message");

            if (!existingColumns.contains("isDeletedForMe")){
                // DEFAULT 0 fills existing rows with 0, which the isDeletedForMe = 0 filter in
                // getLatestMessagesByChat relies on.
                db.execSQL("ALTER TABLE Message ADD COLUMN isDeletedForMe INTEGER DEFAULT 0");
            }
            if (!existingColumns.contains("isForwarded")) {
                db.execSQL("ALTER TABLE Message ADD COLUMN isForwarded INTEGER DEFAULT 0");
            }
            // Add hash column
            if (!existingColumns.contains("hash")) {
                // hash and thumbnailHash have no default, so existing rows read NULL for them.
                db.execSQL("ALTER TABLE Message ADD COLUMN hash TEXT");
            }
            if (!existingColumns.contains("thumbnailHash")) {
                db.execSQL("ALTER TABLE Message ADD COLUMN thumbnailHash TEXT");
            }
        } catch (Exception e) {
        }
    }

    //---------------------------------------------------------------------------------------------
    // Updating conversation_meta table
    //---------------------------------------------------------------------------------------------

    /**
     * Updates or inserts the metadata of the conversation with the given peer.
     */
    public static boolean upsertConversationMeta(
        String peer,
        long lastActivityTimestamp,
        boolean hasOutgoingMessage,
        int lastMessageType,
        String lastMessagePreview,
        boolean hasUnreadMessage,
        int unreadMessageCount,
        long deletionFloorTimestamp,
        boolean isPinned,
        long pinTimestamp,
        long lastReadTimestamp,
        long lastModifiedTimestamp,
        long lastMutationTimestamp) {

        // Writes the full set of conversation meta fields for one peer.
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("peerUsername", peer);
        values.put("lastActivityTimestamp", lastActivityTimestamp);
        // hasOutgoingMessage is stored as the string "1" or "0" in the fromUsername column.
        values.put("fromUsername", (hasOutgoingMessage) ? "1" : "0");
        values.put("msgType", lastMessageType);
        values.put("preview", lastMessagePreview);
        // Booleans are written explicitly as 1 or 0.
        values.put("hasUnread", hasUnreadMessage ? 1 : 0);
        values.put("unreadCount", unreadMessageCount);
        values.put("deletionFloor", deletionFloorTimestamp);
        values.put("isPinned", isPinned ? 1 : 0);
        values.put("pinTimestamp", pinTimestamp);
        values.put("lastReadTimestamp", lastReadTimestamp);
        values.put("lastModifiedTimestamp", lastModifiedTimestamp);
        values.put("lastMutationTimestamp", lastMutationTimestamp);

        final String where = "localUserId = ? AND peerUsername = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), peer};

        // Every column listed is rewritten on update. draftText and lastSyncTimestamp are not in
        // values, so an update keeps them.
        return upsert("ConversationMeta", values, where, selectionArgs);
    }

    public static void deleteConversationMeta(String peer) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String[] args = new String[]{localUserId.toString(), peer};
        // peer is matched exactly as given against peerUsername.
        getDatabase().get().delete(
            "ConversationMeta", "localUserId = ? AND peerUsername = ?", args
        );
    }

    public static void deleteConversationMetas() {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String[] args = new String[]{localUserId.toString()};
        // Removes every conversation meta row of the user, drafts included.
        getDatabase().get().delete("ConversationMeta", "localUserId = ?", args);
    }

    public static void updateLinkPreview(long messageId, LinkPreview preview) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // Create ContentValues for the link preview update using SQL column names
        final ContentValues values = new ContentValues();
        // Each preview field is written as given, null values included.
        values.put("linkPreviewUrl", preview.getUrl());
        values.put("linkPreviewTitle", preview.getTitle());
        values.put("linkPreviewDescription", preview.getDescription());
        values.put("linkPreviewSiteName", preview.getSiteName());
        values.put("linkPreviewImageUrl", preview.getImageUrl());

        // WHERE clause: find the message with the given messageId
        String where = "localUserId = ? AND messageId = ?";
        String[] args = {
                localUserId.toString(),
                String.valueOf(messageId)
        };

        // Update the message table
        getDatabase().get().update("Message", values, where, args);
    }

    //---------------------------------------------------------------------------------------------
    // Join and part events
    //---------------------------------------------------------------------------------------------

    public static List<RoomMemberEvent> getRoomJoinPartEvents(
            RoomPath roomPath, long minEpochTime, long maxEpochTime) {
        // Returns an empty list, never null, without a user.
        final List<RoomMemberEvent> result = new ArrayList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        String[] whereArgs = new String[]{
                localUserId.toString(),
                roomPath.toString(),
                String.valueOf(minEpochTime),
                String.valueOf(maxEpochTime)
        };

        String table = "RoomJoinPartEvents";
        // Both time bounds are inclusive, and no ORDER BY is given.
        String selection = "localUserId = ? AND roomPath = ? AND eventBatchEpochTime >= ? AND "
                + "eventBatchEpochTime <= ?";

        try (Cursor cursor = getDatabase().get().query(
                table, null, selection, whereArgs, null, null, null, null
        )) {
            while (cursor.moveToNext()) {
                long eventBatchEpochTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow("eventBatchEpochTime")
                );

                long eventEpochTime = cursor.getLong(
                        cursor.getColumnIndexOrThrow("eventEpochTime")
                );

                long eventId = cursor.getLong(
                        cursor.getColumnIndexOrThrow("eventId")
                );

                int eventType = cursor.getInt(
                        cursor.getColumnIndexOrThrow("eventType")
                );

                int starLevel = cursor.getInt(cursor.getColumnIndexOrThrow("eventStarLevel"));

                String displayName = cursor.getString(
                        cursor.getColumnIndexOrThrow("eventRoomsNickname")
                );

                String controlNickname = cursor.getString(
                        cursor.getColumnIndexOrThrow("eventControlNickname")
                );

                String imageId = cursor.getString(
                        cursor.getColumnIndexOrThrow("eventProfileImageId")
                );

                // A stored flag counts as true only when it equals 1 exactly.
                boolean shouldShow = (1 == cursor.getInt(
                        cursor.getColumnIndexOrThrow("eventShouldShow")
                ));

                String vip = getStringColumn(cursor, "eventVip", "");
                // An empty or missing vip maps to IS_NOT_VIP; any other text must be a VipStatus
                // constant name.
                VipStatus vipStatus  = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;

                int columnIndex = cursor.getColumnIndex("eventShowProfileImage");

                boolean showProfileImage = false; // Default value

                if (columnIndex != -1) {
                    showProfileImage = (1 == cursor.getInt(columnIndex));
                }

                // A null or empty control nickname becomes a null ControlNick.
                // saveRoomJoinPartEvents writes "" for a missing one.
                RoomMemberEvent event = new RoomMemberEvent(
                    eventType,
                    roomPath,
                    eventBatchEpochTime,
                    eventId,
                    eventEpochTime,
                    new DisplayNick(displayName),
                    TextUtils.isEmpty(controlNickname) ? null : new ControlNick(controlNickname),
                    imageId,
                    StarLevel.of(starLevel),
                    shouldShow,
                    showProfileImage,
                    vipStatus
                );

                result.add(event);
            }
        }

        return result;
    }

    public static void saveRoomJoinPartEvents(List<RoomMemberEvent> batch) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // One insert per event, without a transaction, and insert failures are not checked.
        for (RoomMemberEvent event : batch) {
            String table = "RoomJoinPartEvents";
            ContentValues values = new ContentValues();
            values.put("localUserId", localUserId.toString());
            values.put("roomPath", event.roomId.toString());
            // Field-to-column mapping: userIdHigh goes to eventId, kind to eventType and title to
            // eventRoomsNickname. getRoomJoinPartEvents reverses the mapping.
            values.put("eventId", event.userIdHigh);
            values.put("eventType", event.kind);
            values.put("eventRoomsNickname", event.title.toString());

            ControlNick controlNickname = event.passcode;
            if (controlNickname != null) {
                values.put("eventControlNickname", controlNickname.toString());
            } else {
                values.put("eventControlNickname", "");
            }

            // text is stored as eventProfileImageId and userIdLow as eventEpochTime. isPinned and
            // isHidden become eventShouldShow and eventShowProfileImage, and timestamp becomes
            // eventBatchEpochTime.
            values.put("eventProfileImageId", event.text);
            values.put("eventEpochTime", event.userIdLow);
            values.put("eventStarLevel", event.role.getValue());
            values.put("eventShouldShow", event.isPinned);
            values.put("eventShowProfileImage", event.isHidden);
            values.put("eventBatchEpochTime", event.timestamp);
            values.put("eventVip", event.vipStatus.name());

            getDatabase().get().insert(table, null, values);
        }
    }

    //---------------------------------------------------------------------------------------------
    // All purchases
    //---------------------------------------------------------------------------------------------

    public static Cursor getPurchasesByToken(String token) {
        // Looks up purchases by token across all users. The caller closes the cursor.
        return getDatabase().get().query(
                "Purchases",
                null,
                "purchaseToken = ?",
                new String[] { token },
                null,
                null,
                null);
    }

    public static int updateRoomMessageId(String id, String messageId){

        ContentValues messageData = new ContentValues();
        messageData.put("messageId", messageId);
        String[] whereArgs = new String[]{id};

        // Rows are found by sendTag, which insertRoomMessage fills from getAvatarUrl. Every match
        // gets the new messageId, whatever its user or room.
        return getDatabase().get().update(
                "RoomMessage",
                messageData,
                "sendTag = ?",
                whereArgs);
    }

    //---------------------------------------------------------------------------------------------
    // Purchases
    //---------------------------------------------------------------------------------------------

    public static boolean savePurchase(OwnedPurchase purchase) {
        final String table = "Purchases";
        final String where = "localUserId = ? AND productId = ? AND purchaseToken = ?";
        // Only the first product id of the purchase forms the key. iterator().next() throws
        // NoSuchElementException on an empty set.
        final String productId = purchase.getProductIds().iterator().next();

        final String[] whereArgs = new String[]{
                purchase.getOwner().toString(),
                productId,
                purchase.getToken()
        };

        // The key is owner, product and token. OwnedPurchase.toContentValues supplies the columns
        // written.
        return upsert(table, OwnedPurchase.toContentValues(purchase), where, whereArgs);
    }

    /**
     * Saves multiple purchases in one transaction.
     *
     * @param purchases Full purchase data for all purchases.
     */
    public static void savePurchases(Set<OwnedPurchase> purchases) {
        // An empty set returns before a transaction is opened.
        if (purchases.isEmpty()) return;

        getDatabase().get().beginTransaction();

        // All upserts sit in one transaction and commit together at endTransaction.
        for (OwnedPurchase purchase : purchases) savePurchase(purchase);
        getDatabase().get().setTransactionSuccessful();
        getDatabase().get().endTransaction();
    }

    public static boolean deletePurchase(Jid accountJid, String productId, String token) {
        String[] whereArgs = new String[]{
                accountJid.toString(),
                productId,
                token
        };

        int count = getDatabase().get().delete(
                "Purchases",
                "localUserId = ? AND productId = ? AND purchaseToken = ?",
                whereArgs);

        // True when at least one row matched all three key parts.
        return count > 0;
    }

    public static void deletePurchases(Jid accountJid, Set<String> productIds, String purchaseToken) {
        if (productIds.isEmpty()) return;

        getDatabase().get().beginTransaction();

        // One delete per product id, all with the same token, inside one transaction.
        for (String productId : productIds) {
            deletePurchase(accountJid, productId, purchaseToken);
        }

        getDatabase().get().setTransactionSuccessful();
        getDatabase().get().endTransaction();
    }

    public static void replacePurchases(Set<OwnedPurchase> purchases) {
        if (purchases.isEmpty()) return;

        getDatabase().get().beginTransaction();

        // The same steps as savePurchases. Stored purchases missing from the set are not removed
        // here.
        for (OwnedPurchase purchase : purchases) savePurchase(purchase);

        getDatabase().get().setTransactionSuccessful();
        getDatabase().get().endTransaction();
    }

    //---------------------------------------------------------------------------------------------
    // Banner ad status
    //---------------------------------------------------------------------------------------------

    public static void incrementBannerAdCount(
        int adSlotId,
        long ad1MaxShownCycleTimestamp,
        boolean ad1InitialProbabilityUsed
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final String table = "BannerAdCounts";
        final String adsShownCount = "adsShownCount";
        final String timestamp = "timestamp";
        final String ip = "initialProbabilityUsed";
        final String localId = "localUserId";
        final String adSlot = "adSlotId";
        // The format fills in the table and column names, giving UPDATE BannerAdCounts SET
        // adsShownCount = adsShownCount + 1, timestamp = ?, initialProbabilityUsed = ? WHERE
        // localUserId = ? AND adSlotId = ?.
        final String selection = "UPDATE %s SET %s = %s + 1, %s = ?, %s = ? WHERE %s = ? AND %s = ?";
        final String sql = String.format(selection,
            table, adsShownCount, adsShownCount, timestamp, ip, localId, adSlot);

        // The arguments follow the placeholder order: timestamp, flag as 1 or 0, user, slot.
        String[] args = new String[]{
            String.valueOf(ad1MaxShownCycleTimestamp),
            String.valueOf(ad1InitialProbabilityUsed ? 1 : 0),
            localUserId.toString(),
            String.valueOf(adSlotId)
        };

        // The increment happens inside SQLite, so no read is needed. If the slot has no row,
        // nothing changes; saveBannerAdCount creates it.
        getDatabase().get().execSQL(sql, args);
    }

    public static Triple<Integer, Long, Boolean> getBannerAdCount(
        int adSlotId
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        // null means no user or no row for the slot, so callers can tell those apart from a stored
        // count of 0.
        if (localUserId == null) return null;

        final String table = "BannerAdCounts";
        final String[] projection = new String[]{
            "adsShownCount",
            "timestamp",
            "initialProbabilityUsed"
        };

        final String selection = "localUserId = ? AND adSlotId = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), String.valueOf(adSlotId)};

        try (Cursor cursor = getDatabase().get().query(
            table, projection, selection, selectionArgs, null, null, null
        )) {
            if (cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndexOrThrow("adsShownCount"));
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                // The stored flag reads as true for any value of 1 or more.
                boolean initialProbabilityUsed = cursor.getInt(
                        cursor.getColumnIndexOrThrow("initialProbabilityUsed")) >= 1;

                return Triple.of(count, timestamp, initialProbabilityUsed);
            } else {
                return null;
            }
        }
    }

    public static boolean saveBannerAdCount(
            int adSlotId,
            int count,
            long ad1MaxShownCycleTimestamp,
            boolean ad1InitialProbabilityUsed
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return false;

        final String table = "BannerAdCounts";
        final String[] selectionArgs = new String[]{localUserId.toString(), String.valueOf(adSlotId)};
        final ContentValues values = new ContentValues();

        values.put("adSlotId", adSlotId);
        values.put("localUserId", localUserId.toString());
        values.put("adsShownCount", count);
        values.put("timestamp", ad1MaxShownCycleTimestamp);
        values.put("initialProbabilityUsed", ad1InitialProbabilityUsed);

        // Keyed on user and slot. The given count replaces the stored one.
        return upsert(table, values, "localUserId = ? AND adSlotId = ?", selectionArgs);
    }


    //---------------------------------------------------------------------------------------------
    // Announcements and messages
    //---------------------------------------------------------------------------------------------

    /**
     * @return The inserted row's id or -1 if the insertion failed.
     */
    public static long insertUsersAnnouncement(AnnouncedUsers usersAnnouncement) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("messageText", usersAnnouncement.getMessage());
        // The truncated room path is what is stored, so getAnnouncements finds these rows only
        // when given that same path.
        values.put("roomPath", usersAnnouncement.getTruncatedRoomPath().toString());
        values.put("eventBatchEpochTime", usersAnnouncement.getBatchEpochTime());
        // The user list is encoded to one column with AnnouncedUsers.encodeAnnouncedUsers and read
        // back with decodeAnnouncedUsers.
        values.put("announcedUsers", AnnouncedUsers.encodeAnnouncedUsers(usersAnnouncement.getAnnouncedUsers()));
        values.put("showIndexes", usersAnnouncement.getShowIndexes());

        // Returns the new row id or -1, as the Javadoc states.
        return getDatabase().get().insert("UsersAnnouncementEvents", null, values);
    }

    public static List<AnnouncedUsers> getAnnouncements(RoomPath roomPath,
        long minEpochTime, long maxEpochTime) {
        final List<AnnouncedUsers> result = new ArrayList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        try (Cursor cursor = getDatabase().get().query(
            "UsersAnnouncementEvents",
            null,
            "localUserId = ? AND roomPath = ? AND eventBatchEpochTime >= ? AND eventBatchEpochTime <= ?",
            new String[]{
                localUserId.toString(),
                roomPath.toString(),
                String.valueOf(minEpochTime),
                String.valueOf(maxEpochTime)
            },
            null,
            null,
            null,
            null
        )) {
            // Both time bounds are inclusive, and no ORDER BY is given.
            while (cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("eventBatchEpochTime"));
                String text = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));

                List<AnnouncedUser> announcedUsers = AnnouncedUsers.decodeAnnouncedUsers(
                    cursor.getString(cursor.getColumnIndexOrThrow("announcedUsers"))
                );

                // showIndexes reads as true only when the stored value equals 1.
                boolean showIndexes = (1 == cursor.getInt(
                        cursor.getColumnIndexOrThrow("showIndexes"))
                );

                // The room path in each result is the argument, not the stored column.
                AnnouncedUsers item = new AnnouncedUsers(
                    roomPath, time, text, showIndexes, announcedUsers
                );
                result.add(item);
            }
        }
        return result;
    }

    public static long insertRoomReaction(
            SQLiteDatabase readWrite,
            Jid jid,
            ReactionDetail reactionDetail
    ) {
        ContentValues values = new ContentValues();
        values.put("localUserId", jid.toString());
        values.put("roomPath", reactionDetail.getRoomPath().toString());
        values.put("senderNickname", reactionDetail.getDisplayNick().toString());

        // A null control nick leaves controlNickname NULL, which the IS NULL branches of the
        // lookups below match.
        if (reactionDetail.getControlNick() != null) {
            values.put("controlNickname", reactionDetail.getControlNick().toString());
        }

        values.put("senderProfileImageId", reactionDetail.getProfileImageId());
        values.put("messageId", reactionDetail.getMessageId());
        values.put("authoredByMe", reactionDetail.isAuthoredByMe());
        values.put("reaction", reactionDetail.getReaction().getId());

        // Returns the new row id or -1.
        return readWrite.insert("RoomReactions", null, values);
    }

    public static List<ReactionDetail> getRoomReactions(RoomPath roomPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        // Without a user the result is null, not an empty list.
        if (localUserId == null) return null;

        String table = "RoomReactions";
        String[] projection = null;
        // Only reactions whose control nickname is NULL are returned.
        String selection = "localUserId = ? AND roomPath = ? AND controlNickname IS NULL";
        String[] selectionArgs = new String[]{localUserId.toString(), roomPath.toString()};
        String groupBy = null;
        String having = null;
        String sortOrder = null;

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, groupBy, having, sortOrder, null
        )) {
            List<ReactionDetail> list = new LinkedList<>();

            while (cursor.moveToNext()) {
                // readReaction runs once to test for null and again to produce the added object.
                // Rows with unknown reaction ids are skipped.
                if (null != readReaction(cursor)) {
                    list.add(readReaction(cursor));
                }
            }

            // The list is wrapped unmodifiable, so callers cannot add to it.
            return Collections.unmodifiableList(list);
        }
    }

    public static ReactionDetail getRoomReaction(
        RoomPath roomPath, String messageId, ControlNick controlNick
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        // An empty or null message id returns null before any query.
        if (!ViewUtils.hasLength(messageId)) return null;

        String table = "RoomReactions";
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;

        // Two where clauses are needed because a SQL = comparison never matches NULL; a missing
        // control nick must use IS NULL.
        if (controlNick == null) {
            selection = "localUserId = ? AND messageId = ? AND roomPath = ? AND "
                    + "controlNickname IS NULL";

            selectionArgs = new String[]{
                    localUserId.toString(),
                    messageId,
                    roomPath.toString()
            };

        } else {
            selection = "localUserId = ? AND messageId = ? AND roomPath = ? AND "
                    + "controlNickname = ?";

            selectionArgs = new String[]{
                    localUserId.toString(),
                    messageId,
                    roomPath.toString(),
                    controlNick.toString()
            };

        }

        String groupBy = null;
        String having = null;
        String sortOrder = null;
        // LIMIT 1 returns at most one reaction.
        String limit = String.valueOf(1);

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, groupBy, having, sortOrder, limit
        )) {
            if (cursor.moveToNext()) {
                return readReaction(cursor);
            } else {
                return null;
            }
        }
    }

    public static int setMessageReactions(
            RoomPath roomPath,
            String messageId,
            List<ReactionCount> reactions
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // -1 marks no user or an empty message id, while a successful call returns the number of
        // rows changed.
        if (!ViewUtils.hasLength(messageId)) return -1;

        int count = 0;
        ContentValues values = new ContentValues();

        // The counts are serialised to the same JSON array form insertRoomMessage writes.
        String reactionCounts = ReactionCount.Companion.toJsonArray(reactions).toString();
        values.put("reactions", reactionCounts);

        String table = "RoomMessage";

        String where = "messageId = ? AND localUserId = ? AND roomPath = ?";
        String[] args = new String[]{messageId, localUserId.toString(), roomPath.toString()};

        // The room message is found by its messageId column within the user's room.
        count = getDatabase().get().update(table, values, where, args);

        return count;
    }

    public static long updateRoomReaction(ReactionDetail reactionDetail) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        String table = "RoomReactions";

        String messageId = reactionDetail.getMessageId();
        ControlNick controlNickname = reactionDetail.getControlNick();
        RoomPath roomPath = reactionDetail.getRoomPath();

        String[] whereArgs = null;
        String whereClause = null;

        // The same IS NULL versus = split as in getRoomReaction.
        if (controlNickname == null) {
            whereClause = "localUserId = ? AND messageId = ? AND roomPath = ? AND "
                    + "controlNickname IS NULL";

            whereArgs = new String[]{localUserId.toString(), messageId, roomPath.toString()};
        } else {
            whereClause = "localUserId = ? AND messageId = ? AND roomPath = ? AND "
                    + "controlNickname = ?";

            whereArgs = new String[]{
                    localUserId.toString(),
                    messageId,
                    roomPath.toString(),
                    controlNickname.toString()
            };
        }

        ContentValues values = new ContentValues();

        values.put("localUserId", localUserId.toString());
        values.put("roomPath", reactionDetail.getRoomPath().toString());
        values.put("senderNickname", reactionDetail.getDisplayNick().toString());

        if (reactionDetail.getControlNick() != null) {
            values.put("controlNickname", reactionDetail.getControlNick().toString());
        }

        values.put("senderProfileImageId", reactionDetail.getProfileImageId());
        values.put("messageId", reactionDetail.getMessageId());
        values.put("authoredByMe", reactionDetail.isAuthoredByMe());
        values.put("reaction", reactionDetail.getReaction().getId());

        // Returns the number of rows changed, 0 when no matching reaction row exists. No row is
        // created here.
        long result = getDatabase().get().update(table, values, whereClause, whereArgs);

        return result;
    }

    public static long insertRoomReaction(ReactionDetail reactionDetail) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        // Delegates to the overload with this app's database and the current user.
        return insertRoomReaction(
                getDatabase().get(),
                localUserId,
                reactionDetail);
    }

    public static long deleteRoomReactions(
        @NonNull RoomPath roomPath, String messageId, ControlNick controlNick
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return -1;

        String table = "RoomReactions";
        String whereClause;
        String[] whereArgs;

        // A null control nick selects rows with NULL controlNickname, mirroring the lookups above.
        if (controlNick == null) {

            whereClause =
                    "localUserId = ? AND "
                            + "messageId = ? AND "
                            + "roomPath = ? AND "
                            + "controlNickname IS NULL";

            whereArgs = new String[]{
                    localUserId.toString(),
                    messageId,
                    roomPath.toString()
            };
        } else {

            whereClause =
                    "localUserId = ? AND "
                            + "messageId = ? AND "
                            + "roomPath = ? AND "
                            + "controlNickname = ?";

            whereArgs = new String[]{
                    localUserId.toString(),
                    messageId,
                    roomPath.toString(),
                    controlNick.toString()
            };
        }

        // Returns the number of rows removed, or -1 when no user is signed in.
        long result = getDatabase().get().delete(table, whereClause, whereArgs);

        return result;
    }

    public static void deleteRoomListings() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String table = "RoomListing";
        String whereClause = "localUserId = ?";
        String[] whereArgs = new String[]{localUserId.toString()};

        // Removes every listing of the user. saveRoomListings does not clear old rows itself.
        getDatabase().get().delete(table, whereClause, whereArgs);
    }

    public static void deletePrivateChatReaction(
        String chatId, long messageId, int reactor
    ) {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        String table = "PrivateChatReactions";

        // A reaction is identified by its chat, the reacted message's server id and the reactor.
        String whereClause = "localUserId = ? AND "
                        + "chatId = ? AND "
                        + "reactedMessageId = ? AND "
                        + "reactor = ?";

        String[] whereArgs = new String[]{
                localUserId.toString(),
                chatId,
                String.valueOf(messageId),
                String.valueOf(reactor)
        };

        getDatabase().get().delete(table, whereClause, whereArgs);
    }

    public static void saveChatReaction(
        String chatId, long messageId, int reactor, String emoji
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("chatId", chatId);
        values.put("reactedMessageId", messageId);
        values.put("reactor", reactor);
        values.put("emoji", emoji);

        final String table = "PrivateChatReactions";
        // With CONFLICT_REPLACE, an insert that violates a uniqueness constraint replaces the old
        // row instead of failing.
        getDatabase().get().insertWithOnConflict(
                table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Reads the reaction at the current cursor position; null for an unknown reaction type. */
    @Nullable
    public static ReactionDetail readReaction(Cursor cursor) {

        String senderNickname = cursor.getString(
                cursor.getColumnIndexOrThrow("senderNickname")
        );

        DisplayNick displayNick = new DisplayNick(senderNickname);

        String senderProfileImageId = cursor.getString(
                cursor.getColumnIndexOrThrow("senderProfileImageId")
        );

        int reactionType = cursor.getInt(
                cursor.getColumnIndexOrThrow("reaction")
        );

        boolean authoredByMe = (1 == cursor.getInt(
                cursor.getColumnIndexOrThrow("authoredByMe")
        ));

        // Reactions.getById() maps the stored id to a Reaction. An unknown id returns null before
        // the room and message columns are read.
        Reaction reaction = (Reaction) Reactions.getById().get(reactionType);

        if (null == reaction) {
            return null;
        }

        RoomPath roomPath = new RoomPath(cursor.getString(
                cursor.getColumnIndexOrThrow("roomPath")
        ));

        String messageId = cursor.getString(
                cursor.getColumnIndexOrThrow("messageId")
        );

        String controlNicknameString = cursor.getString(
                cursor.getColumnIndexOrThrow("controlNickname")
        );

        ControlNick controlNickname = null;

        // A NULL control nickname stays null rather than becoming an empty ControlNick.
        if (controlNicknameString != null){
            controlNickname = new ControlNick(controlNicknameString);
        }

        // The last constructor argument is passed as null.
        ReactionDetail reactionDetail = new ReactionDetail(
            reaction,
            displayNick,
            controlNickname,
            senderProfileImageId,
            authoredByMe,
            roomPath,
            messageId,
            null
        );

        return reactionDetail;
    }
    
    public static void setLastSyncTimestamp(String peer, long timestamp) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();
        // peer is used as given, whereas setLastReadTimestampForPeer keys on the Jid's local part.
        values.put("lastSyncTimestamp", timestamp);
        final String where = "localUserId = ? AND peerUsername = ?";
        final String[] whereArgs = new String[] {
            localUserId.toString(),
            peer
        };
        // This is an update only; no meta row is created for an unknown peer.
        getDatabase().get().update(
            "ConversationMeta", values, where, whereArgs
        );
    }

    //---------------------------------------------------------------------------------------------
    // Conversation meta
    //---------------------------------------------------------------------------------------------

    @Nullable
    public static Cursor getConversationMeta(String peer) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String table = "ConversationMeta";
        final String selection = "localUserId = ? AND peerUsername = ?";
        final String[] args = new String[]{localUserId.toString(), peer};
        final String sortOrder = null;
        // Returns all columns of the peer's meta row, or null without a user. The caller closes
        // the cursor.
        return getDatabase().get().query(table, null, selection, args, null, null, sortOrder);
    }

    /**
     * Get a cursor to all conversation metas of the local user, newest activity first.
     **/
    public static Cursor getAllConversationMetas() {
        Cursor cursor;

        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String table = "ConversationMeta";
        String[] projection = null;
        String selection = "localUserId = ?";
        String[] args = new String[]{localUserId.toString()};
        // Sorted newest activity first.
        String sortOrder = "lastActivityTimestamp DESC";

        cursor = getDatabase().get().query(table, projection, selection, args, null, null, sortOrder);

        return cursor;
    }

    /** Returns the latest non-update message of each chat, keyed by chat id. */
    public static Map<String, MessageState> getLatestMessagesByChat() {
        Map<String, MessageState> messages = new HashMap<>();

        final Jid localUserId = AccountManager.getLocalUserId();
        // Returns an empty map, never null, without a user.
        if (localUserId == null) return messages;

        // The subquery finds each chat's newest timestamp among the user's non-update, not-deleted
        // messages. The join picks the messages at that timestamp, and the left join adds share
        // columns when shareId matches.
        String sql =
                "SELECT m.*, s.* FROM (SELECT chatId, MAX(timestamp) AS max_ts FROM Message"
                        + " WHERE localUserId = ? AND msgType != ? AND isDeletedForMe = 0"
                        + " GROUP BY chatId) latest"
                        + " JOIN Message m ON m.chatId = latest.chatId"
                        + " AND m.timestamp = latest.max_ts AND m.localUserId = ?"
                        + " AND m.msgType != ? AND m.isDeletedForMe = 0"
                        + " LEFT OUTER JOIN Share s ON m.shareId = s.shareId";

        final ChatModel.MessageType update = ChatModel.MessageType.UPDATE;
        // The arguments follow the four placeholders: user and type for the subquery, then user
        // and type for the join.
        String[] selectionArgs = {
                localUserId.toString(),
                update.toString(),
                localUserId.toString(),
                update.toString()
        };

        try (Cursor cursor = getDatabase().get().rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                MessageState message = ChatModel.messageFromCursor(cursor);

                if (message != null) {
                    // Two messages tied at a chat's newest timestamp both match, and the one read
                    // later replaces the earlier in the map.
                    messages.put(message.getChatId(), message);
                }
            }
        }

        return messages;
    }

    /**
     * Clears the conversation preview when the chat holds no message left.
     */
    public static void clearConversationPreview(String username) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // Jid.parse's result is used directly, so the username must parse to a non-null Jid.
        String peer = Jid.parse(username).getLocalPart();
        // When getLatestUpdateMessage finds a message for the chat, the preview is left as it is.
        MessageState latest = getLatestUpdateMessage(username);
        if (latest != null){
            return;
        }
        ContentValues values = new ContentValues();
        values.put("preview", "");
        // msgType is set to 0 alongside the empty preview.
        values.put("msgType", 0);
        getDatabase().get().update(
                "ConversationMeta",
                values,
                "localUserId = ? AND peerUsername = ?",
                new String[]{localUserId.toString(), peer});
    }

    /**
     * Resets the unread state of the conversation.
     */
    public static void markConversationRead(String chatId){
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        ContentValues values = new ContentValues();
        // The meta row is keyed by the Jid's local part, so a full id is reduced first. An
        // unparsable id would make getLocalPart throw.
        chatId = Jid.parse(chatId).getLocalPart();

        // Update conversation meta to display that there are no pending unread messages
        values.put("hasUnread", 0);
        values.put("unreadCount", 0);
        // This is an update only; no meta row is created.
        getDatabase().get().update(
                "ConversationMeta",
                values,
                "localUserId = ? AND peerUsername = ?",
                new String[]{localUserId.toString(), chatId});
    }

    public static void setConversationPinned(String peer, boolean isPinned, long pinTimestamp) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final ContentValues values = new ContentValues();
        // Stored as 1 or 0. pinTimestamp is written whether pinning or unpinning.
        values.put("isPinned", isPinned ? 1 : 0);
        values.put("pinTimestamp", pinTimestamp);

        final String where = "localUserId = ? AND peerUsername = ?";
        final String[] whereArgs = new String[] {
            localUserId.toString(),
            peer
        };
        getDatabase().get().update("ConversationMeta", values, where, whereArgs);
    }

    //---------------------------------------------------------------------------------------------
    // Room listings
    //---------------------------------------------------------------------------------------------

    /**
     * @param roomRequests Must not be null.
     */
    public static void saveRoomListings(List<RoomListing> roomRequests) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // All listing inserts share one transaction that commits at endTransaction.
        getDatabase().get().beginTransaction();

        try {

            for (RoomListing roomRequest : roomRequests) {

                ContentValues values = new ContentValues();
                values.put("localUserId", localUserId.toString());
                values.put("roomPath", roomRequest.getRoomPath().toString());

                if (roomRequest.getVirtualRoomPath() != null) {
                    values.put("virtualRoomPath", roomRequest.getVirtualRoomPath().toString());
                } else {
                    // A missing virtual path is stored as an empty string. The readers turn it
                    // back into null through ViewUtils.hasLength.
                    values.put("virtualRoomPath", "");
                }

                values.put("imageId", roomRequest.getImageId());
                values.put("isRecommendedRoom", roomRequest.isRecommendedRoom());
                values.put("roomListingOrderingKey", roomRequest.getOrderingKey());
                values.put("recommendedRoomListingOrderingKey", roomRequest.getRecommendedOrderingKey());

                List<String> searchTags = roomRequest.getSearchTags();

                // The searchTags column holds a comma-separated list of tags.
                if (searchTags != null && searchTags.size() != 0) {

                    // Tags are joined with ", ". The readers split on "," and trim each tag, so
                    // ["a", "b"] is stored as "a, b" and read back as "a" and "b".
                    StringBuilder commaSeparatedTags = new StringBuilder();

                    for (int i = 0; i < searchTags.size(); i++) {
                        String searchTag = searchTags.get(i);
                        commaSeparatedTags.append(searchTag);

                        // Separate consecutive tags.
                        if (i != searchTags.size() - 1) {
                            commaSeparatedTags.append(", ");
                        }
                    }

                    values.put("searchTags", commaSeparatedTags.toString());
                }

                // This is a plain insert; existing listings are not removed here.
                getDatabase().get().insert("RoomListing", null, values);
            }

            // Without this mark, endTransaction would roll back every insert in the batch.
            getDatabase().get().setTransactionSuccessful();

        } finally {
            getDatabase().get().endTransaction();
        }
    }

    public static List<RoomListing> getRoomListings() {
        final List<RoomListing> result = new LinkedList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "RoomListing";
        String where = "localUserId = ?";
        String[] args = new String[]{localUserId.toString()};
        // Listings come back in ascending order of their ordering key.
        String order = "roomListingOrderingKey ASC";

        Cursor cursor = null;

        try {
            cursor = getDatabase().get().query(
                    table,
                    null,
                    where,
                    args,
                    null,
                    null,
                    order,
                    null);

            while (cursor.moveToNext()) {
                RoomPath roomPath = new RoomPath(cursor.getString(
                        cursor.getColumnIndexOrThrow("roomPath")));

                String virtualRoomPathString = cursor.getString(
                        cursor.getColumnIndexOrThrow("virtualRoomPath"));

                // An empty virtual room path means there is none.
                BrowserPath virtualRoomPath = null;
                if (ViewUtils.hasLength(virtualRoomPathString)) {
                    virtualRoomPath = new BrowserPath(virtualRoomPathString);
                }
                String imageId = cursor.getString(
                        cursor.getColumnIndexOrThrow("imageId"));

                String searchTags = cursor.getString(
                        cursor.getColumnIndexOrThrow("searchTags"));

                // The recommended flag reads as true only when the stored value equals 1.
                boolean isRecommendedRoom = (1 == (
                        cursor.getInt(cursor.getColumnIndexOrThrow(
                                "isRecommendedRoom"))));

                int roomRequestOrderingKey = cursor.getInt(
                        cursor.getColumnIndexOrThrow("roomListingOrderingKey"));

                int recommendedRoomRequestOrderingKey = cursor.getInt(
                        cursor.getColumnIndexOrThrow("recommendedRoomListingOrderingKey"));

                List<String> searchTagsList = null;

                // Split the stored comma-separated tags, skipping empty entries.
                if (ViewUtils.hasLength(searchTags)) {
                    String[] searchTagArray = searchTags.split(",");
                    if (searchTagArray.length > 0) {
                        searchTagsList = new LinkedList<>();
                        for (int i = 0; i < searchTagArray.length; i++) {
                            if (ViewUtils.hasLength(searchTagArray[i])) {
                                searchTagsList.add(searchTagArray[i].trim());
                            }
                        }
                    }
                }
                // The listing name comes from roomPath.getName(), not from a stored column.
                RoomListing request = new RoomListing(
                        roomPath,
                        virtualRoomPath,
                        roomPath.getName(),
                        imageId,
                        searchTagsList,
                        isRecommendedRoom,
                        roomRequestOrderingKey,
                        recommendedRoomRequestOrderingKey
                );
                result.add(request);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    @Nullable
    public static RoomListing getRoomListing(@NonNull RoomPath path) {
        RoomListing result = null;
        final Jid localUserId = AccountManager.getLocalUserId();
        // Returns null without a user or when the room has no listing.
        if (localUserId == null) return result;

        final String table = "RoomListing";
        String where = "localUserId = ? AND roomPath = ?";
        String[] args = new String[]{
                localUserId.toString(),
                path.toString()
        };
        String limit = "1";
        Cursor cursor = null;

        try {
            cursor = getDatabase().get().query(
                    table,
                    null,
                    where,
                    args,
                    null,
                    null,
                    null,
                    limit);

            if (cursor.moveToFirst()) {
                RoomPath roomPath = new RoomPath(cursor.getString(
                        cursor.getColumnIndexOrThrow("roomPath")));

                String virtualRoomPathString = cursor.getString(
                        cursor.getColumnIndexOrThrow("virtualRoomPath"));

                BrowserPath virtualRoomPath = null;
                if (ViewUtils.hasLength(virtualRoomPathString)) {
                    virtualRoomPath = new BrowserPath(virtualRoomPathString);
                }

                String imageId = cursor.getString(
                        cursor.getColumnIndexOrThrow("imageId"));

                String searchTags = cursor.getString(
                        cursor.getColumnIndexOrThrow("searchTags"));

                boolean isRecommendedRoom = (1 == (
                        cursor.getInt(cursor.getColumnIndexOrThrow(
                                "isRecommendedRoom"))));

                int roomRequestOrderingKey = cursor.getInt(
                        cursor.getColumnIndexOrThrow("roomListingOrderingKey"));

                int recommendedRoomRequestOrderingKey = cursor.getInt(
                        cursor.getColumnIndexOrThrow("recommendedRoomListingOrderingKey"));

                List<String> searchTagsList = null;

                // Split the stored comma-separated tags, skipping empty entries.
                if (ViewUtils.hasLength(searchTags)) {
                    String[] searchTagArray = searchTags.split(",");
                    if (searchTagArray.length > 0) {
                        searchTagsList = new LinkedList<>();
                        for (int i = 0; i < searchTagArray.length; i++) {
                            if (ViewUtils.hasLength(searchTagArray[i])) {
                                searchTagsList.add(searchTagArray[i].trim());
                            }
                        }
                    }
                }

                // Here the name comes from the argument's getName(), the same path that matched
                // the row.
                result = new RoomListing(
                                roomPath,
                                virtualRoomPath,
                                path.getName(),
                                imageId,
                                searchTagsList,
                                isRecommendedRoom,
                                roomRequestOrderingKey,
                                recommendedRoomRequestOrderingKey);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Room messages
    //---------------------------------------------------------------------------------------------

    @NonNull
    public static List<ChatMessage>  getRoomMessages(RoomPath roomPath, int limit) {
        final List<ChatMessage> list = new LinkedList<>();
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return list;

        final String table = "RoomMessage";
        final String selection = "localUserId = ? AND roomPath = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), roomPath.toString()};
        final String groupBy = null, having = null;
        final String orderBy = "timestamp DESC";
        // A negative limit means no LIMIT clause at all.
        final String limitString = (limit >= 0) ? String.valueOf(limit) : null;

        // Rows arrive newest first and each is added at the front, so the list ends up oldest
        // first. For example, limit 50 gives the latest 50 in chronological order.
        try (Cursor cursor = getDatabase().get().query(
                table, null, selection, selectionArgs, groupBy, having, orderBy, limitString
        )) {
            while (cursor.moveToNext()) list.add(0, readMessage(cursor));
        }
        return list;
    }

    @Nullable
    public static ChatMessage getLatestRoomMessage(RoomPath roomPath) {
        ChatMessage result = null;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "RoomMessage";
        final String selection = "localUserId = ? AND roomPath = ?";
        final String[] selectionArgs = new String[]{localUserId.toString(), roomPath.toString()};

        try (Cursor cursor = getDatabase().get().query(
            table, null, selection, selectionArgs, null, null, "timestamp DESC", String.valueOf(1)
        )) {
            // Only the single newest row, by timestamp, is converted.
            if (cursor.moveToNext()) result = readMessage(cursor);
        }
        return result;
    }

    /** Converts the room message at the current cursor position. */
    public static ChatMessage readMessage(Cursor cursor) {
        long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        String text = cursor.getString(cursor.getColumnIndexOrThrow("messageText"));
        String senderNickname = cursor.getString(cursor.getColumnIndexOrThrow("senderNickname"));
        String controlNickname = cursor.getString(cursor.getColumnIndexOrThrow("controlNickname"));
        DisplayNick displayNick = new DisplayNick(senderNickname);
        String senderProfileImageId = cursor.getString(cursor.getColumnIndexOrThrow("senderProfileImageId"));
        long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
        // valueOf throws IllegalArgumentException for a stored state that is not a
        // ChatItemListener constant.
        MessageState.ChatItemListener state = MessageState.ChatItemListener.valueOf(
                cursor.getString(cursor.getColumnIndexOrThrow("msgState")));
        int colourIndex = cursor.getInt(cursor.getColumnIndexOrThrow("colourIndex"));
        String sent = cursor.getString(cursor.getColumnIndexOrThrow("sent"));
        boolean reactable = cursor.getInt(cursor.getColumnIndexOrThrow("reactable")) == 1;
        String messageId = cursor.getString(cursor.getColumnIndexOrThrow("messageId"));
        String reactionsJson = cursor.getString(cursor.getColumnIndexOrThrow("reactions"));
        String sendTag = cursor.getString(cursor.getColumnIndexOrThrow("sendTag"));
        boolean authoredByMe = cursor.getInt(cursor.getColumnIndexOrThrow("authoredByMe")) == 1;
        RoomPath roomPath = new RoomPath(cursor.getString(cursor.getColumnIndexOrThrow("roomPath")));
        String vip = getStringColumn(cursor, "vip", "");
        // An empty or missing vip maps to IS_NOT_VIP.
        VipStatus vipStatus = ViewUtils.hasText(vip) ? VipStatus.valueOf(vip) : VipStatus.IS_NOT_VIP;
        // A NULL starLevel stays null, matching what insertRoomMessage leaves for a message
        // without an author value.
        StarLevel starLevel = cursor.isNull(cursor.getColumnIndexOrThrow("starLevel"))
                ? null
                : StarLevel.of(cursor.getInt(cursor.getColumnIndexOrThrow("starLevel")));

        List<ReactionCount> reactions = new LinkedList<>();
        // Malformed JSON is logged, and the message keeps an empty reaction list.
        if (ViewUtils.hasLength(reactionsJson)) {
            try {
                JSONArray array = new JSONArray(reactionsJson);
                reactions.addAll(ReactionCount.Companion.parseList(array));
            } catch (JSONException e) {
                ErrorLogger.logException(e);
            }
        }

        // The message counts as legacy when its state is either LEGACY value.
        boolean isLegacy = state == MessageState.ChatItemListener.LEGACY_READ
                || state == MessageState.ChatItemListener.LEGACY_UNREAD;
        // Nick colours come from RoomManager's singleton, using the display nick and the stored
        // colour index.
        NickColour colour = RoomManager.getInstance().getNickColours(displayNick, colourIndex);

        int gifColumnIndex = cursor.getColumnIndex("gifSourceType");
        // An absent column and a NULL value both read as -1, the value insertRoomMessage skips
        // writing.
        int gifSourceType = gifColumnIndex >= 0 && !cursor.isNull(gifColumnIndex)
                ? cursor.getInt(gifColumnIndex)
                : -1;
        String gifSourceId = getStringColumn(cursor, "gifSourceId", null);
        String replyToServerMessageId = getStringColumn(cursor, "replyToServerMessageId", null);
        String replyToNickname = getStringColumn(cursor, "replyToNickname", null);
        String replyToContentType = getStringColumn(cursor, "replyToContentType", null);
        String replyToPreview = getStringColumn(cursor, "replyToPreview", null);

        return new ChatMessage(
                rowId,
                roomPath,
                displayNick,
                !TextUtils.isEmpty(controlNickname) ? new ControlNick(controlNickname) : null,
                timestamp,
                text,
                senderProfileImageId,
                isLegacy,
                colour,
                sent,
                reactable,
                messageId,
                reactions,
                sendTag,
                authoredByMe,
                starLevel,
                state,
                vipStatus,
                gifSourceType,
                gifSourceId,
                replyToServerMessageId,
                replyToNickname,
                replyToContentType,
                replyToPreview);
    }

    public static int markRoomMessagesRead(RoomPath roomPath) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        final String table = "RoomMessage";
        final ContentValues values = new ContentValues();
        // LEGACY_UNREAD rows of the room become LEGACY_READ. Returns how many changed.
        values.put("msgState", MessageState.ChatItemListener.LEGACY_READ.toString());
        final String[] args = {
                localUserId.toString(),
                roomPath.toString(),
                MessageState.ChatItemListener.LEGACY_UNREAD.toString()
        };
        final String where = "localUserId = ? AND roomPath = ? AND msgState = ?";
        return getDatabase().get().update(table, values, where, args);
    }

    public static int deleteDuplicateMessages() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;

        try {
            // A message counts as a duplicate when another row of the same user shares its chatId
            // and fileMetadataId; the row with the highest _id survives.
            SQLiteDatabase db = getDatabase().get();

            // First, check if there are duplicates to delete
            String countSql = "SELECT COUNT(*) FROM Message " +
                    "WHERE localUserId = ? " +
                    "AND fileMetadataId > 0 " +
                    "AND _id NOT IN ( " +
                    "  SELECT MAX(_id) FROM Message " +
                    "  WHERE localUserId = ? " +
                    "  AND fileMetadataId > 0 " +
                    "  GROUP BY chatId, fileMetadataId" +
                    ") " +
                    "AND fileMetadataId IN ( " +
                    "  SELECT fileMetadataId " +
                    "  FROM Message " +
                    "  WHERE localUserId = ? " +
                    "  AND fileMetadataId > 0 " +
                    "  GROUP BY chatId, fileMetadataId " +
                    "  HAVING COUNT(*) > 1" +
                    ")";

            // Example: rows 10, 14 and 20 in one chat with the same file id give a count of 2, and
            // the delete then removes 10 and 14. All three placeholders receive the user id.
            Cursor countCursor = db.rawQuery(countSql, new String[]{
                    localUserId.toString(),
                    localUserId.toString(),
                    localUserId.toString()
            });

            int count = 0;
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
            // The count cursor is closed before the delete runs.
            countCursor.close();

            // The delete runs only when the count found something. The returned number is that
            // count, not a figure reported by the delete.
            if (count > 0) {
                // Delete duplicates, keeping only the most recent
                String deleteSql = "DELETE FROM Message " +
                        "WHERE localUserId = ? " +
                        "AND fileMetadataId > 0 " +
                        "AND _id NOT IN ( " +
                        "  SELECT MAX(_id) FROM Message " +
                        "  WHERE localUserId = ? " +
                        "  AND fileMetadataId > 0 " +
                        "  GROUP BY chatId, fileMetadataId" +
                        ") " +
                        "AND fileMetadataId IN ( " +
                        "  SELECT fileMetadataId " +
                        "  FROM Message " +
                        "  WHERE localUserId = ? " +
                        "  AND fileMetadataId > 0 " +
                        "  GROUP BY chatId, fileMetadataId " +
                        "  HAVING COUNT(*) > 1" +
                        ")";

                db.execSQL(deleteSql, new String[]{
                        localUserId.toString(),
                        localUserId.toString(),
                        localUserId.toString()
                });
            }

            return count;

        } catch (Exception e) {
            // Any exception, from either statement, yields 0.
            return 0;
        }
    }

    //---------------------------------------------------------------------------------------------
    // Emoticons
    //---------------------------------------------------------------------------------------------

    public static void saveEmoticon(int packId, int index, String text) {
        // Emoticon text rows are keyed by pack and index only, not by user.
        final String[] selectionArgs = new String[]{
            String.valueOf(packId),
            String.valueOf(index)
        };
        final ContentValues values = new ContentValues();
        values.put("emoticonPackId", packId);
        values.put("emoticonIndex", index);
        values.put("emoticonTextEquivalent", text);
        final String selection =
            "emoticonPackId = ?  AND emoticonIndex = ?";

        // Saving the same pack and index again replaces the text.
        upsert("Emoticons", values, selection, selectionArgs);
    }

    @Nullable
    public static String getEmoticonText(int packId, int index) {
        final String[] selectionArgs = new String[]{
                String.valueOf(packId),
                String.valueOf(index),
        };

        final String[] projection = new String[]{
                "emoticonTextEquivalent"
        };

        final String selection =
                "emoticonPackId = ?  AND emoticonIndex = ?";
        String text = null;

        try (Cursor cursor = getDatabase().get().query(
                "Emoticons",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                // A NULL text comes back as null, since the "" default covers only a missing
                // column.
                text = getStringColumn(cursor, "emoticonTextEquivalent", "");
            }
        }
        return text;
    }

    public static void saveEmoticonOwnership(
            int packId,
            int size
    ) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                String.valueOf(packId)
        };

        // Ownership is keyed by user and pack, so each user stores their own pack sizes.
        final ContentValues values = new ContentValues();
        values.put("localUserId", localUserId.toString());
        values.put("emoticonPackId", packId);
        values.put("emoticonPackSize", size);

        final String selection =
                "localUserId = ? AND emoticonPackId = ?";

        upsert("EmoticonOwnership", values, selection, selectionArgs);
    }

    public static List<Integer> getEmoticonPackIds() {
        final List<Integer> result = new ArrayList<>();
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        final String table = "EmoticonOwnership";
        final String[] selectionArgs = new String[]{localUserId.toString()};
        final String selection = "localUserId = ?";
        final String[] projection = new String[] { "emoticonPackId" };

        try (Cursor cursor = getDatabase().get().query(
                table, projection, selection, selectionArgs, null, null, null
        )) {
            while (cursor.moveToNext()) {
                int packId = getIntColumn(cursor, "emoticonPackId", -1);
                // Negative ids, including the -1 default for a missing column, are skipped. A NULL
                // id reads as 0 and is kept.
                if (packId >= 0) result.add(packId);
            }
        }
        return result;
    }

    public static int getEmoticonPackSize(int packId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return 0;
        int packSize = 0;

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                String.valueOf(packId)
        };

        final String selection =
                "localUserId = ? AND emoticonPackId = ?";

        final String[] projection = new String[]{ "emoticonPackSize" };

        try (Cursor cursor = getDatabase().get().query(
                "EmoticonOwnership", projection, selection, selectionArgs, null, null, null
        )) {
            if (cursor.moveToFirst()) {
                // 0 is returned for no user, no row or a NULL size.
                packSize = getIntColumn(cursor, "emoticonPackSize", 0);
            }
        }
        return packSize;
    }

    //---------------------------------------------------------------------------------------------
    // Network usage
    //---------------------------------------------------------------------------------------------

    public static List<Triple<Date, Long, Long>> getNetworkUsage() {
        final List<Triple<Date, Long, Long>> result = new LinkedList<>();
        final String[] projection = {"timestamp", "bytesSent", "bytesReceived"};
        final String selection = null;
        final String[] selectionArgs = null;
        final String groupBy = null;
        final String having = null;
        final String orderBy = null;

        try (Cursor cursor = getDatabase().get().query(
            "NetworkUsage", projection, selection, selectionArgs, groupBy, having, orderBy
        )) {
            // One Calendar is reused for every row; getTime returns a new Date each call, so the
            // entries do not share state.
            final Calendar calendar = Calendar.getInstance();
            while (cursor.moveToNext()) {
                long timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                Long bytesSent = cursor.getLong(cursor.getColumnIndexOrThrow("bytesSent"));
                Long bytesReceived = cursor.getLong(cursor.getColumnIndexOrThrow("bytesReceived"));

                // Each timestamp is cut to midnight of its day in the device's default time zone.
                // For example, a reading at 15:42 becomes 00:00 of that date.
                calendar.setTimeInMillis(timestamp);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                result.add(Triple.of(calendar.getTime(), bytesSent, bytesReceived));
            }
        }
        return result;
    }

    public static void deleteNetworkUsage() {
        // Clears the whole table for all users.
        getDatabase().get().delete("NetworkUsage", null, null);
    }

    public static void replaceNetworkUsage(List<Triple<Date, Long, Long>> batch) {
        getDatabase().get().beginTransaction();
        try {
            // The delete and all inserts share one transaction, so readers see either the old rows
            // or the new batch.
            getDatabase().get().delete("NetworkUsage", null, null);
            ContentValues contentValues = new ContentValues();
            for (Triple<Date, Long, Long> entry : batch) {
                // The single ContentValues is cleared and refilled for each entry. Each timestamp
                // is stored as its full millisecond value.
                contentValues.clear();
                contentValues.put("timestamp", entry.first.getTime());
                contentValues.put("bytesSent", entry.second);
                contentValues.put("bytesReceived", entry.third);
                getDatabase().get().insert("NetworkUsage", null, contentValues);
            }
            getDatabase().get().setTransactionSuccessful();
        } finally {
            getDatabase().get().endTransaction();
        }
    }

    //---------------------------------------------------------------------------------------------
    // Media
    //---------------------------------------------------------------------------------------------

    public static Cursor getSentChatMessagesCursor() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String Table = "Message";

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                ChatModel.MessageType.CHAT_SENT.toString(),
                MessageState.ChatItemListener.OUTGOING_SENT.toString(),
                MessageState.ChatItemListener.OUTGOING_DELIVERED.toString()
        };
        String selection = "localUserId = ? AND msgType = ? AND (msgState = ? OR msgState = ?)";

        String[] Columns = new String[]{
                "messageId",
                "chatId"
        };

        // Sorted by row id, newest insert first.
        String orderBy = "_id DESC";
        return getDatabase().get().query(
                Table, Columns, selection, selectionArgs, null, null, orderBy);
    }

    public static Cursor getPendingMessagesCursor() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                ChatModel.MessageType.CHAT_RECEIVED.toString(),
                ChatModel.MessageType.CHAT_SENT.toString(),
                ChatModel.MessageType.VOICE_NOTE_RECEIVED.toString(),
                ChatModel.MessageType.VOICE_NOTE_SENT.toString(),
                MessageState.ChatItemListener.OUTGOING_UNSENT.toString(),
                MessageState.ChatItemListener.INCOMING_READ.toString()
        };

        // Matches text and voice note rows in either direction whose state is OUTGOING_UNSENT or
        // INCOMING_READ.
        return getDatabase().get().query(
                "Message",
                null,
                "localUserId = ? AND (msgType = ? OR msgType = ? OR msgType = ? OR msgType = ?) AND (msgState= ? OR msgState = ?)",
                selectionArgs,
                null,
                null,
                null);
    }

    public static void markSentMessagesUpdated() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                ChatModel.MessageType.CHAT_SENT.toString(),
                ChatModel.MessageType.VOICE_NOTE_SENT.toString(),
                MessageState.ChatItemListener.OUTGOING_UNSENT.toString()
        };

        final ContentValues values = new ContentValues();
        values.put("lastUpdatedTimestamp", System.currentTimeMillis());

        // Refreshes lastUpdatedTimestamp on the user's unsent outgoing text and voice note
        // messages.
        final String where =
                "localUserId = ? AND (msgType = ? OR msgType = ?) AND msgState = ?";

        getDatabase().get().update("Message", values, where, selectionArgs);
    }

    //---------------------------------------------------------------------------------------------
    // Shares
    //---------------------------------------------------------------------------------------------

    public static Cursor getPendingShares() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                ChatShareItem.ShareState.NEW_OFFER.toString(),
                ChatShareItem.ShareState.SEND_FAILED.toString()
        };

        // Returns the user's shares in NEW_OFFER or SEND_FAILED, the states insertVoiceNoteMessage
        // and resetFailedShareStates produce. The caller closes the cursor.
        return getDatabase().get().query(
                "Share",
                null,
                "localUserId = ? AND (shareState = ? OR shareState = ?)",
                selectionArgs,
                null,
                null,
                null);
    }

    public static List<String> getSenderImageIds() {
        final List<String> result = new LinkedList<>();
        Cursor cursor = null;
        try {
            // Runs SqlQueries.SELECT_ROOM_SENDER_IMAGES with no arguments, so the result is not
            // scoped by user.
            cursor = getDatabase().get().rawQuery(
                    SqlQueries.SELECT_ROOM_SENDER_IMAGES, null);

            while (cursor.moveToNext()) {
                String image = cursor.getString(
                        cursor.getColumnIndexOrThrow("senderProfileImageId")
                );
                result.add(image);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Messages
    //---------------------------------------------------------------------------------------------

    /**
     * Modifies the database accordingly. Returns true if successfully updated.
     */
    public static boolean updateSenderMessageState(
        Jid senderId,
        String chatId,
        long messageId,
        MessageState.ChatItemListener state,
        boolean invalidateId
    ) {
        boolean updated = false;
        // A non-positive id or a null sender returns false before the user is looked up.
        if (messageId > 0 && senderId != null) {
            final Jid localUserId = AccountManager.getLocalUserId();
            if (localUserId == null) return false;

            String[] args = new String[]{
                    localUserId.toString(),
                    String.valueOf(messageId),
                    senderId.toString()
            };

            ContentValues values = new ContentValues();
            values.put("msgState", state.toString());
            values.put("lastUpdatedTimestamp", System.currentTimeMillis());

            // invalidateId resets messageId to 0. The chat id takes no part in the where clause.
            if (invalidateId) values.put("messageId", 0L);

            int count = getDatabase().get().update("Message", values,
                "localUserId = ? AND messageId = ? AND senderId = ?", args);

            if (count > 0) updated = true;
        }
        return updated;
    }

    @Nullable
    public static Cursor getUpdateCursor() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        // Binds the user id, the UPDATE type name and the user id again to
        // SqlQueries.SELECT_ACTIVE_CHATS.
        final String[] selectionArgs = new String[]{
                localUserId.toString(),
                ChatModel.MessageType.UPDATE.toString(),
                localUserId.toString()
        };

        final String query = SqlQueries.SELECT_ACTIVE_CHATS;

        return getDatabase().get().rawQuery(query, selectionArgs);
    }

    @Nullable
    public static String getChatIdForMessage(long messageId) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String[] columns = new String[]{"chatId"};
        String selection = "localUserId = ? AND messageId = ?";
        String[] whereArgs = new String[]{
                localUserId.toString(),
                String.valueOf(messageId)
        };
        String orderBy = null;
        String limitBy = "1";

        try (Cursor cursor = getDatabase().get().query(
                "Message", columns, selection, whereArgs, null, null, orderBy, limitBy
        )) {
            // Only the first row with this server messageId decides the chat.
            return (cursor != null && cursor.moveToFirst())
                ? getStringColumn(cursor, "chatId", null)
                : null;
        }
    }

    @NonNull
    public static Map<Long, Map<Integer, String>> getReactionsByMessage(String chatId, List<Long> ids) {
        Map<Long, Map<Integer, String>> result = new HashMap<>();

        // An empty id list returns an empty map before any query.
        if (ids.isEmpty()) return result;
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return result;

        // The ids are longs, so they are written straight into the IN list; for example [5, 9, 12]
        // gives IN (5,9,12). User and chat stay bound parameters.
        StringBuilder inClause = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) inClause.append(",");
            inClause.append(ids.get(i));
        }

        final String query = "SELECT reactedMessageId, reactor, emoji"
                + " FROM PrivateChatReactions"
                + " WHERE localUserId = ? AND chatId = ? AND reactedMessageId IN (" + inClause + ")";
        String[] selectionArgs = new String[] {localUserId.toString(), chatId};

        try (Cursor cursor = getDatabase().get().rawQuery(query, selectionArgs)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long messageId = cursor.getLong(cursor.getColumnIndexOrThrow("reactedMessageId"));
                    int reactor = cursor.getInt(cursor.getColumnIndexOrThrow("reactor"));
                    String emoji = cursor.getString(cursor.getColumnIndexOrThrow("emoji"));

                    // Rows are grouped into one inner map per message, keyed by reactor. If a
                    // reactor has several rows, the last one read wins.
                    Map<Integer, String> messageReactions = result.get(messageId);
                    if (messageReactions == null) {
                        messageReactions = new HashMap<>();
                        result.put(messageId, messageReactions);
                    }
                    messageReactions.put(reactor, emoji);
                }
            }
        }

        return result;
    }

    //---------------------------------------------------------------------------------------------
    // Live search
    //---------------------------------------------------------------------------------------------

    /**
     * Creates a cursor over the messages of the local user for searching.
     */
    public static Cursor getMessageSearchCursor() {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String[] args = new String[]{
            localUserId.toString()
        };

        // Binds only the user id to SqlQueries.SELECT_LAST_MESSAGE_PER_CHAT. The caller closes the
        // cursor.
        return getDatabase().get().rawQuery(SqlQueries.SELECT_LAST_MESSAGE_PER_CHAT, args);
    }

    public static Cursor queryByJid(Jid jid) {
        final Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return null;

        String[] args = new String[]{
            localUserId.toString(),
            jid.toString()
        };

        // Binds the user id and the contact jid to SqlQueries.SELECT_CONTACT_BY_ID.
        return getDatabase().get().rawQuery(SqlQueries.SELECT_CONTACT_BY_ID, args);
    }

    //---------------------------------------------------------------------------------------------
    // Change listeners
    //---------------------------------------------------------------------------------------------

    /**
     * Notifies listeners that the contact with the given identifier has been altered.
     */
    public static void notifyContactChanged(String identifier) {
        Uri contactUri = GoContentProvider.getContactUri(identifier);
        contactUri.toString();
        try {
            // A SecurityException from notifyChange is caught here, so a failed notification does
            // not propagate to the write that came before it.
            GoApp.getInstance().getContentResolver().notifyChange(contactUri, null);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Notifies listeners that the user details have changed.
     */
    public static void notifyUserProfileChanged() {
        Jid localUserId = AccountManager.getLocalUserId();
        if (localUserId == null) return;

        // The URI is built from the local user id, so observers of the current user's profile
        // requery.
        Uri uri = GoContentProvider.getUserProfileUri(localUserId.toString());
        try {
            GoApp.getInstance().getContentResolver().notifyChange(uri, null);
        } catch (SecurityException ignored) {
        }
    }
}
