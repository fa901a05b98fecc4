/*
 * Tracks the socket's connection state and the account's login state behind one lock. It turns
 * network changes, socket callbacks and heartbeat results into reconnect attempts and login
 * retries. Each state setter changes its field under the lock, then posts the dispatch to the main
 * thread. There, state listeners, transition listeners and an Rx stream replaying the latest
 * AccountState hear of the change, and side effects such as presence updates, session caches and
 * login hooks run. A lost connection moves the login state back so that a later connect can log in
 * again. Reconnects go through reconnectIfNeeded, which schedules a ReconnectTask ten seconds out;
 * an attempt counter capped at 5 and the idle flag stop that loop.
 */
package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import client.ClientController;

import handlers.DisconnectHandler;

import im.twogo.godroid.GoApp;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

import login.LoginHooks;

import managers.AccountFlags;
import app.contacts.ContactList;
import app.contacts.ContactManager;
import app.contacts.InfoMessageQueue;
import managers.PendingActions;
import app.contacts.ContactItem.Presence;
import managers.RestrictionManager;
import managers.SessionCache;
import managers.SyncManager;

import app.command.ServerRequests;

import app.resources.StringResources;

import ui.LoadingController;

import app.db.AlertAction;
import app.db.AppPrefs;
import app.db.TaskScheduler;
import app.db.ThreadUtils;

public final class ConnectionManager implements ChatSocket.SocketListener {
  /**
   * Created eagerly when the class loads, so the constructor's preference reads and network query
   * run at that moment.
   */
  private static final ConnectionManager instance = new ConnectionManager();

  /**
   * Guards connectionState, loginState, both listener lists, the address pool and the reconnect
   * and heartbeat futures. It is public, so other code can synchronize on the same object.
   */
  public final Object lock;

  private ConnectionState connectionState = ConnectionState.DISCONNECTED;
  /**
   * A stored is_auto_login_disabled value of false starts the app in AUTO_LOGIN, and true starts
   * it in LOGGED_OUT. Entering AUTO_LOGIN later writes false, so the next start resumes auto
   * login.
   */
  private LoginState loginState = AppPrefs.getBooleanPref( "is_auto_login_disabled", true ) ? LoginState.LOGGED_OUT : LoginState.AUTO_LOGIN;
  /**
   * Lets onLoggedInSetup send its requests only once per login. Every login state change clears
   * it.
   */
  private volatile boolean setupDone;
  /**
   * While true, reconnectIfNeeded and ReconnectTask return without scheduling anything.
   * startConnect clears it, and the 12-minute heartbeat timeout sets it again.
   */
  private volatile boolean idle = true;
  /**
   * Counts full passes through the address pool. At 5, unforced reconnects stop unless there was
   * activity within the last minute.
   */
  private volatile int reconnectAttempts = 0;
  /**
   * Socket session count stored when CONNECTED was last entered, or -1 before that. It is compared
   * with the live count to ignore losses that belong to older sessions.
   */
  private volatile int connectedTime = -1;
  private ScheduledFuture reconnectFuture;
  private ScheduledFuture heartbeatTimeout;
  private ScheduledFuture autoLoginFuture;
  private int lastNetworkType;
  /**
   * Read once from preferences. When it is false, errors and lost connections keep the same server
   * address, and the attempt counter never grows.
   */
  private volatile boolean addressCycling;
  /**
   * Set by startConnect and when the instance is built. isRecentlyActive measures against it.
   */
  private volatile long lastActivityTime;

  public enum ConnectionState {
    NO_NETWORK,
    MAX_RECONNECTS,
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    POOR_HEARTBEAT;
  }

  /**
   * Declaration order matters, because isLoggedOut, StateFilter and the disconnect handling
   * compare ordinals: PRE_LOGIN < SIGNUP < LOGGED_OUT < AUTO_LOGIN < LOGGING_IN < LOGGED_IN.
   */
  public enum LoginState {
    PRE_LOGIN,
    SIGNUP,
    LOGGED_OUT,
    AUTO_LOGIN,
    LOGGING_IN,
    LOGGED_IN;
  }

  public interface StateListener {
    void onConnectionStateChanged(ConnectionState connectionState, LoginState loginState);
    void onLoginStateChanged(ConnectionState connectionState, LoginState loginState);
  }

  /**
   * For a connection change, both login arguments are the same value; for a login change, both
   * connection arguments are the same value.
   */
  public interface TransitionListener {
    void onTransition(ConnectionState to, LoginState toLogin, ConnectionState from, LoginState fromLogin);
  }

