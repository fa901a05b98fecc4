/*
 * Bundles a named command with its required login state, a priority and optional start and
 * completion actions, ordered so that high-priority tasks sort first.
 */
package app.command;

import app.auth.ConnectionManager;

public final class PrioritizedTask implements Comparable<PrioritizedTask> {
    /**
     * Required login state, returned by getListener.
     */
    public final ConnectionManager.LoginState listener;
    public final String name;
    public final Priority priority;
    public final Runnable startAction;

    public enum Priority {
        LOW_PRIORITY,
        HIGH_PRIORITY
    }

    public final Runnable endAction;

    public PrioritizedTask(String name, ConnectionManager.LoginState loginState, Priority priority, Runnable startAction, Runnable endAction) {
        this.listener = loginState;
        this.priority = priority;
        this.name = name;
        this.startAction = startAction;
        this.endAction = endAction;
    }

    // Higher priorities sort first.
    public int comparePriority(PrioritizedTask other) {
        // HIGH_PRIORITY has the larger ordinal, so it compares as -1 against LOW_PRIORITY; equal
        // priorities compare as 0, leaving their relative order to the sorting structure.
        Priority priority = this.priority;
        Priority otherPriority = other.priority;
        if (priority == otherPriority) {
            return 0;
        }
        return priority.ordinal() > otherPriority.ordinal() ? -1 : 1;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public int compareTo(PrioritizedTask other) {
        return comparePriority(other);
    }

    public ConnectionManager.LoginState getListener() {
        return this.listener;
    }

    /**
     * Both actions are optional; a null action is skipped.
     */
    public void runCompletion() {
        Runnable runnable = this.endAction;
        if (runnable != null) {
            runnable.run();
        }
    }

    public void runStart() {
        Runnable runnable = this.startAction;
        if (runnable != null) {
            runnable.run();
        }
    }
}
