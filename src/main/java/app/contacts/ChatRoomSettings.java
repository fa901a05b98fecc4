package app.contacts;

import app.auth.ConnectionManager;
import app.chat.room.DisplayNick;
import app.command.ServerRequests;
import app.db.AppPrefs;
import app.db.ChatDatabase;
import app.db.ViewUtils;
import text.ColorParser;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide holder for chat room settings. Committed values live in the static fields. A change
 * is first published as a pending snapshot and sent to the server, and the getters return the
 * pending values until that snapshot is cleared or committed.
 */
public abstract class ChatRoomSettings {

    /**
     * Immutable set of values sent in one settings request, tagged with the sequence number it was
     * sent under. Join/part photos are not part of it.
     */
    public static final class ChatRoomSettingsSnapshot {

        final boolean showOfflineContacts;
        final boolean showListingPhotos;
        final boolean showMessagePhotos;
        final DisplayNick nick;
        final int sequence;
        final int textColour;

        public ChatRoomSettingsSnapshot(final int sequence, final int textColour,
                final DisplayNick nick, final boolean showOfflineContacts,
                final boolean showListingPhotos, final boolean showMessagePhotos) {
            this.sequence = sequence;
            this.textColour = textColour;
            this.nick = nick;
            this.showOfflineContacts = showOfflineContacts;
            this.showListingPhotos = showListingPhotos;
            this.showMessagePhotos = showMessagePhotos;

        }
    }

    public interface ChatRoomSettingsListener {

        void onJoinPartPhotosChanged(final boolean showPhotos);

        void onListingPhotosChanged(final boolean showPhotos);

        void onMessagePhotosChanged(final boolean showPhotos);

        void onNickChanged(final DisplayNick nick);

        void onOfflineContactsChanged(final boolean showOfflineContacts);

        void onTextColourChanged(final int textColour);
    }

    /**
     * Goes up once per published change, so a reply for an older change can be told apart. After
     * changes numbered 5 and 6, a reply expecting 5 finds 6 here and leaves the pending snapshot
     * alone.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);

    /**
     * Guarded by its own monitor; notification goes through copyListeners.
     */
    private static final List<ChatRoomSettingsListener> listeners =
            new LinkedList<ChatRoomSettingsListener>();

    private static volatile int textColour;

    private static volatile DisplayNick nick;
    private static volatile boolean showOfflineContacts;
    private static volatile boolean showListingPhotos;
    private static volatile boolean showMessagePhotos;
    private static volatile boolean showJoinPartPhotos;
    private static volatile boolean settingsLoaded;
    private static volatile boolean settingsApplied;
    private static volatile boolean refreshPending;
    private static volatile boolean hasInvalidSettings;
    private static volatile ChatRoomSettingsSnapshot pendingSnapshot;

    /**
     * Reads the persisted values once per process. settingsLoaded is never reset here, so later
     * calls only ask for a refresh.
     */
    private static void loadSettings() {
        if (!settingsLoaded) {
            // load settings and don't load them again until
            // process dies.
            try {
                textColour = AppPrefs.getIntPref("text_colour", 0);
            }
            catch (final ClassCastException ex) {
                // A ClassCastException means the colour is stored under this key in a non-int
                // form. It is parsed and written back as an int, so later loads take the first
                // path.
                try {
                    // migrate old stuff
                    textColour = ColorParser.parseColour(
                            AppPrefs.getStringPref("text_colour", String.valueOf(0)));
                    // commit
                    AppPrefs.setIntPref("text_colour", textColour);
                } catch (final ColorParser.ColorParseException cex) {
                    // reset
                    textColour = 0;
                    // hasInvalidSettings makes requestRefresh ask the server again, even after
                    // settings were applied once.
                    hasInvalidSettings = true;
                }
            }
            final String nickColaiser =
                    AppPrefs.getStringPref("rooms_nick", "");
            // An empty or missing nick leaves nick null. publishSnapshot then drops every change
            // until a nick is set.
            if (!ViewUtils.hasLength(nickColaiser)) {
                hasInvalidSettings = true;
                nick = null;
            }
            else {
                nick = new DisplayNick(nickColaiser);
            }

            showOfflineContacts = AppPrefs.getBooleanPref(
                    "show_offline_contacts", true);
            showListingPhotos = AppPrefs.getBooleanPref(
                    "show_chat_room_listing_user_profile_photos", false);
            showMessagePhotos = AppPrefs.getBooleanPref(
                    "show_chat_room_message_user_profile_photos", false);
            showJoinPartPhotos = AppPrefs.getBooleanPref(
                    "show_chat_room_joinpart_user_profile_photos", true);
            settingsLoaded = true;
        }
        // Runs on every call, loaded or not, so any getter can trigger the server refresh.
        requestRefresh();
    }