  /**
   * Does not open the socket itself. After ten seconds it re-checks the attempt cap and idle under
   * the lock and, if ClientController allows, schedules another run, so the loop repeats every ten
   * seconds until reconnectFuture is cancelled or a check stops it.
   */
  private class ReconnectTask implements Runnable {
    private ReconnectTask() {
    }

    @Override
    public void run() {
      // clearReconnectState cancels with interruption. An interrupted run ends here without
      // rescheduling.
      if ( Thread.interrupted() ) {
        return;
      }

      Objects.toString( ConnectionManager.this.getConnectionState() );
      Objects.toString( ConnectionManager.this.getLoginState() );
      synchronized( ConnectionManager.this.lock ) {
        // At the cap the loop ends, unless activity happened within the last minute; in that case
        // the counter resets to 0 and the loop continues.
        if ( ConnectionManager.this.reconnectAttempts == 5 ) {
          if ( !ConnectionManager.this.isRecentlyActive() ) {
            return;
          }

          ConnectionManager.this.clearReconnectState();
        }

        if ( ConnectionManager.this.idle ) {
          return;
        }
      }

      if ( ClientController.canReconnect() ) {
        ConnectionManager.this.scheduleAutoReconnect();
      }
    }
  }

  /**
   * Registered as a state listener in the constructor. A lost connection first moves to the next
   * server address, while a missed heartbeat reconnects to the same one. Both force the reconnect,
   * which resets the attempt counter.
   */
  private final HeartbeatMonitor heartbeat = new HeartbeatMonitor() {
    @Override
    public void onConnectionLost() {
      ConnectionManager.this.advanceAddress();
      ClientController.disconnect();
      ConnectionManager.this.reconnectIfNeeded( true );
    }

    @Override
    public void onHeartbeatMissed() {
      ClientController.disconnect();
      ConnectionManager.this.reconnectIfNeeded( true );
    }
  };

  /**
   * Server address pairs that advanceAddress cycles through. It is read and changed only under
   * lock.
   */
  private final ServerAddressPool pairBuffer;
  private final io.reactivex.rxjava3.core.Observable stateObservable;
  private final List stateListeners;
  private final List transitionListeners;
  /**
   * Keeps only the latest AccountState, so each new subscriber to getStateStream receives the
   * current state at once.
   */
  private final io.reactivex.rxjava3.subjects.ReplaySubject stateSubject;

  public static ConnectionManager getInstance() {
    return instance;
  }

  private ConnectionManager() {
    this.pairBuffer = new ServerAddressPool();
    this.lock = new Object();
    this.transitionListeners = new ArrayList();
    this.stateListeners = new ArrayList();
    // Serializes onNext calls to the emitter, since an ObservableEmitter must not be called
    // concurrently.
    Object emitterLock = new Object();
    // Each subscription runs bindEmitter, which registers one more transition listener feeding
    // that subscriber.
    this.stateObservable =
        io.reactivex.rxjava3.core.Observable.create( emitter -> {
          this.bindEmitter( emitterLock, emitter );
        }
    );
    this.stateSubject = io.reactivex.rxjava3.subjects.ReplaySubject.createWithSize( 1 );
    // Seeds the subject with the starting states and null previous states before any transition
    // has happened.
    this.stateSubject.onNext( new AccountState( this.connectionState, this.loginState, null, null ) );
    // This subscription registers the first transition listener, so every later transition reaches
    // the subject.
    this.stateObservable.subscribe( this.stateSubject );
    this.lastActivityTime = System.currentTimeMillis();
    // Baseline for onNetworkChanged, which reacts to the difference between this value and the
    // next reading.
    this.lastNetworkType = ConnectionManager.getCurrentNetworkType();
    this.addressCycling = AppPrefs.getBooleanPref( "address_cycling_enabled", true );
    this.addStateListener( this.heartbeat );
  }

  // Forwards every state transition to the observable's emitter
  private void bindEmitter(Object emitterLock, io.reactivex.rxjava3.core.ObservableEmitter emitter) {
    this.addTransitionListener( (to, toLogin, from, fromLogin) -> {
      synchronized( emitterLock ) {
        emitter.onNext( new AccountState( to, toLogin, from, fromLogin ) );
      }
    });
  }

  /**
   * Returns the ConnectivityManager type of the first connected network (0 is mobile, 1 is Wi-Fi),
   * or -1 when none is connected. onNetworkChanged uses -1 to mean no network.
   */
  public static int getCurrentNetworkType() {
    ConnectivityManager connectivity = (ConnectivityManager) GoApp.getInstance().getSystemService( Context.CONNECTIVITY_SERVICE );

    for ( NetworkInfo info : connectivity.getAllNetworkInfo() ) {
      if ( info != null && info.isConnected() ) {
        return info.getType();
      }
    }

    return -1;
  }

