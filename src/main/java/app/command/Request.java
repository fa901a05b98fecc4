/*
 * Builds one outgoing command, waits until the connection and login state allow it, hands it to
 * its registry, and routes the outcome to a Callback. A request is created either with a ready
 * Command or configured through its builder, which send() turns into a Command when none is set.
 * send() arms a timeout and a StateObserver whose callback re-arms the timeout and calls the
 * registry's onRequestReady; responses arrive through dispatchResponse, failures through
 * failRequest, and a timeout runs timeOut, onExpire and cancel in that order.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.AccountState;
import app.auth.ConnectionManager;
import app.auth.StateFilter;
import app.auth.StateObserver;
import app.db.TaskScheduler;

import logging.ErrorLogger;

import java.util.Objects;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import text.ColorParser;

/**
 * One outgoing command with its own timeout, state watch and callback. Only send() resets
 * cancelled and finished; once either is set, later responses, failures and timeouts reach no
 * listener.
 */
public abstract class Request {

    public static interface Callback {
        /**
         * Called when the server responds to our command.
         *
         * @param command our command
         * @param args the response
         */
        boolean onResponse(@NonNull String command, String[] args) throws ColorParser.ColorParseException;

        /**
         * The command was successfully sent to the server.
         */
        void onRequestSent();

        /**
         * The request failed to be sent, timed out, or its response could not be parsed.
         */
        void onRequestFailed(@NonNull RequestException exception);
    }

    /**
     * Empty defaults that log only ResponseException failures, so timeouts and other failures go
     * unlogged unless onRequestFailed is overridden.
     */
    public static abstract class DefaultCallback implements Callback {

        @Override
        public boolean onResponse(@NonNull String command, String[] args) throws ColorParser.ColorParseException {
            return true;
        }

        @Override
        public void onRequestSent() {
            // NO-OP
        }

        @Override
        public void onRequestFailed(@NonNull RequestException exception) {
            if (exception instanceof ResponseException) {
                ErrorLogger.log(exception);
            }
        }
    }

    public static final AtomicLong requestCounter = new AtomicLong();

    @NonNull public final CommandRegistry registry;

    /**
     * Outgoing values filled by addStringArg and addDoubleArg and read by getArgs; separate from
     * the builder's response names set by addArg, setArgs and setArgList.
     */
    public final ArrayList<String> args = new ArrayList<>();

    @Nullable
    public volatile Callback listener;
    @Nullable
    public volatile ScheduledFuture timeoutTask;
    @Nullable
    public volatile StateObserver stateWatcher;
    @Nullable public CommandRegistry.Command command;

    public volatile boolean cancelled = false;

    public volatile long timeoutMillis = 5000; // 0 for no timeout

    @Nullable public String responsePrefix;

    public volatile boolean finished = false;

    /**
     * Read by send() only when no command is set, so builder setters have no effect on a request
     * built with a Command or already sent once.
     */
    public final CommandRegistry.CommandBuilder builder = new CommandRegistry.CommandBuilder();

    public final long requestId = requestCounter.getAndIncrement();

    public Request(@NonNull CommandRegistry registry) {
        this.registry = registry;
    }

    /**
     * The prefix follows the command's flag; for a non-prefixed command responsePrefix stays null
     * and requirePrefix throws.
     */
    public Request(@NonNull CommandRegistry.Command command, @NonNull CommandRegistry registry) {
        this.registry = registry;
        this.command = command;
        if (command.prefixed) {
            responsePrefix = registry.getPrefix();
        } else {
            responsePrefix = null;
        }
    }

    /**
     * Adds an expected response name to the builder, not an outgoing value; addStringArg adds
     * those.
     */
    @NonNull
    public Request addArg(@NonNull String arg) {
        builder.addResponse(arg);
        return this;
    }

    @NonNull
    public Request setArgList(@NonNull List<String> args) {
        builder.setResponses(args);
        return this;
    }

    @NonNull
    public Request setArgs(@NonNull String... args) {
        builder.setResponseArray(args);
        return this;
    }

    @NonNull
    public Request setMatcher(@Nullable CommandRegistry.ResponseMatcher matcher) {
        builder.setMatcher(matcher);
        return this;
    }

    /**
     * Sets responsePrefix at once, so the prefix follows the last call even when the request holds
     * a Command whose own flag differs.
     */
    @NonNull
    public Request setPrefixed(boolean prefixed) {
        builder.setPrefixed(prefixed);
        if (prefixed) {
            responsePrefix = registry.getPrefix();
        } else {
            responsePrefix = null;
        }

        return this;
    }

    @NonNull
    public final Request setTimeoutMillis(long millis) {
        timeoutMillis = millis;
        return this;
    }

    public final void cancelTimeout() {
        // Clears the field before cancelling so two callers cannot both cancel the same future;
        // cancel(true) interrupts a running onTimeout, which checks the interrupt flag first.
        Future task = timeoutTask;
        timeoutTask = null;
        if (task != null) task.cancel(true);
    }

    public final boolean isPrefixed() {
        if (command == null) return builder.isPrefixed();
        else return Objects.requireNonNull(command).prefixed;
    }

    /**
     * Uses String.valueOf, so 2 becomes "2.0".
     */
    @NonNull
    public final Request addDoubleArg(double arg) {
        addStringArg(String.valueOf(arg));
        return this;
    }

