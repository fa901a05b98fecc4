/*
 * Stores incoming chat messages as JSON arrays in a private SharedPreferences file, one array per
 * user ID, until that user's pending list is read. Each public method is static synchronized, so
 * they all share the class lock. Each cache method passes a MessageWriter lambda to
 * appendPushMessage, which adds id, timestamp and sender and then lets the lambda add a type code
 * and the fields for that type. loadPendingMessages removes the stored array and turns each entry
 * into a CachedMessage. Failures in either direction are caught and dropped, so writers see no
 * error and a reader gets whatever was parsed before the failure.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Caches received messages per key in shared preferences until they are loaded. Messages with an
 * ID that is already cached are skipped when written.
 */
public abstract class PushMessageCache {

    /**
     * Name of the preference file. Each key inside it is a user ID, and each value is the JSON
     * text of that user's array.
     */
    private static final String PREFS_NAME = "push_message_cache";

    /** Writes type-specific fields into a cache entry. */
    public interface MessageWriter {
        /**
         * Called after id, ts and sender are set. An exception here aborts the whole append, so
         * nothing is saved.
         */
        void write(final JSONObject obj) throws Exception;
    }

    /** Appends a message to the pending cache for the given user, skipping duplicates by message ID. */
    private static void appendPushMessage(
            final Context context,
            final String userId,
            final long messageId,
            final long timestamp,
            final String from,
            final MessageWriter writer) {
        // Not synchronized itself. It relies on every caller holding the class lock, so the read,
        // duplicate check and write of a user's array cannot interleave with another append or a
        // load.
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final String existingJson = prefs.getString(userId, null);
            // A missing key starts a new empty array. Stored text that is not a JSON array throws,
            // and the message is dropped.
            final JSONArray commandList =
                    (existingJson != null) ? new JSONArray(existingJson) : new JSONArray();

            // Deduplicate: skip if a message with this id already exists
            for (int i = 0; i < commandList.length(); i++) {
                // Linear scan. An existing entry without a long id throws, which ends the append
                // without saving.
                if (commandList.getJSONObject(i).getLong("id") == messageId) {
                    return;
                }
            }

            // Append the new entry
            final JSONObject entry = new JSONObject();
            entry.put("id", messageId);
            entry.put("ts", timestamp);
            // JSONObject.put with a null value removes the key. A null sender therefore leaves the
            // entry without a sender, and loadPendingMessages later skips it.
            entry.put("sender", from);
            writer.write(entry);
            commandList.put(entry);

            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a later load in this process sees the new entry.
            prefs.edit().putString(userId, commandList.toString()).apply();
            entry.optInt("type");
            commandList.length();
        } catch (final Exception e) {
        }
    }

    /**
     * Caches a text message with type code 0. A null body is left out by put and loads back as
     * null.
     */
    public static synchronized void cacheTextMessage(
            final Context context,
            final String userId,
            final long messageId,
            final long timestamp,
            final String from,
            final String body) {
        appendPushMessage(
                context,
                userId,
                messageId,
                timestamp,
                from,
                entry -> {
                    entry.put("type", 0);
                    entry.put("body", body);
                });
    }

    /** Appends an image message to the pending cache for the given user, skipping duplicates by message ID. */
    public static synchronized void cacheImageMessage(
            final Context context,
            final String userId,
            final long messageId,
            final long timestamp,
            final String from,
            final String thumbB64,
            final int w,
            final int h,
            final long fmId,
            final long thumbFmId,
            final String hash,
            final String thumbHash,
            final String caption,
            final long replyTo,
            final boolean fwd) {
        appendPushMessage(
                context,
                userId,
                messageId,
                timestamp,
                from,
                entry -> {
                    // Image entries use type 14. Optional strings are written only when non-null,
                    // while numeric and boolean fields are always written.
                    entry.put("type", 14); // image
                    if (thumbB64 != null) entry.put("thumbB64", thumbB64);
                    entry.put("w", w);
                    entry.put("h", h);
                    entry.put("fmId", fmId);
                    entry.put("thumbFmId", thumbFmId);
                    if (hash != null) entry.put("hash", hash);
                    if (thumbHash != null) entry.put("thumbHash", thumbHash);
                    if (caption != null) entry.put("caption", caption);
                    entry.put("replyTo", replyTo);
                    entry.put("fwd", fwd);
                });
    }

    /** Appends a video message to the pending cache for the given user, skipping duplicates by message ID. */
    public static synchronized void cacheVideoMessage(
            final Context context,
            final String userId,
            final long messageId,
            final long timestamp,
            final String from,
            final String thumbB64,
            final int w,
            final int h,
            final long fmId,
            final long thumbFmId,
            final String hash,
            final String thumbHash,
            final String caption,
            final long dur,
            final boolean selfie,
            final long replyTo,
            final boolean fwd) {
        appendPushMessage(
                context,
                userId,
                messageId,
                timestamp,
                from,
                entry -> {
                    // Video entries use type 15 and add dur and selfie on top of the image fields.
                    entry.put("type", 15); // video
                    if (thumbB64 != null) entry.put("thumbB64", thumbB64);
                    entry.put("w", w);
                    entry.put("h", h);
                    entry.put("fmId", fmId);
                    entry.put("thumbFmId", thumbFmId);
                    if (hash != null) entry.put("hash", hash);
                    if (thumbHash != null) entry.put("thumbHash", thumbHash);
                    if (caption != null) entry.put("caption", caption);
                    entry.put("dur", dur);
                    entry.put("selfie", selfie);
                    entry.put("replyTo", replyTo);
                    entry.put("fwd", fwd);
                });
    }

    /** Appends a GIF message to the pending cache for the given user, skipping duplicates by message ID. */
    public static synchronized void cacheGifMessage(
            final Context context,
            final String userId,
            final long messageId,
            final long timestamp,
            final String from,
            final int gifSrcType,
            final String gifSrcId,
            final long replyTo,
            final boolean fwd) {
        appendPushMessage(
                context,
                userId,
                messageId,
                timestamp,
                from,
                entry -> {
                    // GIF entries use type 16 and carry only the source type, an optional source
                    // ID, the reply target and the forward flag.
                    entry.put("type", 16); // GIF
                    entry.put("gifSrcType", gifSrcType);
                    if (gifSrcId != null) entry.put("gifSrcId", gifSrcId);
                    entry.put("replyTo", replyTo);
                    entry.put("fwd", fwd);
                });
    }

    /**
     * Retrieves and removes all pending messages for the given user. Returns an empty list if no
     * pending messages exist.
     */
    public static synchronized List<CachedMessage> loadPendingMessages(
            final Context context, final String userId) {
        // Stays empty when nothing is stored, and is returned partly filled if parsing throws
        // midway.
        final List<CachedMessage> result = new ArrayList<>();
        try {
            final SharedPreferences prefs =
                    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            final String existingJson = prefs.getString(userId, null);
            if (existingJson == null) return result;

            // Clear the cache now that we are retrieving it
            prefs.edit().remove(userId).apply();

            // The key is removed before parsing, so entries that fail to parse are not kept for a
            // later load. An append made after this point starts a fresh array.
            final JSONArray commandList = new JSONArray(existingJson);
            for (int i = 0; i < commandList.length(); i++) {
                final JSONObject entry = commandList.getJSONObject(i);
                // An entry without a sender is skipped. A missing type falls back to 0 (text). A
                // missing id or ts throws and ends the loop at that entry. Fields absent for a
                // type come back as null, 0 or false.
                if (!entry.has("sender")) continue;
                // For example, an entry {id:7, ts:100, sender:"a", type:14, w:640} yields type 14,
                // width 640, height 0, a null body and selfie false.
                final int type = entry.optInt("type", 0);
                // The argument order must match the CachedMessage constructor. The fwd key maps to
                // forwarded and comes before replyTo.
                result.add(
                        new CachedMessage(
                                type,
                                entry.getLong("id"),
                                entry.getLong("ts"),
                                entry.optString("sender", null),
                                entry.optString("body", null),
                                entry.optString("thumbB64", null),
                                entry.optInt("w", 0),
                                entry.optInt("h", 0),
                                entry.optLong("fmId", 0),
                                entry.optLong("thumbFmId", 0),
                                entry.optString("hash", null),
                                entry.optString("thumbHash", null),
                                entry.optString("caption", null),
                                entry.optLong("dur", 0),
                                entry.optBoolean("selfie", false),
                                entry.optInt("gifSrcType", 0),
                                entry.optString("gifSrcId", null),
                                entry.optBoolean("fwd", false),
                                entry.optLong("replyTo", 0)));
            }
            result.size();
        } catch (final Exception e) {
        }
        return result;
    }

    /** Holds a single cached message. */
    public static class CachedMessage {
        public final int type; // 0 = text, 14 = image, 15 = video, 16 = GIF
        /**
         * IDs within one loaded list are distinct, since appends skip an ID already in the array.
         */
        public final long id;
        /**
         * The ts value that was passed to the cache method, unchanged.
         */
        public final long timestamp;
        public final String sender;
        public final String body; // text body, or null for media

        // Media fields (null/0 for text messages)
        public final String thumbB64;
        public final int width;
        public final int height;
        /**
         * fmId and thumbFmId are 0 when absent, for example for text and GIF entries.
         */
        public final long fmId;
        public final long thumbFmId;
        public final String hash;
        public final String thumbHash;
        public final String caption;

        // Video-only
        public final long duration;
        /**
         * duration and selfie are zero and false for every type except video.
         */
        public final boolean selfie;

        // GIF-only
        public final int gifSrcType;
        /**
         * gifSrcId is null when it was not given and for non-GIF entries.
         */
        public final String gifSrcId;

        /**
         * Read from the fwd key; false when absent.
         */
        public final boolean forwarded;
        /**
         * Zero when the entry has no replyTo, which text entries never carry.
         */
        public final long replyTo;

        /**
         * A plain holder: every field is assigned as passed, with no checks.
         */
        public CachedMessage(
                final int type,
                final long id,
                final long timestamp,
                final String sender,
                final String body,
                final String thumbB64,
                final int width,
                final int height,
                final long fmId,
                final long thumbFmId,
                final String hash,
                final String thumbHash,
                final String caption,
                final long duration,
                final boolean selfie,
                final int gifSrcType,
                final String gifSrcId,
                final boolean forwarded,
                final long replyTo) {
            this.type = type;
            this.id = id;
            this.timestamp = timestamp;
            this.sender = sender;
            this.body = body;
            this.thumbB64 = thumbB64;
            this.width = width;
            this.height = height;
            this.fmId = fmId;
            this.thumbFmId = thumbFmId;
            this.hash = hash;
            this.thumbHash = thumbHash;
            this.caption = caption;
            this.duration = duration;
            this.selfie = selfie;
            this.gifSrcType = gifSrcType;
            this.gifSrcId = gifSrcId;
            this.forwarded = forwarded;
            this.replyTo = replyTo;
        }
    }
}
