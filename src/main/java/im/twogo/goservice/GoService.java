/*
 * Runs as a sticky Android service that drives the login lifecycle. It waits for an open
 * connection and sends the login request. Once the database is ready, it completes login: it
 * derives the user's JID, resets per-user stores when the account changed, and starts rooms,
 * presence and drafts. Logging out and clearing the session tear the same singletons down again,
 * and logout ends by disconnecting the socket. State is shared mostly through Preferences keys and
 * singleton managers; the only instance state is the binder and the reconnect task future.
 */
package im.twogo.goservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Pair;

import protocol.PacketSender;

import connection.LoginState;
import connection.SocketClient;

import session.ConnectionMonitor;
import session.ContactCache;
import session.DraftStore;
import app.contacts.NotificationHelper;
import session.PendingNotifier;
import session.PresenceManager;
import session.ProfileCache;
import session.ReconnectManager;
import session.RoomStore;
import session.UserSession;

import messages.MessageStore;

import attachments.AttachmentStore;

import images.ImageLoadManager;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;

import app.chat.room.RoomListingManager;
import app.chat.room.RoomManager;

import util.JidPacket;
import util.Preferences;
import util.ConnectionUtils;
import app.db.TaskScheduler;
import util.MainThread;
import util.StringUtils;

import media.RecordingResult;

import app.CrashReporter;
import im.twogo.godroid.GoApp;

import profile.ProfileImageManager;

import logging.AppLogger;

import requests.SmsRequester;

