/*
 * Initializes app-wide services when the process starts, and tracks whether any activity is
 * visible. onCreate stores the instance and runs migration. It hands the contact and chat loading
 * to the task scheduler, starts the connection, schedules image cleanup and applies the theme.
 * Last, it attaches a process lifecycle observer, whose onStart and onStop drive onAppVisible and
 * onAppNotVisible. Those start or cancel the repeating location task and move the user's presence
 * between ONLINE and INACTIVE. Presence sits in a static field that only setPresence writes,
 * normally from the confirmation callback of updateOwnPresence, and getPresence reads it.
 */
package im.twogo.godroid;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import app.chat.ChatCacheManager;
import app.chat.list.ChatList;
import app.auth.ConnectionManager;
import app.command.CommandQueue;
import app.command.ServerRequests;
import app.contacts.ChatModel;
import app.contacts.ContactManager;
import app.contacts.EmoticonPackManager;
import app.contacts.NotificationHelper;
import app.contacts.ContactItem.Presence;
import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.StoragePermissions;
import app.db.TaskScheduler;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.image.ImageCacheManager;
import app.resources.AppStateMonitor;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import reporting.ErrorReporter;
import logging.ErrorLogger;
import support.ThemeSwitcher;

import app.location.LocationTracker;

import config.DebugFlags;

import migration.MigrationManager;

import presence.PresenceController;

import vip.VipManager;

import W8.SmsCodeManager;

import billing.BillingManager;

import android.app.Application;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

public final class GoApp extends Application {
    private static final String LOG_TAG = "GoApp";

    /**
     * Assigned near the top of onCreate; before that both getters return null.
     */
    private static GoApp instance;

    /**
     * Volatile, so a value stored by setPresence on one thread is seen by getPresence on any
     * other. It stays null until the first confirmation, and getPresence reports that as OFFLINE.
     */
    private static volatile Presence currentUserPresence;
    /**
     * Handle to the repeating location task. It is non-null only while the app is in the
     * foreground, and it is cleared when cancelled so onAppVisible schedules a fresh one.
     */
    private static ScheduledFuture<?> locationCheckFuture;