  private static boolean isNetworkConnected() {
    ConnectivityManager connectivity = (ConnectivityManager) GoApp.getInstance().getSystemService( Context.CONNECTIVITY_SERVICE );

    for ( NetworkInfo info : connectivity.getAllNetworkInfo() ) {
      if ( info != null && info.isConnected() ) {
        info.getTypeName();
        return true;
      }
    }

    return false;
  }

  public static boolean isMobileNetwork() {
    return getCurrentNetworkType() == 0;
  }

  public static boolean isWifiNetwork() {
    return getCurrentNetworkType() == 1;
  }

  /**
   * Example: activity 45 s ago gives 45000 <= 60000, which is true; activity 61 s ago gives false.
   */
  public boolean isRecentlyActive() {
    return System.currentTimeMillis() - lastActivityTime <= 60000L; // 60000ms = 1 minute
  }

  public final ConnectionState getCurrentConnectionState() {
    synchronized( this.lock ) {
      return this.connectionState;
    }
  }

  /**
   * A failed heartbeat overrides the stored field, so this can return POOR_HEARTBEAT while the
   * field still says CONNECTED. getCurrentConnectionState returns the field as it is.
   */
  public ConnectionState getConnectionState() {
    if ( heartbeat.isFailed() ) {
      return ConnectionState.POOR_HEARTBEAT;
    }

    return this.getCurrentConnectionState();
  }

  public LoginState getLoginState() {
    LoginState state;
    synchronized( this.lock ) {
      state = this.loginState;
    }

    return state;
  }

  public boolean isAutoLogin() {
    return this.getLoginState() == LoginState.AUTO_LOGIN;
  }

  /**
   * True when the stored field is NO_NETWORK, MAX_RECONNECTS, DISCONNECTED or POOR_HEARTBEAT. A
   * CONNECTED field counts as connected even after the heartbeat has failed.
   */
  public boolean isDisconnected() {
    synchronized( this.lock ) {
      return this.connectionState != ConnectionState.CONNECTING &&
             this.connectionState != ConnectionState.CONNECTED;
    }
  }

  public boolean isConnected() {
    synchronized( this.lock ) {
      return this.connectionState == ConnectionState.CONNECTED;
    }
  }

  public boolean isLoggingIn() {
    synchronized( this.lock ) {
      return this.loginState == LoginState.LOGGING_IN;
    }
  }

  public boolean isNotLoggedIn() {
    synchronized( this.lock ) {
      return this.loginState != LoginState.LOGGED_IN;
    }
  }

  public boolean isLoggedIn() {
    synchronized( this.lock ) {
      return this.loginState == LoginState.LOGGED_IN;
    }
  }

  /**
   * A lost session waits in AUTO_LOGIN until the connection is back and the login runs again.
   */
  public boolean isReconnecting() {
    synchronized( this.lock ) {
      return this.loginState == LoginState.AUTO_LOGIN;
    }
  }

  /**
   * Ordinal test that is true for PRE_LOGIN, SIGNUP and LOGGED_OUT.
   */
  public boolean isLoggedOut() {
    synchronized( this.lock ) {
      return this.loginState.ordinal() <= LoginState.LOGGED_OUT.ordinal();
    }
  }

  public boolean isLoggedOutOrPreLogin() {
    synchronized( this.lock ) {
      return this.loginState.ordinal() <= LoginState.LOGGED_OUT.ordinal();
    }
  }

  public Pair getLastPair() {
    synchronized( this.lock ) {
      return this.pairBuffer.currentAddress();
    }
  }

  /**
   * Dispatch iterates over a copy taken under the lock, so listeners run without the lock held and
   * may register new listeners without disturbing the loop.
   */
  private List copyStateListeners() {
    synchronized( this.lock ) {
      return new ArrayList( this.stateListeners );
    }
  }

  private List copyTransitionListeners() {
    synchronized( this.lock ) {
      return new ArrayList( this.transitionListeners );
    }
  }

  public io.reactivex.rxjava3.core.Observable getStateObservable() {
    return this.stateObservable;
  }

  /**
   * Replays the latest state to each subscriber and drops consecutive equal AccountState values,
   * as judged by AccountState's equals.
   */
  public io.reactivex.rxjava3.core.Observable getStateStream() {
    return this.stateSubject.hide().distinctUntilChanged();
  }