    /**
     * Iterating over a copy lets the notify methods call listeners outside the lock. It also lets
     * a listener add another listener during a callback without a ConcurrentModificationException.
     */
    private static List<ChatRoomSettingsListener> copyListeners() {
        final List<ChatRoomSettingsListener> ret =
            new LinkedList<ChatRoomSettingsListener>();
        synchronized (listeners) {
            ret.addAll(listeners);
        }
        return ret;
    }

    public static DisplayNick getNick() {
        loadSettings();
        // The volatile is read once, so the null check and the field access use the same snapshot.
        final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
        return snapshot == null ? nick : snapshot.nick;
    }

    public static int getTextColour() {
        loadSettings();
        final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
        return snapshot == null ? textColour : snapshot.textColour;
    }

    /**
     * Reads only the committed field; join/part photos have no pending value.
     */
    public static boolean getShowJoinPartPhotos() {
        loadSettings();
        // even if we get told by the server that they'd like to
        // display these we ignore them and hide everything
        // until the option to display photos in other contexts
        // is enabled.
        if (!FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
            return false;
        }
        // there's no pending settings for this.
        return showJoinPartPhotos;
    }

    public static boolean getShowListingPhotos() {
        loadSettings();
        // even if we get told by the server that they'd like to
        // display these we ignore them and hide everything
        // until the option to display photos in room listings
        // is enabled.
        if (!FeatureFlags.isChatRoomListingUserProfilePhotosEnabled()) {
            return false;
        }
        final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
        return snapshot == null ? showListingPhotos : snapshot.showListingPhotos;
    }

    public static boolean getShowMessagePhotos() {
        loadSettings();
        // even if we get told by the server that they'd like to
        // display these we ignore them and hide everything
        // until the option to display photos everywhere
        // else is enabled.
        if (!FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
            return false;
        }
        final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
        return snapshot == null ? showMessagePhotos : snapshot.showMessagePhotos;
    }

    public static boolean getShowOfflineContacts() {
        loadSettings();
        final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
        return snapshot == null ? showOfflineContacts : snapshot.showOfflineContacts;
    }