    /**
     * Only onStart and onStop act. With ProcessLifecycleOwner they fire when the first activity
     * starts and, after a short delay, when the last one stops. Moving between activities or
     * rotating therefore does not count as leaving the app.
     */
    public final class AppVisibilityObserver implements DefaultLifecycleObserver {
        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            onAppVisible();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            onAppNotVisible();
        }
    }

    public static GoApp getAppInstance() {
        return instance;
    }

    /**
     * Returns the same object as getAppInstance, typed as Context for callers that only need one.
     */
    public static Context getInstance() {
        return instance;
    }

    public static Presence getPresence() {
        // Example: before any presence is confirmed the field is null, so callers get OFFLINE
        // rather than null.
        return currentUserPresence != null ? currentUserPresence : Presence.OFFLINE;
    }

    public static void setPresence(Presence currentUserPresence) {
        GoApp.currentUserPresence = currentUserPresence;
    }

    private void onAppNotVisible() {
        ContactManager.getInstance().savePresences();

        AppStateMonitor.getInstance().onAppBackgrounded();
        ConnectionManager.getInstance().scheduleHeartbeatTimeout();

        // Disable location checks while the app is in the background.
        Future locCheckFuture = locationCheckFuture;
        if (locCheckFuture != null) {
            // cancel(false) lets a run already in progress finish instead of interrupting it.
            // Nulling the field makes the check in onAppVisible schedule a new task.
            locCheckFuture.cancel(false);
            locationCheckFuture = null;
        }

        final Presence presence = getPresence();

        // INVISIBLE and AWAY are left as they are. Any other state, including the OFFLINE default,
        // becomes INACTIVE, but only while logged in. Example: ONLINE becomes INACTIVE, while AWAY
        // stays AWAY.
        if (presence != Presence.INVISIBLE && presence != Presence.AWAY
            && ConnectionManager.getInstance().isLoggedIn()) {
            updateOwnPresence(Presence.INACTIVE, null, false);
        }
    }

    private void onAppVisible() {
        AppStateMonitor.getInstance().onAppForegrounded();
        NotificationHelper.getInstance().clearMessageNotifications(this);
        ConnectionManager.getInstance().startConnect();

        // Continuously update location while the app is in the foreground.
        if (locationCheckFuture == null || locationCheckFuture.isCancelled()
            || locationCheckFuture.isDone()) {
            // A task is scheduled only when none is pending, so repeated onStart calls do not
            // stack duplicate location tasks.
            locationCheckFuture = TaskScheduler.getInstance().scheduleWithInitialDelay(() -> {
                LocationTracker.getInstance().startNetworkIfNeeded();
                LocationTracker.getInstance().startGpsIfNeeded();
            }, 0, 310000);
        }

        final Presence presence = getPresence();

        // Mirror of onAppNotVisible: unless the state is INVISIBLE or AWAY, a logged-in user is
        // set back to ONLINE.
        if (presence != Presence.INVISIBLE && presence != Presence.AWAY
            && ConnectionManager.getInstance().isLoggedIn()) {
            updateOwnPresence(Presence.ONLINE, null, false);
        }
    }

    /**
     * Asks PresenceController to apply newPresence and wraps the caller's listener. When the
     * controller reports a confirmed value, the wrapper does four things in order: it stores the
     * value, notifies the caller (listener may be null), dispatches a P command carrying the
     * presence code through CommandQueue, and sends the presence to the server. The value is
     * stored first, so a listener that calls getPresence already sees the confirmed state.
     */
    public static void updateOwnPresence(
        Presence newPresence, ViewUtils.PresenceListener listener, boolean forceResend) {

        PresenceController.setPresence(
            newPresence, new ViewUtils.PresenceListener() {
                @Override
                public void onPresenceSet(Presence confirmedPresence) {
                    setPresence(confirmedPresence);

                    if (listener != null) {
                        listener.onPresenceSet(confirmedPresence);
                    }

                    CommandQueue.getInstance().dispatch(
                        "P", new String[] { confirmedPresence.getCode() });
                    ServerRequests.sendPresenceFor(confirmedPresence, null, null);
                }
            },
            forceResend);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreate() {
        super.onCreate();

        // Store the singleton instance.
        instance = this;

        PresenceController.init();

        // Initialize the error handler.
        RxJavaPlugins.setErrorHandler(ex -> ErrorLogger.logError(ex));

        DebugFlags.setEnabled(true);

        // Same name as the default preferences file. Loading it on a background thread and
        // discarding the result lets a later main-thread read find it already in memory.
        final String prefsName = getPackageName() + "_preferences";

        // Pre-load the default shared preferences.
        ThreadUtils.runOffMainThread(() -> getSharedPreferences(prefsName, MODE_PRIVATE));

        // Run migration if needed.
        if (MigrationManager.needsMigration()) {
            // Migration runs before the contact load and the connection below, and the pair buffer
            // is cleared only when migration ran.
            MigrationManager.migrate();
            ConnectionManager.getInstance().clearPairBuffer();
        }

        // Record from when the app was started.
        AppStateMonitor.getInstance().recordStartup();

        AppPrefs.applyAutoDownloadDefaults(this);

        ChatCacheManager.getInstance().clearToken();

        // Refresh contact and chat lists on the task scheduler.
        TaskScheduler.getInstance().execute(() -> {
            // The loading steps run in this order before the register and subscribe calls, all on
            // the scheduler rather than the main thread.
            ContactManager.getInstance().reloadContacts();
            ChatModel.getInstance().loadChatsFromDb();
            ChatModel.getInstance().loadChatSummaries();
            ChatList.getInstance().reload();
            ContactManager.getInstance().register();
            ChatList.getInstance().register();
            EmoticonPackManager.getInstance().subscribe();
        });

        // VIP state, the SMS codes and granted purchases follow the server's commands from the
        // first login on.
        VipManager.INSTANCE.getVipFlow();
        // These getters are called for their side effect of creating the objects; the returned
        // values are unused.
        SmsCodeManager.getInstance();
        BillingManager.getInstance();

        // The connection starts only after migration, and after the contact load has been handed
        // to the scheduler.
        ConnectionManager.getInstance().startConnect();

        // Clean up stale cached images after a delay.
        TaskScheduler.getInstance().schedule(
            () -> ImageCacheManager.getInstance().cleanUpUnusedImages(), 10000);

        AppPrefs.applyAutoDownloadDefaults(this);
        StoragePermissions.resetAutoDownloadPreferences();

        PresenceController.attach(this);

        // Initialize crash reporters.
        ErrorReporter.init(this);

        // Apply the light or dark theme.
        if (ThemeUtils.isLightTheme()) {
            ThemeSwitcher.enableLight();
        } else {
            ThemeSwitcher.enableDark();
        }

        // Observe the process-level lifecycle to detect foreground/background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppVisibilityObserver());
    }

    @Override
    public void onTrimMemory(int level) {
        // Passes the level to AppStateMonitor before the framework's own handling.
        AppStateMonitor.getInstance().onTrimMemory(level);
        super.onTrimMemory(level);
    }
}