  /**
   * A listener that is already registered (by equals) is not added twice.
   */
  public void addStateListener(StateListener listener) {
    synchronized( this.lock ) {
      if ( !this.stateListeners.contains( listener ) ) {
        this.stateListeners.add( listener );
      }
    }
  }

  private void addTransitionListener(TransitionListener listener) {
    synchronized( this.lock ) {
      if ( !this.transitionListeners.contains( listener ) ) {
        this.transitionListeners.add( listener );
      }
    }
  }

  public void cachePair(Pair pair) {
    synchronized( this.lock ) {
      this.pairBuffer.addAddress( pair );
    }
  }

  public void clearPairBuffer() {
    synchronized( this.lock ) {
      this.pairBuffer.reset();
    }
  }

  /**
   * Restarts a countdown of 12 × 60000 = 720000 ms, or 12 minutes. If it fires before being
   * rescheduled, or before startConnect cancels it, the manager goes idle and disconnects.
   * cancel(false) lets an already running timeout finish; if the scheduler rejects the new task,
   * no timeout is pending.
   */
  public void scheduleHeartbeatTimeout() {
    synchronized( this.lock ) {
      if ( this.heartbeatTimeout != null ) {
        this.heartbeatTimeout.cancel( false );
      }

      try {
        this.heartbeatTimeout = TaskScheduler.getInstance().schedule( () -> {
          onHeartbeatTimeout();
        }, 12 * 60000L );
      } catch ( RejectedExecutionException ignored ) {}
    }
  }

  /**
   * Setting idle first stops reconnectIfNeeded and any ReconnectTask from restarting the
   * connection that the disconnect below ends.
   */
  private void onHeartbeatTimeout() {
    if ( Thread.interrupted() ) {
      return;
    }

    this.idle = true;
    this.clearReconnectState();
    ClientController.disconnect();
  }

  /**
   * Clears heartbeat failures before announcing CONNECTED, so getConnectionState does not report
   * POOR_HEARTBEAT for the new socket.
   */
  public void onSocketConnected() {
    this.heartbeat.resetFailures();
    this.setConnectionState(ConnectionState.CONNECTED);
  }

  /**
   * Cancels the idle timeout, marks activity and clears idle before running onConnectAttempt on
   * the scheduler. idle must already be false, or the reconnect calls made there return early.
   */
  public void startConnect() {
    synchronized( this.lock ) {
      if ( this.heartbeatTimeout != null ) {
        this.heartbeatTimeout.cancel( true );
      }
    }

    lastActivityTime = System.currentTimeMillis();
    idle = false;
    TaskScheduler.getInstance().execute( () -> {
      onConnectAttempt();
    });
  }

  /**
   * Acts on the stored connection state. NO_NETWORK recovers only when a network is now up.
   * MAX_RECONNECTS and the disconnected states force a reconnect. CONNECTED with AUTO_LOGIN logs
   * in again with null arguments.
   */
  private void onConnectAttempt() {
    ConnectionState connState = this.getCurrentConnectionState();
    LoginState loginState = this.getLoginState();
    switch( connState ) {
      case NO_NETWORK:
        if ( isNetworkConnected() ) {
          setConnectionState(ConnectionState.DISCONNECTED);
          reconnectIfNeeded(true);
        }
        break;
      case MAX_RECONNECTS:
        setConnectionState(ConnectionState.DISCONNECTED);
        reconnectIfNeeded(true);
        break;
      case DISCONNECTED:
      case CONNECTING:
      case POOR_HEARTBEAT:
        this.reconnectIfNeeded( true );
        break;
      case CONNECTED:
        if ( loginState == LoginState.AUTO_LOGIN ) {
          ClientController.login( null, null );
        }
        break;
      default:
        break;
    }
  }

  public void stopHeartbeat() {
    this.heartbeat.stopHeartbeat();
  }

  /**
   * Called for every command the socket receives: any data from the server counts as heartbeat
   * activity.
   */
  public void startHeartbeat() {
    this.heartbeat.markActivity();
  }

  /**
   * A command that could not be sent while disconnected asks for a reconnect, unforced, so the
   * attempt cap and idle still apply.
   */
  public void handleDroppedCommand() {
    if ( this.isDisconnected() ) {
      this.reconnectIfNeeded( false );
    }
  }

  public void runInBackground() {
    ThreadUtils.postToMain( () -> {
      onResumeCheck();
    });
  }

