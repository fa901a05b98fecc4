/*
 * Holds the chat room listing as a tree of folders and rooms browsed one node at a time, plus a
 * server-ranked set of recommended rooms, and keeps both copied in ChatDatabase. Loading runs as a
 * queue of tasks, one at a time: a root task builds the tree from the database, a tree task
 * fetches it from the server, and a recommended task fetches the ranked room paths. Server replies
 * arrive through the public on* methods and are matched to the running task by id. Each task
 * callback updates shared state under one lock, clears currentTask and starts the next task.
 * refreshStateNow then sends a ListingState to registered listeners, while UI calls read the tree
 * to build folder rows, sorted recommended rooms and room launches.
 */
package app.chat.room;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import avatars.RoomAvatarLoader;
import avatars.RoomUpdateEntry;

import app.command.CommandQueue;
import app.command.CommandRegistry;
import app.command.ServerRequests;

import app.auth.ConnectionManager;
import app.auth.ConnectionManager.ConnectionState;
import app.auth.ConnectionManager.LoginState;
import app.auth.ConnectionManager.StateListener;

import app.image.ImageCacheManager;

import im.twogo.godroid.activities.ModeratorRoomJoinPromptActivity;
import im.twogo.godroid.activities.PublicRoomChatActivity;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.rxjava3.core.Single;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import app.chat.room.RoomListingSet.ListingType;

import app.contacts.ChatRoomSettings;
import app.contacts.ChatRoomSettings.ChatRoomSettingsListener;
import app.contacts.FeatureFlags;
import app.contacts.FeatureFlags.FeatureListener;
import app.contacts.ImageRequestQueue.ImageSize;
import app.contacts.ProfileSettings;
import app.contacts.ProfileSettings.ProfileListener;
import app.contacts.ProfileSettings.ProfileNotLoadedException;

import app.db.ChatDatabase;
import app.db.Nullable;
import app.db.TaskScheduler;
import app.db.ThreadUtils;

/**
 * The constructor registers this class with feature flags, chat room settings, profile settings
 * and connection state, so the instance callbacks below are driven by those sources. Callbacks
 * with empty bodies ignore their event.
 */
public final class RoomListingManager implements FeatureListener, ChatRoomSettingsListener, ProfileListener, StateListener {

    /**
     * Shared counter that gives each tree and recommended task its own requestId. Server replies
     * carry the id back and are compared with the running task, so replies for a task that is no
     * longer current are dropped.
     */
    private static final AtomicInteger nextTaskId = new AtomicInteger(0);
    /**
     * Created eagerly when the class loads, so the constructor's listener registrations happen on
     * first use of the class.
     */
    private static final RoomListingManager INSTANCE = new RoomListingManager();
    /**
     * Orders recommended rooms by ascending ordering key and puts key -1 (the value
     * setRecommended(false, -1) gives unflagged rooms) after every real key. Example: keys 2, -1,
     * 0 sort to 0, 2, -1.
     */
    private static final Comparator<RoomListing> ROOM_ORDER = new Comparator<RoomListing>() {

        @Override
        public int compare(RoomListing a, RoomListing b) {
            if (a.getRecommendedOrderingKey() == -1) {
                return 1;
            }
            if (b.getRecommendedOrderingKey() == -1) {
                return -1;
            }
            if (a.getRecommendedOrderingKey() < b.getRecommendedOrderingKey()) {
                return -1;
            }
            if (a.getRecommendedOrderingKey() > b.getRecommendedOrderingKey()) {
                return 1;
            }
            return 0;
        }

    };
    /**
     * Monitor guarding the queue, listeners, tree, node map, current node, state and counters.
     * Java monitors are reentrant, so helpers such as isListingReady can lock again while the
     * caller already holds it.
     */
    private final Object lock;
    /**
     * Waiting tasks, kept sorted with the highest priority first (recommended 3, tree 2, root 0).
     * At most one task of each class waits here, because enqueueTask rejects a task equal to one
     * already queued and each equals override matches any task of its own class.
     */
    private final List<ListingTask> taskQueue;
    private final List<ListingStateListener> listeners;
    private final CommandRegistry settings;
    private final RoomAvatarLoader loader;
    /**
     * The task now running, or null when idle. runNextTask starts a task only while this is null,
     * and every task callback clears it before calling runNextTask, so only one task is in flight.
     * The on* dispatchers also compare incoming ids against it.
     */
    private ListingTask currentTask;
    private RoomTree roomTree;
    /**
     * Maps each real room path to its node in roomTree, so server updates keyed by RoomPath can
     * find a node without walking the tree.
     */
    private Map<RoomPath, BrowserNode> nodesByPath;
    /**
     * The node being browsed. getListingEntries lists its children, and navigateUp and
     * openRoomAtPath move it.
     */
    private BrowserNode currentNode;
    /**
     * The language reported by the last onLanguageRequired while the listing was ready.
     * getRequiredLanguage reads it without the lock, and reset clears it.
     */
    private String requiredLanguage;
    /**
     * Origin handed to the RoomListingSet of the next room opened; the first launch that sees it
     * consumes it and sets it back to null.
     */
    private RoomListingSet pendingOrigin;
    /**
     * Set by startListing. While true, thumbnail passes also ask for the MAXIMISED image size.
     */
    private volatile boolean maximised;
    /**
     * Volatile because reset and logout swap in a new instance. A disposed CompositeDisposable
     * disposes anything added to it afterwards, so the old one cannot take new loads.
     */
    private volatile CompositeDisposable disposables;
    /**
     * Set by the first requestThumbnailsNow pass so that later passes skip the image request.
     * startListing and reset clear it.
     */
    private volatile boolean thumbnailsPending;
    /**
     * Number of recommended rooms known. Zero leads to LISTING_LOADED_RECOMMENDED_LOADING and any
     * positive count to LISTING_LOADED_RECOMMENDED_LOADED in the task callbacks.
     */
    private int roomCount;
    /**
     * True until the database root load has been queued. needsInitialListing reads it, so the
     * database tree is built at most once between resets.
     */
    private boolean firstListing;
    /**
     * Last computed state, which refreshStateNow sends to listeners.
     */
    private ListingState state;
    /**
     * Delay before the next tree reload once a recommended task ends. 600000 ms is ten minutes;
     * onRoomsLoaded replaces it with the interval it receives.
     */
    private long refreshIntervalMs;

    private RoomListingManager() {
        this.lock = new Object();
        this.taskQueue = new LinkedList<>();
        this.listeners = new LinkedList<>();
        // The default handler is used only to build the avatar loader.
        this.settings = CommandQueue.getInstance().defaultHandler;
        this.loader = new RoomAvatarLoader(settings);
        this.pendingOrigin = null;
        this.disposables = new CompositeDisposable();
        this.roomCount = 0;
        this.firstListing = true;
        this.state = ListingState.LISTING_LOADING;
        this.refreshIntervalMs = 600000;

        // Registration happens inside the private constructor, so callbacks can reach INSTANCE as
        // soon as these calls return.
        FeatureFlags.addListener(this);
        ChatRoomSettings.addListener(this);
        ProfileSettings.addListener(this);
        ConnectionManager.getInstance().addStateListener(this);
    }

