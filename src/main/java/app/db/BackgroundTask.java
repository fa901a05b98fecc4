package app.db;

/**
 * Work that runs once on a thread of its own. cancel() marks it cancelled and interrupts that
 * thread; the work checks isCancelled() or the interrupt flag to stop early.
 */
public abstract class BackgroundTask implements Runnable {
  private volatile boolean cancelled;
  private volatile Thread thread;

  /**
   * Runs this task on a new thread. A cancelled task does not start.
   */
  public void start() {
    if (cancelled) {
      return;
    }
    final Thread worker = new Thread(this, getClass().getSimpleName());
    thread = worker;
    worker.start();
  }

  /**
   * Subclasses call this first, so that cancel() can interrupt the thread running them.
   */
  @Override
  public void run() {
    thread = Thread.currentThread();
  }

  public void cancel() {
    cancelled = true;
    final Thread worker = thread;
    if (worker != null) {
      worker.interrupt();
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }
}
