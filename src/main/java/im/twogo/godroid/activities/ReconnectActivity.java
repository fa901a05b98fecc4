/*
 * Shows a dialog with the state of the server connection while the app reconnects, and closes
 * itself once the connection settles. onResume and the two ConnectionManager callbacks each pass
 * the connection and login state to updateState. updateState maps each pair either to a title,
 * message, spinner and settings button, or to finish(). updateDisplayItems applies that choice to
 * the views on the UI thread.
 */
package im.twogo.godroid.activities;

import app.auth.ConnectionManager;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Objects;

public class ReconnectActivity extends GoDialogActivity {

    private static final String LOG_TAG = "ReconnectActivity";

    private TextView messageView;
    private ProgressBar spinner;
    private Button settingsButton;
    private Button okButton;

    public static void showReconnect(Activity activity) {
        Intent intent = new Intent(activity, ReconnectActivity.class);
        // With SINGLE_TOP, starting this while it is already on top of the task reuses that
        // instance instead of stacking a second copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View contentView = setScreenContent(LayoutIds.reconnecting_view);

        messageView = (TextView) contentView.findViewById(ViewIds.reconnecting_message);
        spinner = (ProgressBar) contentView.findViewById(ViewIds.reconnecting_spinner);
        settingsButton = (Button) contentView.findViewById(ViewIds.reconnecting_settings);
        okButton = (Button) contentView.findViewById(ViewIds.reconnecting_ok);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The state callbacks report changes only, so the screen starts from the current state
        // (it closes at once when the login settled before it opened).
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        this.updateState(connectionManager.getConnectionState(), connectionManager.getLoginState());
    }

    @Override
    public void onConnectionStateChange(ConnectionManager.ConnectionState newConnectionState, ConnectionManager.LoginState newLoginState) {
        // Both callbacks let the base class handle the change first, then refresh this screen with
        // the same pair of states.
        super.onConnectionStateChange(newConnectionState, newLoginState);
        this.updateState(newConnectionState, newLoginState);
    }

    @Override
    public void onApplicationStateChange(ConnectionManager.ConnectionState newConnectionState, ConnectionManager.LoginState newLoginState) {
        super.onApplicationStateChange(newConnectionState, newLoginState);
        this.updateState(newConnectionState, newLoginState);
    }

    private void updateState(ConnectionManager.ConnectionState connectionState, ConnectionManager.LoginState loginState) {
        Objects.toString(connectionState);
        Objects.toString(loginState);

        // The settings button shows only for NO_NETWORK, POOR_HEARTBEAT and MAX_RECONNECTS, and
        // then without the spinner. The connecting and disconnected states show the spinner
        // instead.
        switch (connectionState) {
        case NO_NETWORK: {
            String title = getString(StringResources.reconnecting_no_network_title);
            String message = getString(StringResources.reconnecting_no_network_message);
            this.updateDisplayItems(title, message, false, true, false);
            break;
        }

        case CONNECTING: {
            String title = getString(StringResources.reconnecting_connecting_title);
            String message = getString(StringResources.reconnecting_connecting_message);
            this.updateDisplayItems(title, message, true, false, false);
            break;
        }

        // Once connected, the dialog closes for LOGGED_IN, SIGNUP and LOGGED_OUT. It keeps the
        // connecting text while an automatic or manual login is still running.
        case CONNECTED: {
            switch (loginState) {
            case LOGGED_IN:
            case SIGNUP:
            case LOGGED_OUT: {
                this.finish();
                break;
            }

            case AUTO_LOGIN:
            case LOGGING_IN: {
                String title = getString(StringResources.reconnecting_connecting_title);
                String message = getString(StringResources.reconnecting_connecting_message);
                this.updateDisplayItems(title, message, true, false, false);
                break;
            }
            }
            break;
        }

        // A dropped connection keeps the dialog open with a spinner for every login state except
        // LOGGED_OUT, which closes it.
        case DISCONNECTED: {
            switch (loginState) {
            case LOGGED_IN:
            case AUTO_LOGIN:
            case LOGGING_IN:
            case SIGNUP: {
                String title = getString(StringResources.reconnecting_disconnected_title);
                String message = getString(StringResources.reconnecting_disconnected_message);
                this.updateDisplayItems(title, message, true, false, false);
                break;
            }

            case LOGGED_OUT: {
                this.finish();
                break;
            }
            }
            break;
        }

        case POOR_HEARTBEAT: {
            String title = getString(StringResources.reconnecting_poor_heartbeat_title);
            // Wi-Fi is checked first, so a device reporting both counts as Wi-Fi; -1 means neither
            // and selects the general message.
            int currentNetwork = ConnectionManager.isWifiNetwork() ? ConnectivityManager.TYPE_WIFI
                : ConnectionManager.isMobileNetwork() ? ConnectivityManager.TYPE_MOBILE : -1;
            String message;
            if (currentNetwork == ConnectivityManager.TYPE_WIFI) {
                message = getString(StringResources.reconnecting_popup_window_heartbeat_wifi);
            } else if (currentNetwork == ConnectivityManager.TYPE_MOBILE) {
                message = getString(StringResources.reconnecting_popup_window_heartbeat_mobile);
            } else {
                message = getString(StringResources.reconnecting_popup_window_heartbeat_general);
            }
            this.updateDisplayItems(title, message, false, true, false);
            break;
        }

        case MAX_RECONNECTS: {
            String title = getString(StringResources.reconnecting_disconnected_title);
            String message = getString(StringResources.reconnecting_max_failed_attempts_message);
            this.updateDisplayItems(title, message, false, true, false);
        }
        }
    }

    private void updateDisplayItems(final String title, final String message, final boolean showSpinner, final boolean showSettings, final boolean showOk) {
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise, so updateState can be called from any thread.
        this.runOnUiThread(() -> {
            ReconnectActivity.this.setTitle(title);
            ReconnectActivity.this.messageView.setText(message);
            ReconnectActivity.this.spinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
            ReconnectActivity.this.settingsButton.setVisibility(showSettings ? View.VISIBLE : View.GONE);
            ReconnectActivity.this.okButton.setVisibility(showOk ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Public with a single View parameter, the signature Android requires for click handlers named
     * by android:onClick in a layout.
     */
    public void dismiss(View view) {
        finish();
    }

    public void settings(View view) {
        // Opens the system wireless settings screen on top of this dialog.
        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }
}
