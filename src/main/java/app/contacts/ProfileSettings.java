package app.contacts;

import android.database.Cursor;

import app.auth.ConnectionManager;
import app.chat.room.BrowserPath;
import app.command.ServerRequests;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import app.db.ThreadUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * Cache of profile based settings for the logged in user.
 */
public abstract class ProfileSettings {

    /**
     * Set of listeners to be notified when something important happens
     */
    private static final List<ProfileListener> listeners = new LinkedList<>();
    /**
     * Is the current user a moderator.
     */
    private static volatile boolean moderator;
    /**
     * Is the current users own profile private.
     */
    private static volatile boolean ownProfilePrivate;
    /**
     * Should the users profile be shown while they are offline.
     */
    private static volatile boolean showOfflineProfile;
    /**
     * Checksum of the public room listing.
     */
    private static volatile String roomListingChecksum;
    /**
     * Checksum of the recommended room listing.
     */
    private static volatile String recommendedChecksum;
    /**
     * Roster verification token.
     */
    private static volatile String rosterVerificationToken;
    /**
     * Virtual root of the room listing.
     */
    private static volatile BrowserPath virtualRoot;

    /**
     * Epoch time of the last location request, read from and written to the session info row. It
     * stays 0 until it is loaded or set.
     */
    private static volatile long epochTimeLocationLastRequested;

    /**
     * Has this data been loaded from the database yet?
     */
    private static volatile boolean loaded;
    /**
     * Has the server returned the moderator status yet?
     */
    private static volatile boolean moderatorConfirmed;
    /**
     * Has the server returned the own profile private setting?
     */
    private static volatile boolean ownProfilePrivateConfirmed;
    /**
     * Has the server returned the show offline profile setting?
     */
    private static volatile boolean showOfflineProfileConfirmed;

    /**
     * Add a listener for important profile events.
     *
     * @param listener Listener to add.
     */
    public static void addListener(final ProfileListener listener) {
        // The listener list is touched from several threads, so every read and write of it is
        // guarded by the list itself.
        synchronized(listeners) {
            listeners.add(listener);
        }
        // We need to make sure when we return the values have been loaded from the DB.
        ThreadUtils.runOffMainThread(() -> loadFromDatabase());
    }

    /**
     * Remove a listener.
     *
     * @param listener Listener to remove.
     */
    public static void removeListener(final ProfileListener listener) {
        synchronized(listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Make sure the data is loaded from the database if it hasn't been loaded already.
     */
    public static void loadFromDatabase() {
        // The loaded flag is set only when a cursor comes back, so a null cursor makes the next
        // call try again. An empty cursor still counts as loaded and leaves the defaults (false,
        // null, 0) in place.
        if(!loaded) {
            try(final Cursor cursor = ChatDatabase.getSessionInfoCursor()) {
                if(cursor != null) {
                    if(cursor.moveToFirst()) {
                        roomListingChecksum = cursor.getString(cursor.getColumnIndexOrThrow("roomListingChecksum"));
                        recommendedChecksum = cursor.getString(cursor.getColumnIndexOrThrow("recommendedRoomListingChecksum"));
                        final String path = cursor.getString(cursor.getColumnIndexOrThrow("roomListingVirtualRoot"));
                        // An empty or missing path leaves virtualRoot as it was, which is null
                        // unless it was set earlier.
                        if(ViewUtils.hasLength(path)) {
                            virtualRoot = new BrowserPath(path);
                        }
                        epochTimeLocationLastRequested = cursor.getLong(cursor.getColumnIndexOrThrow("epochTimeLocationLastRequested"));
                        // Flags are stored as integers, and only 1 counts as true.
                        moderator = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("userIsModerator"));
                        rosterVerificationToken = cursor.getString(cursor.getColumnIndexOrThrow("rosterVerificationToken"));
                        ownProfilePrivate = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("isOwnProfilePrivate"));
                        showOfflineProfile = 1 == cursor.getInt(cursor.getColumnIndexOrThrow("showOfflineProfile"));
                    }
                    loaded = true;
                }
            }
        }
    }

