package app.command;

import app.auth.ConnectionManager;
import app.db.CancellableThread;
import app.db.ThreadUtils;
import client.ClientController;

import im.twogo.godroid.activities.AddFriendActivity;

import java.util.Objects;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public abstract class CommandDispatcher {

    public static final BlockingQueue commandQueue = new PriorityBlockingQueue(); // PriorityBlockingQueue unbounded
    public static final DispatchThread dispatcher = new DispatchThread(commandQueue);

    public static void failCommand(PrioritizedTask command, boolean retryable, ConnectionManager.LoginState loginState) {
        dropCommand(command, retryable, loginState);
    }

    // Joins the name and arguments with \u0001 separators and a trailing ';'
    public static String buildCommandFromList(String name, List args) {
        StringBuilder builder = new StringBuilder(name);
        for (String arg : (List<String>) args) {
            if (arg == null) {
                arg = "null";
            }
            builder.append('\u0001');
            builder.append(arg);
        }
        return builder.append(";").toString();
    }

    public static String buildPayload(String name, String... args) {
        StringBuilder builder = new StringBuilder(name);
        for (String arg : args) {
            if (arg == null) {
                arg = "null";
            }
            builder.append('\u0001');
            builder.append(arg);
        }
        return builder.append(";").toString();
    }

    public static void dropCommand(PrioritizedTask command, boolean retryable, ConnectionManager.LoginState loginState) {
        String description = command.getName();
        Objects.toString(command.getListener());
        Objects.toString(loginState);
        ConnectionManager.getInstance().handleDroppedCommand();
        command.runCompletion();
    }

    public static void send(ConnectionManager.LoginState requiredState, String name, String... args) {
        String text = buildPayload(name, args);
        PrioritizedTask command = new PrioritizedTask(text, requiredState, PrioritizedTask.Priority.LOW_PRIORITY, null, null);
        ThreadUtils.runInBackground(() -> enqueue(command));
    }

    public static void sendListWithCallbacks(Runnable onStart, Runnable onFailure, ConnectionManager.LoginState requiredState,
                                       PrioritizedTask.Priority priority, String name, List args) {
        String text = buildCommandFromList(name, args);
        PrioritizedTask command = new PrioritizedTask(text, requiredState, priority, onStart, onFailure);
        ThreadUtils.runInBackground(() -> enqueue(command));
    }

    public static void sendWithCallbacks(Runnable onStart, Runnable onFailure, ConnectionManager.LoginState requiredState,
                                   PrioritizedTask.Priority priority, String name, String... args) {
        String text = buildPayload(name, args);
        PrioritizedTask command = new PrioritizedTask(text, requiredState, priority, onStart, onFailure);
        ThreadUtils.runInBackground(() -> enqueue(command));
    }

    public static void enqueue(PrioritizedTask command) {
        try {
            commandQueue.put(new SequencedItem(command));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static class SequencedItem implements Comparable {
        public static final AtomicLong sequence = new AtomicLong(0);
        public final Comparable payload;
        public final long sequenceNumber;

        public SequencedItem(Comparable payload) {
            this.payload = payload;
            this.sequenceNumber = sequence.getAndIncrement();
        }

        public Comparable getPayload() { return this.payload; }

        // Equal but distinct payloads keep their insertion order
        public int compareOrder(SequencedItem other) {
            int result = payload.compareTo(other.payload);
            return (result != 0 || other.payload == this.payload)
                    ? result
                    : sequenceNumber < other.sequenceNumber ? -1 : 1;
        }

        @Override
        public int compareTo(Object o) {
            return compareOrder(((SequencedItem) o));
        }
    }

    public static class DispatchThread extends CancellableThread {
        public final BlockingQueue queue;

        public DispatchThread(BlockingQueue queue) {
            this.queue = queue;
            this.start();
        }

        @Override
        public void run() {
            super.run();
            while (!Thread.currentThread().isInterrupted()) {
                PrioritizedTask command;

                try {
                    command =
                            (PrioritizedTask) ((SequencedItem) queue.take()).getPayload();
                } catch (InterruptedException e) {
                    break;
                }

                ConnectionManager.ConnectionState connectionState =
                        ConnectionManager.getInstance().getConnectionState();

                ConnectionManager.LoginState loginState =
                        ConnectionManager.getInstance().getLoginState();

                if (connectionState != ConnectionManager.ConnectionState.CONNECTED) {
                    failCommand(command, true, loginState);
                } else if (loginState != command.getListener()
                        && command.getListener() != ConnectionManager.LoginState.PRE_LOGIN
                        && loginState != ConnectionManager.LoginState.LOGGED_IN) {
                    failCommand(command, false, loginState);
                } else {
                    if (!ClientController.getSocket().sendCommand(command)) {
                        failCommand(command, true, loginState);
                    } else {
                        command.getName()
                                .replaceAll(String.valueOf('\u0001'), " | ")
                                .replaceAll(String.valueOf('\u0002'), ",")
                                .replaceAll(String.valueOf('\u001f'), "(037)")
                                .replaceAll(String.valueOf(AddFriendActivity.CONTACT_DELIMITER), "(003)");

                        command.runStart();
                    }
                }
            }
        }
    }
}
