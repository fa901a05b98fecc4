/*
 * Tracks outgoing requests from when they are sent until their responses arrive, and routes
 * incoming responses back to them. enqueue records a request in pending, and in byName under each
 * response name its command expects, before handing it to CommandDispatcher. handleResponse finds
 * the waiting request through findRequest, strips any tag prefix and delivers the response,
 * unregistering the request once it reports completion. dispatch offers responses to every
 * registry in handlers. All shared collections are guarded by lock, and a change to the
 * disconnected state fails and drops every pending request.
 */
package app.command;

import io.reactivex.rxjava3.schedulers.Schedulers;

import app.auth.AccountState;
import app.auth.ConnectionManager;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class CommandQueue {
    /**
     * Registry built by createDefaultHandler; it issues fresh numeric tags as prefixes and routes
     * its requests through this queue.
     */
    public final CommandRegistry defaultHandler;
    /**
     * Guards pending, byName and handlers; it is assigned before createDefaultHandler runs because
     * that method synchronizes on it.
     */
    public final Object lock;
    /**
     * Singleton built during class initialization, so the connection-state subscription starts as
     * soon as this class is initialized.
     */
    public static final CommandQueue instance = new CommandQueue();
    /**
     * Requests enqueued and not yet finished, in enqueue order; enqueue scans it for duplicates.
     */
    public final List<Request> pending = new LinkedList();
    /**
     * Maps each expected response name to the requests waiting for it; a request is listed once
     * under every name in its command's responses.
     */
    public final Map<String, List<Request>> byName = new HashMap();
    /**
     * Registries that receive responses through dispatch.
     */
    public final List<CommandRegistry> handlers = new LinkedList();
    /**
     * Source of numeric tags for the default handler's prefixes.
     */
    public final CommandTagGenerator tagSource = new CommandTagGenerator();

    /**
     * Field initializers run before this body, so handlers and tagSource already exist when the
     * default handler is created and registered.
     */
    public CommandQueue() {
        this.lock = new Object();
        this.defaultHandler = createDefaultHandler();
        // Connection changes are observed on the IO scheduler, so onConnectionChanged runs on a
        // background thread rather than the caller's.
        ConnectionManager.getInstance().getStateObservable().subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).doOnNext(state -> onConnectionChanged((AccountState) state)).subscribe();
    }

    public static CommandQueue getInstance() {
        return instance;
    }

    /**
     * Returns the first waiting request that accepts this response, or null. Prefixed requests
     * match when the first argument equals their prefix after trimming, e.g. args ["12 ", "OK"]
     * matches prefix "12"; the others ask their command's matches. A matcher that throws fails
     * only that request, and the scan goes on.
     */
    public final Request findRequest(String responseCommand, String[] args) {
        synchronized (this.lock) {
            List<Request> list = this.byName.get(responseCommand);
            if (list == null) {
                return null;
            }
            for (Request request : list) {
                if (request.isPrefixed()) {
                    if (args[0].trim().equals(request.getResponsePrefix().trim())) {
                        return request;
                    }
                } else {
                    try {
                        if (request.getCommand().matches(responseCommand, args)) {
                            return request;
                        }
                    } catch (Exception e) {
                        // This failure callback runs while lock is still held.
                        request.failRequest(new ResponseException("Testing " + responseCommand + " response failed!", e));
                    }
                }
            }
            return null;
        }
    }

    /**
     * Each factory returns an anonymous Request whose expiry cancels it and removes it from
     * pending and byName through finishRequest.
     */
    public Request createDefaultRequest() {
        return new Request(this.defaultHandler) {
            @Override
            public void onExpire() {
                CommandQueue.this.finishRequest(this);
            }
        };
    }

    /**
     * Same expiry handling, bound to a caller-supplied registry.
     */
    public Request createRequest(CommandRegistry commandRegistry) {
        return new Request(commandRegistry) {
            @Override
            public void onExpire() {
                CommandQueue.this.finishRequest(this);
            }
        };
    }

    /**
     * Same again, with the command supplied up front.
     */
    public Request createRequestWithOptions(CommandRegistry commandRegistry, CommandRegistry.Command command) {
        return new Request(command, commandRegistry) {
            @Override
            public void onExpire() {
                CommandQueue.this.finishRequest(this);
            }
        };
    }

    /**
     * Builds a registry wired back to this queue: ready requests are enqueued, completed ones
     * finished, and reset fails every pending request it owns. It is added to handlers, so it also
     * receives dispatched responses.
     */
    public CommandRegistry createDefaultHandler() {
        CommandRegistry handler = new CommandRegistry() {
            @Override
            public String getPrefix() {
                // Each call consumes and persists a new tag, so two calls return different values
                // until the counter wraps.
                return String.valueOf(tagSource.next());
            }

            @Override
            public void reset() {
                super.reset();
                // Runs after super.reset(), removing this registry from handlers and failing its
                // pending requests.
                CommandQueue.this.cancelHandlerRequests(this);
            }

            @Override
            public void onRequestCompleted(Request request) {
                CommandQueue.this.finishRequest(request);
            }

            @Override
            public void onRequestReady(Request request) {
                CommandQueue.this.enqueue(request);
            }
        };
        synchronized (this.lock) {
            this.handlers.add(handler);
        }
        return handler;
    }

    /**
     * Returns a copy, so dispatch can iterate without holding lock while registries are added or
     * removed.
     */
    public final List<CommandRegistry> getHandlers() {
        LinkedList linkedList;
        synchronized (this.lock) {
            linkedList = new LinkedList(this.handlers);
        }
        return linkedList;
    }

    /**
     * Serves as the send-failure callback from enqueue: unregisters the request under lock, then
     * fails and cancels it outside the lock.
     */
    public final void failUnsentRequest(Request request) {
        synchronized (this.lock) {
            this.pending.remove(request);
            Iterator<String> it = request.getCommand().responses.iterator();
            while (it.hasNext()) {
                List<Request> list = this.byName.get(it.next());
                if (list != null) {
                    list.remove(request);
                }
            }
        }
        request.failRequest(new RequestException(request.getCommand() + " request failed to send!"));
        request.cancel();
    }

    /**
     * Iterates a snapshot of handlers, so a registry removed meanwhile may still receive this
     * response.
     */
    public void dispatch(String responseCommand, String[] args) {
        Iterator<CommandRegistry> it = getHandlers().iterator();
        while (it.hasNext()) {
            it.next().dispatchUnsolicited(responseCommand, args);
        }
    }

    /**
     * Returns false when no waiting request accepts the response; otherwise stops its timeout,
     * delivers the arguments and returns true, even if the request keeps waiting for further
     * responses.
     */
    public boolean handleResponse(String responseCommand, String[] args) {
        String[] responseArgs;
        Request request = findRequest(responseCommand, args);
        if (request == null) {
            return false;
        }
        request.cancelTimeout();
        // Prefixed responses carry the prefix as their first argument; strip it.
        if (request.isPrefixed()) {
            // With args ["42", "OK", "x"] the request receives ["OK", "x"]; a response carrying
            // only the tag passes null, not an empty array.
            if (args.length == 1) {
                responseArgs = null;
            } else {
                String[] rest = new String[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    rest[i - 1] = args[i];
                }
                responseArgs = rest;
            }
        } else {
            responseArgs = args;
        }
        // True means the request is done, so it is cancelled and unregistered; false leaves it in
        // pending and byName for later responses.
        if (request.dispatchResponse(responseCommand, responseArgs)) {
            request.cancel();
            removeRequest(request);
        }
        return true;
    }

    /**
     * Acts only on a change into the disconnected state. pending and byName are emptied under
     * lock, then each removed request is failed and cancelled outside it; registries in handlers
     * are kept.
     */
    public final void onConnectionChanged(AccountState accountState) {
        if (accountState.hasChanged() && accountState.isDisconnected()) {
            ArrayList arrayList = new ArrayList();
            synchronized (this.lock) {
                arrayList.addAll(this.pending);
                this.pending.clear();
                this.byName.clear();
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                Request request = (Request) it.next();
                request.failRequest(new RequestException(request.getCommand() + " request failed because Talkwave is not connected!"));
                request.cancel();
            }
        }
    }

    /**
     * Cancels first, then unregisters; this is the expiry and completion path.
     */
    public void finishRequest(Request request) {
        request.cancel();
        removeRequest(request);
    }

    /**
     * Removes the registry from handlers and pulls its pending requests, dropping them from byName
     * and deleting response lists that end up empty. The requests are failed with a
     * TransportException only after the lock is released.
     */
    public final void cancelHandlerRequests(CommandRegistry commandRegistry) {
        List<Request> linkedList = new LinkedList();
        synchronized (this.lock) {
            this.handlers.remove(commandRegistry);
            Iterator<Request> it = this.pending.iterator();
            while (it.hasNext()) {
                Request next = it.next();
                if (next.getRegistry().equals(commandRegistry)) {
                    linkedList.add(next);
                    it.remove();
                }
            }
            Iterator matched = linkedList.iterator();
            while (matched.hasNext()) {
                Request request = (Request) matched.next();
                Iterator<String> responses = request.getCommand().responses.iterator();
                while (responses.hasNext()) {
                    String response = responses.next();
                    List<Request> list = this.byName.get(response);
                    if (list != null) {
                        list.remove(request);
                        if (list.size() == 0) {
                            this.byName.remove(response);
                        }
                    }
                }
            }
        }
        for (Request canceled : linkedList) {
            canceled.failRequest(new TransportException(canceled.getCommand() + " was canceled because its handler is is being cleaned up."));
            canceled.cancel();
        }
    }

    /**
     * Unregisters without failing or cancelling; response lists left empty stay in byName, where
     * findRequest simply finds no match.
     */
    public final void removeRequest(Request request) {
        synchronized (this.lock) {
            this.pending.remove(request);
            Iterator<String> it = request.getCommand().responses.iterator();
            while (it.hasNext()) {
                List<Request> list = this.byName.get(it.next());
                if (list != null) {
                    list.remove(request);
                }
            }
        }
    }

    /**
     * Registers the request under lock before sending, so a reply that arrives quickly can already
     * be matched; a rejected duplicate is failed and cancelled outside the lock and never sent.
     */
    public void enqueue(Request request) {
        boolean duplicate;
        boolean similar;
        synchronized (this.lock) {
            duplicate = false;
            similar = false;
            // A request with the same id, or a prefixed request with the same tag, is a duplicate.
            for (Request existing : this.pending) {
                long existingId = existing.getId();
                long id = request.getId();
                similar = true;
                if (existingId == id) {
                    duplicate = true;
                    similar = true;
                } else if (existing.isPrefixed() && request.isPrefixed()) {
                    duplicate = existing.getResponsePrefix().equals(request.getResponsePrefix());
                    similar = duplicate;
                } else {
                    boolean sameName = existing.getCommand().name.equals(request.getCommand().name);
                    boolean hasResponses = request.getCommand().responses.size() > 0 || existing.getCommand().responses.size() > 0;
                    if (!sameName || !hasResponses) {
                        similar = false;
                    }
                }
                if (duplicate) {
                    break;
                }
            }
            if (!duplicate) {
                // Adds the request to pending and to the list for each response name, creating a
                // list the first time a name is seen.
                this.pending.add(request);
                for (String response : request.getCommand().responses) {
                    List<Request> list = this.byName.get(response);
                    if (list == null) {
                        list = new LinkedList();
                        this.byName.put(response, list);
                    }
                    list.add(request);
                }
            }
        }
        if (duplicate) {
            request.failRequest(new DuplicateRequestException(request.getCommand() + " was rejected because it is aduplicate of an existing request!"));
            request.cancel();
            return;
        }
        if (similar) {
            Objects.toString(request.getCommand());
        }
        // Handed to the dispatcher; onFailed unregisters, fails and cancels the request through
        // failUnsentRequest.
        Runnable onSent = () -> request.notifyRequestSent();
        Runnable onFailed = () -> failUnsentRequest(request);
        // Prefixed commands send their tag ahead of the arguments, the value findRequest later
        // compares against a response's first argument.
        if (request.getCommand().prefixed) {
            ConnectionManager.LoginState loginState = request.getCommand().requiredState;
            PrioritizedTask.Priority priority = request.getCommand().priority;
            String name = request.getCommand().name;
            String prefix = request.getResponsePrefix();
            // A null prefix throws NullPointerException here, before anything is sent.
            Objects.requireNonNull(prefix);
            CommandDispatcher.sendWithCallbacks(onSent, onFailed, loginState, priority, name, Request.prependArg(prefix, request.getArgs()));
            return;
        }
        CommandDispatcher.sendWithCallbacks(onSent, onFailed, request.getCommand().requiredState, request.getCommand().priority, request.getCommand().name, request.getArgs());
    }
}
