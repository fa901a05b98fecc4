/*
 * Shows a login form, drives sign-in through the shared ConnectionManager state, and on success
 * opens MainActivity, passing on any deep-link extras the activity was started with. The LoginType
 * in the launch intent decides which fields are shown, what back does and whether login starts
 * without input. Both base-class state callbacks feed onStateChange: it moves to the main screen
 * on LOGGED_IN and runs the synchronized login() off the main thread when connected with
 * AUTO_LOGIN. Login is requested by setting AUTO_LOGIN on the monitor before connecting or logging
 * in. Credentials live in AccountManager, so the button, the SMS password-reset path and
 * onPostResume all read and write the same stored username and password. The password field's
 * input type follows a server-sent format that is fetched per username and cached in AppPrefs.
 */
package im.twogo.godroid.activities;

import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;
import app.command.ServerRequests;
import app.contacts.InfoMessageQueue;
import app.db.AlertAction;
import app.db.AppPrefs;
import app.db.ThemeUtils;
import app.db.ThreadUtils;
import app.db.ViewUtils;
import androidx.core.util.Pair;
import app.resources.AttrIds;
import app.resources.LayoutIds;
import app.resources.StringResources;
import app.resources.ViewIds;
import app.session.LoginController;

import billing.BillingManager;

import deeplink.OpenRobotAction;
import deeplink.OpenRoomAction;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Objects;

import sms.PasswordRetriever;

import account.AccountManager;

import debug.DebugMenuLauncher;

import views.NonResizingScrollView;

/**
 * Builds on SplashActivity, whose splash screen is faded out here once the connection is up and no
 * login is pending.
 */
public class LoginActivity extends SplashActivity
{
    public static final String ACTIVITY_TAG = "LoginActivity";
    /**
     * Intent extra key holding LoginType.toString(). onCreate parses it with valueOf, so every
     * launch must set it: requireNonNull throws NullPointerException when it is absent.
     */
    private static final String EXTRA_LOGIN_TYPE = "extra_login_type";
    private static final String LOG_TAG = "LoginActivity";

    /**
     * Singleton whose connection and login states choose each branch in login(), onPostResume and
     * onStateChange. Setting its login state to AUTO_LOGIN is how this activity asks for a login
     * to run once a connection exists.
     */
    private final ConnectionManager connectionMonitor = ConnectionManager.getInstance();

    /**
     * Replaced in onCreate by the value parsed from the launch intent.
     */
    private LoginType loginType = LoginType.REGULAR_LOGIN;

    // views
    private ImageView logoView;
    private EditText usernameInputView;
    private EditText passwordInputView;
    private Button loginButton;
    private Button passwordResetButton;
    private NonResizingScrollView scrollView;
    private boolean isKeyboardUp;

    // listen for the sms after a password reset request
    private PasswordRetriever retriever;

    // session state
    private volatile boolean sendPasswordResetOnConnect = false;
    /**
     * Set when a format request is sent. Cleared by a matching PFR reply or by the request's
     * callback. While it stays set, reaching CONNECTED with LOGGED_OUT sends the request again.
     */
    private volatile boolean awaitingPasswordFormatResponse = false;
    /**
     * Turned off only for FIRST_TIME_LOGIN, which makes getPasswordFormat do nothing.
     */
    private volatile boolean allowPasswordFormatRequests = true;
    /**
     * Last format applied to the password field, so setPasswordFieldInputType can skip reapplying
     * the same one.
     */
    private String currentInputFormat = null;

    // UI positioning
    private int parentHeight = 0;
    private int minParentHeight = 0;
    private int maxParentHeight = 0;
    private int maxUnreachHeight = 0;
    private int minUnreachHeight = 0;

    ////////////////////////////////////////////////////////////////////////////
    // Overridden methods
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onApplicationStateChange(ConnectionState connectionState, LoginState loginState)
    {
        // The base class handles the change first, then the same state logic as connection changes
        // runs.
        super.onApplicationStateChange(connectionState, loginState);
        onStateChange(connectionState, loginState);
    }

