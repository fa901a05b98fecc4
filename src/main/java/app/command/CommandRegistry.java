/*
 * Describes the commands the client can send and tracks who wants the server's unrequested
 * messages. Command pairs a command name with the response names expected for it, the login state
 * and priority it needs, whether responses carry the registry's prefix, and an optional matcher;
 * CommandBuilder assembles one step by step, and the static block prebuilds a fixed set. Each
 * registry instance keeps a lock-guarded listener list that dispatchUnsolicited fans out to, and
 * creates Request objects that report back through its abstract onRequestCompleted and
 * onRequestReady hooks. Instances are told apart only by a serial number drawn from a shared
 * counter at construction.
 */
package app.command;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.auth.ConnectionManager;

import logging.ErrorLogger;

import java.util.Collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CommandRegistry {

    /**
     * Fixed after construction except for matcher, a public field any caller may reassign; only
     * the last constructor sets it, and the others leave it null.
     */
    public static final class Command implements CommandRegistry.ResponseMatcher {
        public final String name;
        @NonNull
        public final ConnectionManager.LoginState requiredState;
        @NonNull
        public final PrioritizedTask.Priority priority;
        public final boolean prefixed;
        @NonNull
        public final List<String> responses;
        public CommandRegistry.ResponseMatcher matcher = null;

        @Override
        public boolean matches(@NonNull String command, @Nullable String[] args) {
            // Read once into a local so a concurrent reassignment of the field cannot swap it
            // between the null check and the call.
            CommandRegistry.ResponseMatcher matcher = this.matcher;
            if (matcher != null) {
                return matcher.matches(command, args);
            }
            // Without a matcher the incoming name is compared only with this command's own name,
            // not with its response names, and the args are ignored. Example: for PNA,
            // matches("PNA", null) is true and matches("PNAR", null) is false.
            return command.equals(this.name);
        }

        @Override
        @NonNull
        public String toString() {
            return this.name + " - " + this.responses;
        }

        /**
         * Builds a command with no expected response names and no prefix.
         */
        public Command(@NonNull String name, @NonNull ConnectionManager.LoginState requiredState, @NonNull PrioritizedTask.Priority priority) {
            this.name = name;
            this.requiredState = requiredState;
            this.priority = priority;
            this.prefixed = false;
            ArrayList<String> mutableResponses = new ArrayList();
            this.responses = Collections.unmodifiableList((List)mutableResponses);
        }

        /**
         * Single response name held in a fresh LinkedList that no outside code can reach.
         */
        public Command(@NonNull String name, @NonNull String response, @NonNull ConnectionManager.LoginState requiredState,
                       @NonNull PrioritizedTask.Priority priority, boolean prefixed) {
            this.name = name;
            this.requiredState = requiredState;
            this.priority = priority;
            this.prefixed = prefixed;
            LinkedList<String> mutableResponses = new LinkedList();
            mutableResponses.add(response);
            this.responses = Collections.unmodifiableList((List)mutableResponses);
        }

        public Command(@NonNull String name, @NonNull String[] responses, @NonNull ConnectionManager.LoginState requiredState,
                       @NonNull PrioritizedTask.Priority priority, boolean prefixed) {
            this.name = name;
            this.requiredState = requiredState;
            this.priority = priority;
            this.prefixed = prefixed;
            // Arrays.asList wraps the caller's array without copying and the unmodifiable wrapper
            // is only a view, so later writes into that array still change this command's
            // responses.
            this.responses = Collections.unmodifiableList(Arrays.asList(responses));
        }

        public Command(@NonNull String commandName, @NonNull List responseList, @NonNull ConnectionManager.LoginState state,
                       @NonNull PrioritizedTask.Priority priority, boolean prefixed, @Nullable CommandRegistry.ResponseMatcher matcher) {
            super();
            this.name = commandName;
            // Also a view, not a copy: changes the caller makes to responseList later show through
            // in this command.
            this.responses = Collections.unmodifiableList(responseList);
            this.requiredState = state;
            this.priority = priority;
            this.prefixed = prefixed;
            // Prefixed commands ignore any custom matcher
            if (this.prefixed) {
                matcher = (CommandRegistry.ResponseMatcher)null;
            }

            this.matcher = matcher;
        }
    }

    public interface UnsolicitedListener {
        void onUnsolicitedCommand(@NonNull String command, @Nullable String[] args);
    }

    /**
     * Mutable, unsynchronized builder whose fields start at LOGGED_IN, HIGH_PRIORITY, not prefixed
     * and no matcher; each setter returns this so calls chain up to build().
     */
    public static class CommandBuilder {
        @Nullable  public String name = null;
        @Nullable  public List responses = null;
        @NonNull  public ConnectionManager.LoginState requiredState = ConnectionManager.LoginState.LOGGED_IN;
        @NonNull  public PrioritizedTask.Priority priority = PrioritizedTask.Priority.HIGH_PRIORITY;
        public  boolean prefixed = false;
        @Nullable  public CommandRegistry.ResponseMatcher matcher = null;

        @NonNull
        public CommandRegistry.Command build() {
            // The name is passed on as is with no default, so building without setName gives a
            // command whose name is null.
            String name = this.name;
            List responses = this.responses;
            // A null list, whether never set or cleared through setResponses(null) or
            // setResponseArray(null), becomes an empty list so the built command never holds null
            // responses.
            if (responses == null) {
                responses = new ArrayList<>();
            }

            return new CommandRegistry.Command(name, responses, this.requiredState, this.priority, this.prefixed, this.matcher);
        }

        @NonNull
        public CommandRegistry.CommandBuilder setRequiredState(@NonNull ConnectionManager.LoginState requiredState) {
            this.requiredState = requiredState;
            return this;
        }

        @NonNull
        public CommandRegistry.CommandBuilder setName(@NonNull String name) {
            this.name = name;
            return this;
        }

        @NonNull
        public CommandRegistry.CommandBuilder addResponse(@NonNull String response) {
            // Copies the current list into a new LinkedList before appending, so a list given to
            // setResponses is never changed and a fixed-size list from setResponseArray can still
            // grow. Example: setResponseArray("A") then addResponse("B") leaves the array alone
            // and holds [A, B].
            this.responses = this.responses == null ? (List)(new LinkedList()) : (List)(new LinkedList(this.responses));
            this.responses.add(response);
            return this;
        }

        /**
         * Keeps the caller's list itself; a later addResponse replaces it with a copy.
         */
        @NonNull  public CommandRegistry.CommandBuilder setResponses(@Nullable List responses) {
            this.responses = responses;
            return this;
        }

        @NonNull
        public CommandRegistry.CommandBuilder setResponseArray(@Nullable String... responses) {
            this.responses = responses != null ? Arrays.asList(responses) : (List)null;
            return this;
        }

        @NonNull
        public CommandRegistry.CommandBuilder setMatcher(@Nullable CommandRegistry.ResponseMatcher matcher) {
            this.matcher = matcher;
            return this;
        }

        @NonNull
        public CommandRegistry.CommandBuilder setPrefixed(boolean prefixed) {
            this.prefixed = prefixed;
            return this;
        }

        public boolean isPrefixed() {
            return this.prefixed;
        }
    }

    public interface ResponseMatcher {
        boolean matches(@NonNull String command, @Nullable String[] args);
    }

    /**
     * Holds UnsolicitedListener objects; every access synchronizes on the list itself.
     */
    public final List listeners = new LinkedList<>();

    public static final CommandRegistry.Command rslgCommand;
    public static final CommandRegistry.Command crReadCommand;
    public static final CommandRegistry.Command crReaCommand;
    public static final CommandRegistry.Command rewLoginCommand;
    public static final CommandRegistry.Command rewwCommand;
    public static final CommandRegistry.Command pnaCommand;
    public static final CommandRegistry.Command adCommand;
    public static final CommandRegistry.Command daaCommand;
    public static final CommandRegistry.Command fsgCommand;
    public static final CommandRegistry.Command regFvCommand;
    public static final CommandRegistry.Command fvCommand;
    public static final CommandRegistry.Command criuaCommand;
    public static final CommandRegistry.Command criurCommand;
    public static final CommandRegistry.Command criuLoginCommand;
    public static final CommandRegistry.Command crmgCommand;
    /**
     * Shared source of serial numbers, assigned last in the static block and read by each
     * constructor.
     */
    public static final AtomicInteger idCounter;
    public final int serial;

    /**
     * Only clears the unsolicited listeners.
     */
    public void reset() {
        this.clearListeners();
    }

    @NonNull
    public abstract String getPrefix();

    public abstract void onRequestCompleted(@NonNull Request request);


    public abstract void onRequestReady(@NonNull Request request);

    public final void dispatchUnsolicited(@NonNull String command, @Nullable String[] args) {
        // Copies the list under the lock and calls listeners outside it, so a listener may add or
        // remove listeners during its call without a ConcurrentModificationException and without
        // the lock held while it runs. A listener removed after the copy still gets this call.
        List snapshot;
        synchronized(this.listeners) {
            snapshot = new LinkedList(this.listeners);
        }

        Iterator iterator = snapshot.iterator();

        while(iterator.hasNext()) {
            UnsolicitedListener listener = (UnsolicitedListener)iterator.next();

            try {
                listener.onUnsolicitedCommand(command, args);
            } catch (Throwable e) {
                ErrorLogger.log(new ResponseException("Parsing unsolicited command " + command + " failed!", e));
            }
        }

    }

    public final void addListener(@NonNull UnsolicitedListener listener) {
        synchronized(this.listeners) {
            // contains uses equals, so a listener equal to one already present is not added a
            // second time.
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }

        }
    }

    public final void removeListener(@NonNull UnsolicitedListener listener) {
        synchronized(this.listeners) {
            this.listeners.remove(listener);
            return;
        }
    }

    public final void clearListeners() {
        synchronized(this.listeners) {
            this.listeners.clear();
        }
    }

    /**
     * The returned request's onExpire, run from timeOut after its listener hears of the timeout,
     * hands the request back to this registry's onRequestCompleted.
     */
    @NonNull  public final Request createRequestFor(@NonNull Command command) {
        return new Request(command, this) {
            @Override
            public void onExpire() {
                CommandRegistry.this.onRequestCompleted(this);
            }
        };
    }

    /**
     * Same as createRequestFor but with no command yet; send() builds one from the request's
     * builder.
     */
    @NonNull  public final Request createRequest() {
        return new Request(this) {
            @Override
            public void onExpire() {
                CommandRegistry.this.onRequestCompleted(this);
            }
        };
    }

    @Override
    public final int hashCode() {
        // Matches equals, which also compares only the serial.
        return this.serial;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (other != null && this.getClass() == other.getClass()) {
            CommandRegistry registry = (CommandRegistry)other;
            return this.serial == registry.serial;
        } else {
            return false;
        }
    }

    static {
        // Each of these prebuilt commands expects one response name and is prefixed; all need
        // LOGGED_IN except REGFV, and those from FSG on are low priority.
        rslgCommand = new Command("RSLG", "RSLGR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        crReadCommand = new Command("CRREAD", "CRREADR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        crReaCommand = new Command("CRREA", "CRREAR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        rewLoginCommand = new Command("REWLG", "REWLGR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        rewwCommand = new Command("REWW", "REWWR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        // Unlike its neighbours this one expects no response names and is not prefixed, so
        // requests built from it get no response prefix.
        pnaCommand = new Command("PNA", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY);
        adCommand = new Command("AD", "ADR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY,
                true);
        daaCommand = new Command("DAA", "DAAR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.HIGH_PRIORITY, true);
        fsgCommand = new Command("FSG", "FSGR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.LOW_PRIORITY, true);
        // Here the response name equals the command name, and the required state is SIGNUP rather
        // than LOGGED_IN.
        regFvCommand = new Command("REGFV", "REGFV", ConnectionManager.LoginState.SIGNUP, PrioritizedTask.Priority.LOW_PRIORITY, true);
        fvCommand = new Command("FV", "FV", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.LOW_PRIORITY, true);
        criuaCommand = new Command("CRIUA", "CRIUAR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.LOW_PRIORITY, true);
        criurCommand = new Command("CRIUR", "CRIURR", ConnectionManager.LoginState.LOGGED_IN, PrioritizedTask.Priority.LOW_PRIORITY,
                true);
        // Built through CommandBuilder, so it takes the builder defaults, LOGGED_IN and
        // HIGH_PRIORITY, with three possible response names.
        criuLoginCommand = (new CommandBuilder()).setName("CRIULG").setResponseArray(new String[]{"CRIULS", "CRIULE", "CRIULT"}).setPrefixed(true).build();
        crmgCommand = (new CommandBuilder()).setName("CRMG").setResponseArray(new String[]{"CRMGS", "CRMGE", "CRMGT"}).setPrefixed
                (true).build();
        // No instance is created inside this block, so the counter is set before any constructor
        // reads it.
        idCounter = new AtomicInteger();
    }

    public CommandRegistry() {
        // Each instance takes the next value, 0, 1, 2 and so on, so distinct registries compare
        // unequal; the int wraps after 2^32 constructions, only after which could serials repeat.
        this.serial = idCounter.getAndIncrement();
    }
}
