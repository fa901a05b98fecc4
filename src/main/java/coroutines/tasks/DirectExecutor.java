/*
 * Runs each task at once on the calling thread, with no queue or thread change.
 */
package coroutines.tasks;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public static final DirectExecutor instance = new DirectExecutor();

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