    /**
     * Creates a copy of the current list of listeners. Used to prevent ConcurrentModificationException
     * when and if a listener needs to add or remove themselves some how.
     *
     * @return Copy of the list of listeners.
     */
    private static List<ProfileListener> copyListeners() {
        synchronized(listeners) {
            return new LinkedList<>(listeners);
        }
    }

    /**
     * Is the current user a moderator?
     *
     * @return True if they are, false otherwise.
     * @throws ProfileNotLoadedException if the user hasn't yet loaded the moderator status from the
     * server.
     */
    public static boolean isModerator() throws ProfileNotLoadedException {
        // Load first so that, while logged out, the stored value is returned even though the
        // server has not confirmed it.
        loadFromDatabase();
        // While logged in but unconfirmed, a server request is sent on every call and the cached
        // value is never returned. The caller gets the exception until setModerator runs.
        if(!moderatorConfirmed && ConnectionManager.getInstance().isLoggedIn()) {
            ServerRequests.sendMessageOpen(null, null);
            throw new ProfileNotLoadedException();
        } else {
            return moderator;
        }
    }

    /**
     * Is the current user a moderator, but do not throw an exception if the moderator status is not
     * yet loaded.
     *
     * @return Is the current user a moderator.
     */
    public static boolean isModeratorSafely() {
        // An unconfirmed status counts as not a moderator.
        boolean isModerator;
        try {
            isModerator = isModerator();
        } catch(final ProfileNotLoadedException e) {
            // Moderator is obviously not active yet.
            isModerator = false;
        }
        return isModerator;
    }

    /**
     * Get the current cached checksum for the recommended room listing.
     *
     * @return Checksum for the recommended room listing.
     */
    public static String getRecommendedChecksum() {
        loadFromDatabase();
        return recommendedChecksum;
    }

    /**
     * Get the current cached checksum for the public room listing.
     *
     * @return Current checksum of the room listing.
     */
    public static String getRoomListingChecksum() {
        loadFromDatabase();
        return roomListingChecksum;
    }

    /**
     * Get the current virtual root for the room listing.
     *
     * @return Current room listing virtual root.
     */
    public static BrowserPath getVirtualRoot() {
        loadFromDatabase();
        return virtualRoot;
    }

    /**
     * Get the current roster verification token.
     *
     * @return Current roster verification token.
     */
    public static String getRosterVerificationToken() {
        loadFromDatabase();
        return rosterVerificationToken;
    }

    public static long getEpochTimeLocationLastRequested() {
        loadFromDatabase();
        return epochTimeLocationLastRequested;
    }

    /**
     * Is the users own profile private.
     *
     * @return True if it is, false otherwise.
     */
    public static boolean isOwnProfilePrivate() {
        loadFromDatabase();
        // Unlike isModerator, this returns the cached value while unconfirmed. The request is sent
        // again on every call until setOwnProfilePrivate marks it confirmed.
        if(!ownProfilePrivateConfirmed && ConnectionManager.getInstance().isLoggedIn())
        {
            // Record wasn't loaded from the server yet, so we request it.
            ProfileEditModel.getInstance().requestPictureUpdate();
        }
        return ownProfilePrivate;
    }

    /**
     * Is the show offline profile setting currently turn on.
     *
     * @return True if it is, false otherwise.
     */
    public static boolean isShowOfflineProfile() {
        loadFromDatabase();
        if(!showOfflineProfileConfirmed && ConnectionManager.getInstance().isLoggedIn()) {
            // Record wasn't loaded from the server yet, so we request it.
            ProfileEditModel.getInstance().requestOfflineProfilesUpdate();
        }
        return showOfflineProfile;
    }

    /**
     * Notify all listeners that the update to the moderator status of the user has been obtained
     * from the server.
     *
     * @param isModerator Is the user a moderator.
     */
    private static void notifyModeratorStatusConfirmed(final boolean isModerator) {
        // Iterate over a copy so a listener can add or remove itself. Callbacks run on the thread
        // that called the setter.
        for(final ProfileListener listener : copyListeners()) {
            listener.onModeratorStatusConfirmed(isModerator);
        }
    }

    /**
     * Notify all listeners that the update to the own profile private setting has been obtained from
     * the server.
     *
     * @param isPrivate Is the users own profile private?
     */
    private static void notifyOwnProfilePrivateConfirmed(final boolean isPrivate) {
        for(final ProfileListener listener : copyListeners()) {
            listener.onOwnProfilePrivateConfirmed(isPrivate);
        }
    }

