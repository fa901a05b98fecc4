/*
 * Requests one-off device location fixes from the GPS and network providers and sends them to the
 * server through ServerRequests.sendDeviceLocation. The public entry points hand work to a
 * background thread. There, tryStartGps and tryStartNetwork pass a chain of gates: the
 * location_enabled preference, the device feature, a rate limit, location permission, and whether
 * the provider is switched on. Permission and enable-services prompts go to a weakly held
 * LocationCallback on the main thread, throttled by timestamps in AppPrefs. Each started provider
 * sends any last known fix, waits for updates on the main looper, and stops after its first update
 * or after two minutes. The per-provider flags, listeners, timeouts, the callback reference and
 * the cached LocationManager are accessed under LOCK.
 */
package app.location;

import app.contacts.ProfileSettings;

import app.system.ActivityManagerProvider;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import app.auth.ConnectionManager;

import app.command.ServerRequests;

import app.db.AppPrefs;
import app.db.StoragePermissions;
import app.db.TaskScheduler;
import app.db.ThreadUtils;

import logging.ErrorLogger;

import im.twogo.godroid.GoApp;

import java.lang.ref.WeakReference;
import java.util.concurrent.ScheduledFuture;

public final class LocationTracker {
    private static final Object LOCK = new Object();
    private static final LocationTracker INSTANCE = new LocationTracker();

    /**
     * Held weakly, so registering a callback does not keep it alive; once it is collected,
     * getCallback returns null and no prompt is shown.
     */
    private WeakReference<LocationCallback> callbackRef;
    private LocationManager locationManager;
    private GpsLocationListener gpsListener;
    private NetworkLocationListener networkListener;
    /**
     * Pending two-minute stop for the current GPS request; stopGpsUpdates cancels it and nulls it
     * out.
     */
    private ScheduledFuture<?> gpsTimeoutTask;
    private ScheduledFuture<?> networkTimeoutTask;
    /**
     * Epoch millis of the last network request start or network fix; isNetworkRetryAllowed
     * compares it with five minutes, and zero makes a retry due at once.
     */
    private volatile long lastLocationTime = 0L;
    /**
     * Set when a provider request is registered and cleared by the matching stop method; the start
     * methods return early while it is set.
     */
    private boolean gpsActive;
    private boolean networkActive;

    private LocationTracker() { }

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Zeroes all four throttle timestamps (permission prompt, services prompt, network retry and
     * stored last-request time) so every rate-limit gate passes, then starts both providers unless
     * the user setting turns location off.
     */
    private void restartLocationUpdates() {
        AppPrefs.setLongPref("time_last_prompted_for_location_permission", 0L);
        AppPrefs.setLongPref("time_last_prompted_for_location_services_enablement", 0L);
        lastLocationTime = 0L;

        ThreadUtils.runOffMainThread(() -> ProfileSettings.setEpochTimeLocationLastRequested(0L));

        if (!isLocationEnabledSetting()) {
            return;
        }

        startNetworkIfNeeded();
        startGpsIfNeeded();
    }

    /**
     * Posts restartLocationUpdates to a background thread and returns at once.
     */
    public void restart() {
        ThreadUtils.runOffMainThread(this::restartLocationUpdates);
    }

    /**
     * Same reset as restartLocationUpdates, but it runs on the caller's thread and has no
     * location_enabled check here; the start calls still post to a background thread and check the
     * setting there.
     */
    public void reset() {
        AppPrefs.setLongPref("time_last_prompted_for_location_permission", 0L);
        AppPrefs.setLongPref("time_last_prompted_for_location_services_enablement", 0L);
        lastLocationTime = 0L;

        ProfileSettings.setEpochTimeLocationLastRequested(0L);
        startNetworkIfNeeded();
        startGpsIfNeeded();
    }

    public void setCallback(LocationCallback callback) {
        ThreadUtils.runOffMainThread(() -> setCallbackInternal(callback));
    }

    /**
     * A non-null callback triggers a start attempt for both providers, so any prompt it may need
     * can be shown; null only unregisters. The starts are queued after the synchronized block, so
     * LOCK is not held while they run.
     */
    private void setCallbackInternal(LocationCallback callback) {
        boolean shouldResume = false;
        synchronized (LOCK) {
            if (callbackRef != null) {
                callbackRef.clear();
            }

            if (callback != null) {
                shouldResume = true;
                callbackRef = new WeakReference<>(callback);
            } else {
                callbackRef = null;
            }
        }

        if (shouldResume) {
            startNetworkIfNeeded();
            startGpsIfNeeded();
        }
    }