  /**
   * Runs on the main thread and matches onConnectAttempt, except that DISCONNECTED and CONNECTING
   * ask for an unforced reconnect, which respects the attempt cap.
   */
  private void onResumeCheck() {
    ConnectionState oldConnState = this.getCurrentConnectionState();
    LoginState oldLoginState = this.getLoginState();
    switch( oldConnState ) {
      case NO_NETWORK:
        if ( isNetworkConnected() ) {
          setConnectionState(ConnectionState.DISCONNECTED);
          reconnectIfNeeded(true);
        }
        break;
      case MAX_RECONNECTS:
        setConnectionState(ConnectionState.DISCONNECTED);
        reconnectIfNeeded(true);
        break;
      case DISCONNECTED:
      case CONNECTING:
        this.reconnectIfNeeded( false );
        break;
      case CONNECTED:
        if ( oldLoginState == LoginState.AUTO_LOGIN ) {
          ClientController.login( null, null );
        }
        break;
      case POOR_HEARTBEAT:
        reconnectIfNeeded(true);
        break;
      default:
        break;
    }
  }

  /**
   * Reads and stores the network type under the lock, then branches on the old and new values,
   * where -1 means no connected network.
   */
  public void onNetworkChanged() {
    int oldNetworkType;
    int newNetworkType;
    synchronized( this.lock ) {
      oldNetworkType = lastNetworkType;
      newNetworkType = getCurrentNetworkType();
      lastNetworkType = newNetworkType;
    }

    // The network was lost: disconnect and stop retrying, with the counter reset so the next
    // network starts fresh.
    if ( newNetworkType == -1 && oldNetworkType != newNetworkType ) {
      heartbeat.resetFailures();
      ClientController.disconnect();
      clearReconnectState();
    } else if ( oldNetworkType == -1 && newNetworkType != -1 ) {
      heartbeat.resetFailures();
      switch( this.getCurrentConnectionState() ) {
        case NO_NETWORK:
          setConnectionState(ConnectionState.DISCONNECTED);
          reconnectIfNeeded(true);
          break;
        case MAX_RECONNECTS:
        case DISCONNECTED:
        case POOR_HEARTBEAT:
          reconnectIfNeeded(true);
          break;
        default:
          break;
      }
    } else {
      // Switching between two networks, for example from Wi-Fi (1) to mobile (0), drops the old
      // socket and forces a reconnect on the new one. An unchanged type only asks for an unforced
      // reconnect.
      if ( oldNetworkType != newNetworkType ) {
        heartbeat.resetFailures();
        clearReconnectState();
        setConnectionState(ConnectionState.DISCONNECTED);
        ClientController.disconnect();
        reconnectIfNeeded(true);
        return;
      }

      this.reconnectIfNeeded( false );
    }
  }

  /**
   * Runs ten seconds after LOGGED_IN is dispatched. The setupDone check under the lock sends the
   * requests below once per login; if the account is no longer logged in, the flag is cleared and
   * nothing is sent.
   */
  public void onLoggedInSetup() {
    synchronized( this.lock ) {
      if ( isLoggedIn() ) {
        if ( setupDone ) {
          return;
        } else {
          setupDone = true;
        }
      } else {
        setupDone = false;
        return;
      }
    }

    this.hasPendingReconnect();
    Objects.toString( this.getConnectionState() );
    Objects.toString( this.getLoginState() );
    // The login succeeded, so the attempt counter and any pending ReconnectTask are cleared.
    this.clearReconnectState();
    LoadingController.getInstance().setLoadingEnabled( false );
    ServerRequests.sendAcceptChatSession();
    ServerRequests.sendSessionLoadCount(1, "EMOTICON", null, null);
    ServerRequests.sendSessionLoad( 1, null, null );
    ServerRequests.sendSearchEnableGroup( null, null );
    ServerRequests.sendPresenceRefresh();
    ServerRequests.sendGetChatRoom( "" );
    ServerRequests.sendReadRoomGroup();
  }

  /**
   * Goes through startConnect, which also clears idle and cancels the idle timeout before
   * reconnecting.
   */
  public void onHeartbeatMissedAction() {
    this.startConnect();
  }

  public void onConnectionLostAction() {
    this.heartbeat.stopHeartbeat();
  }

  @Override
  public void onError(ChatSocket.SocketListener.SocketError errorType) {
    Objects.toString( errorType );
    if ( errorType == ChatSocket.SocketListener.SocketError.PERMISSION_ERROR ) {
      String title = GoApp.getInstance().getResources().getString( StringResources.error_internet_permission_title );
      String text = GoApp.getInstance().getResources().getString( StringResources.error_internet_permission_message );
      AlertAction message = new AlertAction( title, text );
      InfoMessageQueue.getInstance().enqueue( message );
      clearReconnectState();
    } else {
      if ( isNetworkConnected() ) {
        advanceAddress();
        setConnectionState(ConnectionState.DISCONNECTED);
        reconnectIfNeeded( false );
      } else {
        clearReconnectState();
        setConnectionState(ConnectionState.NO_NETWORK);
      }
    }
  }

