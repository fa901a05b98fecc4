package app.auth;

import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;

/**
 * One snapshot of the connection and login state, with the states it moved from. The previous
 * states are null for the snapshot taken before any transition.
 */
public final class AccountState {
  private final ConnectionState connectionState;
  private final LoginState loginState;
  private final ConnectionState previousConnectionState;
  private final LoginState previousLoginState;

  public AccountState(ConnectionState connectionState, LoginState loginState,
                      ConnectionState previousConnectionState, LoginState previousLoginState) {
    this.connectionState = connectionState;
    this.loginState = loginState;
    this.previousConnectionState = previousConnectionState;
    this.previousLoginState = previousLoginState;
  }

  /**
   * Bit i of mask (0 for the first argument) set keeps this state's value for argument i.
   */
  public static AccountState copy$default(AccountState state, ConnectionState connectionState, LoginState loginState,
                                          ConnectionState previousConnectionState, LoginState previousLoginState,
                                          int mask, Object unused) {
    if ( (mask & 1) != 0 ) {
      connectionState = state.connectionState;
    }
    if ( (mask & 2) != 0 ) {
      loginState = state.loginState;
    }
    if ( (mask & 4) != 0 ) {
      previousConnectionState = state.previousConnectionState;
    }
    if ( (mask & 8) != 0 ) {
      previousLoginState = state.previousLoginState;
    }
    return new AccountState( connectionState, loginState, previousConnectionState, previousLoginState );
  }

  public ConnectionState getConnectionState() {
    return this.connectionState;
  }

  public LoginState getLoginState() {
    return this.loginState;
  }

  /**
   * True when either state differs from the one it moved from. The first snapshot counts as a
   * change.
   */
  public boolean hasChanged() {
    return this.connectionState != this.previousConnectionState || this.loginState != this.previousLoginState;
  }

  public boolean isLoginStateChanged() {
    return this.loginState != this.previousLoginState;
  }

  public boolean isConnected() {
    return this.connectionState == ConnectionState.CONNECTED;
  }

  public boolean isConnecting() {
    return this.connectionState == ConnectionState.CONNECTING;
  }

  /**
   * Same rule as ConnectionManager.isDisconnected: neither connecting nor connected.
   */
  public boolean isDisconnected() {
    return this.connectionState != ConnectionState.CONNECTING && this.connectionState != ConnectionState.CONNECTED;
  }

  public boolean isLoggedIn() {
    return this.loginState == LoginState.LOGGED_IN;
  }

  public boolean isAuthenticated() {
    return isLoggedIn();
  }

  public boolean isLoggingIn() {
    return this.loginState == LoginState.LOGGING_IN;
  }

  /**
   * Everything up to LOGGED_OUT counts as logged out, as in ConnectionManager.
   */
  public boolean isLoggedOut() {
    return this.loginState.ordinal() <= LoginState.LOGGED_OUT.ordinal();
  }

  /**
   * An account session, from AUTO_LOGIN onward.
   */
  public boolean isActive() {
    return this.loginState.ordinal() >= LoginState.AUTO_LOGIN.ordinal();
  }

  /**
   * A lost session waits in AUTO_LOGIN until the connection is back and the login runs again.
   */
  public boolean isReconnecting() {
    return this.loginState == LoginState.AUTO_LOGIN;
  }

  /**
   * Signing up, a session without an account login.
   */
  public boolean isRegistered() {
    return this.loginState == LoginState.SIGNUP;
  }

  /**
   * The login state is settled, not waiting for a login to run or finish.
   */
  public boolean isReady() {
    return this.loginState != LoginState.AUTO_LOGIN && this.loginState != LoginState.LOGGING_IN;
  }

  public boolean isOnline() {
    return isConnected() && isLoggedIn();
  }

  public boolean isSetupComplete() {
    return isOnline();
  }

  @Override
  public String toString() {
    return "AccountState(" + this.connectionState + ", " + this.loginState + ", " + this.previousConnectionState + ", " + this.previousLoginState + ")";
  }
}
