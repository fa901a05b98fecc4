package app.threading;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A {@link ThreadFactory} that wraps around the default thread factory (obtained via {@link
 * Executors#defaultThreadFactory()}) to set the thread names to a specific name.
 */
public class NamedThreadFactory implements ThreadFactory {

  public final ThreadFactory defaultFactory;
  public final String name;

  /**
   * A {@link ThreadFactory} to create threads with the given name.
   *
   * @param name The thread name to set.
   */
  public NamedThreadFactory(final String name) {
    this.defaultFactory = Executors.defaultThreadFactory();
    Preconditions.checkNotNull(name, "Name must not be null");
    this.name = name;
  }

  public final Thread newThread(final Runnable runnable) {
    // Every thread runs its task through PriorityRunnable, so the thread priority is reset before
    // any task code runs.
    final Runnable priorityRunnable = new PriorityRunnable(runnable, 0);
    final Thread thread = this.defaultFactory.newThread(priorityRunnable);
    // All threads from one factory get the same name; no counter is appended.
    thread.setName(this.name);
    return thread;
  }
}
