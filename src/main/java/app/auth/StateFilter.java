/*
 * Tests an AccountState against an optional exact connection state and an optional minimum login
 * state, comparing login states by declaration order; a null part matches anything.
 */
package app.auth;

import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;

public final class StateFilter {
  private final ConnectionState connectionState;
  private final LoginState loginState;
  public static final StateFilterFactory FACTORY = new StateFilterFactory();

  public static final class StateFilterFactory {

    private StateFilterFactory() {
    }

    public final StateFilter create(ConnectionState exactly, LoginState atLeast) {
      return new StateFilter( exactly, atLeast );
    }

    /**
     * Leaves the connection state unconstrained.
     */
    public final StateFilter createAtLeast(LoginState atLeast) {
      return new StateFilter( null, atLeast );
    }
  }

  private StateFilter(ConnectionState connectionState, LoginState loginState) {
    this.connectionState = connectionState;
    this.loginState = loginState;
  }

  /**
   * Example: of(CONNECTED, LOGGING_IN) matches CONNECTED with LOGGING_IN or LOGGED_IN, but not
   * AUTO_LOGIN, and not any other connection state.
   */
  public final boolean matches(AccountState test) {
    ConnectionState cState = this.connectionState;
    if ( cState != null && cState != test.getConnectionState() ) {
      return false;
    } else {
      LoginState lState = this.loginState;
      return lState != null ? lState.ordinal() <= test.getLoginState().ordinal() : true;
    }
  }

  public static final StateFilter of(ConnectionState exactly, LoginState atLeast) {
    return FACTORY.create( exactly, atLeast );
  }
}