public class GoService
        extends Service {

    /**
     * Bound clients get this service object directly from the binder instead of going through an
     * IPC interface.
     */
    public class LocalBinder
            extends Binder {
        public GoService getService() {
            return GoService.this;
        }
    }

    public final IBinder binder = new LocalBinder();

    /**
     * Future of the pending delayed reconnect. It is null until toggleReconnectTimer first
     * schedules one, and it is cancelled but never set back to null.
     */
    public ScheduledFuture<?> reconnectTask;

    /**
     * Scheduled five seconds after completeLogin. The reset flag is cleared even when nothing is
     * stored. The image is reloaded only when both the saved URI and the flattened bounds are
     * non-empty. Both keys are then emptied, so one saved image is restored once.
     */
    public static void restoreProfileImage() {
        ProfileImageManager.getInstance().setReset(false);
        String imageUri = Preferences.getString("profile_image_uri", "");
        String imageBoundsStr = Preferences.getString("profile_image_rect", "");
        if (StringUtils.isNotEmpty(imageUri) && StringUtils.isNotEmpty(imageBoundsStr)) {
            Rect bounds = Rect.unflattenFromString(imageBoundsStr);
            RecordingResult recordingResult = RecordingResult.Factory.fromUri(imageUri);
            ImageLoadManager.getInstance().loadProfileImage("GoService+onLoginCompleted", recordingResult, bounds);
            Preferences.setString("profile_image_uri", "");
            Preferences.setString("profile_image_rect", "");
        }
    }

    /**
     * Runs 30 seconds after toggleReconnectTimer schedules it. The user may have logged in
     * meanwhile, in which case nothing is restarted.
     */
    public static void reconnectIfNotLoggedIn() {
        if (LoginState.getInstance().getStatus() == LoginState.Status.LOGGED_IN) return;
        ReconnectManager.getInstance()
                .restart();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; every start is
     * reported to the crash reporter.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CrashReporter.getInstance()
                .reportStart();
        return START_STICKY;
    }

    /**
     * Registers this instance with the application object; onDestroy sets it back to null so a
     * destroyed service is no longer handed out.
     */
    @Override
    public void onCreate() {
        CrashReporter.getInstance()
                .init();
        GoApp.getAppInstance()
                .setGoService(this);
    }

    @Override
    public void onDestroy() {
        CrashReporter.getInstance()
                .stop();
        GoApp.getAppInstance()
                .setGoService(null);
    }

    public void logIn(String username, String password) {
        performLogin(username, password);
    }

    /**
     * Posting makes logout's clearing and status change run on the main thread whatever thread
     * calls this.
     */
    public void logOutAsync(final boolean disableAutoLogin) {
        MainThread.post(() -> logOut(disableAutoLogin));
    }

    public static void completeLogin() {

        String username = Preferences.getString("username", "");
        if (StringUtils.isNotEmpty(username)) {

            String oldUserJid = Preferences.getString("user_jid", "");
            final String domain = "chat.example";
            final String userJid = username.toLowerCase(Locale.US) + "@" + domain;
            PacketSender.send(new JidPacket(userJid));
            PacketSender.flush();
            Preferences.setString("user_jid", userJid);
            Preferences.setString("previous_successful_username", username);
            DraftStore.getInstance()
                    .setJid(ConnectionUtils.getCurrentJid());
            RoomStore.getInstance()
                    .clear();
            ProfileCache.getInstance()
                    .clear();
            // A differing saved JID means a different account, so listings, drafts, reconnect
            // state, messages and attachments are reset and reloaded for the new user. On the
            // first login the saved value is empty, so this branch runs as well.
            if (!oldUserJid.equals(userJid)) {
                String logMsg = "onLoginCompleted() - username has changed from '" + oldUserJid + "' to '" + username + "', re-initializing models!";
                RoomListingManager.getInstance()
                        .clear();
                DraftStore.getInstance()
                        .reload();
                ReconnectManager.getInstance()
                        .reset();
                MessageStore.getInstance()
                        .reset();
                AttachmentStore.getInstance()
                        .clear();
                ReconnectManager.getInstance()
                        .restart();
                MessageStore.getInstance()
                        .load();
                AttachmentStore.getInstance()
                        .load();
                UserSession.reset(null);
            }
        } else {

            AppLogger.getInstance()
                    .warn("Login failed due to empty or null username.");
            return;
        }

        // Only reached with a non-empty username. The status becomes LOGGED_IN before the JID and
        // presence are sent and before the room, presence and draft managers start. Drafts are
        // loaded before they are synced.
        LoginState.getInstance()
                .setStatus(LoginState.Status.LOGGED_IN);
        SmsRequester.sendUserJid(UserSession.getJid());
        SmsRequester.sendPresence();
        RoomListingManager.getInstance()
                .start();
        RoomManager.getInstance()
                .startRoom();
        PresenceManager.getInstance()
                .start();
        DraftStore.getInstance()
                .load();
        DraftStore.getInstance()
                .sync();
        // The profile image restore is deferred by 5000 ms rather than run inline.
        TaskScheduler.getInstance()
                .schedule(GoService::restoreProfileImage, 5000);
    }

    /**
     * Returns true only when LoginState allows connecting with the current socket. Host and port
     * come from LoginState, which redirectSocket updates.
     */
    public boolean connectSocket() {
        SocketClient socket = GoApp.getAppInstance()
                .getSocket();
        if (LoginState.getInstance()
                .canConnect(socket)) {

            Pair<String, Integer> address = LoginState.getInstance()
                    .getServerAddress();
            String logMsg = "Connecting to: " + address.first + ":" + address.second;
            socket.connect(address.first, address.second);
            return true;
        }

        return false;
    }

    /**
     * Reads the stored credentials rather than taking them as arguments. If either one is empty,
     * nothing is sent and the user is logged out with auto-login disabled.
     */
    public void autoLogin(String base64data) {

        String username = Preferences.getString("username", "");
        String password = Preferences.getString("password", "");
        if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {

            // XOR the lowercased password with the supplied key, then Base64 it
            byte[] key = Base64.decode(base64data, Base64.NO_WRAP);
            byte[] passXor = StringUtils.xor(password.toLowerCase(Locale.US)
                    .getBytes(), key);
            // NO_WRAP keeps the encoded password on one line. The bytes come from getBytes with
            // the platform default charset.
            byte[] passEnc = Base64.encode(passXor, Base64.NO_WRAP);
            SmsRequester.sendLogin(username, new String(passEnc), false);

        } else {

            logOutAsync(true);
        }
    }

    private void performLoginLater(String username, String password) {
        logIn(username, password);
    }

    /**
     * Without an open connection, the arguments are captured and the whole call is repeated
     * through logIn once the connection opens. Empty arguments fall back to the stored
     * credentials. If either is still empty, it logs out with auto-login disabled.
     */
    public void performLogin(String username, String password) {

        if (ConnectionUtils.isOpen()) {

            // Old messages are cleared and reconnecting is stopped before the status moves to
            // LOGGING_IN and the request is sent.
            MessageStore.getInstance()
                    .clear();
            ReconnectManager.getInstance()
                    .stop();
            Preferences.setBoolean("fetch_room_rules", true);

            if (!StringUtils.isNotEmpty(username)) {
                username = Preferences.getString("username", "");
            }

            if (!StringUtils.isNotEmpty(password)) {
                password = Preferences.getString("password", "");
            }

            // Both flags are set before the credential check, so they change even when the branch
            // below ends in logout.
            Preferences.setBoolean("is_startup", true);
            Preferences.setBoolean("is_auto_login_disabled", false);

            if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(password)) {

                LoginState.getInstance()
                        .setStatus(LoginState.Status.LOGGING_IN);
                SmsRequester.sendLoginRequest(null, null);

            } else {

                logOutAsync(true);
            }

        } else {

            final String pendingUsername = username;
            final String pendingPassword = password;
            ConnectionUtils.runWhenOpen(() -> performLoginLater(pendingUsername, pendingPassword));
        }
    }

    /**
     * Clears per-user caches, notifications and the connection monitor, marks the user LOGGED_OUT
     * and then disconnects. Auto-login is disabled only when requested, and the stored username
     * and password are left in Preferences.
     */
    private void logOut(boolean disableAutoLogin) {
        String logMsg = "Logged out!. Disable AutoLogin - " + disableAutoLogin;
        if (disableAutoLogin) {
            Preferences.setBoolean("is_auto_login_disabled", true);
        }
        Preferences.setString("displayName", "");
        ProfileCache.getInstance()
                .clear();
        DraftStore.getInstance()
                .clear();
        ContactCache.getInstance()
                .clearSession(GoApp.getInstance());
        RoomStore.getInstance()
                .clear();
        PendingNotifier.getInstance()
                .clear();
        ImageLoadManager.getInstance()
                .clear();
        NotificationHelper.getInstance()
                .clear();
        ConnectionMonitor.getInstance()
                .clear();
        LoginState.getInstance()
                .setStatus(LoginState.Status.LOGGED_OUT);
        disconnectSocketAll();
    }

    /**
     * The first call, with reconnectTask null, schedules a reconnect in 30000 ms. A second call
     * while that is pending cancels it without interrupting and stops the reconnect manager. A
     * third call schedules again, because the cancelled future counts as done.
     */
    public void toggleReconnectTimer() {

        if (reconnectTask == null || reconnectTask.isDone() || reconnectTask.isCancelled()) {
            reconnectTask = TaskScheduler.getInstance()
                    .schedule(GoService::reconnectIfNotLoggedIn, 30000);
        } else {
            reconnectTask.cancel(false);
            ReconnectManager.getInstance()
                    .stop();
        }
    }

    /**
     * Unlike logOut, this always disables auto-login and also stops every room and clears the room
     * listings. It does not clear notifications or the connection monitor, and it does not
     * disconnect the socket.
     */
    public void clearSession() {
        Preferences.setBoolean("is_auto_login_disabled", true);
        ProfileCache.getInstance()
                .clear();
        DraftStore.getInstance()
                .clear();
        RoomManager.getInstance()
                .stopAll();
        RoomListingManager.getInstance()
                .clear();
        ContactCache.getInstance()
                .clearSession(GoApp.getInstance());
        RoomStore.getInstance()
                .clear();
        PendingNotifier.getInstance()
                .clear();
        ImageLoadManager.getInstance()
                .clear();
        LoginState.getInstance()
                .setStatus(LoginState.Status.LOGGED_OUT);
    }

    /**
     * Cancels any pending reconnect so it does not fire during this login. completeLogin and
     * logError are passed into the database-ready chain on the Android main-thread scheduler.
     */
    @SuppressLint("CheckResult")
    public void startLoginAfterDbReady() {

        if (reconnectTask != null) {
            reconnectTask.cancel(false);
        }

        GoApp.getAppInstance()
                .getDbReady()
                .g(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.a())
                .d(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.a())
                .e(GoService::completeLogin, GoService::logError);
    }


    /**
     * Disconnects the application's socket; disconnectSocketAll passes this together with
     * resetSocket to SmsRequester.connectAndExecute.
     */
    public static void disconnectSocket() {

        SocketClient socket = GoApp.getAppInstance()
                .getSocket();
        socket.disconnect();
    }

    public static void resetSocket() {

        SocketClient socket = GoApp.getAppInstance()
                .getSocket();
        socket.disconnect();
    }

    /**
     * Error callback for the database-ready chain in startLoginAfterDbReady.
     */
    public static void logError(Throwable throwable) {

        AppLogger.getInstance()
                .error(throwable);
    }

    public void disconnectSocketAll() {
        SmsRequester.connectAndExecute(GoService::disconnectSocket, GoService::resetSocket);
    }

    /**
     * The new address is stored before the disconnect so that connectSocket reads it. Reconnecting
     * still depends on LoginState allowing a connection, and the result of connectSocket is
     * ignored here.
     */
    public void redirectSocket(String host, int port) {

        String logMsg = "Redirecting socket address to " + host + ":" + port;
        LoginState.getInstance()
                .setServerAddress(new Pair<String, Integer>(host, port));
        GoApp.getAppInstance()
                .getSocket()
                .disconnect();
        connectSocket();
    }


}