  @Override
  public void onFatalError(ChatSocket.SocketListener.SocketError errorType) {
    Objects.toString( errorType );
    if ( isNetworkConnected() ) {
      setConnectionState(ConnectionState.DISCONNECTED);
      reconnectIfNeeded( false );
    } else {
      clearReconnectState();
      setConnectionState(ConnectionState.NO_NETWORK);
    }
  }

  @Override
  public void onConnected() {
    Thread.currentThread().getId();
    this.hasPendingReconnect();
    Objects.toString( this.getLoginState() );
    this.clearReconnectState();
    setConnectionState(ConnectionState.CONNECTED);
    ServerRequests.sendLeaveChannel( "", null, null );
    if ( this.isAutoLogin() ) {
      ClientController.login( null, null );
    }
  }

  @Override
  public void onDisconnected() {
    switch ( this.getCurrentConnectionState() ) {
      case NO_NETWORK:
      case DISCONNECTED:
      case CONNECTING:
      case CONNECTED:
      case POOR_HEARTBEAT:
        setConnectionState(ConnectionState.DISCONNECTED);
        break;
      default:
        break;
    }
  }

  /**
   * True only while a scheduled ReconnectTask has neither finished nor been cancelled.
   */
  private boolean hasPendingReconnect() {
    synchronized( this.lock ) {
      return this.reconnectFuture != null && !this.reconnectFuture.isDone() && !this.reconnectFuture.isCancelled();
    }
  }

  /**
   * cancel(true) interrupts a running ReconnectTask, which checks Thread.interrupted when it
   * starts.
   */
  private void clearReconnectState() {
    synchronized( this.lock ) {
      this.reconnectAttempts = 0;
      if ( reconnectFuture != null ) {
        this.reconnectFuture.cancel( true );
        this.reconnectFuture = null;
      }
    }
  }

  /**
   * force resets the counter and cancels a pending task. Unforced calls stop at 5 attempts unless
   * there was activity within the last minute, and idle blocks both kinds. Example: after five
   * full address passes, an unforced call two minutes after the last startConnect returns early,
   * while a forced call resets the counter to 0 and continues.
   */
  private void reconnectIfNeeded(boolean force ) {
    ConnectionState connState;
    LoginState connLoginState;
    synchronized( this.lock ) {
      connState = this.connectionState;
      connLoginState = this.loginState;
      if ( this.reconnectFuture != null && !this.reconnectFuture.isDone() ) {
        this.reconnectFuture.isCancelled();
      }

      if ( force ) {
        this.clearReconnectState();
      } else {
        if ( reconnectAttempts == 5 ) {
          if ( !isRecentlyActive() ) {
            return;
          }

          clearReconnectState();
        }
      }

      if ( this.idle ) {
        return;
      }
    }

    Objects.toString( connState );
    Objects.toString( connLoginState );
    // Keeps at most one ReconnectTask pending. The actual scheduling happens on the main thread.
    if ( !this.hasPendingReconnect() ) {
      ThreadUtils.postToMain( () -> {
        this.scheduleReconnectIfReady();
      });
    }

  }

  /**
   * Moves to the next server address only when cycling is enabled. This is the only place
   * reconnectAttempts grows, so with cycling off the cap of 5 never applies.
   */
  private void advanceAddress() {
    if ( !this.addressCycling ) {
      return;
    }

    synchronized( this.lock ) {
      // A full pass through the addresses counts as one reconnect attempt
      if ( this.pairBuffer.isLastAddress() ) {
        this.reconnectAttempts++;
      }

      this.pairBuffer.nextAddress();
    }
  }

  /**
   * Replaces any live reconnectFuture with a ReconnectTask due in 10000 ms (10 s). If the
   * scheduler rejects the task, the field keeps its previous future.
   */
  private void scheduleAutoReconnect() {
    synchronized( this.lock ) {
      long delay = 10000L;
      if ( this.reconnectFuture != null && !this.reconnectFuture.isDone() && !this.reconnectFuture.isCancelled() ) {
        this.reconnectFuture.cancel( true );
      }

      try {
        this.reconnectFuture = TaskScheduler.getInstance().schedule( new ReconnectTask(), delay );
      } catch ( RejectedExecutionException ignored ) {
        return;
      }
    }

    String.format( "Next auto reconnect scheduled for %d seconds from now.", 10L );
    Objects.toString( this.getConnectionState() );
    Objects.toString( this.getLoginState() );
  }