    /**
     * Returns null both when no callback was set and when the weakly held one has been collected;
     * callers treat either case as no one to prompt.
     */
    private LocationCallback getCallback() {
        synchronized (LOCK) {
            if (callbackRef == null) {
                return null;
            }
            return callbackRef.get();
        }
    }

    public boolean isGpsActive() {
        synchronized (LOCK) {
            return gpsActive;
        }
    }

    public boolean isNetworkActive() {
        synchronized (LOCK) {
            return networkActive;
        }
    }

    /**
     * Posts tryStartGps to a background thread; callers get no result and no exception.
     */
    public void startGpsIfNeeded() {
        ThreadUtils.runOffMainThread(this::tryStartGps);
    }

    public void startNetworkIfNeeded() {
        ThreadUtils.runOffMainThread(this::tryStartNetwork);
    }

    /**
     * Fetches the system LocationManager on first use and caches it under LOCK.
     */
    private LocationManager getLocationManager() {
        synchronized (LOCK) {
            if (locationManager == null) {
                locationManager = ActivityManagerProvider.getLocationManager(GoApp.getInstance());
            }
            return locationManager;
        }
    }

    /**
     * Gates run in order: user setting, GPS hardware, the daily rate limit, then permission and
     * provider checks, which may prompt through the callback. Permission-check failures go to
     * StoragePermissions and SecurityException is logged, so neither escapes the background task.
     */
    private void tryStartGps() {
        try {
            if (!isLocationEnabledSetting() || !hasGpsFeature() || !isDailyCheckDue()) {
                return;
            }

            if (!checkPermissions() || !canUseProvider(LocationProvider.GPS)) {
                return;
            }

            startGpsUpdates();
        } catch (StoragePermissions.PermissionCheckException ex) {
            StoragePermissions.reportPermissionError(ex);
        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Same gate chain as tryStartGps, but throttled by the five-minute isNetworkRetryAllowed
     * instead of the daily check.
     */
    private void tryStartNetwork() {
        try {
            if (!isLocationEnabledSetting() || !hasNetworkFeature() || !isNetworkRetryAllowed()) {
                return;
            }

            if (!checkPermissions() || !canUseProvider(LocationProvider.NETWORK)) {
                return;
            }

            startNetworkUpdates();
        } catch (StoragePermissions.PermissionCheckException ex) {
            StoragePermissions.reportPermissionError(ex);
        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns true only when the device has the provider's hardware feature and the provider is
     * switched on. A disabled GPS provider just yields false.
     */
    private boolean canUseProvider(LocationProvider provider) {
        switch (provider) {
            case GPS:
                if (!hasGpsFeature()) {
                    return false;
                }
                if (isGpsProviderEnabled()) {
                    return true;
                }
                return false;

            case NETWORK:
                if (!hasNetworkFeature()) {
                    return false;
                }
                if (isNetworkProviderEnabled()) {
                    return true;
                }

                // Ask the callback to have the user enable location services
                if (isServicesPromptDue()) {
                    LocationCallback localCb = getCallback();
                    if (localCb == null) {
                        return false;
                    }
                    // The callback runs later on the main thread and this method does not wait for
                    // it. Only a true return records the prompt time, so a callback that declines
                    // leaves the weekly throttle open.
                    ThreadUtils.runOnMainThread(() -> {
                        if (localCb.onLocationServicesEnablingRequired()) {
                            AppPrefs.setLongPref("time_last_prompted_for_location_services_enablement", System.currentTimeMillis());
                        }
                    });
                }

                // Even after a prompt, the network provider counts as unusable for this attempt; a
                // later start call must run once services are on.
                return false;

            default:
                return false;
        }
    }

    /**
     * Returns true only when permission is already granted. Otherwise, if the hourly throttle
     * allows and a callback is registered, it posts onLocationPermissionRequired to the main
     * thread. Every non-granted case returns false, so the caller drops this start attempt.
     */
    private boolean checkPermissions() throws StoragePermissions.PermissionCheckException {
        final LocationCallback localCb;

        if (StoragePermissions.hasLocationPermission()) {
            return true;
        }

        if (!isPermissionPromptDue()) {
            return false;
        }

        localCb = getCallback();
        if (localCb == null) {
            return false;
        }

        ThreadUtils.runOnMainThread(() -> {
            localCb.onLocationPermissionRequired();
            // The prompt time is stored after the callback returns, whatever it did, unlike the
            // services prompt, which is stored only on true.
            AppPrefs.setLongPref("time_last_prompted_for_location_permission", System.currentTimeMillis());
        });

        return false;
    }

    /**
     * Does nothing when GPS is already active or the user is not logged in. Otherwise it sends any
     * cached GPS fix, then registers for 1000 ms / 0 m updates and schedules stopGpsUpdates after
     * 120000 ms (two minutes).
     */
    private void startGpsUpdates() {
        if (isGpsActive()) {
            return;
        }

        if (!ConnectionManager.getInstance().isLoggedIn()) {
            return;
        }

        try {
            LocationManager local = getLocationManager();
            // Removes any leftover listener before registering; it returns immediately unless
            // gpsActive is set.
            stopGpsUpdates();

            Location lastKnown = local.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastKnown != null) {
                // Cached fixes are sent with the second argument true; the listeners send live
                // fixes with false.
                ServerRequests.sendDeviceLocation(lastKnown, true, null, null);
            }

            try {
                // The flag, listener and timeout are assigned together under LOCK, so
                // stopGpsUpdates never sees only part of them.
                synchronized (LOCK) {
                    gpsActive = true;
                    gpsListener = new GpsLocationListener();
                    local.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
                    // Give up on GPS after two minutes
                    gpsTimeoutTask = TaskScheduler.getInstance().schedule(this::stopGpsUpdates, 120000L);
                }

                // Skipped if requestLocationUpdates throws IllegalArgumentException, leaving the
                // stored request time, and so isDailyCheckDue, unchanged.
                ThreadUtils.runOffMainThread(() -> ProfileSettings.setEpochTimeLocationLastRequested(System.currentTimeMillis()));
            } catch (IllegalArgumentException ignore) { }

        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Mirrors startGpsUpdates for the network provider, but also sends the cached GPS fix. It
     * stamps lastLocationTime at registration, so the five-minute retry window counts from this
     * request as well as from delivered fixes.
     */
    private void startNetworkUpdates() {
        if (isNetworkActive()) {
            return;
        }

        if (ConnectionManager.getInstance().isNotLoggedIn()) {
            return;
        }

        try {
            LocationManager local = getLocationManager();
            stopNetworkUpdates();

            Location lastKnownWifi = local.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location lastKnownGps = local.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastKnownWifi != null) {
                ServerRequests.sendDeviceLocation(lastKnownWifi, true, null, null);
            }

            if (lastKnownGps != null) {
                ServerRequests.sendDeviceLocation(lastKnownGps, true, null, null);
            }

            try {
                synchronized (LOCK) {
                    networkActive = true;
                    networkListener = new NetworkLocationListener();
                    local.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, networkListener, Looper.getMainLooper());
                    // Give up on network location after two minutes
                    networkTimeoutTask = TaskScheduler.getInstance().schedule(this::stopNetworkUpdates, 120000L);
                    lastLocationTime = System.currentTimeMillis();
                }

            } catch (IllegalArgumentException ignore) { }

        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Returns at once when GPS is not active; otherwise it clears the flag, unregisters the
     * listener and cancels the timeout. It runs from the timeout task, from the listener after an
     * update, and from startGpsUpdates before registering.
     */
    private void stopGpsUpdates() {
        try {
            synchronized (LOCK) {
                if (!gpsActive) {
                    return;
                }

                gpsActive = false;

                if (gpsListener != null) {
                    getLocationManager().removeUpdates(gpsListener);
                    gpsListener = null;
                }

                if (gpsTimeoutTask != null) {
                    gpsTimeoutTask.cancel(true);
                    gpsTimeoutTask = null;
                }
            }
        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Network counterpart of stopGpsUpdates, with the same early return when inactive.
     */
    private void stopNetworkUpdates() {
        try {
            synchronized (LOCK) {
                if (!networkActive) {
                    return;
                }

                networkActive = false;

                if (networkListener != null) {
                    getLocationManager().removeUpdates(networkListener);
                    networkListener = null;
                }

                if (networkTimeoutTask != null) {
                    networkTimeoutTask.cancel(true);
                    networkTimeoutTask = null;
                }
            }
        } catch (SecurityException ex) {
            ErrorLogger.log(ex);
        }
    }

    private boolean hasGpsFeature() {
        return GoApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    private boolean hasNetworkFeature() {
        return GoApp.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK);
    }

    // At most once a week
    private boolean isServicesPromptDue() {
        // With no stored value the default 0 makes the difference the whole current time, so the
        // first prompt is always due.
        long lastPrompted = AppPrefs.getLongPref("time_last_prompted_for_location_services_enablement", 0L);
        // 604800000 ms = 7 × 24 × 3600 × 1000, one week.
        return System.currentTimeMillis() - lastPrompted > 604800000L;
    }

    // At most once a day
    private boolean isDailyCheckDue() {
        // Set at each GPS registration and on each live GPS fix; restart zeroes it, which makes
        // the check pass.
        long lastReq = ProfileSettings.getEpochTimeLocationLastRequested();
        // 86400000 ms = 24 × 3600 × 1000; a request stamped at t blocks GPS until more than a day
        // has passed.
        return System.currentTimeMillis() - lastReq > 86400000L;
    }

    // At most once every five minutes
    private boolean isNetworkRetryAllowed() {
        synchronized (LOCK) {
            // 300000 ms = 5 × 60 × 1000; the comparison is strict, so exactly five minutes after
            // the stamp is still blocked.
            return System.currentTimeMillis() - lastLocationTime > 300000L;
        }
    }

    // At most once an hour
    private boolean isPermissionPromptDue() {
        long lastPrompted = AppPrefs.getLongPref("time_last_prompted_for_location_permission", 0L);
        // 3600000 ms = 3600 × 1000, one hour; the default 0 makes the first prompt due.
        return System.currentTimeMillis() - lastPrompted > 3600000L;
    }

    private boolean isGpsProviderEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private boolean isNetworkProviderEnabled() {
        return getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static boolean isLocationEnabledSetting() {
        // Defaults to true, so location work runs unless the preference has been set to false.
        return AppPrefs.getBooleanPref("location_enabled", true);
    }

    /**
     * Both methods are invoked on the main thread; the boolean from
     * onLocationServicesEnablingRequired decides whether the weekly services prompt is recorded.
     */
    public interface LocationCallback {
        boolean onLocationServicesEnablingRequired();
        void onLocationPermissionRequired();
    }

    /**
     * On an update it sends the fix with a completion callback that stamps the profile request
     * time, then stops GPS updates, so each request ends after its first update.
     */
    public class GpsLocationListener implements LocationListener {
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                loc.getProvider();
                ServerRequests.sendDeviceLocation(loc, false, () ->
                        ProfileSettings.setEpochTimeLocationLastRequested(System.currentTimeMillis()), null
                );
            }

            // Runs even when loc is null, so any update ends the request.
            stopGpsUpdates();
        }

        @Override public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }
    }

    /**
     * On an update it sends the fix with updateLastTime as the completion callback, then stops
     * network updates.
     */
    public class NetworkLocationListener implements LocationListener {
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                loc.getProvider();
                ServerRequests.sendDeviceLocation(loc, false, this::updateLastTime, null);
            }

            stopNetworkUpdates();
        }

        @Override public void onProviderEnabled(String provider) { }

        @Override public void onProviderDisabled(String provider) { }

        /**
         * Pushes the five-minute network retry window forward from this fix.
         */
        private void updateLastTime() {
            lastLocationTime = System.currentTimeMillis();
        }
    }

    /**
     * Codes: GPS 1, NETWORK 0, NONE -1; toString returns the code as text, so GPS prints "1".
     */
    public enum LocationProvider {
        NONE(-1),
        GPS(1),
        NETWORK(0);

        private final int code;

        LocationProvider(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            return String.valueOf(this.getCode());
        }

        /**
         * Any other string, including null, maps to NONE, because equals on the constant name is
         * false for null.
         */
        public static LocationProvider fromName(String value) {
            if (LocationManager.GPS_PROVIDER.equals(value)) {
                return GPS;
            }
            if (LocationManager.NETWORK_PROVIDER.equals(value)) {
                return NETWORK;
            }
            return NONE;
        }
    }
}
