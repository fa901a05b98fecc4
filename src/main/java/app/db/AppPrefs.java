/*
 * Keeps one SharedPreferences store for the app and offers typed static getters and setters over
 * it, plus helpers for credentials and auto-download defaults. The store is opened once when the
 * class loads, and every method then reads or writes that shared instance. Writes go through a
 * fresh editor and apply(), so the new value is in memory at once and reaches disk in the
 * background.
 */
package app.db;

import android.content.Context;
import android.content.SharedPreferences;

import im.twogo.godroid.GoApp;

public abstract class AppPrefs {
    /**
     * Opened once in the static initializer from the app instance, so the application object must
     * exist before any member here is touched.
     */
    private static final SharedPreferences prefs;

    static {
        var app = GoApp.getInstance();
        prefs = openPreferences(app);
    }

    /**
     * Seeds the auto-download settings once, with the "auto_download_defaults_applied" key as the
     * marker. If the shares-over-wifi key already exists, the stored choices are kept and only the
     * marker is written.
     */
    public static void applyAutoDownloadDefaults(Context context) {
        if (prefs.contains("auto_download_defaults_applied")) {
            return;
        }

        if (prefs.contains("auto_download_shares_wifi")) {
            setBooleanPref("auto_download_defaults_applied", true);
            return;
        }

        // All defaults and the marker go into one editor, so they land together. Videos over
        // mobile data is the one category that defaults to off.
        getEditor()
            .putBoolean("auto_download_shares_wifi", true)
            .putBoolean("auto_download_shares_mobile", true)
            .putBoolean("auto_download_videos_wifi", true)
            .putBoolean("auto_download_videos_mobile", false)
            .putBoolean("auto_download_voice_notes_wifi", true)
            .putBoolean("auto_download_voice_notes_mobile", true)
            .putBoolean("auto_download_gifs_wifi", true)
            .putBoolean("auto_download_gifs_mobile", true)
            .putBoolean("auto_download_defaults_applied", true)
            .apply();
    }

    /**
     * Also removes the defaults marker, so the next applyAutoDownloadDefaults call seeds the
     * settings again.
     */
    public static void clearPrefs() {
        getEditor().clear().apply();
    }

    public static void clearPasswordFormat() {
        removePref("password_format");
    }

    private static SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public static String getPassword() {
        // A missing key reads as the empty string before it is passed to ViewUtils.nullIfBlank.
        return ViewUtils.nullIfBlank(getStringPref("password", ""));
    }

    public static String getUsername() {
        return ViewUtils.nullIfBlank(getStringPref("username", ""));
    }

    private static SharedPreferences openPreferences(Context context) {
        // The packageName + "_preferences" name matches the file Android uses for default shared
        // preferences.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getPasswordFormat() {
        // With no stored value the format reads as "1", which is also what clearPasswordFormat
        // returns it to.
        return prefs.getString("password_format", "1");
    }

    public static String getPreviousSuccessfulUsername() {
        return ViewUtils.nullIfBlank(getStringPref("previous_successful_username", ""));
    }

    public static int getIntPref(
        String key,
        int defValue) {
        return prefs.getInt(key, defValue);
    }

    public static long getLongPref(
        String key,
        long defValue) {
        return prefs.getLong(key, defValue);
    }

    public static String getStringPref(
        String key,
        String defValue) {
        return prefs.getString(key, defValue);
    }

    public static boolean getBooleanPref(
        String key,
        boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public static void removePref(String key) {
        getEditor()
            .remove(key)
            .apply();
    }

    public static void setPassword(String password) {
        setStringPref("password", password);
    }

    public static void setUsername(String username) {
        setStringPref("username", username);
    }

    public static void setPasswordFormat(String format) {
        setStringPref("password_format", format);
    }

    public static void setPreviousSuccessfulUsername(String username) {
        setStringPref("previous_successful_username", username);
    }

    public static void setIntPref(
        String key,
        int value) {
        getEditor().putInt(key, value).apply();
    }

    public static void setLongPref(
        String key,
        long value) {
        getEditor().putLong(key, value).apply();
    }

    public static void setStringPref(
        String key,
        String value) {
        getEditor().putString(key, value).apply();
    }

    public static void setBooleanPref(
        String key,
        boolean b) {
        getEditor().putBoolean(key, b).apply();
    }
}
