/*
 * Process-wide static store for the GIF provider code and API key, persisted in AppPrefs under
 * "gif_provider" and "gif_api_key". The first read loads both from prefs. Later reads then call
 * ServerRequests.sendGiftPending once, as soon as ConnectionManager no longer reports being logged
 * out. saveSettings updates memory and prefs together, then notifies a snapshot of the listeners.
 * clearSetupFlag and reloadSettings re-arm the server call.
 */
package app.gif;

import app.auth.ConnectionManager;
import app.command.ServerRequests;
import app.db.AppPrefs;

import java.util.LinkedList;
import java.util.List;

public abstract class GifProviderSettings {
    /**
     * Raw list of GifProviderListener; every access synchronizes on the list itself.
     */
    private static final List listeners;
    private static volatile String apiKey;
    private static volatile int provider;
    private static volatile boolean setupDone;
    private static volatile boolean settingsLoaded;

    static {
        listeners = new LinkedList();
    }

    public static void removeListener(GifProviderSettings.GifProviderListener listener) {
        synchronized(GifProviderSettings.listeners) {
            GifProviderSettings.listeners.remove(listener);
        }
    }

    private static void loadSettings() {
        // Prefs are read only until settingsLoaded is set; saveSettings sets it too, so saved
        // values are not overwritten by a later load.
        if(!GifProviderSettings.settingsLoaded) {
            GifProviderSettings.provider = AppPrefs.getIntPref("gif_provider", 0);
            String key = AppPrefs.getStringPref("gif_api_key", "");
            // An empty stored key reads back as null, mirroring saveSettings, which stores null as
            // "".
            if(key.isEmpty()) {
                key = null;
            }

            GifProviderSettings.apiKey = key;
            GifProviderSettings.settingsLoaded = true;
        }
        // Sends at most once per setup cycle. While logged out it does nothing, so a later read
        // tries again.
        if(!GifProviderSettings.setupDone && !ConnectionManager.getInstance().isNotLoggedIn()) {
            GifProviderSettings.setupDone = true;
            ServerRequests.sendGiftPending();
        }
    }

    public static String getApiKey() {
        GifProviderSettings.loadSettings();
        return GifProviderSettings.apiKey;
    }

    public static int getProvider() {
        GifProviderSettings.loadSettings();
        return GifProviderSettings.provider;
    }

    private static void notifyListeners() {
        List listenersCopy;
        synchronized(GifProviderSettings.listeners) {
            // Listeners are called on a copy outside the lock, so a listener can add or remove
            // listeners during its callback.
            listenersCopy = new LinkedList(GifProviderSettings.listeners);
        }

        for(Object listener: listenersCopy) {
            ((GifProviderSettings.GifProviderListener)listener).onGifProviderChanged(GifProviderSettings.provider, GifProviderSettings.apiKey);
        }
    }

    public static void clearSetupFlag() {
        GifProviderSettings.setupDone = false;
    }

    public static void reloadSettings() {
        // settingsLoaded stays true, so this call re-arms and may send the server call but does
        // not re-read prefs.
        GifProviderSettings.setupDone = false;
        GifProviderSettings.loadSettings();
    }

    public static void saveSettings(int provider, String apiKey) {
        GifProviderSettings.provider = provider;
        GifProviderSettings.apiKey = apiKey;
        AppPrefs.setIntPref("gif_provider", provider);
        AppPrefs.setStringPref("gif_api_key", apiKey == null ? "" : apiKey);
        GifProviderSettings.settingsLoaded = true;
        GifProviderSettings.notifyListeners();
    }

    public static void addListener(GifProviderSettings.GifProviderListener listener) {
        synchronized(GifProviderSettings.listeners) {
            GifProviderSettings.listeners.add(listener);
        }

        // Loads before the callback, so a new listener receives the stored values right away, even
        // if nothing was saved yet.
        GifProviderSettings.loadSettings();
        listener.onGifProviderChanged(GifProviderSettings.provider, GifProviderSettings.apiKey);
    }

    public interface GifProviderListener {
        public void onGifProviderChanged(int provider, String apiKey);
    }


}
