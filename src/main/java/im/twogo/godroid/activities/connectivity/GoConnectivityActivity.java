package im.twogo.godroid.activities.connectivity;

import android.os.Bundle;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;
import app.db.ThreadUtils;
import app.resources.StringResources;

import im.twogo.godroid.activities.permissions.GoPermissionsActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import logging.ErrorLogger;

import views.ConnectionWindow;

/**
 * Screen base that follows the connection and login state while the screen is resumed: each
 * change goes to onConnectionStateChange or onApplicationStateChange, and the screen's connection
 * window (createConnectionWindow) shows connecting, lost or restored.
 */
public abstract class GoConnectivityActivity extends GoPermissionsActivity {

    /**
     * How long the window stays after the connection is back.
     */
    private static final long CONNECTED_WINDOW_MILLIS = 2000L;

    private ConnectionWindow connectionWindow;
    private boolean connectionWindowCreated;

    /**
     * The last state this screen was told of; only a change from it is handed on.
     */
    private ConnectionState lastConnectionState;
    private LoginState lastLoginState;

    /**
     * The window shown over this screen, anchored on its content. Return null for none.
     */
    public ConnectionWindow createConnectionWindow() {
        return new ConnectionWindow(findViewById(android.R.id.content), getLayoutInflater());
    }

    /**
     * Whether the connecting window may show for this state.
     */
    public boolean mayShowConnecting(AccountState accountState) {
        return true;
    }

    /**
     * Whether logging in shows the same window as connecting.
     */
    public boolean loggingInAndConnectingBothMeanConnecting() {
        return true;
    }

    /**
     * Called on the main thread when the connection state changed while resumed.
     */
    public void onConnectionStateChange(ConnectionState connectionState, LoginState loginState) {
    }

    /**
     * Called on the main thread when the login state changed while resumed.
     */
    public void onApplicationStateChange(ConnectionState connectionState, LoginState loginState) {
    }

    public void connect() {
        ConnectionManager.getInstance().startConnect();
    }

    public void connectOffMainThread() {
        ThreadUtils.runOffMainThread(this::connect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        lastConnectionState = connectionManager.getConnectionState();
        lastLoginState = connectionManager.getLoginState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!connectionWindowCreated) {
            connectionWindowCreated = true;
            connectionWindow = createConnectionWindow();
        }
        // The stream replays the latest state first, so a change missed while paused arrives now.
        disposeOnPause(ConnectionManager.getInstance().getStateStream()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(state -> onStateReceived((AccountState) state), e -> ErrorLogger.logError((Throwable) e)));
    }

    @Override
    public void onPause() {
        if (connectionWindow != null) {
            connectionWindow.dismissWindow();
        }
        super.onPause();
    }

    private void onStateReceived(AccountState state) {
        ConnectionState connectionState = state.getConnectionState();
        LoginState loginState = state.getLoginState();
        boolean loginChanged = loginState != lastLoginState;
        boolean connectionChanged = connectionState != lastConnectionState;
        lastConnectionState = connectionState;
        lastLoginState = loginState;

        updateConnectionWindow(state);
        if (loginChanged) {
            onApplicationStateChange(connectionState, loginState);
        } else if (connectionChanged) {
            onConnectionStateChange(connectionState, loginState);
        }
    }

    private void updateConnectionWindow(AccountState state) {
        ConnectionWindow window = connectionWindow;
        if (window == null) {
            return;
        }
        LoginState loginState = state.getLoginState();
        // Only an account session (auto login onward) has a connection worth reporting.
        boolean inSession = loginState.ordinal() >= LoginState.AUTO_LOGIN.ordinal();
        switch (state.getConnectionState()) {
            case NO_NETWORK:
                window.showWindow(ConnectionWindow.WindowOptions.warning(
                    getString(StringResources.reconnecting_popup_window_no_network), true));
                break;
            case MAX_RECONNECTS:
                window.showWindow(ConnectionWindow.WindowOptions.warning(
                    getString(StringResources.reconnecting_popup_window_max_reconnects), true));
                break;
            case POOR_HEARTBEAT:
                int message = ConnectionManager.isWifiNetwork()
                    ? StringResources.reconnecting_popup_window_heartbeat_wifi
                    : ConnectionManager.isMobileNetwork()
                        ? StringResources.reconnecting_popup_window_heartbeat_mobile
                        : StringResources.reconnecting_popup_window_heartbeat_general;
                window.showWindow(ConnectionWindow.WindowOptions.warning(getString(message), false));
                break;
            case DISCONNECTED:
            case CONNECTING:
                showConnecting(window, state, inSession);
                break;
            case CONNECTED:
                boolean loggingIn = loginState == LoginState.AUTO_LOGIN
                    || loginState == LoginState.LOGGING_IN;
                if (loggingIn && loggingInAndConnectingBothMeanConnecting()) {
                    showConnecting(window, state, true);
                } else if (window.isWindowShowing()) {
                    window.showWindow(ConnectionWindow.WindowOptions.success(
                        getString(StringResources.reconnecting_popup_window_connected), false));
                    window.dismissWindowTimed(CONNECTED_WINDOW_MILLIS);
                }
                break;
        }
    }

    private void showConnecting(ConnectionWindow window, AccountState state, boolean inSession) {
        if (inSession && mayShowConnecting(state)) {
            window.showWindow(ConnectionWindow.WindowOptions.indeterminate(
                getString(StringResources.reconnecting_popup_window_connecting), false));
        } else {
            window.dismissWindow();
        }
    }
}
