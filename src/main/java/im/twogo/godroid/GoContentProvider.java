package im.twogo.godroid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

import app.db.ChatDatabase;
import app.db.Jid;

public class GoContentProvider extends ContentProvider {

    /**
     * Content URI for contacts.
     */
    public static final Uri
        CONTACTS_CONTENT_URI = Uri.parse("content://" + GoContentProvider.AUTHORITY + "/"
            + GoContentProvider.CONTACTS_BASE_PATH);

    /**
     * Content URI for user profiles.
     */
    public static final Uri
        USER_PROFILES_CONTENT_URI = Uri.parse(
            "content://" + GoContentProvider.AUTHORITY + "/"
                + GoContentProvider.USER_PROFILES_BASE_PATH);

    /**
     * Content URI for contact profiles.
     */
    public static final Uri
        CONTACT_PROFILES_CONTENT_URI = Uri.parse(
            "content://" + GoContentProvider.AUTHORITY + "/"
                + GoContentProvider.CONTACT_PROFILES_BASE_PATH);

    private static final String LOG_TAG = "ContactsContentProvider";

    /**
     * AUTHORITY and the base paths are compile-time constants, so the content URIs declared above
     * can use them even though they appear later.
     */
    private static final String AUTHORITY = "im.twogo.godroid";

    private static final String CONTACTS_BASE_PATH = "contacts";
    private static final String USER_PROFILES_BASE_PATH = "user_profiles";
    private static final String CONTACT_PROFILES_BASE_PATH = "contact_profiles";

    /**
     * Match codes returned by uriMatcher. Their values only need to differ from one another and
     * from UriMatcher.NO_MATCH (-1).
     */
    private static final int CONTACT_JID = 10;
    private static final int USER_PROFILES = 60;
    private static final int CONTACT_PROFILES = 70;

    /**
     * The MIME type for a Presence item.
     */
    public static final String CONTACT_PRESENCE_TYPE =
        "vnd.android.cursor.item/presences";

    /**
     * The MIME type for a Contact item.
     */
    public static final String CONTACT_ITEM_TYPE =
        "vnd.android.cursor.item/contacts";

    /**
     * The MIME type for a UserProfile item.
     */
    public static final String USER_PROFILE_TYPE =
        "vnd.android.cursor.item/user_profiles";

    /**
     * The MIME type for a ContactProfile item.
     */
    public static final String CONTACT_PROFILE_TYPE =
        "vnd.android.cursor.item/contact_profiles";

    /**
     * Built with NO_MATCH as the root code, so any URI not added below falls to the default branch
     * in getType and query.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, CONTACTS_BASE_PATH + "/*", CONTACT_JID);
        uriMatcher.addURI(AUTHORITY, USER_PROFILES_BASE_PATH + "/*", USER_PROFILES);
        uriMatcher.addURI(AUTHORITY, CONTACT_PROFILES_BASE_PATH + "/*", CONTACT_PROFILES);
    }

    public static Uri getContactProfileUri(final String jid) {
        return CONTACT_PROFILES_CONTENT_URI.buildUpon().appendPath(jid).build();
    }

    public static Uri getContactUri(final String jid) {
        return CONTACTS_CONTENT_URI.buildUpon().appendPath(jid).build();
    }

    public static Uri getUserProfileUri(final String jid) {
        return USER_PROFILES_CONTENT_URI.buildUpon().appendPath(jid).build();
    }

    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot use DELETE with this content provider");
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        // Only single-item types are returned, since each accepted URI addresses one jid; any
        // unmatched URI throws IllegalArgumentException.
        switch (uriMatcher.match(uri)) {
            case CONTACT_JID:
                return CONTACT_ITEM_TYPE;
            case USER_PROFILES:
                return USER_PROFILE_TYPE;
            case CONTACT_PROFILES:
                return CONTACT_PROFILE_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Cannot use INSERT with this content provider");
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull final Uri uri,
                        final String[] projection,
                        final String selection,
                        final String[] selectionArgs,
                        final String sortOrder) {

        Cursor queryCursor;

        uri.toString();

        // Check the URI and return the according value.
        switch (uriMatcher.match(uri)) {
            // The last segment is the jid written by the URI helpers. Each case passes its parsed
            // Jid to a different ChatDatabase query.
            case CONTACT_JID -> queryCursor = ChatDatabase.queryByJid(
                Jid.parse(uri.getLastPathSegment()));
            case USER_PROFILES ->
                // Retrieve a cursor for user profiles.
                queryCursor = ChatDatabase.getUserProfileCursor(
                    Jid.parse(uri.getLastPathSegment()));
            case CONTACT_PROFILES ->
                // Retrieve a cursor for contact profiles.
                queryCursor = ChatDatabase.getContactProfileCursor(
                    Jid.parse(uri.getLastPathSegment()));
            default -> throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Set the cursor notification URI.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);

        // The cursor was registered above for change notifications on this exact URI, so a
        // notifyChange for that URI tells its observers to re-query.
        return queryCursor;
    }

    @Override
    public int update(@NonNull final Uri uri,
                      final ContentValues values,
                      final String selection,
                      final String[] selectionArgs) {
        throw new UnsupportedOperationException("Cannot use UPDATE with this content provider");
    }
}