    @NonNull
    public final Request addStringArg(String arg) {
        args.add(arg);
        return this;
    }

    public final void scheduleTimeout() {
        // Re-arming replaces any pending timeout, and zero or below schedules nothing. Example:
        // with the default 5000, onTimeout runs about five seconds after the last call here unless
        // a response cancels it.
        if (!cancelled && !finished) {
            cancelTimeout();
            if (timeoutMillis > 0)
                timeoutTask = TaskScheduler.getInstance().schedule(this::onTimeout, timeoutMillis);
        }
    }

    public final void onTimeout() {
        if (Thread.currentThread().isInterrupted() || cancelled || finished) return;
        // timeOut runs first so the listener hears of the failure before cancel nulls it and stops
        // the state watcher.
        timeOut();
        cancel();
    }

    public final boolean dispatchResponse(String command, String... args) {
        if (cancelled) return true;
        if (finished) return true;

        // The timeout is cancelled before the listener runs and is not re-armed here, whatever the
        // listener returns.
        cancelTimeout();

        Callback listener = this.listener;
        if (listener != null) {
            try {
                // Returns the listener's answer; true is returned when the request is over, has no
                // listener, or the listener threw, in which case the same listener gets a
                // ResponseException.
                return listener.onResponse(command, args);
            } catch (Exception e) {
                listener.onRequestFailed(new ResponseException("Parsing " + command + " response failed!", e));
                return true;
            }
        }
        return true;
    }

    public final void cancel() {
        // Nulling the listener keeps later responses, failures and timeouts from reaching it.
        cancelled = true;
        listener = null;
        cancelTimeout();
        StateObserver watcher = this.stateWatcher;
        if (watcher != null) watcher.cancel();
    }

    public final String[] getArgs() {
        return args.toArray(new String[args.size()]);
    }

    @NonNull
    public final CommandRegistry.Command getCommand() {
        return Objects.requireNonNull(command);
    }

    @NonNull
    public final CommandRegistry getRegistry() {
        return registry;
    }

    public final long getId() {
        return requestId;
    }

    @Nullable
    public final String getResponsePrefix() {
        return responsePrefix;
    }

    public final void notifyRequestSent() {
        if (!cancelled && !finished) {
            Callback listener = this.listener;
            if (listener != null) listener.onRequestSent();
        }
    }

    public final void failRequest(@NonNull RequestException exception) {
        // The timeout stops even for an ended request; no flag is set here, so the request stays
        // open for a response.
        cancelTimeout();
        if (!cancelled && !finished) {
            Callback listener = this.listener;
            if (listener != null) listener.onRequestFailed(exception);
        }
    }

    public abstract void onExpire();

    public final void timeOut() {
        // Set before calling out, so dispatchResponse and failRequest ignore anything arriving
        // meanwhile.
        finished = true;
        Callback listener = this.listener;
        if (listener != null) {
            String name = getCommand().name;
            listener.onRequestFailed(new RequestTimeoutException(name + " request has timed out!"));
        }

        onExpire();
    }

    @NonNull
    public final String requirePrefix() {
        // Throws NullPointerException unless the request came from a prefixed command or
        // setPrefixed(true) was called.
        return Objects.requireNonNull(this.responsePrefix);
    }

    public final void send() {
        if (command == null) {
            command = builder.build();
        }
        // A send after the request ended (an adapted source subscribed again) starts it afresh.
        StateObserver previous = this.stateWatcher;
        if (previous != null) previous.cancel();
        cancelled = false;
        finished = false;
        scheduleTimeout();
        ConnectionManager.LoginState requiredState = command.requiredState;
         // Waits for CONNECTED plus the command's required login state while the timeout armed
         // above keeps counting, so a state that never arrives ends in a timeout; once reached on
         // an active request, the timeout restarts so the response gets its full wait.
         stateWatcher = new StateObserver(StateFilter.of(ConnectionManager.ConnectionState.CONNECTED, requiredState)) {
            @Override
            public void onStateAchieved(@NonNull AccountState state) {
               if (!Request.isCancelled(Request.this) && !Request.isFinished(Request.this)) {
                  Request.restartTimeout(Request.this);
                  Request.registryOf(Request.this).onRequestReady(Request.this);
               }
            }
          };
    }

    @NonNull
    public Request setRequiredState(@NonNull ConnectionManager.LoginState state) {
        builder.setRequiredState(state);
        return this;
    }

    @NonNull
    public Request setCommandName(@NonNull String command) {
        builder.setName(command);
        return this;
    }

    @NonNull
    public final Request setListener(@Nullable Callback listener) {
        this.listener = listener;
        return this;
    }

    public static final CommandRegistry registryOf(Request requestFinal) {
        return requestFinal.registry;
    }

    public static final void restartTimeout(Request requestFinal) {
        requestFinal.scheduleTimeout();
    }

    public static final boolean isFinished(Request requestFinal) {
        return requestFinal.finished;
    }

    public static final boolean isCancelled(Request requestFinal) {
        return requestFinal.cancelled;
    }

    /**
     * Example: prependArg("X", {"a", "b"}) gives {"X", "a", "b"}; an empty array gives {"X"}.
     */
    public static final String[] prependArg(String argument, String[] elements) {
        String[] result = new String[elements.length + 1];
        result[0] = argument;
        for (int index = 0; index < elements.length; ++index) {
            result[index + 1] = elements[index];
        }
        return result;
    }
}
