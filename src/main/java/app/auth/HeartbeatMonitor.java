package app.auth;

import app.command.ServerRequests;

import app.db.TaskScheduler;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

/**
 * Schedules keep-alive pings and activity checks for the server connection and reports
 * missed heartbeats and lost connections to subclasses.
 */
public abstract class HeartbeatMonitor
    implements ConnectionManager.StateListener {

  /** Scheduled activity-check task (no-activity watchdog). */
  private ScheduledFuture activityCheckTask;
  /** Scheduled keep-alive ping task. */
  private ScheduledFuture keepAliveTask;

  /**
   * Nanosecond timestamp of the last recorded server activity.
   */
  private volatile long lastActivityNanos = 0;

  /**
   * up to, but not including, this many failures will continue heartbeat attempts without
   * shutting down.
   */
  private static final int FAILURE_THRESHOLD = 2;

  private int failureCount = 0;

  public HeartbeatMonitor() { }

  /**
   * 5 seconds until logged in or while failed, 40 seconds once logged in.
   */
  public synchronized long getPingInterval() {
    ConnectionManager.LoginState state = ConnectionManager.getInstance().getLoginState();
    if (isFailed()) {
      return 5 * 1000;
    }

    switch (state) {
      case AUTO_LOGIN:
      case LOGGING_IN:
      case PRE_LOGIN:
      case SIGNUP:
      case LOGGED_OUT:
        return 5 * 1000;
      case LOGGED_IN:
        return 40 * 1000;
      default: break;
    }

    return 40 * 1000;
  }

  public synchronized long getRetryDelay() {
    ConnectionManager.LoginState state = ConnectionManager.getInstance().getLoginState();
    if (isFailed()) {
      return 10 * 1000;
    }

    switch (state) {
      case AUTO_LOGIN:
      case LOGGING_IN:
      case PRE_LOGIN:
      case SIGNUP:
      case LOGGED_OUT:
        return 10 * 1000;
      case LOGGED_IN:
        return 40 * 1000;
      default: break;
    }

    return 40 * 1000;
  }

  @Override
  public void onLoginStateChanged(ConnectionManager.ConnectionState connectionState, ConnectionManager.LoginState loginState) {}

  /** Timer schedule to compute the timeout threshold for the server activity check. */
  public synchronized long getTimeoutNanos() {
    ConnectionManager.LoginState state = ConnectionManager.getInstance().getLoginState();
    if (isFailed()) {
      // The L makes the product a long. 10 billion nanoseconds would overflow an int.
      return 10 * 1000L * 1000 * 1000; // 10 seconds
    }
    switch (state) {
      case AUTO_LOGIN:
      case LOGGING_IN:
      case PRE_LOGIN:
      case SIGNUP:
      case LOGGED_OUT:
        return 10 * 1000L * 1000 * 1000; // 10 seconds
      case LOGGED_IN:
        return 40 * 1000L * 1000 * 1000; // 40 seconds
      default:
        break;
    }
    return 40 * 1000L * 1000 * 1000; // 40 seconds
  }

  /**
   * Returns false if this was the first failure in a sequence of failures,
   * or true if this is the second or more time a failure has been registered
   * and we should notify about a persistent connection malfunction.
   *
   * @return false if no failure threshold was met, else true if too many failures have occured.
   */
  protected synchronized boolean registerFailure() {
    // The count stops growing at 3. Successive failures give 1, 2, 3, 3 and return false, true,
    // true, true.
    if (this.failureCount <= FAILURE_THRESHOLD) {
      this.failureCount += 1;
    }
    return this.failureCount >= FAILURE_THRESHOLD;
  }

  @Override
  public void onConnectionStateChanged(ConnectionManager.ConnectionState state, ConnectionManager.LoginState unused) {
    // CONNECTED starts the ping and check cycle. Every other listed state cancels both timers.
    switch (state) {
      case CONNECTED:
        ensureConnected();
        break;
      case NO_NETWORK:
      case MAX_RECONNECTS:
      case DISCONNECTED:
      case CONNECTING:
        cancelTimers();
        break;
      default:
        break;
    }
  }

  protected abstract void onHeartbeatMissed();

  protected abstract void onConnectionLost();

  private void checkActivity() {
    boolean connectionLost = false;
    synchronized (HeartbeatMonitor.this) {
      // If activity was recorded within the timeout, the check sends another ping instead of
      // counting a failure.
      if (System.nanoTime() - lastActivityNanos >= getTimeoutNanos()) {
        connectionLost = registerFailure();
      } else {
        ensureConnected();
        return;
      }
    }
    // Runs outside the lock. A lost connection is reported instead of a missed heartbeat, never
    // both.
    if (connectionLost) {
      onConnectionLost();
      return;
    }
    onHeartbeatMissed();
  }

  private synchronized void scheduleActivityCheck() {
    try {
      long delay = getRetryDelay();
      // Only one activity check is pending at a time, and cancel(false) lets a running one finish.
      // If the scheduler rejects the new task, the old handle is kept.
      if (activityCheckTask != null) {
        activityCheckTask.cancel(false);
      }
      activityCheckTask = TaskScheduler.getInstance().schedule(
          this::checkActivity, delay);
    } catch (RejectedExecutionException ignored) {
      // The scheduler no longer accepts tasks.
    }
  }

  public synchronized boolean isFailed() {
    // True once the count reaches 2, and it stays true at 3.
    return this.failureCount >= FAILURE_THRESHOLD;
  }

  /**
   * Records the time of the latest server activity.
   */
  public synchronized void markActivity() {
    this.lastActivityNanos = System.nanoTime();
  }

  /**
   * Cancels the pending activity check and schedules the next keep-alive ping.
   */
  public synchronized void stopHeartbeat() {
    if (activityCheckTask != null) {
      activityCheckTask.cancel(false);
    }
    scheduleKeepAlive();
  }

  public synchronized void resetFailures() {
    this.failureCount = 0;
  }

  /** Sends a ping; the callbacks schedule the activity check or report a missed heartbeat. */
  private synchronized void ensureConnected() {
    // A successful ping schedules the activity check after getRetryDelay. A failed ping reports a
    // missed heartbeat without counting a failure.
    ServerRequests.sendPreLoginPing(
        this::scheduleActivityCheck,
        this::onHeartbeatMissed);
  }

  private synchronized void scheduleKeepAlive() {
    if (keepAliveTask != null) {
      keepAliveTask.cancel(false);
    }
    try {
      long pingInterval = getPingInterval();
      keepAliveTask = TaskScheduler.getInstance().schedule(
          this::ensureConnected, pingInterval);
    } catch (RejectedExecutionException ignored) {
      // The scheduler no longer accepts tasks.
    }
  }

  private synchronized void cancelTimers() {
    if (keepAliveTask != null) {
      keepAliveTask.cancel(false);
    }

    if (activityCheckTask != null) {
      activityCheckTask.cancel(false);
    }
  }

}
