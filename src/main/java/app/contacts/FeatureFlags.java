/*
 * Keeps ten boolean feature switches in static volatile fields. They are seeded from integer
 * preferences on first use and refreshed from the server once the user is logged in. Any getter or
 * addListener goes through ensureFlagsLoaded, which reads the stored preferences once and then
 * asks fetchFeatureFlags to send a request. The response is split into name and status pairs and
 * handed to applyFeatureFlags, which stores each known flag both in memory and in preferences.
 * After the preference load or a server apply, every registered listener receives all ten current
 * values, whether or not they changed.
 */
package app.contacts;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.Request;
import app.command.RequestException;
import app.auth.ConnectionManager;
import app.db.AppPrefs;
import app.db.ThreadUtils;
import androidx.core.util.Pair;
import reporting.ErrorReporter;
import text.ColorParser;

import java.util.LinkedList;
import java.util.List;

/**
 * Feature flags that can be toggled remotely.
 */
public abstract class FeatureFlags {

    /**
     * Every notification round calls all ten callbacks with the current value of each flag, so the
     * same value can arrive more than once and a call does not by itself mean the value differs
     * from the last one.
     */
    public interface FeatureListener {
        public void onAirtimeFeaturesTwoChanged(boolean newEnabled);
        public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean newEnabled);
        public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean newEnabled);
        public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean newEnabled);
        public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean newEnabled);
        public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean newEnabled);
        public void onSmsIntentsFeatureStatusChanged(boolean newEnabled);
        public void onAccountDeactivationFeatureStatusChanged(boolean newEnabled);
        public void onAccountDeletionFeatureStatusChanged(boolean newEnabled);
        public void onAirtimeFeaturesOneChanged(boolean newEnabled);
    }

    /**
     * True only when the stored or received status is exactly 1. Volatile because the values are
     * written by the response path and the off-main-thread notification while getters may read
     * them elsewhere.
     */
    private static volatile boolean airtimeFeaturesTwoEnabled;

    private static volatile boolean chatRoomListingUserProfilePhotosEnabled;
    private static volatile boolean chatRoomMessageUserProfilePhotosEnabled;
    private static volatile boolean chatRenneFenAlbumPhotosEnabled;
    private static volatile boolean chatWindowNewIntroScreenEnabled;
    private static volatile boolean chatRoomSlidingProfilesEnabled;
    private static volatile boolean smsIntentsEnabled;
    private static volatile boolean accountDeactivationEnabled;
    private static volatile boolean accountDeletionEnabled;
    private static volatile boolean airtimeFeaturesOneEnabled;

    /**
     * Set once the preferences have been read or a server response applied; after that
     * ensureFlagsLoaded skips the preference read, and no method here clears it.
     */
    private static volatile boolean flagsLoaded;
    /**
     * True after flags are applied; while it is true fetchFeatureFlags sends nothing, so only
     * resetFetchState or resetAndReloadFlags allow another request.
     */
    private static volatile boolean fetchRequested;
    /**
     * True from sending a request until its response or failure is handled, so callers arriving in
     * between do not send a second one.
     */
    private static volatile boolean fetchInProgress;

    /**
     * Guarded by its own monitor; notifications iterate over a copy from copyListeners, so
     * listeners may add or remove themselves during a callback.
     */
    private final static List<FeatureListener> LISTENERS = new LinkedList<>();

    /**
     * Resolved once at class initialization; every fetch builds its request from this handler.
     */
    private static final CommandRegistry configFetcher = CommandQueue.getInstance().defaultHandler;

    /**
     * Names not matched below are ignored, and flags absent from the list keep their current
     * values. Status 1 enables a flag and any other value disables it, yet the raw integer is
     * stored, so a status of 2 is saved as 2 and read back later as disabled. Each preference key
     * here must match the one read in ensureFlagsLoaded.
     */
    private static void applyFeatureFlags(final List<Pair<String, Integer>> featureFlags) {
        for (final Pair<String, Integer> feature : featureFlags) {
            if ("chatRoomListingUserProfilePhotos".equals(feature.first)) {
                chatRoomListingUserProfilePhotosEnabled = (1 == feature.second);
                AppPrefs.setIntPref("chat_room_listing_user_profile_photos_enabled", feature.second);
            } else if ("chatRoomMessageUserProfilePhotos".equals(feature.first)) {
                chatRoomMessageUserProfilePhotosEnabled = (1 == feature.second);
                AppPrefs.setIntPref("chat_room_message_user_profile_photos_enabled", feature.second);
            } else if ("chatRenneFenAlbumPhotos".equals(feature.first)) {
                chatRenneFenAlbumPhotosEnabled = (1 == feature.second);
                AppPrefs.setIntPref("chat_room_profile_album_photos_enabled", feature.second);
            } else if ("chatWindowNewIntroScreen".equals(feature.first)) {
                chatWindowNewIntroScreenEnabled = (1 == feature.second);
                AppPrefs.setIntPref("chat_window_new_intro_screen_enabled", feature.second);
            } else if ("chatRoomSlidingProfiles".equals(feature.first)) {
                chatRoomSlidingProfilesEnabled = (1 == feature.second);
                AppPrefs.setIntPref("chat_room_sliding_profiles_feature", feature.second);
            } else if ("smsIntents".equals(feature.first)) {
                smsIntentsEnabled = (1 == feature.second);
                AppPrefs.setIntPref("sms_intents_feature", feature.second);
            } else if ("accountDeactivation".equals(feature.first)) {
                accountDeactivationEnabled = (1 == feature.second);
                AppPrefs.setIntPref("account_deactivation_feature", feature.second);
            } else if ("accountDeletion".equals(feature.first)) {
                accountDeletionEnabled = (1 == feature.second);
                AppPrefs.setIntPref("account_deletion_feature", feature.second);
            } else if ("airTimeFeatures1".equals(feature.first)) {
                airtimeFeaturesOneEnabled = (1 == feature.second);
                AppPrefs.setIntPref("airtime_features_one", feature.second);
            } else if ("airTimeFeatures2".equals(feature.first)) {
                airtimeFeaturesTwoEnabled = (1 == feature.second);
                AppPrefs.setIntPref("airtime_features_two", feature.second);
            }
        }
        // From now on the flags are loaded
        flagsLoaded = true;
        // No fetch requests are pending anymore after the flags are applied
        fetchRequested = true;
        fetchInProgress = false;
        // Notify subscribers
        notifyChatRoomListingUserProfilePhotosChanged(chatRoomListingUserProfilePhotosEnabled);
        notifyChatRoomMessageUserProfilePhotosChanged(chatRoomMessageUserProfilePhotosEnabled);
        notifyChatRenneFenAlbumPhotosChanged(chatRenneFenAlbumPhotosEnabled);
        notifyChatWindowNewIntroScreenChanged(chatWindowNewIntroScreenEnabled);
        notifyChatRoomSlidingProfilesChanged(chatRoomSlidingProfilesEnabled);
        notifySmsIntentsChanged(smsIntentsEnabled);
        notifyAccountDeactivationChanged(accountDeactivationEnabled);
        notifyAccountDeletionChanged(accountDeletionEnabled);
        notifyAirtimeFeaturesOneChanged(airtimeFeaturesOneEnabled);
        notifyAirtimeFeaturesTwoChanged(airtimeFeaturesTwoEnabled);
    }

    /**
     * A listener added before the first load is in the list when the posted notification round
     * runs and so gets the cached values; one added after loading gets nothing until the next
     * applyFeatureFlags.
     */
    public static void addListener(FeatureListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.add(listener);
        }
        // Load the feature flags if not done yet and fetch them from the server
        ensureFlagsLoaded();
    }

    /**
     * Public so the request callbacks can clear the in-progress mark; setting it to true from
     * outside blocks every fetch until it is cleared again.
     */
    public static void setFetchInProgress(boolean value) {
        fetchInProgress = value;
    }

    private static void fetchFeatureFlags() {
        // Needs no earlier successful apply, no request outstanding and a logged-in user; when not
        // logged in nothing is sent and the next getter call checks again.
        if (!fetchRequested && !fetchInProgress && !ConnectionManager.getInstance().isNotLoggedIn()) {
            // Marked before sending so callers arriving while the request is pending skip it.
            fetchInProgress = true;
            configFetcher.createRequestFor(CommandRegistry.fsgCommand).setListener(new Request.DefaultCallback() {
                @Override
                public void onRequestFailed(RequestException e) {
                    super.onRequestFailed(e);
                    // Only the in-progress mark is cleared; fetchRequested stays false, so the
                    // next getter or listener registration sends a new request.
                    setFetchInProgress(false);
                }

                @Override
                public boolean onResponse(final String commandResponse, final String[] responseData) {
                    // Each entry holds a flag name and its status separated by character 2
                    try {
                        List<Pair<String, Integer>> featureFlags = new LinkedList<>();
                        // A null data array yields an empty list, which still goes through
                        // onFeatureFlagsReceived, marking the flags as fetched and notifying
                        // listeners with unchanged values.
                        if (responseData != null) {
                            for (String featureFlagRaw : responseData) {
                                // For example, the name smsIntents, character 2, then 1 splits
                                // into two parts and becomes the pair (smsIntents, 1).
                                String[] featureFlagRawList = featureFlagRaw.split(String.valueOf((char) 2));
                                int featureFlagStatus = ColorParser.parseInt(featureFlagRawList[1]);
                                featureFlags.add(Pair.create(featureFlagRawList[0], featureFlagStatus));
                            }
                        }
                        // If this call or a listener it triggers throws something other than the
                        // parse exception, the finally block below still clears the in-progress
                        // mark.
                        onFeatureFlagsReceived(featureFlags);
                    }
                    catch(ColorParser.ColorParseException ex) {
                        // A status that fails to parse drops the whole response: none of its flags
                        // are applied, including those parsed before it.
                        ErrorReporter.getInstance().report(ex);
                    }
                    finally {
                        // A discarded response leaves fetchRequested false, so a later call retries.
                        setFetchInProgress(false);
                    }
                    return true;
                }
            }).send();
        }
    }

    /**
     * Lets flags be supplied without the request path; it persists them, sets fetchRequested and
     * notifies listeners just as a server response does.
     */
    public static void onFeatureFlagsReceived(List<Pair<String, Integer>> flags) {
        applyFeatureFlags(flags);
    }

    /**
     * A listener removed during a notification round still receives the rest of that round,
     * because the round iterates over an earlier copy.
     */
    public static void removeListener(FeatureListener listener) {
        synchronized (LISTENERS) {
            LISTENERS.remove(listener);
        }
    }

    /**
     * The preference read happens once; later calls go straight to fetchFeatureFlags. A missing
     * preference defaults to 0, so every flag starts disabled until a stored or fetched value of 1
     * arrives.
     */
    private static void ensureFlagsLoaded() {
        if (!flagsLoaded) {
            chatRoomListingUserProfilePhotosEnabled = (1 == AppPrefs.getIntPref("chat_room_listing_user_profile_photos_enabled", 0));
            chatRoomMessageUserProfilePhotosEnabled = (1 == AppPrefs.getIntPref("chat_room_message_user_profile_photos_enabled", 0));
            chatRenneFenAlbumPhotosEnabled = (1 == AppPrefs.getIntPref("chat_room_profile_album_photos_enabled", 0));
            chatWindowNewIntroScreenEnabled = (1 == AppPrefs.getIntPref("chat_window_new_intro_screen_enabled", 0));
            chatRoomSlidingProfilesEnabled = (1 == AppPrefs.getIntPref("chat_room_sliding_profiles_feature", 0));
            smsIntentsEnabled = (1 == AppPrefs.getIntPref("sms_intents_feature", 0));
            accountDeactivationEnabled = (1 == AppPrefs.getIntPref("account_deactivation_feature", 0));
            accountDeletionEnabled = (1 == AppPrefs.getIntPref("account_deletion_feature", 0));
            airtimeFeaturesOneEnabled = (1 == AppPrefs.getIntPref("airtime_features_one", 0));
            airtimeFeaturesTwoEnabled = (1 == AppPrefs.getIntPref("airtime_features_two", 0));
            flagsLoaded = true;
            // The runnable reads the fields when it runs, so if a server response has been applied
            // by then, listeners get the newer values in this round as well.
            ThreadUtils.runOffMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyChatRoomListingUserProfilePhotosChanged(chatRoomListingUserProfilePhotosEnabled);
                    notifyChatRoomMessageUserProfilePhotosChanged(chatRoomMessageUserProfilePhotosEnabled);
                    notifyChatRenneFenAlbumPhotosChanged(chatRenneFenAlbumPhotosEnabled);
                    notifyChatWindowNewIntroScreenChanged(chatWindowNewIntroScreenEnabled);
                    notifyChatRoomSlidingProfilesChanged(chatRoomSlidingProfilesEnabled);
                    notifySmsIntentsChanged(smsIntentsEnabled);
                    notifyAccountDeactivationChanged(accountDeactivationEnabled);
                    notifyAccountDeletionChanged(accountDeletionEnabled);
                    notifyAirtimeFeaturesOneChanged(airtimeFeaturesOneEnabled);
                    notifyAirtimeFeaturesTwoChanged(airtimeFeaturesTwoEnabled);
                }
            });
        }
        // Runs on every call, not just the first, so any getter after login can trigger the first
        // request.
        fetchFeatureFlags();
    }

    /**
     * The snapshot is taken under the lock, so callbacks run without holding it and later registry
     * changes do not affect a round already in progress.
     */
    private static List<FeatureListener> copyListeners() {
        synchronized (LISTENERS) {
            return new LinkedList<>(LISTENERS);
        }
    }

    /**
     * Each getter first ensures the cache is loaded, which may also start a request; it returns
     * the cached value at once, not the result of that request.
     */
    public static boolean isAccountDeactivationEnabled() {
        ensureFlagsLoaded();
        return accountDeactivationEnabled;
    }

    public static boolean isAccountDeletionEnabled() {
        ensureFlagsLoaded();
        return accountDeletionEnabled;
    }

    public static boolean isAirtimeFeaturesTwoEnabled() {
        ensureFlagsLoaded();
        return airtimeFeaturesTwoEnabled;
    }

    public static boolean isChatRoomListingUserProfilePhotosEnabled() {
        ensureFlagsLoaded();
        return chatRoomListingUserProfilePhotosEnabled;
    }

    public static boolean isChatRoomMessageUserProfilePhotosEnabled() {
        ensureFlagsLoaded();
        return chatRoomMessageUserProfilePhotosEnabled;
    }

    public static boolean isChatRenneFenAlbumPhotosEnabled() {
        ensureFlagsLoaded();
        return chatRenneFenAlbumPhotosEnabled;
    }

    public static boolean isChatWindowNewIntroScreenEnabled() {
        ensureFlagsLoaded();
        return chatWindowNewIntroScreenEnabled;
    }

    /** Whether room member profiles may be swiped through (the chatRoomSlidingProfiles flag). */
    public static boolean isProfileScrollingAllowed() {
        ensureFlagsLoaded();
        return chatRoomSlidingProfilesEnabled;
    }

    /**
     * Each notify method calls one callback on every listener in a fresh snapshot, passing the
     * value given rather than rereading the field.
     */
    private static void notifyAccountDeactivationChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onAccountDeactivationFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyAccountDeletionChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onAccountDeletionFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyAirtimeFeaturesOneChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onAirtimeFeaturesOneChanged(newEnabled);
        }
    }

    private static void notifyAirtimeFeaturesTwoChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onAirtimeFeaturesTwoChanged(newEnabled);
        }
    }

    private static void notifyChatRoomListingUserProfilePhotosChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onChatRoomListingUserProfilePhotosFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyChatRoomMessageUserProfilePhotosChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onChatRoomMessageUserProfilePhotosFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyChatRenneFenAlbumPhotosChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onChatRenneFenAlbumPhotosFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyChatRoomSlidingProfilesChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onChatRoomSlidingProfilesFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifyChatWindowNewIntroScreenChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onChatWindowNewIntroScreenFeatureStatusChanged(newEnabled);
        }
    }

    private static void notifySmsIntentsChanged(final boolean newEnabled) {
        for (final FeatureListener listener : copyListeners()) {
            listener.onSmsIntentsFeatureStatusChanged(newEnabled);
        }
    }

    /**
     * Clears both fetch marks without sending anything; the next getter or addListener call, when
     * logged in, sends a new request.
     */
    public static void resetFetchState() {
        fetchRequested = false;
        fetchInProgress = false;
    }

    /**
     * Since flagsLoaded stays true, preferences are not reread; this only clears the fetch marks
     * and, if logged in, sends a new request at once.
     */
    public static void resetAndReloadFlags() {
        fetchRequested = false;
        fetchInProgress = false;
        ensureFlagsLoaded();
    }
}