    /**
     * Queues a tree task that fetches the room tree from the server. Its callbacks follow one
     * pattern: under the lock they choose the state from isListingReady and roomCount, queue a
     * recommended load when a tree is usable, and clear currentTask; outside the lock they request
     * thumbnails, send the state and start the next queued task. The call does nothing if a tree
     * task is already waiting.
     */
    private void scheduleListingLoad() {
        enqueueTask(new TreeListingTask(nextTaskId.getAndIncrement()) {

            @Override
            public void onFinished() {
                synchronized (lock) {
                    // A tree from an earlier load or from the database keeps the listing usable
                    // even though this task brought nothing new.
                    if (isListingReady()) {
                        if (roomCount > 0) {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        } else {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        }

                        // scheduleRecommendedLoad runs under the lock; this works because the lock
                        // is reentrant and enqueueTask takes the same monitor.
                        scheduleRecommendedLoad();
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    // Clearing currentTask before runNextTask below is what lets the queue move
                    // on; while it stays set, no later task can start.
                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();
            }

            @Override
            public void onTreeLoaded(RoomTree tree, Map<RoomPath, BrowserNode> nodes, BrowserPath root, String filter) {
                // The tree is installed and saved before the state is chosen, so roomCount here is
                // the recommended count that applyListingNow has just found.
                applyListingNow(tree, nodes, root, filter);

                boolean gotRooms = false;
                synchronized (lock) {
                    if (roomCount > 0) {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        gotRooms = true;
                    } else {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        gotRooms = false;
                    }

                    scheduleRecommendedLoad();
                    currentTask = null;
                }

                // load room avatars immediately
                loadRoomAvatarsNow();

                // request thumbnails once recommended rooms are known
                if (gotRooms) {
                    // Thumbnails are requested only when recommended rooms exist. With roomCount
                    // zero, the recommended task requests them in its own callbacks.
                    requestThumbnailsNow();
                }

                refreshStateNow();
                runNextTask();
            }

            @Override
            public void onCancelled() {
                synchronized (lock) {
                    // When cancelled with nothing usable, both stored checksums are cleared so
                    // that the re-queued tree task sends a null checksum. The new task gets into
                    // the queue because currentTask, not the queue, still holds this one;
                    // runNextTask below starts it once currentTask is cleared.
                    if (!isListingReady()) {
                        ProfileSettings.setRoomListingChecksum(null);
                        ProfileSettings.setRecommendedChecksum(null);
                        state = ListingState.LISTING_LOADING;
                        scheduleListingLoad();
                    } else {
                        if (roomCount > 0) {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        } else {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        }

                        scheduleRecommendedLoad();
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();
            }

            @Override
            public void onFailed() {
                synchronized (lock) {
                    // A failure keeps any earlier tree. With no tree, the state stays loading, and
                    // refreshStateNow below queues another tree load if the user is logged in.
                    if (isListingReady()) {
                        if (roomCount > 0) {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        } else {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        }

                        scheduleRecommendedLoad();
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();
            }

        });
    }

    /**
     * Asks the avatar loader for the leaf rooms under currentNode whose avatar update is missing
     * or expired. Paths are gathered under the lock and the load runs without it. Results reach
     * applyRoomUpdates on the main thread. Rooms outside the current folder are not requested.
     */
    private void loadRoomAvatarsNow() {
        List<RoomPath> listingPaths = new LinkedList<>();
        synchronized (lock) {
            if (!isListingReady()) {
                return;
            }

            // A leaf as current node has no children to show, so there is nothing to load.
            if (currentNode == null || currentNode.isLeaf()) {
                return;
            }

            List<BrowserNode> children = currentNode.getChildren();
            for (BrowserNode child : children) {
                if (child.isLeaf()) {
                    RoomListing roomRequestObj = child.getData();
                    if (roomRequestObj != null) {
                        RoomUpdateEntry update = roomRequestObj.getAvatarUpdate();
                        if (update == null || update.isExpired()) {
                            listingPaths.add(roomRequestObj.getRoomPath());
                        }
                    }
                }
            }
        }

        if (!listingPaths.isEmpty()) {
            // there are room listings with missing avatars
            Single loaderTask = loader.loadAvatars(listingPaths);
            // A null Single from the loader means no load is started.
            if (loaderTask != null) {
                // The load runs on the computation scheduler and its results are observed on the
                // main thread. Adding the subscription to disposables lets reset and logout cancel
                // loads still in flight; the empty error consumer below drops failures.
                disposables.add(loaderTask.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.computation()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.rxjava3.functions.Consumer() {

                    @Override
                    public void accept(Object o) throws Throwable {
                        // The loader's Single is raw-typed, so its result is cast back to the list
                        // of updates here.
                        List<RoomUpdateEntry> updates = (List<RoomUpdateEntry>) o;
                        if (updates.isEmpty()) {
                            return;
                        }

                        applyRoomUpdates(updates);
                    }

                }, new io.reactivex.rxjava3.functions.Consumer() {

                    @Override
                    public void accept(Object o) throws Throwable {
                    }

                }));
            }
        }
    }

    /**
     * Installs a freshly built tree. Recommended flags come from the new nodes, or from database
     * rows when no new node is flagged, and are applied to the matching new nodes. The database
     * listing table is then replaced with the new nodes, and the filter, which is the listing
     * checksum, and the virtual root are saved. The only caller passes a new RoomTree and HashMap,
     * so tree and nodes are non-null here.
     */
    private void applyListingNow(RoomTree tree, Map<RoomPath, BrowserNode> nodes, BrowserPath root, String filter) {
        List<androidx.core.util.Pair> validRooms = new LinkedList<>();
        synchronized (lock) {
            // remember the recommended rooms
            if (tree != null && nodes != null) {
                for (BrowserNode node : nodes.values()) {
                    if (node.getData() != null) {
                        if (node.getData().isRecommendedRoom()) {
                            validRooms.add(androidx.core.util.Pair.create(Integer.valueOf(node.getData().getRecommendedOrderingKey()), node.getData().getRoomPath()));
                        }
                    }
                }
            }
        }

        // Example: if no new node is flagged but the database has rooms A (key 0) and B (key 1)
        // flagged, validRooms becomes [(0, A), (1, B)] and both flags are applied again below to
        // the nodes with those paths.
        if (validRooms.size() == 0) {
            // fall back to loading listing from database
            for (RoomListing rr : ChatDatabase.getRoomListings()) {
                if (rr.isRecommendedRoom()) {
                    validRooms.add(androidx.core.util.Pair.create(Integer.valueOf(rr.getRecommendedOrderingKey()), rr.getRoomPath()));
                }
            }
        }

        synchronized (lock) {
            // instate the new tree...
            roomTree = tree;
            nodesByPath = nodes;
            // roomCount counts every pair collected, including any whose path has no node in the
            // new tree.
            roomCount = validRooms.size();
            roomTree.setSelectedPath(root);

            // restore current node.
            if (currentNode == null) {
                currentNode = roomTree.getRoot();
            } else {
                currentNode = roomTree.findNode(currentNode.getPath());
                if (currentNode == null) {
                    currentNode = roomTree.getRoot();
                }
            }

            // re-instate the recommendation flags
            for (androidx.core.util.Pair entry : validRooms) {
                BrowserNode node = nodesByPath.get(entry.second);
                if (node != null && node.getData() != null) {
                    node.getData().setRecommended(true, (Integer) entry.first);
                }
            }
        }

        // Deleting and then saving replaces the whole cached listing. The database calls run
        // outside the lock so slow writes do not block readers.
        ChatDatabase.deleteRoomListings();
        List<RoomListing> updatedListings = new LinkedList<>();
        synchronized (lock) {
            // reload the listing cache in the database
            for (BrowserNode node : nodes.values()) {
                if (node.getData() != null) {
                    updatedListings.add(node.getData());
                }
            }
        }

        ChatDatabase.saveRoomListings(updatedListings);

        // store new checksum and virtual root
        ProfileSettings.setRoomListingChecksum(filter);
        ProfileSettings.setVirtualRoot(root);
    }

    // joins the last path segments, drawing the separator image over each ">"
    public static CharSequence buildBreadcrumb(BrowserPath path, ImageSpan separator) {
        String[] segments = path.getSegments();
        SpannableStringBuilder builder = new SpannableStringBuilder("");
        // Only segments before the last one are shown. With more than three segments, the two
        // before the last are used; otherwise every segment from index 1 up to the one before the
        // last. Example: segments s0 to s4 give "s2 > s3", and segments s0 to s2 give just "s1".
        if (segments.length > 3) {
            for (int i = segments.length - 3; i < segments.length - 1; i++) {
                builder.append(segments[i]);
                if (i != segments.length - 2) {
                    builder.append(" > ");
                    // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE. The range length-2 to length-1
                    // covers the ">" of the " > " just appended, so the image is drawn over that
                    // one character.
                    builder.setSpan(separator, builder.length() - 2, builder.length() - 1, 33);
                }
            }
        } else {
            for (int i = 1; i < segments.length - 1; i++) {
                builder.append(segments[i]);
                if (i != segments.length - 2) {
                    builder.append(" > ");
                    builder.setSpan(separator, builder.length() - 2, builder.length() - 1, 33);
                }
            }
        }
        return builder;
    }

    /**
     * Starts the head of the queue when nothing is running. currentTask is set under the lock
     * before the task goes to TaskScheduler, so two callers racing here cannot start two tasks.
     * The task's own callbacks later clear currentTask and call this again.
     */
    private void runNextTask() {
        final ListingTask next;
        synchronized (lock) {
            if (currentTask != null) {
                return;
            }

            if (taskQueue.size() > 0) {
                next = taskQueue.remove(0);
            } else {
                next = null;
            }

            currentTask = next;
        }

        if (next != null) {
            TaskScheduler.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    next.execute();
                }

            });
        }
    }

    public static RoomListingManager getInstance() {
        return INSTANCE;
    }

    /**
     * True only while no usable tree is installed and the first root load has not yet been queued.
     */
    private boolean needsInitialListing() {
        synchronized (lock) {
            return !isListingReady() && firstListing;
        }
    }

    /**
     * A listing is usable only with a non-empty node map, a current node and a tree that has a
     * root. Nearly every reader returns early or returns an empty result when this is false.
     */
    private boolean isListingReady() {
        synchronized (lock) {
            if (nodesByPath == null || nodesByPath.size() == 0 || currentNode == null) {
                return false;
            }
            if (roomTree == null || !roomTree.hasRoot()) {
                return false;
            }

            return true;
        }
    }

    /**
     * Emits the image id for roomPath, through getRoomTitle, once the state has left
     * LISTING_LOADING. A missing entry completes the Maybe empty, because getRoomTitle signals it
     * with NullPointerException.
     */
    private void loadRoomEntry(final RoomPath roomPath, final io.reactivex.rxjava3.core.MaybeEmitter callback) {
        ListingState state = null;
        synchronized (lock) {
            state = this.state;
        }
        if (state != ListingState.LISTING_LOADING) {
            try {
                callback.onSuccess(new Nullable<String>(getRoomTitle(roomPath)));
            } catch (NullPointerException e) {
                callback.onComplete();
            }
            return;
        }

        // While loading, a one-shot listener waits. addListener calls refreshStateNow, which sends
        // the current state at once and may queue a load. The listener removes itself on the first
        // state that is not loading; notifyListeners iterates a copy, so removal during dispatch
        // is allowed. The emit moves off the main thread because getRoomTitle may read the
        // database.
        addListener(new RoomListingManager.ListingStateListener() {

            @Override
            public void onRoomListingStateChanged(ListingState state) {
                synchronized (lock) {
                    // The callback's argument is overwritten with the field read under the lock.
                    state = RoomListingManager.this.state;
                }

                if (state == ListingState.LISTING_LOADING) {
                    return;
                }

                removeListener(this);
                ThreadUtils.runOffMainThread(new Runnable() {
                    public void run() {
                        try {
                            callback.onSuccess(new Nullable<String>(getRoomTitle(roomPath)));
                        } catch (NullPointerException e) {
                            callback.onComplete();
                        }
                    }
                });
            }

        });
    }

    /**
     * Runs the moderator check and consumes pendingOrigin, then posts the activity start to the
     * main thread. A profile that is not loaded yet (ProfileNotLoadedException) counts as not a
     * moderator. Moderators get the join prompt; everyone else enters the room chat directly.
     */
    private void launchRoomActivity(final Activity activity, final RoomListing request) {
        boolean moderator = false;
        try {
            moderator = ProfileSettings.isModerator();
        } catch (ProfileNotLoadedException e) {
        }

        final RoomListingSet listingSet;
        if (pendingOrigin != null) {
            listingSet = new RoomListingSet(pendingOrigin, ListingType.RECOMMENDED_LISTING);
            pendingOrigin = null;
        } else {
            listingSet = new RoomListingSet(ListingType.RECOMMENDED_LISTING);
        }

        final boolean isModerator = moderator;
        ThreadUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (isModerator) {
                    ModeratorRoomJoinPromptActivity.startActivity(activity, request.getRoomPath(), request.getIndex(), request.getImageId(),
                            listingSet);
                } else {
                    PublicRoomChatActivity.startActivity(activity, request.getRoomPath(), request.getIndex(), request.getImageId(), listingSet);
                }
            }

        });
    }

    /**
     * Listeners are copied under the lock and called without it, so a listener can add or remove
     * listeners or call back into this class without deadlock or ConcurrentModificationException.
     * Calls run on whatever thread triggered the refresh.
     */
    private void notifyListeners(ListingState state) {
        List<ListingStateListener> tmp;
        synchronized (lock) {
            tmp = new LinkedList<>(listeners);
        }

        for (ListingStateListener listener : tmp) {
            listener.onRoomListingStateChanged(state);
        }
    }

    /**
     * Works out whether a load is needed and then sends the state. On first use (no tree,
     * firstListing true) it queues the database root load; later, with no usable tree, it queues a
     * server tree load only when logged in. With a usable tree it sends the state left by the last
     * task callback unchanged.
     */
    private void refreshStateNow() {
        ListingState state = null;
        synchronized (lock) {
            if (needsInitialListing()) {
                firstListing = false;
                this.state = ListingState.LISTING_LOADING;
                scheduleInitialLoad();
            } else if (!isListingReady()) {
                this.state = ListingState.LISTING_LOADING;
                if (ConnectionManager.getInstance().isLoggedIn()) {
                    scheduleListingLoad();
                }
            }
            state = this.state;
        }

        notifyListeners(state);
    }

    /**
     * Requests images of the recommended rooms once per startListing or reset. The first call sets
     * thumbnailsPending and collects (image id, size) pairs; later calls skip the image request
     * and only run onLoggedInSetup on TaskScheduler. Example: three recommended rooms while
     * maximised give six pairs, MAXIMISED and THUMBNAIL for each. If the listing is not ready, the
     * flag is still set and an empty list is sent.
     */
    private void requestThumbnailsNow() {
        List<androidx.core.util.Pair> sizes = new LinkedList<>();
        synchronized (lock) {
            if (thumbnailsPending) {
                TaskScheduler.getInstance().execute(new Runnable() {

                    @Override
                    public void run() {
                        ConnectionManager.getInstance().onLoggedInSetup();
                    }

                });
                return;
            } else {
                thumbnailsPending = true;
            }

            // request the thumbnails of the recommended rooms
            if (isListingReady()) {
                for (BrowserNode node : nodesByPath.values()) {
                    RoomListing roomRequestObj = node.getData();
                    if (roomRequestObj == null || !roomRequestObj.isRecommendedRoom()) {
                        continue;
                    }

                    if (isMaximised()) {
                        sizes.add(androidx.core.util.Pair.create(roomRequestObj.getImageId(), ImageSize.MAXIMISED));
                        sizes.add(androidx.core.util.Pair.create(roomRequestObj.getImageId(), ImageSize.THUMBNAIL));
                    } else {
                        sizes.add(androidx.core.util.Pair.create(roomRequestObj.getImageId(), ImageSize.THUMBNAIL));
                    }
                }
            }
        }

        ImageCacheManager.getInstance().requestMissingImages(sizes);
        ConnectionManager.getInstance().onLoggedInSetup();
    }

    /**
     * Queues a task unless one of the same class is already waiting, sorts the queue by priority
     * and tries to start a task. compareTo throws on equal priorities; the class check keeps that
     * from happening, since each task class has its own priority.
     */
    private void enqueueTask(ListingTask task) {
        synchronized (lock) {
            if (taskQueue.contains(task)) {
                return;
            }

            taskQueue.add(task);
            Collections.sort(taskQueue, new Comparator<ListingTask>() {

                @Override
                public int compare(ListingTask a, ListingTask b) {
                    return a.compareTo(b);
                }

            });
        }

        runNextTask();
    }

    /**
     * Queues the root task, which builds a tree from the database inside execute and reports
     * through onRootLoaded.
     */
    private void scheduleInitialLoad() {
        enqueueTask(new RootListingTask() {

            @Override
            public void onRootLoaded(RoomTree tree, Map<RoomPath, BrowserNode> nodes, BrowserNode root, int count) {
                synchronized (lock) {
                    firstListing = false;

                    // populate the room data structure with whatever we already have in the database, and kick-off a listing request
                    if (!isListingReady()) {
                        // A tree that is already installed, for example by an earlier server load,
                        // is kept; only an empty manager takes the database copy.
                        roomTree = tree;
                        nodesByPath = nodes;
                        currentNode = root;
                        roomCount = count;
                        if (roomCount > 0) {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        } else {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        }
                    }

                    // The server tree load is queued from here. If startListing has already queued
                    // one, enqueueTask drops this duplicate.
                    scheduleListingLoad();
                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();
            }

        });
    }

    /**
     * Queues the recommended-rooms task. Every final callback except onLanguageRequired schedules
     * scheduleListingLoad after refreshIntervalMs. A finished recommended load therefore leads to
     * a tree reload, which queues another recommended load, and this repeats every interval.
     */
    private void scheduleRecommendedLoad() {
        enqueueTask(new RecommendedListingTask(nextTaskId.getAndIncrement()) {

            @Override
            public void onFinished() {
                synchronized (lock) {
                    // Same state rule as the tree callbacks: a usable tree plus roomCount decide
                    // between LOADED and LOADING for the recommended part.
                    if (isListingReady()) {
                        if (roomCount > 0) {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                        } else {
                            state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                        }
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();

                // schedule another refresh
                TaskScheduler.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        scheduleListingLoad();
                    }

                }, refreshIntervalMs);
            }

            @Override
            public void onLanguageRequired(String language) {
                // The language is stored only when a tree is usable; the UI reads it through
                // getRequiredLanguage once the state is REQUIRES_LANGUAGE.
                synchronized (lock) {
                    if (isListingReady()) {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_REQUIRES_LANGUAGE;
                        requiredLanguage = language;
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();
            }

            // Replaces the recommended flags, in memory and in the database, with roomPaths in
            // server order. It stores contentSequence as the recommended checksum and takes
            // refreshInterval as the delay before the next reload. onRecommendedRefresh calls it
            // with the paths, cursor offset and token collected for the task.
            @Override
            public void onRoomsLoaded(List<RoomPath> roomPaths, long refreshInterval, String contentSequence) {
                // unflag old recommendations
                List<RoomPath> paths = new LinkedList<>();
                synchronized (lock) {
                    if (isListingReady()) {
                        for (BrowserNode node : nodesByPath.values()) {
                            RoomListing rr = node.getData();
                            if (rr == null || !rr.isRecommendedRoom()) {
                                continue;
                            }

                            paths.add(rr.getRoomPath());
                            rr.setRecommended(false, -1);
                        }
                    }
                }

                // If no room was flagged in memory, the database's flagged rows are cleared
                // instead, and any matching node in memory is unflagged as well.
                if (paths.size() == 0) {
                    // fall back to purging database contents
                    List<RoomListing> prevRooms = ChatDatabase.getRoomListings();
                    synchronized (lock) {
                        boolean ready = isListingReady();
                        for (RoomListing rr : prevRooms) {
                            if (!rr.isRecommendedRoom()) {
                                continue;
                            }

                            paths.add(rr.getRoomPath());
                            if (ready) {
                                BrowserNode node = nodesByPath.get(rr.getRoomPath());
                                if (node != null && node.getData() != null) {
                                    node.getData().setRecommended(false, -1);
                                }
                            }
                        }
                    }
                }

                // Old flags are cleared in the database before new ones are set, so a path in both
                // lists is cleared and then flagged again with its new priority.
                for (RoomPath path : paths) {
                    ChatDatabase.setRoomListingRecommended(path, false, -1);
                }

                // flag loaded recommendations
                int priority = 0;
                for (RoomPath roomPath : roomPaths) {
                    ChatDatabase.setRoomListingRecommended(roomPath, true, priority++);
                }

                // store a checksum
                ProfileSettings.setRecommendedChecksum(contentSequence);

                // update the in-memory listing
                synchronized (lock) {
                    refreshIntervalMs = refreshInterval;
                    // roomCount takes the server's count even if some of the paths have no node in
                    // the tree.
                    roomCount = roomPaths.size();
                    if (isListingReady()) {
                        // In memory, pos moves on only for paths that have a node. Example: with B
                        // missing from the tree, A gets 0 and C gets 1, while the database keeps C
                        // at 2.
                        int pos = 0;
                        for (RoomPath roomPath : roomPaths) {
                            BrowserNode node = nodesByPath.get(roomPath);
                            if (node == null || node.getData() == null) {
                                continue;
                            }

                            node.getData().setRecommended(true, pos++);
                        }

                        // LOADED is set even when roomPaths is empty, and refreshStateNow below
                        // sends it.
                        state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();

                // schedule another refresh
                TaskScheduler.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        scheduleListingLoad();
                    }

                }, refreshIntervalMs);
            }

            @Override
            public void onCancelled() {
                // Cancellation keeps the listing visible but reports recommended rooms as still
                // loading. The reload scheduled below tries again.
                synchronized (lock) {
                    if (isListingReady()) {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();

                // schedule another refresh
                TaskScheduler.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        scheduleListingLoad();
                    }

                }, refreshIntervalMs);
            }

            @Override
            public void onNoChange() {
                // No change keeps the existing flags and reports them as loaded.
                synchronized (lock) {
                    if (isListingReady()) {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();

                // schedule another refresh
                TaskScheduler.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        scheduleListingLoad();
                    }

                }, refreshIntervalMs);
            }

            @Override
            public void onNotAvailable() {
                // Reported only when a tree is usable; with no tree, the state stays loading.
                synchronized (lock) {
                    if (isListingReady()) {
                        state = ListingState.LISTING_LOADED_RECOMMENDED_NOT_AVAILABLE;
                    } else {
                        state = ListingState.LISTING_LOADING;
                    }

                    currentTask = null;
                }

                requestThumbnailsNow();
                refreshStateNow();
                runNextTask();

                // schedule another refresh
                TaskScheduler.getInstance().schedule(new Runnable() {

                    @Override
                    public void run() {
                        scheduleListingLoad();
                    }

                }, refreshIntervalMs);
            }

        });
    }

    /**
     * Adds a listener once; one already in the list (by equals) is not added again. The call then
     * runs refreshStateNow, so every listener, the new one included, gets the current state at
     * once and a load may be queued.
     */
    public void addListener(ListingStateListener listener) {
        synchronized (lock) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        refreshStateNow();
    }

    public boolean isMaximised() {
        return maximised;
    }

    /**
     * Returns the manager to its first-use condition. Dropping currentTask and the queue means
     * replies for a task still in flight no longer match any task and are ignored. Because
     * firstListing is true again, the next refreshStateNow or startListing rebuilds from the
     * database. Listeners, pendingOrigin, maximised and refreshIntervalMs are kept.
     */
    public void reset() {
        synchronized (lock) {
            if (isListingReady()) {
                nodesByPath.clear();
                nodesByPath = null;
                currentNode = null;
                roomTree = null;
            }

            roomCount = 0;
            requiredLanguage = null;
            firstListing = true;
            thumbnailsPending = false;
            state = ListingState.LISTING_LOADING;

            taskQueue.clear();
            currentTask = null;
        }

        // Avatar loads are cancelled outside the lock; the new composite is in place before any
        // later load adds to it.
        disposables.dispose();
        disposables = new CompositeDisposable();
        loader.clear();
    }

    public void removeListener(ListingStateListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    public String getRequiredLanguage() {
        return requiredLanguage;
    }

    /**
     * Returns the RoomListing objects held by the tree that are flagged as recommended, sorted
     * with ROOM_ORDER. Sorting runs on a private list after the lock is released. The list is
     * empty when the listing is not ready.
     */
    public List<RoomListing> getSortedRooms() {
        List<RoomListing> result = new LinkedList<>();
        List<RoomPath> modifiedRooms = new LinkedList<>();
        synchronized (lock) {
            if (!isListingReady()) {
                return result;
            }

            // build and sort the list of rooms
            for (BrowserNode node : nodesByPath.values()) {
                RoomListing room = node.getData();
                if (room == null || !room.isRecommendedRoom()) {
                    continue;
                }

                modifiedRooms.add(room.getRoomPath());
                result.add(room);
            }
        }

        Collections.sort(result, ROOM_ORDER);

        return result;
    }

    public List<AbstractBrowserItem> getListingEntries() {
        // Moderator status is read before taking the lock.
        boolean modeOp = ProfileSettings.isModeratorSafely();
        List<AbstractBrowserItem> result = new LinkedList<>();
        boolean updatePhotos = false;
        synchronized (lock) {
            if (!isListingReady()) {
                return result;
            }

            if (currentNode != null) {
                boolean folderAdded = false;
                if (modeOp) {
                    result.add(new BrowserAncestorItem("All rooms", roomTree.getRoot().getPath()));
                    folderAdded = true;
                }

                // The nodes returned by getChildrenOf for the current path become
                // BrowserAncestorItem rows shown above the folder's contents.
                List<BrowserNode> ancestors = roomTree.getChildrenOf(currentNode.getPath());

                /*
                 * if the current node has no ancestors, fall back to the root.
                 */
                if (ancestors.size() == 0) {
                    // When that list is empty, this getter also moves currentNode to the root.
                    currentNode = roomTree.getRoot();
                    ancestors = roomTree.getChildrenOf(currentNode.getPath());
                }

                for (BrowserNode node : ancestors) {
                    /*
                     * skip the root unless the tree shows it
                     */
                    if (node.equals(roomTree.getRoot()) && !roomTree.isSelected()) {
                        continue;
                    }

                    result.add(new BrowserAncestorItem(node.getName(), node.getPath()));
                    folderAdded = true;
                }

                // Folders are listed before rooms, each group in getChildren order. folderAdded
                // tells each folder row whether an ancestor row comes before it.
                if (!currentNode.isLeaf()) {
                    for (BrowserNode child : currentNode.getChildren()) {
                        if (child.isLeaf()) {
                            continue;
                        }

                        result.add(new NonTerminatingChildItem(child.getName(), child.getPath(), folderAdded));
                    }

                    for (BrowserNode child : currentNode.getChildren()) {
                        if (!child.isLeaf()) {
                            continue;
                        }

                        RoomListing roomRequestObj = child.getData();
                        if (roomRequestObj != null) {
                            result.add(new RoomSummaryItem(child.getName(), child.getPath(), roomRequestObj.getRoomPath(), roomRequestObj.getImageId(),
                                    roomRequestObj.getMemberCount(), roomRequestObj.getMembers(), roomRequestObj.getPhotos(), roomRequestObj.getSearchTags()));
                            // One missing or expired avatar is enough to call loadRoomAvatarsNow
                            // once the lock is released, and that call requests every stale leaf
                            // of this folder.
                            if (roomRequestObj.getAvatarUpdate() == null || roomRequestObj.getAvatarUpdate().isExpired()) {
                                updatePhotos = true;
                            }
                        }
                    }
                }
            }
        }

        if (updatePhotos) {
            loadRoomAvatarsNow();
        }
        return result;
    }

    /**
     * One item for every node with data across the whole tree. Member count, members and photos
     * are passed as null, so only names, paths, image id and search tags are filled.
     */
    public List<RoomSummaryItem> getRoomSummaryItems() {
        List<RoomSummaryItem> result = new LinkedList<>();
        synchronized (lock) {
            if (!isListingReady()) {
                return result;
            }

            for (BrowserNode node : nodesByPath.values()) {
                RoomListing roomRequestObj = node.getData();
                if (roomRequestObj != null) {
                    result.add(new RoomSummaryItem(node.getName(), node.getPath(), roomRequestObj.getRoomPath(), roomRequestObj.getImageId(), null,
                            null, null, roomRequestObj.getSearchTags()));
                }
            }
        }
        return result;
    }

    /**
     * Returns the image id of the listing for roomPath after stripping its versioned suffix,
     * looking first in memory and then in the database. Absence is signalled with
     * NullPointerException rather than null, and loadRoomEntry turns that into an empty Maybe. A
     * path that strips to null also throws.
     */
    public String getRoomTitle(RoomPath roomPath) throws NullPointerException {
        roomPath = VersionedRoomId.stripSuffix(roomPath);
        if (roomPath == null) {
            throw new NullPointerException("No room entry for roomPath: " + roomPath);
        }

        synchronized (lock) {
            if (isListingReady()) {
                BrowserNode node = nodesByPath.get(roomPath);
                if (node != null && node.getData() != null) {
                    return node.getData().getImageId();
                }
            }
        }

        RoomListing entry = ChatDatabase.getRoomListing(roomPath);
        if (entry != null) {
            return entry.getImageId();
        }

        throw new NullPointerException("No room entry for roomPath: " + roomPath);
    }

    public io.reactivex.rxjava3.core.Maybe fetchRoomTitle(final RoomPath roomPath) {
        // Each subscription runs loadRoomEntry again; nothing happens until the Maybe is
        // subscribed.
        return io.reactivex.rxjava3.core.Maybe.create(emitter -> loadRoomEntry(roomPath, emitter));
    }

    /**
     * Marks the manager maximised, clears thumbnailsPending and schedules another
     * requestThumbnailsNow after 30 seconds; that later pass requests images only if
     * thumbnailsPending was cleared again in between. It queues the database root load on first
     * use, then the server tree load. On first use the root task starts at once inside
     * enqueueTask, so the tree task waits behind it despite its higher priority.
     */
    public void startListing() {
        synchronized (lock) {
            thumbnailsPending = false;
            maximised = true;
        }

        TaskScheduler.getInstance().schedule(new Runnable() {

            @Override
            public void run() {
                // request the thumbnails again
                requestThumbnailsNow();
            }

        }, 30 * 1000);

        if (needsInitialListing()) {
            firstListing = false;
            scheduleInitialLoad();
        } else {
            // request thumbnails asap
            requestThumbnailsNow();
        }

        scheduleListingLoad();
    }

    @Override
    public void onTextColourChanged(int value) {
    }

    /**
     * A ready reply for recommended task taskId is handled as no change. Every on* dispatcher
     * follows this pattern: it fetches the running task under the lock and acts only if it has the
     * right type and id; otherwise the reply belongs to a finished, reset or different task and is
     * dropped.
     */
    public void onRecommendedListingReady(int taskId) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        task.onNoChange();
    }

    @Override
    public void onJoinPartPhotosChanged(boolean enabled) {
    }

    /**
     * Forwards a cancelled tree load to the running tree task's onCancelled, which may clear
     * checksums and queue the task again.
     */
    public void onTreeLoadCancelled(int taskId) {
        TreeListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof TreeListingTask) {
                task = (TreeListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        task.onCancelled();
    }

    @Override
    public void onOfflineContactsChanged(boolean enabled) {
    }

    /**
     * Progress reports are ignored; only completion, cancellation and failure change state.
     */
    public void onTreeProgress(int taskId) {
    }

    @Override
    public void onLoginStateChanged(ConnectionState connectionState, LoginState loginState) {
        // LOGGED_IN triggers a refresh. LOGGED_OUT drops pending avatar loads and the loader's
        // state, then refreshes.
        if (loginState == LoginState.LOGGED_IN) {
            // Avatars for the current folder are reloaded before the state is sent, so a reconnect
            // fills in avatars that went stale while logged out.
            loadRoomAvatarsNow();
            refreshStateNow();
        }

        if (loginState == LoginState.LOGGED_OUT) {
            disposables.dispose();
            disposables = new CompositeDisposable();
            loader.clear();
            refreshStateNow();
        }
    }

    public void onRecommendedStarted(int taskId) {
    }

    @Override
    public void onMessagePhotosChanged(boolean enabled) {
    }

    /**
     * Marks recommended rooms as not available; the scheduled reload below the callback tries
     * again after the interval.
     */
    public void onRecommendedNotAvailable(int taskId) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        task.onNotAvailable();
    }

    /**
     * Passes the language the server asks for to the running recommended task.
     */
    public void onRecommendedRequiresLanguage(int taskId, String str) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        task.onLanguageRequired(str);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState connectionState, LoginState loginState) {
    }

    /**
     * Moves launchRoomActivity off the calling thread, because it reads profile state; that method
     * then posts the activity start back to the main thread.
     */
    public void openRoom(final Activity activity, final RoomListing roomRequestObj) {
        ThreadUtils.runOffMainThread(new Runnable() {

            @Override
            public void run() {
                launchRoomActivity(activity, roomRequestObj);
            }

        });
    }

    /**
     * Turning listing photos off clears the photos of every listing and sends the state again.
     * Turning them on reloads avatars only if the profile-photos feature flag is on and the own
     * profile is not private.
     */
    @Override
    public void onListingPhotosChanged(boolean enabled) {
        if (!enabled) {
            synchronized (lock) {
                if (!isListingReady()) {
                    return;
                }

                for (BrowserNode node : nodesByPath.values()) {
                    RoomListing roomRequestObj = node.getData();
                    if (roomRequestObj != null) {
                        roomRequestObj.setPhotos(null);
                    }
                }
            }

            refreshStateNow();
        } else if (FeatureFlags.isChatRoomListingUserProfilePhotosEnabled() && !ProfileSettings.isOwnProfilePrivate()) {
            loadRoomAvatarsNow();
            refreshStateNow();
        }
    }

    /**
     * Ends a recommended batch by handing the collected paths to onRoomsLoaded. The cursor offset
     * becomes the refresh interval and the token becomes the checksum; if no cursor update
     * arrived, these are 0 and null.
     */
    public void onRecommendedRefresh(int taskId) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        task.onRoomsLoaded(task.pendingPaths, task.cursorOffset, task.cursorToken);
    }

    @Override
    public void onNickChanged(DisplayNick displayNick) {
    }

    public void onRecommendedRoomAdded(int taskId, RoomPath path) {
        // Dereferences path first, so a null path throws NullPointerException before any state is
        // read.
        path.toString();

        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Paths are appended in arrival order, and onRoomsLoaded turns that order into
        // recommendation priority.
        task.pendingPaths.add(path);
    }

    public void onRecommendedLoadingCancelled(int taskId) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Forwards a cancelled recommended load; the task keeps the listing and schedules a
        // reload.
        task.onCancelled();
    }

    public void onRecommendedCursorUpdated(int taskId, long offset, String token) {
        RecommendedListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof RecommendedListingTask) {
                task = (RecommendedListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Stored on the task until onRecommendedRefresh reads them; a later update overwrites the
        // earlier one.
        task.cursorOffset = offset;
        task.cursorToken = token;
    }

    public void reloadRecommended() {
        // Queues a recommended load, or does nothing if one is already waiting.
        scheduleRecommendedLoad();
    }

    /**
     * Finds root in the tree. A leaf opens its room on the calling thread; a folder becomes the
     * current node; an unknown path changes nothing. In the last two cases the state is sent again
     * so the browser redraws. Search mode gives ListingType.SEARCH, otherwise TREE_LISTING. A
     * listing that is not ready returns without sending anything.
     */
    public void openRoomAtPath(final Activity activity, final BrowserPath root, boolean searchMode) {
        final RoomListingSet listingSet;
        final RoomListing roomRequestObj;
        synchronized (lock) {
            if (!isListingReady()) {
                return;
            }

            // select the current node
            BrowserNode node = roomTree.findNode(root);
            if (node == null) {
                roomRequestObj = null;
                listingSet = null;
            } else {
                if (node.isLeaf()) {
                    roomRequestObj = node.getData();
                } else {
                    currentNode = node;
                    roomRequestObj = null;
                }

                if (roomRequestObj != null) {
                    if (pendingOrigin != null) {
                        if (searchMode) {
                            listingSet = new RoomListingSet(pendingOrigin, ListingType.SEARCH);
                        } else {
                            listingSet = new RoomListingSet(pendingOrigin, ListingType.TREE_LISTING);
                        }
                        pendingOrigin = null;
                    } else {
                        if (searchMode) {
                            listingSet = new RoomListingSet(ListingType.SEARCH);
                        } else {
                            listingSet = new RoomListingSet(ListingType.TREE_LISTING);
                        }
                    }
                } else {
                    listingSet = null;
                }
            }
        }

        if (roomRequestObj != null && listingSet != null) {
            boolean moderator = false;
            try {
                moderator = ProfileSettings.isModerator();
            } catch (ProfileNotLoadedException e) {
            }

            if (moderator) {
                ModeratorRoomJoinPromptActivity.startActivity(activity, roomRequestObj.getRoomPath(), roomRequestObj.getIndex(),
                        roomRequestObj.getImageId(), listingSet);
            } else {
                PublicRoomChatActivity.startActivity(activity, roomRequestObj.getRoomPath(), roomRequestObj.getIndex(),
                        roomRequestObj.getImageId(), listingSet);
            }
        } else {
            refreshStateNow();
        }
    }

    @Override
    public void onAccountDeactivationFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onAccountDeletionFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onAirtimeFeaturesOneChanged(boolean enabled) {
    }

    @Override
    public void onAirtimeFeaturesTwoChanged(boolean enabled) {
    }

    @Override
    public void onChatRoomListingUserProfilePhotosFeatureStatusChanged(boolean enabled) {
        // The feature flag turning off clears every listing's photos. Turning on reloads avatars
        // only if the show-listing-photos setting is on and the own profile is not private.
        if (!enabled) {
            synchronized (lock) {
                if (!isListingReady()) {
                    return;
                }

                for (BrowserNode node : nodesByPath.values()) {
                    RoomListing roomRequestObj = node.getData();
                    if (roomRequestObj != null) {
                        roomRequestObj.setPhotos(null);
                    }
                }
            }

            refreshStateNow();
        } else if (ChatRoomSettings.getShowListingPhotos() && !ProfileSettings.isOwnProfilePrivate()) {
            loadRoomAvatarsNow();
            refreshStateNow();
        }
    }

    @Override
    public void onChatRoomMessageUserProfilePhotosFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onChatRenneFenAlbumPhotosFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onChatRoomSlidingProfilesFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onChatWindowNewIntroScreenFeatureStatusChanged(boolean enabled) {
    }

    @Override
    public void onModeratorStatusConfirmed(boolean enabled) {
    }

    @Override
    public void onOwnProfilePrivateConfirmed(boolean enabled) {
        // A private profile clears every listing's photos. A public one reloads avatars when the
        // show-listing-photos setting is on.
        if (enabled) {
            synchronized (lock) {
                if (!isListingReady()) {
                    return;
                }

                for (BrowserNode node : nodesByPath.values()) {
                    RoomListing roomRequestObj = node.getData();
                    if (roomRequestObj != null) {
                        roomRequestObj.setPhotos(null);
                    }
                }
            }

            refreshStateNow();
        } else if (ChatRoomSettings.getShowListingPhotos()) {
            loadRoomAvatarsNow();
            refreshStateNow();
        }
    }

    @Override
    public void onShowOfflineProfileConfirmed(boolean enabled) {
    }

    @Override
    public void onSmsIntentsFeatureStatusChanged(boolean enabled) {
    }

    /**
     * Builds a new tree from the rooms collected by onTreeRoomAdded. Each room goes at its virtual
     * path, or, without one, at a path made from its room path's string. Rooms for which addPath
     * returns null are left out of both the tree and the map. The root and filter recorded by the
     * last cursor update are passed along to the task.
     */
    public void onTreeLoaded(int taskId) {
        TreeListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof TreeListingTask) {
                task = (TreeListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        RoomTree tree = new RoomTree();
        Map<RoomPath, BrowserNode> nodes = new HashMap<>();
        for (RoomListing roomRequestObj : task.pendingRooms) {
            BrowserNode node = tree
                    .addPath(roomRequestObj.getVirtualRoomPath() != null ? roomRequestObj.getVirtualRoomPath() : new BrowserPath(roomRequestObj.getRoomPath()
                            .toString()));
            if (node == null) {
                continue;
            }

            node.setData(roomRequestObj);
            // The map is keyed by the real room path, not the tree path, so lookups by RoomPath
            // still work when a virtual path places the room elsewhere.
            nodes.put(roomRequestObj.getRoomPath(), node);
        }

        task.onTreeLoaded(tree, nodes, task.treeRoot, task.treeFilter);
    }

    public void onTreeRoomAdded(int taskId, RoomPath roomPath, BrowserPath path, String title, List<String> hashtags) {
        // Dereferences roomPath first, so a null path throws NullPointerException before the task
        // is looked up.
        roomPath.toString();

        TreeListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof TreeListingTask) {
                task = (TreeListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Each listing gets the task's next roomSequence value, counting from 0 per task in
        // arrival order.
        RoomListing roomRequestObj = new RoomListing(roomPath, path, roomPath.getName(), title, hashtags,
                task.roomSequence++);
        task.pendingRooms.add(roomRequestObj);
    }

    public void reloadListing() {
        // Queues a server tree load, or does nothing if one is already waiting.
        scheduleListingLoad();
    }

    public void onTreeLoadFailed(int taskId) {
        TreeListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof TreeListingTask) {
                task = (TreeListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Forwards a failed tree load; the task keeps any existing tree.
        task.onFailed();
    }

    public void onTreeCursorUpdated(int taskId, String filter, BrowserPath path) {
        TreeListingTask task = null;
        synchronized (lock) {
            if (currentTask != null && currentTask instanceof TreeListingTask) {
                task = (TreeListingTask) currentTask;
            }
        }

        if (task == null || task.requestId != taskId) {
            return;
        }

        // Kept on the task until onTreeLoaded passes them to applyListingNow, which stores the
        // filter as the listing checksum.
        task.treeFilter = filter;
        task.treeRoot = path;
    }

    /**
     * Copies avatar update, members, member count and photos onto the matching listings and skips
     * unknown paths, then sends the state so the UI redraws. Updates that arrive while the listing
     * is not ready are dropped. Once set, the avatar update keeps loadRoomAvatarsNow from asking
     * for that room again until it expires.
     */
    public void applyRoomUpdates(List<RoomUpdateEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }

        synchronized (lock) {
            if (!isListingReady()) {
                return;
            }

            for (RoomUpdateEntry entry : entries) {
                BrowserNode node = nodesByPath.get(entry.getRoomPath());
                if (node == null || node.getData() == null) {
                    continue;
                }

                node.getData().setAvatarUpdate(entry);
                node.getData().setMembers(entry.getMembers());
                node.getData().setMemberCount(entry.getMemberCount());
                node.getData().setPhotos(entry.getPhotos());
            }
        }

        refreshStateNow();
    }

    /**
     * Moves currentNode to its parent and returns whether it moved. Example: if the root has one
     * child folder and the user is in it, the call returns false and stays there; with two or more
     * children at the root, it steps up to the root. The state is sent again even when no move
     * happens, except for the early returns.
     */
    public boolean navigateUp() {
        boolean result = false;
        synchronized (lock) {
            if (!isListingReady()) {
                return false;
            }

            if (currentNode == roomTree.getRoot()) {
                return false;
            }

            /*
             * only step up to the root node when it has more than one child.
             */
            if (currentNode.getParent() != roomTree.getRoot()) {
                result = true;
            } else if (currentNode.getParent() == roomTree.getRoot() && roomTree.getRoot().getChildCount() > 1) {
                result = true;
            }

            if (result) {
                currentNode = currentNode.getParent();
            }
        }

        refreshStateNow();
        return result;
    }

    /**
     * Queues a recommended load only while a tree is usable, and sets a state that fits roomCount
     * first so the UI shows loading or the old rooms in the meantime.
     */
    public void retryRecommended() {
        synchronized (lock) {
            if (isListingReady()) {
                if (roomCount > 0) {
                    state = ListingState.LISTING_LOADED_RECOMMENDED_LOADED;
                } else {
                    state = ListingState.LISTING_LOADED_RECOMMENDED_LOADING;
                }
                scheduleRecommendedLoad();
            }
        }
        refreshStateNow();
    }

    /**
     * LISTING_LOADING means no usable tree; every other value means a tree is installed and
     * describes the result for recommended rooms.
     */
    public enum ListingState {
        LISTING_LOADING, LISTING_LOADED_RECOMMENDED_LOADING, LISTING_LOADED_RECOMMENDED_REQUIRES_LANGUAGE, LISTING_LOADED_RECOMMENDED_NOT_AVAILABLE, LISTING_LOADED_RECOMMENDED_LOADED,

    }

    /**
     * Base of the three queued task types. compareTo puts higher priority first and throws on
     * equal priorities, which enqueueTask relies on each class having its own priority to avoid.
     */
    public abstract static class ListingTask implements Comparable<ListingTask> {

        private ListingTask() {
        }

        @Override
        public int compareTo(ListingTask other) {
            if (getPriority() < other.getPriority()) {
                return 1;
            } else if (getPriority() > other.getPriority()) {
                return -1;
            }

            throw new RuntimeException("Tasks with equal priority not allowed!");
        }

        public abstract void execute();

        public abstract int getPriority();

    }

    /**
     * Called with the latest state whenever refreshStateNow runs, on the thread that caused the
     * refresh.
     */
    public interface ListingStateListener {

        void onRoomListingStateChanged(ListingState state);

    }

    /**
     * Server tree load. Replies fill pendingRooms, treeFilter and treeRoot through the on*
     * dispatchers until onTreeLoaded builds the tree.
     */
    public abstract static class TreeListingTask extends ListingTask {

        /**
         * Taken from nextTaskId; server replies must carry it to reach this task.
         */
        final int requestId;
        final List<RoomListing> pendingRooms;
        int roomSequence;
        /**
         * Filter and root from the last cursor update; both stay null if none arrives.
         */
        String treeFilter;
        BrowserPath treeRoot;

        public TreeListingTask(int id) {
            this.pendingRooms = new LinkedList<>();
            this.roomSequence = 0;
            this.requestId = id;
        }

        /**
         * Sends the tree request with the stored listing checksum and passes onFinished as the
         * Runnable the request is given.
         */
        @Override
        public void execute() {
            String checksum = ProfileSettings.getRoomListingChecksum();
            ServerRequests.sendCreateRoomLevel2(requestId, checksum, null, new Runnable() {

                @Override
                public void run() {
                    onFinished();
                }

            });
        }

        @Override
        public int getPriority() {
            return 2;
        }

        /**
         * Any two tree tasks count as equal, which is how enqueueTask keeps only one waiting.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof TreeListingTask) {
                return true;
            }

            return false;
        }

        public abstract void onTreeLoaded(RoomTree tree, Map<RoomPath, BrowserNode> nodes, BrowserPath root,
                String filter);

        public abstract void onFinished();

        public abstract void onFailed();

        public abstract void onCancelled();

    }

    /**
     * Database-only load. It has no request id, so no server reply is routed to it; it finishes
     * inside execute by calling onRootLoaded.
     */
    public abstract static class RootListingTask extends ListingTask {

        private RootListingTask() {
        }

        @Override
        public void execute() {
            // build the initial tree and parse list of rooms
            RoomTree tree = new RoomTree();
            Map<RoomPath, BrowserNode> nodes = new HashMap<>();
            List<RoomListing> entries = ChatDatabase.getRoomListings();
            // Counts rows flagged as recommended; onRootLoaded uses this as roomCount.
            int dirtyCount = 0;
            entries.size();
            for (RoomListing roomRequestObj : entries) {
                if (roomRequestObj.isRecommendedRoom()) {
                    dirtyCount++;
                }

                BrowserNode node = tree
                        .addPath(roomRequestObj.getVirtualRoomPath() != null ? roomRequestObj.getVirtualRoomPath() : new BrowserPath(roomRequestObj.getRoomPath()
                                .toString()));
                if (node == null) {
                    continue;
                }

                node.setData(roomRequestObj);
                nodes.put(roomRequestObj.getRoomPath(), node);
            }

            // Restores the virtual root selection that applyListingNow saved in ProfileSettings.
            tree.setSelectedPath(ProfileSettings.getVirtualRoot());
            onRootLoaded(tree, nodes, tree.getRoot(), dirtyCount);
        }

        @Override
        public int getPriority() {
            return 0;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof RootListingTask) {
                return true;
            }

            return false;
        }

        public abstract void onRootLoaded(RoomTree tree, Map<RoomPath, BrowserNode> nodes, BrowserNode root, int count);

    }

    /**
     * Server load of recommended rooms. Replies collect paths and cursor values on the task until
     * onRecommendedRefresh passes them to onRoomsLoaded.
     */
    public abstract static class RecommendedListingTask extends ListingTask {

        final int requestId;
        final List<RoomPath> pendingPaths;
        /**
         * Cursor values recorded by onRecommendedCursorUpdated; they default to 0 and null.
         */
        long cursorOffset;
        String cursorToken;

        public RecommendedListingTask(int id) {
            this.pendingPaths = new LinkedList<>();
            this.requestId = id;
        }

        /**
         * Sends the request with the stored recommended checksum and passes onFinished as the
         * Runnable the request is given.
         */
        @Override
        public void execute() {
            String checksum = ProfileSettings.getRecommendedChecksum();
            ServerRequests.sendCreateRoomLoginGroup(requestId, checksum, null, new Runnable() {

                @Override
                public void run() {
                    onFinished();
                }

            });
        }

        @Override
        public int getPriority() {
            return 3;
        }

        /**
         * Any two recommended tasks count as equal, so only one can wait in the queue.
         */
        @Override
        public boolean equals(Object other) {
            if (other instanceof RecommendedListingTask) {
                return true;
            }

            return false;
        }

        public abstract void onRoomsLoaded(List<RoomPath> paths, long offset, String token);

        public abstract void onNotAvailable();

        public abstract void onLanguageRequired(String requiredLanguage);

        public abstract void onCancelled();

        public abstract void onNoChange();

        public abstract void onFinished();

    }

}