  /**
   * When ClientController refuses a reconnect, nothing is scheduled, and the loop stays stopped
   * until another event calls reconnectIfNeeded.
   */
  private void scheduleReconnectIfReady() {
    if ( !ClientController.canReconnect() ) {
      Objects.toString( this.getConnectionState() );
      Objects.toString( this.getLoginState() );
    } else {
      scheduleAutoReconnect();
    }
  }

  /**
   * Maps the socket's status to a connection state. It returns true only when the socket is
   * neither connected nor connecting, the manager is not idle and the state is not MAX_RECONNECTS;
   * in that case the state is set to CONNECTING first.
   */
  public boolean handleSocketState(ChatSocket socket) {
    if ( socket.isConnected() ) {
      Objects.toString( this.getLoginState() );
      this.setConnectionState(ConnectionState.CONNECTED);
      return false;
    } else if ( socket.isConnecting() ) {
      this.setConnectionState(ConnectionState.CONNECTING);
      return false;
    } else if ( this.idle ) {
      this.setConnectionState(ConnectionState.DISCONNECTED);
      return false;
    } else {
      if ( this.getCurrentConnectionState() == ConnectionState.MAX_RECONNECTS ) {
        return false;
      }

      this.setConnectionState(ConnectionState.CONNECTING);
      return true;
    }
  }

  /**
   * Setting the same state does nothing. Otherwise it stores the new state, clears setupDone so
   * the next LOGGED_IN repeats its setup, and dispatches on the main thread with the old value
   * captured under the lock.
   */
  public void setLoginState(LoginState newState) {
    LoginState oldState;
    synchronized( this.lock ) {
      oldState = this.loginState;
      if ( oldState == newState ) {
        return;
      }

      Objects.toString( oldState );
      Objects.toString( newState );
      Objects.toString( this.connectionState );
      ChatSocket.getSessionCount();
      new Throwable( "APP_STATE_TRACE" );
      this.loginState = newState;
      this.setupDone = false;
    }

    ThreadUtils.postToMain( () -> {
      this.notifyLoginChanged( newState, oldState );
    });
  }

  private void notifyLoginChanged(LoginState newLogin, LoginState oldLogin) {
    this.dispatchLoginChange( newLogin, oldLogin );
  }

  /**
   * Listeners get the effective connection state, including POOR_HEARTBEAT, as both the new and
   * the old connection argument. The per-state side effects run after that.
   */
  private void dispatchLoginChange(LoginState newLogin, LoginState oldLogin) {
    ConnectionState connState = this.getConnectionState();

    for ( StateListener listener : (List<StateListener>) this.copyStateListeners() ) {
      listener.onLoginStateChanged( connState, newLogin );
    }

    for ( TransitionListener listener : (List<TransitionListener>) this.copyTransitionListeners() ) {
      listener.onTransition( connState, newLogin, connState, oldLogin );
    }

    switch( newLogin ) {
      case LOGGED_OUT:
        RestrictionManager.getInstance().setRestricted( true );
        GoApp.updateOwnPresence( Presence.ONLINE, null, true );
        SessionCache.onLoggedOut();
        AccountFlags.onLoggedOut();
        ContactList.getInstance().unregister();
        LoginHooks.onLoggedOut();
        break;
      case AUTO_LOGIN:
        RestrictionManager.getInstance().setRestricted( true );
        AppPrefs.setBooleanPref( "is_auto_login_disabled", false );
        SessionCache.onLoggedOut();
        AccountFlags.onLoggedOut();
        ContactList.getInstance().unregister();
        LoginHooks.onLoggedOut();
        break;
      // Starts a 15 s watchdog, cancelling any earlier one so only one runs. If the account is
      // still LOGGING_IN when it fires, retryAutoLogin disconnects and falls back to AUTO_LOGIN.
      case LOGGING_IN:
        RestrictionManager.getInstance().setRestricted( true );
        if ( autoLoginFuture != null ) {
          autoLoginFuture.cancel( true );
        }

        this.autoLoginFuture = TaskScheduler.getInstance().schedule( () -> {
          retryAutoLogin();
        }, 15000L);
        break;
      // Cancels the login watchdog and sets the restriction flag from the account's flags, instead
      // of restricting unconditionally as the other states do.
      case LOGGED_IN:
        if ( this.autoLoginFuture != null ) {
          this.autoLoginFuture.cancel( true );
        }

        RestrictionManager.getInstance().setRestricted( AccountFlags.isRestricted() );
        SyncManager.getInstance().onLoggedIn();
        GoApp.updateOwnPresence( Presence.ONLINE, null, true );
        SessionCache.onLoggedIn();
        AccountFlags.onLoggedIn();
        ContactList.getInstance().registerForUpdates();
        LoginHooks.onLoggedIn();
        ContactManager.getInstance().reloadContacts();
        TaskScheduler.getInstance().schedule( () -> {
          this.onLoggedInSetup();
        }, 10000L);
        break;
      default:
        break;
    }
  }