    @Override
    public void onBackPressed()
    {
        switch (loginType)
        {
            // The first-time flow forgets the entered credentials and cached password format, then
            // returns to the country/number step rather than to the previous screen.
            case FIRST_TIME_LOGIN:
                AccountManager.setUsername(null);
                AccountManager.setPassword(null);
                AppPrefs.clearPasswordFormat();

                SignupCountryNumberActivity.startCountryNumberActivity(this);
                this.finish();
                break;

            case REGULAR_LOGIN:
                // When connected, LoginController refreshes the session on a background thread
                // before the default back handling closes this screen.
                if (this.connectionMonitor.isConnected())
                {
                    ThreadUtils.runOffMainThread(LoginController::refreshSession);
                }
                super.onBackPressed();
                break;

            // Back does nothing in the new-account flow; the activity stays open.
            case NEW_ACCOUNT_LOGIN:
                break;
        }
    }

    @Override
    public void debugMethodImagePressed(View debugImage)
    {
        DebugMenuLauncher.launch(this, false);
    }

    @Override
    public void onConnectionStateChange(ConnectionState connectionState, LoginState loginState)
    {
        super.onConnectionStateChange(connectionState, loginState);
        onStateChange(connectionState, loginState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set up the layout views
        View loginView = setScreenContent(LayoutIds.login_view);

        this.logoView = loginView.findViewById(ViewIds.login_logo);
        this.usernameInputView = loginView.findViewById(ViewIds.login_username);
        this.passwordInputView = loginView.findViewById(ViewIds.login_password);
        this.loginButton = loginView.findViewById(ViewIds.login_login_button);
        this.passwordResetButton = loginView.findViewById(ViewIds.login_reset_pin);
        this.scrollView = loginView.findViewById(ViewIds.login_scroll_view);

        // underline the reset button text
        this.passwordResetButton.setPaintFlags(this.passwordResetButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Clears any text transformation on the button, so its label shows as written along with
        // the underline.
        this.passwordResetButton.setTransformationMethod(null);

        // set the background image on the scroll view
        int bgres = ThemeUtils.resolveAttrData(this, AttrIds.splashScreenBackground, false);
        this.scrollView.setImageResource(bgres);

        Intent i = getIntent();
        String loginStr = i.getStringExtra(EXTRA_LOGIN_TYPE);
        // valueOf throws IllegalArgumentException for a name that is not a LoginType constant; the
        // launchers below write a valid name with type.toString().
        LoginType loginType = LoginType.valueOf(Objects.requireNonNull(loginStr));
        this.loginType = loginType;

        // Logo layout parameters. The switch adds an ABOVE rule anchoring the logo over the phone
        // number or the username field. NEW_ACCOUNT_LOGIN keeps only horizontal centering.
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        switch (loginType)
        {
            case FIRST_TIME_LOGIN:
                // The logo is hidden in landscape and square orientations to leave room for the
                // form, and shown in portrait or undefined orientations.
                int o = getResources().getConfiguration().orientation;
                switch (o)
                {
                    case Configuration.ORIENTATION_UNDEFINED:
                    case Configuration.ORIENTATION_PORTRAIT:
                        this.logoView.setVisibility(View.VISIBLE);
                        break;

                    case Configuration.ORIENTATION_LANDSCAPE:
                    case Configuration.ORIENTATION_SQUARE:
                        this.logoView.setVisibility(View.GONE);
                        break;
                }
                // The first-time flow has no username field, so format lookups are switched off
                // and the password field keeps the cached format.
                this.allowPasswordFormatRequests = false;
                this.usernameInputView.setVisibility(View.GONE);

                TextView phoneNumberDescription = loginView.findViewById(ViewIds.signup_cellphone_number_description);
                TextView phoneNumber = loginView.findViewById(ViewIds.signup_cellphone_number);
                phoneNumberDescription.setVisibility(TextView.VISIBLE);
                phoneNumber.setVisibility(TextView.VISIBLE);

                titleParams.addRule(RelativeLayout.ABOVE, ViewIds.signup_cellphone_number_description);
                // Shows the number saved under user_entered_mobile_number, or an empty string if
                // none was saved.
                phoneNumber.setText(AppPrefs.getStringPref("user_entered_mobile_number", ""));
                break;

            case REGULAR_LOGIN:
                // Only the regular flow offers a password reset.
                this.passwordResetButton.setVisibility(TextView.VISIBLE);
                titleParams.addRule(RelativeLayout.ABOVE, ViewIds.login_username);
                break;

            default:
                break;
        }
        this.logoView.setLayoutParams(titleParams);

        // login button
        this.loginButton.setOnClickListener(v -> {
            // This preference is cleared on every tap, before the inputs are validated.
            AppPrefs.setBooleanPref("dont_show_time_descrepancy", false);
            // The username is trimmed but the password is kept exactly as typed, so spaces in it
            // count.
            String un = LoginActivity.this.usernameInputView.getText().toString().trim();
            String pw = LoginActivity.this.passwordInputView.getText().toString();
            // In the regular flow a typed username is stored even if validation then fails, so
            // later restores and resets see it.
            if (ViewUtils.hasText(un) && (LoginActivity.this.loginType == LoginType.REGULAR_LOGIN))
            {
                AccountManager.setUsername(un);
            }

            if (ViewUtils.isBlank(un) || ViewUtils.isBlank(pw))
            {
                // display warning dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(StringResources.signup_empty_fields_title);

                if (LoginActivity.this.loginType == LoginType.REGULAR_LOGIN)
                {
                    builder.setMessage(StringResources.signup_enter_username_password_message);
                }
                else
                {
                    builder.setMessage(StringResources.signup_enter_password_message);
                }

                builder.setPositiveButton(getString(android.R.string.ok), null);
                builder.setCancelable(false);
                builder.show();

                // After the warning, an emptied username field is refilled from the stored
                // username when one exists.
                if (ViewUtils.hasText(AccountManager.getUsername()) && ViewUtils.isBlank(LoginActivity.this.usernameInputView.getText()))
                {
                    LoginActivity.this.usernameInputView.setText(AccountManager.getUsername());
                }

                return;
            }

            // AUTO_LOGIN is set before the credentials are stored and login() is queued. If the
            // connection is not up yet, onStateChange picks the request up when CONNECTED arrives.
            LoginActivity.this.connectionMonitor.setLoginState(ConnectionManager.LoginState.AUTO_LOGIN);
            AccountManager.setUsername(un);
            AccountManager.setPassword(pw);

            // login
            ThreadUtils.runOffMainThread(LoginActivity.this::login);
        });

        // password reset button
        this.passwordResetButton.setOnClickListener(v -> {
            requestPasswordReset();
        });

        // username input view
        this.usernameInputView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // When a saved login exists and the username is edited away from it, the old
                // password is cleared and the field falls back to format "1". Clearing the field
                // also triggers the password watcher, which drops the stored password.
                if (AccountManager.hasSavedLogin())
                {
                    String savedUsername = AccountManager.getUsername();
                    String editableText  = editable.toString();
                    if (!editableText.equals(savedUsername))
                    {
                        passwordInputView.setText("");
                        setPasswordFieldInputType("1");
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // password input view
        this.passwordInputView.setOnFocusChangeListener((v, hasFocus) -> {
            // Each time the password field gains focus, the format for the typed username is
            // fetched.
            String usernameInput = usernameInputView.getText().toString();

            if (hasFocus)
            {
                if (ViewUtils.hasText(usernameInput))
                {
                    getPasswordFormat(usernameInput);
                }
            }
        });

        this.passwordInputView.addTextChangedListener(new TextWatcher()
        {
            // Recorded in beforeTextChanged so afterTextChanged can tell a field that was just
            // emptied from one that was already empty.
            private boolean previouslyContainedText = false;

            @Override
            public void afterTextChanged(Editable s)
            {
                if (s.length() > 0)
                {
                    // keep the login button in view
                    ensureViewVisible(loginButton);
                }
                else
                {
                    // Emptying the field by hand also clears the stored password, so onPostResume
                    // will not put it back.
                    if (previouslyContainedText)
                    {
                        // force password clear
                        AccountManager.setPassword(null);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                this.previouslyContainedText = (s.length() > 0);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        });

        // password field settings, too
        String cachedInputFormat = AppPrefs.getPasswordFormat();
        // Applies the format from the last server reply before any new one arrives.
        setPasswordFieldInputType(cachedInputFormat);
    }

    // This activity overrides OnNewIntent so we need to reinitialize extras here
    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // onLoginComplete reads its deep-link extras from getIntent(), so the newest intent must
        // replace the old one here.
        setIntent(intent);
    }

    /**
     * Runs on the UI thread for each PFR reply. A reply is applied only if its username matches
     * the field. For example, a reply for "bob" while the field shows "bobby" sends a new request
     * for "bobby" and leaves the awaiting flag set.
     */
    public void onPasswordFormatReceived(String statusCode, String username, String passwordFormat)
    {
        String usernameInput = usernameInputView.getText().toString();

        if (usernameInput.equals(username))
        {
            // the format belongs to the username currently entered
            setPasswordFieldInputType(passwordFormat);
            this.awaitingPasswordFormatResponse = false;
            // The format is saved so the next onCreate can apply it at once.
            AppPrefs.setPasswordFormat(passwordFormat);
        }
        else if (ViewUtils.hasLength(usernameInput))
        {
            // user must have updated the username field
            // request the format for the new username
            getPasswordFormat(usernameInput);
        }
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        /*
         * Restore the user name and password if there are any
         * cached.
         */
        String username = AccountManager.getUsername();
        String password = AccountManager.getPassword();
        usernameInputView.setText(username);
        passwordInputView.setText(password);

        // Already logged in: go straight to the main screen without touching the connection.
        if (this.connectionMonitor.getLoginState() == ConnectionManager.LoginState.LOGGED_IN)
        {
            this.onLoginComplete();
            return;
        }

        LoginState loginState = this.connectionMonitor.getLoginState();
        ConnectionManager.ConnectionState connState = this.connectionMonitor.getConnectionState();

        Objects.toString(loginState);
        Objects.toString(connState);

        switch (loginType)
        {
            // Connected: the splash fades out to show the form. Connecting: wait for the state
            // callback. Any other state: start a connection.
            case FIRST_TIME_LOGIN:
                if (connState == ConnectionManager.ConnectionState.CONNECTED)
                {
                    if (isSplashScreenVisible())
                    {
                        this.fadeOutSplashScreen();
                    }
                }
                else if (connState == ConnectionManager.ConnectionState.CONNECTING)
                {
                    // do nothing
                }
                else
                {
                    this.connectOffMainThread();
                }
                break;

            case NEW_ACCOUNT_LOGIN:
                // New accounts log in with no input. AUTO_LOGIN makes onStateChange start the
                // login once connected, or login() runs now if the connection is already up.
                this.connectionMonitor.setLoginState(ConnectionManager.LoginState.AUTO_LOGIN);

                if (connState == ConnectionManager.ConnectionState.CONNECTED)
                {
                    ThreadUtils.runOffMainThread(LoginActivity.this::login);
                }
                else if (connState == ConnectionManager.ConnectionState.CONNECTING)
                {
                    // do nothing
                }
                else
                {
                    this.connectOffMainThread();
                }
                break;

            case REGULAR_LOGIN:
                // are we in the middle of processing a login?
                if (loginState != ConnectionManager.LoginState.LOGGED_OUT)
                {
                    ThreadUtils.runOffMainThread(LoginActivity.this::login);
                }
                else
                {
                    if (connState == ConnectionManager.ConnectionState.CONNECTED)
                    {
                        if (isSplashScreenVisible())
                        {
                            this.fadeOutSplashScreen();
                        }
                    }
                    else if (connState == ConnectionManager.ConnectionState.CONNECTING)
                    {
                        // do nothing
                    }
                    else
                    {
                        this.connectOffMainThread();
                    }
                }
                break;
        }
    }

    @Override
    @Deprecated
    public void onUnsolicitedCommand(String cmd, String[] parameters)
    {
        super.onUnsolicitedCommand(cmd, parameters);
        // Parameters are read by position: status code, username, format. A reply with fewer than
        // three entries throws ArrayIndexOutOfBoundsException.
        if (cmd.equals("PFR"))
        {
            final String statusCode = parameters[0];
            final String username = parameters[1];
            final String passwordFormat = parameters[2];
            // Handed to the UI thread because the handler reads and changes the input views.
            runOnUiThread(() -> onPasswordFormatReceived(statusCode, username, passwordFormat));
        }
        else if (cmd.equals("AE"))
        {
            // On an AE command the stored password is dropped, so the next resume shows an empty
            // password field.
            AccountManager.setPassword(null);
        }
    }



    ////////////////////////////////////////////////////////////////////////////
    // Other Methods
    ////////////////////////////////////////////////////////////////////////////

    private void attemptLoginAfterPasswordResetSMSReceived(String username, String password)
    {
        // Runs off the main thread after the reset SMS arrives. It does nothing when either value
        // is blank or when any login state other than logged out is already set.
        if (ViewUtils.isBlank(username) || ViewUtils.isBlank(password))
        {
            return;
        }

        if (!this.connectionMonitor.isLoggedOut())
        {
            // login is already in progress
            return;
        }

        AccountManager.setUsername(username);
        AccountManager.setPassword(password);
        this.connectionMonitor.setLoginState(ConnectionManager.LoginState.AUTO_LOGIN);

        String title = this.getString(StringResources.reset_password_title);
        String msg = this.getString(StringResources.reset_password_message);
        AlertAction al = new AlertAction(title, msg);
        // Queues a notice about the reset to show to the user along with the login.
        InfoMessageQueue.getInstance().enqueue(al);

        // login
        login();
    }

    /**
     * Tests only a one-pixel strip along the bottom edge of the view against the scroll view's
     * visible area. For example, a bottom edge at 900 and a scroll view bottom at 800 give a
     * scroll to 900 + 15 - 800 = 115.
     */
    private void ensureViewVisible(View view)
    {
        // see if our button is visible
        Rect buttonRect = new Rect();
        view.getHitRect(buttonRect);

        Rect version = new Rect(buttonRect.left, buttonRect.bottom - 1, buttonRect.right, buttonRect.bottom);
        Rect visibleRect = new Rect();
        scrollView.getDrawingRect(visibleRect);

        if (!Rect.intersects(version, visibleRect))
        {
            // scroll to the view
            int scrollPx = buttonRect.bottom + 15 - scrollView.getBottom();
            scrollView.smoothScrollTo(0, scrollPx);
        }
    }

    // Synchronized: the login button and the AUTO_LOGIN state callback both run it off the main
    // thread, and only the first may start the login (the second then sees LOGGING_IN).
    private synchronized void login()
    {
        ConnectionState connState = this.connectionMonitor.getConnectionState();
        LoginState loginState = this.connectionMonitor.getLoginState();

        switch (connState)
        {
            // Records the request and shows the reconnect screen; onStateChange calls login()
            // again once CONNECTED arrives.
            case CONNECTING:
                // do nothing, the connectHandler will do the rest
                this.connectionMonitor.setLoginState(LoginState.AUTO_LOGIN);
                ThreadUtils.runOnMainThread(() -> ReconnectActivity.showReconnect(this));
                break;

            case CONNECTED:
                // Any LoginState declared at or before AUTO_LOGIN sends the stored credentials, so
                // reordering that enum changes which states start a login.
                if (loginState.ordinal() <= LoginState.AUTO_LOGIN.ordinal())
                {
                    this.connectionMonitor.setLoginState(LoginState.AUTO_LOGIN);
                    ThreadUtils.runOnMainThread(() -> ReconnectActivity.showReconnect(this));
                    LoginController.login(AccountManager.getUsername(), AccountManager.getPassword());
                }
                else
                {
                    if (loginState == LoginState.LOGGING_IN)
                    {
                        // do nothing, we're already logging in
                        ThreadUtils.runOnMainThread(() -> ReconnectActivity.showReconnect(this));
                    }
                    else if (loginState == LoginState.LOGGED_IN)
                    {
                        ThreadUtils.runOnMainThread(this::onLoginComplete);
                    }
                }
                break;

            // Only shows the reconnect screen; no new connection is attempted from here.
            case MAX_RECONNECTS:
                ThreadUtils.runOnMainThread(() -> ReconnectActivity.showReconnect(this));
                break;

            // Records AUTO_LOGIN, shows the reconnect screen, then connects on this background
            // thread. When the connection comes up, onStateChange runs login() again.
            case DISCONNECTED:
            case NO_NETWORK:
            case POOR_HEARTBEAT:
                this.connectionMonitor.setLoginState(LoginState.AUTO_LOGIN);
                ThreadUtils.runOnMainThread(() -> ReconnectActivity.showReconnect(this));
                this.connect();
                break;
        }
    }

    private void onLoginComplete()
    {
        // The resume, the login button and the state change can each see LOGGED_IN: the main
        // screen is started once, by the first.
        if (this.isFinishing())
        {
            return;
        }
        // Records that this device has completed a login at least once.
        AppPrefs.setBooleanPref("has_logged_in_before", true);

        // Forwards the same six extras that startLoginActivity copies in, so a notification or
        // deep link opened before login still reaches the main screen.
        Intent i = new Intent(this, MainActivity.class);

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            String start_page = startIntent.getStringExtra("launch_chat");
            if (ViewUtils.hasLength(start_page))
            {
                i.putExtra("launch_chat", start_page);
            }
            String profile_message = startIntent.getStringExtra("launch_request_profile");
            if (ViewUtils.hasLength(profile_message))
            {
                i.putExtra("launch_request_profile", profile_message);
            }
            int tab = startIntent.getIntExtra("launch_with_tab", -1);
            if (tab >= 0)
            {
                i.putExtra("launch_with_tab", tab);
            }
            String tapId = startIntent.getStringExtra("notification_tap_id");
            if (tapId != null)
            {
                i.putExtra("notification_tap_id", tapId);
            }
            OpenRoomAction roomChatIntentAction = startIntent.getParcelableExtra("launch_room_chat_2");
            if (roomChatIntentAction != null)
            {
                i.putExtra("launch_room_chat_2", roomChatIntentAction);
            }
            OpenRobotAction robotChatIntentAction = startIntent.getParcelableExtra("launch_robot_chat");
            if (robotChatIntentAction != null)
            {
                i.putExtra("launch_robot_chat", robotChatIntentAction);
            }
        }
        // CLEAR_TOP brings an existing MainActivity to the front and drops any activities above
        // it.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(i);

        // done, transition to the main screen
        this.finish();
    }

    private void onStateChange(ConnectionState connectionState, LoginState loginState)
    {
        if (loginState == LoginState.LOGGED_IN)
        {
            // finish this activity
            this.onLoginComplete();
            return;
        }

        boolean isConnected = connectionState == ConnectionState.CONNECTED;

        // Connected with a pending AUTO_LOGIN: login runs on a background thread.
        if (isConnected && loginState == LoginState.AUTO_LOGIN)
        {
            ThreadUtils.runOffMainThread(LoginActivity.this::login);
        }
        else if (isConnected && loginState == LoginState.LOGGED_OUT)
        {
            if (isSplashScreenVisible())
            {
                this.fadeOutSplashScreen();
            }

            // A reset requested while disconnected is sent now. The flag is cleared first so it is
            // sent once per request. requireNonNull throws if no username is stored.
            if (this.sendPasswordResetOnConnect)
            {
                this.sendPasswordResetOnConnect = false;

                String username = AccountManager.getUsername();
                Objects.requireNonNull(username);
                ServerRequests.sendPreLoginRequest(username, null, null);
            }
            // Re-enables the button that requestPasswordReset disabled while connecting.
            this.passwordResetButton.setEnabled(true);

            // Uses the stored username, not the field's text, to decide whether to resend the
            // format request.
            final String usernameInput = AccountManager.getUsername();
            if (this.awaitingPasswordFormatResponse && ViewUtils.hasText(usernameInput))
            {
                // still waiting on a password format, ask again
                this.getPasswordFormat(usernameInput);
            }
        }
    }

    private void requestPasswordReset()
    {
        // A non-blank field value is stored first, so a deferred reset sent from onStateChange can
        // find it.
        String un = this.usernameInputView.getText().toString().trim();
        if (ViewUtils.hasText(un))
        {
            AccountManager.setUsername(un);
        }

        BillingManager.getInstance();

        // Only DISCONNECTED defers the request. The button is disabled and the state is set to
        // LOGGED_OUT, so the LOGGED_OUT branch of onStateChange sends the reset once connected.
        if (this.connectionMonitor.getConnectionState() == ConnectionState.DISCONNECTED)
        {
            this.passwordResetButton.setEnabled(false);
            this.connectionMonitor.setLoginState(LoginState.LOGGED_OUT);
            this.sendPasswordResetOnConnect = true;

            ThreadUtils.runOffMainThread(this::connect);
            return;
        }

        this.passwordResetButton.setEnabled(true);


        // A blank field stops here and nothing is sent.
        if (ViewUtils.isBlank(un))
        {
            return;
        }

        this.usernameInputView.setText(un);

        final Pair<Integer, Integer> displayDims = ViewUtils.getDisplaySize(this);
        // When the first display dimension is smaller than the second, the request is sent
        // straight away. Otherwise an SMS retriever is started first, or the one already waiting
        // is reused.
        if (displayDims.first < displayDims.second)
        {
            Objects.toString(displayDims.first);
            Objects.toString(displayDims.second);
            ServerRequests.sendPreLoginRequest(un, null, null);
        }
        else
        {
            // listen for the sms of a password reset
            if (this.retriever == null)
            {
                // The retriever clears its own field when it receives the password or times out,
                // so the next reset builds a new one.
                this.retriever = new PasswordRetriever()
                {

                    @Override
                    public void onReadyToReceiveSms()
                    {
                        // don't care
                    }

                    @Override
                    public void onPasswordRetrieved(final String username, final String password)
                    {
                        LoginActivity.this.retriever = null;

                        // Runs off the main thread because the login that follows may connect
                        // synchronously.
                        ThreadUtils.runOffMainThread(() -> {
                            LoginActivity.this.attemptLoginAfterPasswordResetSMSReceived(username, password);
                        });
                    }

                    @Override
                    public void onTimedOut()
                    {
                        // canceled retriever
                        LoginActivity.this.retriever = null;
                    }
                };
                this.retriever.prepareToReceivePasswordResetSms();
            }

            ServerRequests.sendPreLoginRequest(un, null, null);
        }
    }


    ////////////////////////////////////////////////////////////////////////////
    // Public Password Request Methods
    ////////////////////////////////////////////////////////////////////////////

    public void setPasswordFieldInputType(String format)
    {
        // Skips the work when the same format is already applied.
        if (ViewUtils.hasLength(this.currentInputFormat) && this.currentInputFormat.equals(format))
        {
            return;
        }

        // Format "1" gives a numeric password keypad; any other value gives a text password field
        // with suggestions turned off.
        if (format.equals("1"))
        {
            this.passwordInputView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            this.passwordInputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        else
        {
            this.passwordInputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            this.passwordInputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // The hint is set again after each change of input type.
        this.passwordInputView.setHint(StringResources.general_password);
        this.currentInputFormat = format;
    }

    public void getPasswordFormat(final String username)
    {
        if (this.allowPasswordFormatRequests)
        {
            // Set before sending, so a reply that arrives quickly still finds the flag set and can
            // clear it.
            this.awaitingPasswordFormatResponse = true;

            // The lambda clears the awaiting flag when ServerRequests invokes it; a matching PFR
            // reply clears it through onPasswordFormatReceived.
            ServerRequests.sendProfileFieldRequest("", username, null, () -> awaitingPasswordFormatResponse = false);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Launchers
    ////////////////////////////////////////////////////////////////////////////

    public static void startLoginActivity(Activity caller, LoginType type)
    {
        // Same as the next overload without carrying any extras.
        LoginActivity.startLoginActivity(caller, type, null);
    }

    public static void startLoginActivity(Activity caller, LoginType type, Intent startIntent)
    {
        // Uses CLEAR_TOP as the default launch flag.
        LoginActivity.startLoginActivity(caller, type, Intent.FLAG_ACTIVITY_CLEAR_TOP, startIntent);
    }

    /**
     * Copies only set values: empty strings, negative tab indexes and null parcelables are left
     * out of the new intent.
     */
    public static void startLoginActivity(Activity caller, LoginType type, int activityLaunchFlags, Intent startIntent)
    {
        Intent i = new Intent(caller, LoginActivity.class);
        i.putExtra(EXTRA_LOGIN_TYPE, type.toString());

        if (startIntent != null)
        {
            String start_page = startIntent.getStringExtra("launch_chat");
            if (ViewUtils.hasLength(start_page))
            {
                i.putExtra("launch_chat", start_page);
            }

            String profile_message = startIntent.getStringExtra("launch_request_profile");
            if (ViewUtils.hasLength(profile_message))
            {
                i.putExtra("launch_request_profile", profile_message);
            }

            int tab = startIntent.getIntExtra("launch_with_tab", -1);
            if (tab >= 0)
            {
                i.putExtra("launch_with_tab", tab);
            }

            String tapId = startIntent.getStringExtra("notification_tap_id");
            if (tapId != null)
            {
                i.putExtra("notification_tap_id", tapId);
            }

            OpenRoomAction roomChatIntentAction = startIntent.getParcelableExtra("launch_room_chat_2");
            if (roomChatIntentAction != null)
            {
                i.putExtra("launch_room_chat_2", roomChatIntentAction);
            }

            OpenRobotAction robotChatIntentAction = startIntent.getParcelableExtra("launch_robot_chat");
            if (robotChatIntentAction != null)
            {
                i.putExtra("launch_robot_chat", robotChatIntentAction);
            }
        }
        i.addFlags(activityLaunchFlags);
        caller.startActivity(i);
    }

    /**
     * Determines which flow to present on the login page
     * NOTE: DO NOT CHANGE THE ORDER
     */
    public enum LoginType
    {
        /**
         * Each constant's name is written into the intent by startLoginActivity and read back with
         * valueOf in onCreate, so the two must match.
         */
        FIRST_TIME_LOGIN,
        REGULAR_LOGIN,
        NEW_ACCOUNT_LOGIN
    }
}