    private static void notifyShowOfflineProfileConfirmed(final boolean showOfflineProfile) {
        for(final ProfileListener listener : copyListeners()) {
            listener.onShowOfflineProfileConfirmed(showOfflineProfile);
        }
    }

    /**
     * The field and the confirmation are set before persisting and notifying, so a listener that
     * calls the getter already sees the new value.
     */
    public static void setOwnProfilePrivate(final boolean isPrivate) {
        ownProfilePrivate = isPrivate;
        ownProfilePrivateConfirmed = true;
        ChatDatabase.setOwnProfilePrivate(isPrivate);
        notifyOwnProfilePrivateConfirmed(isPrivate);
    }

    public static void setShowOfflineProfile(final boolean showOfflineProfile) {
        ProfileSettings.showOfflineProfile = showOfflineProfile;
        showOfflineProfileConfirmed = true;
        ChatDatabase.setShowOfflineProfile(showOfflineProfile);
        notifyShowOfflineProfileConfirmed(showOfflineProfile);
    }

    public static void setModerator(final boolean isModerator) {
        moderator = isModerator;
        moderatorConfirmed = true;
        ChatDatabase.setUserModerator(isModerator);
        notifyModeratorStatusConfirmed(isModerator);
    }

    /**
     * This value has no confirmation flag and is never requested from the server here.
     */
    public static void setEpochTimeLocationLastRequested(final long time) {
        epochTimeLocationLastRequested = time;
        ChatDatabase.setLocationRequestTime(time);
    }

    /**
     * Set the recommended room listing checksum and store it in the database.
     *
     * @param checksum Recommended room listing checksum.
     */
    public static void setRecommendedChecksum(final String checksum) {
        recommendedChecksum = checksum;
        ChatDatabase.setRecommendedRoomListingChecksum(checksum);
    }

    /**
     * Set the virtual root of the room listing and store it in the database.
     *
     * @param root Virtual root of the room listing.
     */
    public static void setVirtualRoot(final BrowserPath root) {
        virtualRoot = root;
        ChatDatabase.setRoomListingVirtualRoot(root);
    }

    /**
     * Set the checksum of the room listing and store it in the database.
     *
     * @param checksum Checksum of the room listing.
     */
    public static void setRoomListingChecksum(final String checksum) {
        roomListingChecksum = checksum;
        ChatDatabase.setRoomListingChecksum(checksum);
    }

    /**
     * Set the roster verification token and store it in the database.
     *
     * @param token Roster verification token.
     */
    public static void setRosterVerificationToken(final String token) {
        rosterVerificationToken = token;
        ChatDatabase.setRosterVerificationToken(token);
    }

    /**
     * Clear all the status values that indicate whether we have confirmed their status or not, so
     * after this is called they are once again unconfirmed.
     */
    public static void resetConfirmations() {
        // Clearing loaded as well makes the next getter re-read the session row.
        loaded = moderatorConfirmed = ownProfilePrivateConfirmed = showOfflineProfileConfirmed = false;
    }

    /**
     * Same as resetConfirmations, but it also asks the server for fresh data straight away.
     */
    public static void resetConfirmationsAndSync() {
        loaded = moderatorConfirmed = ownProfilePrivateConfirmed = showOfflineProfileConfirmed = false;
        ServerRequests.sendMessageOpen(null, null);
    }

    /**
     * Thrown by isModerator while logged in and the server has not yet confirmed the status.
     */
    public static class ProfileNotLoadedException extends Exception {
    }

    /**
     * A listener for important profile events.
     */
    public interface ProfileListener {
        /**
         * Called when it is confirmed if a user is a moderator.
         * @param isModerator Is the user a chat room moderator?
         */
        void onModeratorStatusConfirmed(boolean isModerator);

        /**
         * Called when if is discovered if the own users profile is private.
         * @param isPrivate Is the own users profile private?
         */
        void onOwnProfilePrivateConfirmed(boolean isPrivate);

        /**
         * Called after setShowOfflineProfile, with the value just stored.
         */
        void onShowOfflineProfileConfirmed(boolean showOfflineProfile);
    }
}