    private static void notifyJoinPartPhotos(final boolean value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onJoinPartPhotosChanged(value);
        }
    }

    private static void notifyListingPhotos(final boolean value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onListingPhotosChanged(value);
        }
    }

    private static void notifyMessagePhotos(final boolean value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onMessagePhotosChanged(value);
        }
    }

    private static void notifyNickChanged(final DisplayNick value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onNickChanged(value);
        }
    }

    private static void notifyOfflineContacts(final boolean value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onOfflineContactsChanged(value);
        }
    }

    private static void notifyTextColour(final int value) {
        for (final ChatRoomSettingsListener listener : copyListeners()) {
            listener.onTextColourChanged(value);
        }
    }

    /**
     * Sends text colour and both photo flags as one pending change. Nick and offline contacts go
     * out with their committed values.
     */
    public static void updateSettings(final int textColour, final boolean showListingPhotos,
        final boolean showMessagePhotos) {
        loadSettings();
        // sequence must be incremented before any settings are changed.
        final int updateSequence = sequence.incrementAndGet();
        // change the pending settings.
        // don't notify listeners yet. they only need to
        // get told if these changes are accepted.
        final boolean changeShowListingPhotos =
            FeatureFlags.isChatRoomListingUserProfilePhotosEnabled() ?
                showListingPhotos :
                ChatRoomSettings.showListingPhotos;
        final boolean changeShowMessagePhotos =
            FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled() ?
                showMessagePhotos :
                ChatRoomSettings.showMessagePhotos;
        publishSnapshot(
            new ChatRoomSettingsSnapshot(
                updateSequence,
                textColour,
                nick,
                showOfflineContacts,
                changeShowListingPhotos,
                changeShowMessagePhotos));
    }

    /**
     * Only a non-null nick that differs from the current one is taken. It is kept in memory and
     * passed to ChatDatabase, but it is not written to AppPrefs and not reported to listeners.
     */
    public static void setNick(final DisplayNick nick) {
        loadSettings();
        if (!(ChatRoomSettings.nick != null && ChatRoomSettings.nick.equals(nick))
                && nick != null) {
            ChatRoomSettings.nick = nick;
            ChatDatabase.onNicknameChanged(nick);
        }
    }

    private static void publishSnapshot(final ChatRoomSettingsSnapshot newSnapshot) {

        final DisplayNick rawNickname = newSnapshot.nick;
        // With no nick, the snapshot is neither stored nor sent. The sequence number it already
        // took is not reused.
        if (rawNickname == null) {
            return;
        }

        // Stored before the request goes out, so the getters show the new values at once.
        pendingSnapshot = newSnapshot;

        ServerRequests.sendSearchSettings(
            newSnapshot.sequence,
            newSnapshot.textColour,
            newSnapshot.nick,
            newSnapshot.showOfflineContacts,
            newSnapshot.showListingPhotos,
            newSnapshot.showMessagePhotos, null, new Runnable () {
                @Override
                public void run() {
                    // The callback given to ServerRequests drops the pending values, so the
                    // getters fall back to the committed fields.
                    setPendingSnapshot(null);

                }
            });
    }

    public static void setPendingSnapshot(final ChatRoomSettingsSnapshot pendingSnapshot) {
        ChatRoomSettings.pendingSnapshot = pendingSnapshot;
    }

    public static void setRefreshPending(final boolean refresh) {
        ChatRoomSettings.refreshPending = refresh;
    }

    /**
     * Asks the server for the settings at most once at a time. It only asks while no refresh is
     * pending, and only if settings were never applied or the loaded ones were invalid. Nothing is
     * sent while logged out, so a later call retries.
     */
    private static void requestRefresh() {
        if ((!settingsApplied && !refreshPending)
                || (!refreshPending && hasInvalidSettings)) {
            if (!ConnectionManager.getInstance().isNotLoggedIn()) {
                // Set before sending, so calls made meanwhile do not send a second request. It is
                // cleared by the callback, by applySettings or by clearPending.
                refreshPending = true;
                ServerRequests.sendSearchEnableGroup(null, new Runnable() {
                    @Override
                    public void run() {
                        ChatRoomSettings.setRefreshPending(false);
                    }
                });
            }
        }
    }

    public static void setShowJoinPartPhotos(final boolean showPhotos) {
        loadSettings();
        if (showJoinPartPhotos != showPhotos) {
            // even if the server tells us to display these we ignore
            // them and hide everything until the option to display
            // photos in other contexts is on.
            if (FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
                showJoinPartPhotos = showPhotos;
                // commit
                AppPrefs.setBooleanPref("show_chat_room_joinpart_user_profile_photos",
                        showJoinPartPhotos);
                notifyJoinPartPhotos(ChatRoomSettings.showJoinPartPhotos);
            }
        }
    }

    public static void setShowListingPhotos(final boolean showPhotos) {
        loadSettings();
        if (showListingPhotos != showPhotos) {
            // even if the server tells us to display these we ignore
            // them and hide everything until the option to display
            // photos in room listings is on.
            if (FeatureFlags.isChatRoomListingUserProfilePhotosEnabled()) {
                // sequence must be incremented before any settings are changed.
                final int updateSequence = sequence.incrementAndGet();
                publishSnapshot(
                    new ChatRoomSettingsSnapshot(
                        updateSequence,
                        textColour,
                        nick,
                        showOfflineContacts,
                        showPhotos,
                        showMessagePhotos));
            }
        }
    }

    public static void setShowMessagePhotos(final boolean showPhotos) {
        loadSettings();
        if (showMessagePhotos != showPhotos) {
            // even if the server tells us to display these we ignore
            // them and hide everything until the option to display
            // photos everywhere else is on.
            if (FeatureFlags.isChatRoomMessageUserProfilePhotosEnabled()) {
                // sequence must be incremented before any settings are changed.
                final int updateSequence = sequence.incrementAndGet();
                publishSnapshot(
                    new ChatRoomSettingsSnapshot(
                        updateSequence,
                        textColour,
                        nick,
                        showOfflineContacts,
                        showListingPhotos,
                        showPhotos));
            }
        }
    }

    public static void setShowOfflineContacts(final boolean showOfflineContacts) {
        loadSettings();
        if (ChatRoomSettings.showOfflineContacts != showOfflineContacts) {
            // sequence must be incremented before any settings are changed.
            final int updateSequence = sequence.incrementAndGet();
            publishSnapshot(
                new ChatRoomSettingsSnapshot(
                    updateSequence,
                    textColour,
                    nick,
                    showOfflineContacts,
                    showListingPhotos,
                    showMessagePhotos));
        }
    }

    public static void setTextColour(final int textColour) {
        loadSettings();
        if (!(ChatRoomSettings.textColour == textColour)) {
            // sequence must be incremented before any settings are changed.
            final int updateSequence = sequence.incrementAndGet();
            publishSnapshot(
                new ChatRoomSettingsSnapshot(
                    updateSequence,
                    textColour,
                    nick,
                    showOfflineContacts,
                    showListingPhotos,
                    showMessagePhotos));
        }
    }

    /**
     * Loading after adding means a new listener can trigger the first load and the server refresh.
     * Values loaded here are not pushed to the listener.
     */
    public static void addListener(final ChatRoomSettingsListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
        loadSettings();
    }

    /**
     * Forgets all pending settings without applying them and marks the
     * settings as not yet applied.
     */
    public static void clearPending() {
        pendingSnapshot = null;
        refreshPending = false;
        // With settingsApplied false, the next loadSettings call requests a refresh again, once
        // logged in.
        settingsApplied = false;
    }

    /**
     * Forgets all pending settings without applying them.
     */
    public static void discardPending() {
        pendingSnapshot = null;
        // Unlike clearPending, the applied state is kept. A refresh is only requested if settings
        // were never applied or the loaded ones are invalid.
        loadSettings();
    }

    /**
     * Applies the given settings, persisting each changed value and
     * telling the listeners about it.
     */
    public static void applySettings(
        final int textColour, final DisplayNick displayNick,
        final boolean offlineContacts, final boolean listingProfilePhotos,
        final boolean messageProfilePhotos) {
        // update all the settings and tell the listeners about the
        // changes.
        if (ChatRoomSettings.textColour != textColour) {
            ChatRoomSettings.textColour = textColour;
            // commit
            AppPrefs.setIntPref("text_colour", ChatRoomSettings.textColour);
            notifyTextColour(ChatRoomSettings.textColour);
        }

        // displayNick must not be null; it is the receiver of equals.
        if (!displayNick.equals(nick)) {
            // The field is assigned first, because the persist and notify lines below read it.
            ChatRoomSettings.nick = displayNick;
            // commit
            AppPrefs.setStringPref("rooms_nick", nick.toString());

            ChatDatabase.onNicknameChanged(displayNick);
            notifyNickChanged(nick);
        }

        if (showOfflineContacts != offlineContacts) {
            showOfflineContacts = offlineContacts;
            // commit
            AppPrefs.setBooleanPref("show_offline_contacts", offlineContacts);
            notifyOfflineContacts(showOfflineContacts);
        }

        if (showListingPhotos != listingProfilePhotos) {
            showListingPhotos = listingProfilePhotos;
            // commit
            AppPrefs.setBooleanPref(
                    "show_chat_room_listing_user_profile_photos", showListingPhotos);
            notifyListingPhotos(showListingPhotos);
        }

        if (showMessagePhotos != messageProfilePhotos) {
            showMessagePhotos = messageProfilePhotos;
            // commit
            AppPrefs.setBooleanPref(
                "show_chat_room_message_user_profile_photos", showMessagePhotos);
            notifyMessagePhotos(showMessagePhotos);
        }

        // always reload this value from persistence and tell the
        // listeners about it.
        showJoinPartPhotos = AppPrefs.getBooleanPref(
                "show_chat_room_joinpart_user_profile_photos", true);
        // Sent every time, changed or not, because the value is reloaded from AppPrefs rather than
        // taken from the arguments.
        notifyJoinPartPhotos(showJoinPartPhotos);

        // Marks the in-memory values as current, so a later loadSettings does not overwrite them
        // from AppPrefs. Together with the flags below, it stops requestRefresh from asking again.
        // pendingSnapshot is left as it is, so the getters keep returning it until it is cleared.
        settingsLoaded = true;

        // indicate that the settings were applied
        settingsApplied = true;
        // pretend that the refresh occurred since we applied the
        // server settings
        refreshPending = false;
        hasInvalidSettings = false;
    }

    /**
     * Pretends that the pending transaction was accepted as it was sent.
     * @param expectation the sequence number of the transaction that was sent.
     */
    public static void revertPending(final int expectation) {
        // Acts only if no change was published after the one being answered, and only on a
        // snapshot carrying that same number.
        if (sequence.get() == expectation) {
            final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
            // Cleared before the values are committed, so the getters return the committed fields
            // while listeners run below.
            pendingSnapshot = null;
            if (snapshot != null && snapshot.sequence == sequence.get()) {
                if (textColour != snapshot.textColour) {
                    textColour = snapshot.textColour;
                    // commit
                    AppPrefs.setIntPref("text_colour", snapshot.textColour);
                    notifyTextColour(textColour);
                }
                final DisplayNick currentNick = ChatRoomSettings.nick;
                if (currentNick == null || !currentNick.equals(snapshot.nick)) {
                    nick = snapshot.nick;
                    // commit
                    AppPrefs.setStringPref("rooms_nick", snapshot.nick.toString());

                    ChatDatabase.onNicknameChanged(snapshot.nick);
                    notifyNickChanged(nick);
                }
                if (showOfflineContacts != snapshot.showOfflineContacts) {
                    showOfflineContacts = snapshot.showOfflineContacts;
                    // commit
                    AppPrefs.setBooleanPref("show_offline_contacts",
                            snapshot.showOfflineContacts);
                    notifyOfflineContacts(showOfflineContacts);
                }
                if (showListingPhotos != snapshot.showListingPhotos) {
                    showListingPhotos = snapshot.showListingPhotos;
                    // commit
                    AppPrefs.setBooleanPref(
                            "show_chat_room_listing_user_profile_photos",
                            snapshot.showListingPhotos);
                    notifyListingPhotos(showListingPhotos);
                }
                if (showMessagePhotos != snapshot.showMessagePhotos) {
                    showMessagePhotos = snapshot.showMessagePhotos;
                    // commit
                    AppPrefs.setBooleanPref(
                            "show_chat_room_message_user_profile_photos",
                            snapshot.showMessagePhotos);
                    notifyMessagePhotos(showMessagePhotos);
                }
            }
        }

    }

    /**
     * Clears pending settings if the transaction expectation still matches.
     * @param expectation the expected transaction number.
     */
    public static void clearPendingIfSequence(final int expectation) {
        // A reply for a superseded change leaves the newer pending snapshot in place.
        if (sequence.get() == expectation) {
            final ChatRoomSettingsSnapshot snapshot = pendingSnapshot;
            pendingSnapshot = null;
            if (snapshot != null) {
                sequence.get();
            }
        }
    }

}