  /**
   * Checks the state again, because the login may have finished between scheduling and running.
   */
  private void retryAutoLogin() {
    if ( getInstance().isLoggingIn() ) {
      clearReconnectState();
      ClientController.disconnect();
      setLoginState(LoginState.AUTO_LOGIN);
    }
  }

  /**
   * Setting the same state returns without dispatching anything. Entering CONNECTED stores the
   * current socket session count in connectedTime, and listeners are notified on the main thread.
   */
  public void setConnectionState(ConnectionState newState) {
    ConnectionState oldState;
    synchronized( this.lock ) {
      oldState = this.connectionState;
      if ( oldState == newState ) {
        if ( newState == ConnectionState.CONNECTED && this.loginState == LoginState.LOGGED_IN ) {
          return;
        }

        Objects.toString( newState );
        Objects.toString( this.loginState );
        ChatSocket.getSessionCount();
        return;
      }

      Objects.toString( oldState );
      Objects.toString( newState );
      Objects.toString( this.loginState );
      ChatSocket.getSessionCount();
      new Throwable( "CONN_STATE_TRACE" );
      this.connectionState = newState;
      if ( this.connectionState == ConnectionState.CONNECTED ) {
        this.connectedTime = ChatSocket.getSessionCount();
      }
    }

    ThreadUtils.postToMain( () -> {
      this.notifyConnectionChanged( newState, oldState );
    });
  }

  private void notifyConnectionChanged(final ConnectionState connState, final ConnectionState oldConnState) {
    this.dispatchConnectionChange(connState, oldConnState);
  }

  /**
   * Listeners get the new and old connection states with the current login state on both sides.
   * The loss states then run the disconnect handling below.
   */
  private void dispatchConnectionChange(final ConnectionState connState, final ConnectionState oldConnState) {
    LoginState currentLogin = this.getLoginState();

    for ( StateListener listener : (List<StateListener>) this.copyStateListeners() ) {
      listener.onConnectionStateChanged( connState, currentLogin );
    }

    for ( TransitionListener listener : (List<TransitionListener>) this.copyTransitionListeners() ) {
      listener.onTransition( connState, currentLogin, oldConnState, currentLogin );
    }

    switch( connState ) {
      case NO_NETWORK:
      case DISCONNECTED:
      case POOR_HEARTBEAT:
        // Example: connectedTime 3 with a live session count of 4 means a later socket has opened
        // since CONNECTED was entered, so the handling is skipped.
        int sessionCount = ChatSocket.getSessionCount();
        connState.toString();
        Objects.toString( this.loginState );
        // A newer session has connected since; the loss belongs to an old one
        if ( this.connectedTime >= 0 && sessionCount > this.connectedTime ) {
          return;
        }

        ClientController.onConnectionLost();
        DisconnectHandler.getInstance().onDisconnected();
        GoApp.updateOwnPresence( Presence.OFFLINE, null, true );
        PendingActions.onDisconnected();
        // SyncManager's disconnect work runs on the scheduler rather than on the main thread.
        TaskScheduler.getInstance().execute( () -> {
          SyncManager.getInstance().onDisconnected();
        });
        // The login state falls back by ordinal. AUTO_LOGIN, LOGGING_IN and LOGGED_IN become
        // AUTO_LOGIN, so the next onConnected logs in again; LOGGED_OUT stays; PRE_LOGIN and
        // SIGNUP become SIGNUP. Unchanged values dispatch nothing.
        if ( this.loginState.ordinal() >= LoginState.AUTO_LOGIN.ordinal() ) {
          Objects.toString( this.loginState );
          this.setLoginState( LoginState.AUTO_LOGIN );
        } else if ( this.loginState == LoginState.LOGGED_OUT ) {
          this.setLoginState(LoginState.LOGGED_OUT);
        } else if ( this.loginState.ordinal() <= LoginState.SIGNUP.ordinal() ) {
          Objects.toString( this.loginState );
          this.setLoginState( LoginState.SIGNUP );
        }
        break;
      default:
        break;
    }
  }
}
