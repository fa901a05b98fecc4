/*
 * Keeps a room's offline member list as an ordered run of pages and publishes each change as an
 * OfflineMembersState through a BehaviorSubject, which is also the lock for all mutable fields.
 * requestFirstPage replaces the list with one fresh page. requestNextPage appends pages fetched
 * with the last page's cursor and drops members whose control nick was already seen. Both emit a
 * Loading state before sending and a Loaded or Error state when the request ends. updateMember,
 * mute and unmute rewrite one member in place and re-emit the current state with the rebuilt list,
 * while resolveRoomId comes from subclasses and a null result becomes an Error.
 */
package app.members2;


import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import app.roster.MemberData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Class responsible for managing offline member lists with pagination.
 */
public abstract class OfflineMembersManager {
    /**
     * Pages in the order received. The member lists published in states are built by flattening
     * these pages in this order.
     */
    public final List<ContentChangeListener> members;
    /**
     * Control nicks of the stored members, which requestNextPage uses to drop repeats. It is
     * rebuilt from the new page alone whenever a first page loads.
     */
    public final Set<ControlNick> memberIds;
    /**
     * Holds the latest state and is the monitor that every method synchronizes on, so a change to
     * pages or ids and its emission happen as one step.
     */
    public final BehaviorSubject stateSubject;
    /**
     * Read-only view of the subject. A new subscriber receives the latest state first.
     */
    public final Observable stateObservable;
    public final CommandRegistry requestHandler;
    public final RoomPath roomPath;

    /**
     * While set, requestFirstPage completes empty without sending anything.
     */
    public boolean paused;
    public boolean enabled;
    /**
     * Subscription of the last request sent. While it is not disposed, new calls wait for its
     * outcome instead of sending again.
     */
    public Disposable currentRequest;

    /**
     * Returning null makes either request method emit an Error state and fail with that same
     * error.
     */
    public abstract VersionedRoomId resolveRoomId(RoomPath roomPath);

    /**
     * Idle is emitted before stateObservable is exposed, so the first subscriber already receives
     * a value.
     */
    public OfflineMembersManager(CommandRegistry requestHandler, RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        this.requestHandler = requestHandler;
        this.roomPath = roomPath;
        BehaviorSubject subject = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.stateSubject = subject;
        this.members = new ArrayList<>();
        this.memberIds = new LinkedHashSet<>();
        synchronized (this.stateSubject) {
            this.stateSubject.onNext(new OfflineMembersState.Idle(null, 1, null));
        }
        this.enabled = true;
        Observable observable = this.stateSubject.hide();
        Intrinsics.checkNotNullExpressionValue(observable, "hide(...)");
        this.stateObservable = observable;
    }

    /**
     * Members plus a next-page flag handed to callers. Depending on the path, the list is either
     * one response's members or the whole accumulated list.
     */
    public static final class OfflineMembersPage {
        public final List<MemberData> members;
        public final boolean nextPageAvailable;

        public OfflineMembersPage(List members, boolean nextPageAvailable) {
            Intrinsics.checkNotNullParameter(members, "members");
            this.members = members;
            this.nextPageAvailable = nextPageAvailable;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof OfflineMembersPage)) {
                return false;
            }
            OfflineMembersPage offlineMembersPage = (OfflineMembersPage) obj;
            if (!Intrinsics.areEqual(this.members, offlineMembersPage.members)) {
                return false;
            }
            return this.nextPageAvailable == offlineMembersPage.nextPageAvailable;
        }

        @Override
        public int hashCode() {
            // For example, an empty member list (hash 1) with nextPageAvailable true gives 1 * 31
            // + 1231 = 1262.
            return (this.members.hashCode() * 31) + Boolean.hashCode(this.nextPageAvailable);
        }

        @Override
        public String toString() {
            List<MemberData> list = this.members;
            boolean nextPage = this.nextPageAvailable;
            return "OfflineMembersPage(members=" + list + ", nextPageAvailable=" + nextPage + ")";
        }
    }

    /**
     * Used by the anonymous handlers in the request methods to reach the manager's pages, subject
     * and id set.
     */
    public static final List<ContentChangeListener> getMembers(OfflineMembersManager manager) {
        return manager.members;
    }

    public static final BehaviorSubject getStateSubject(OfflineMembersManager manager) {
        return manager.stateSubject;
    }

    public static final Set<ControlNick> getMemberIds(OfflineMembersManager manager) {
        return manager.memberIds;
    }

    /**
     * Copy of the member passing true and muteId where unmute passes false and null. The remaining
     * arguments are left to copy$default.
     */
    public static final MemberData muteMember$lambda$0(String muteId, MemberData memberData) {
        Intrinsics.checkNotNullParameter(memberData, "member");
        return MemberData.copy$default(memberData, null, null, null, null, true, muteId, null, false, 207, null);
    }

    /**
     * Counterpart of the mute copy, applied by unmute through updateMember.
     */
    public static final MemberData unmuteMember$lambda$1(MemberData memberData) {
        Intrinsics.checkNotNullParameter(memberData, "member");
        return MemberData.copy$default(memberData, null, null, null, null, false, null, null, false, 207, null);
    }

    /**
     * Requests the next page of members.
     */
    public final Maybe requestNextPage() {
        String cursor;
        // All checks and the cursor read happen under the lock, but the room id lookup and the
        // sending run outside it.
        synchronized (this.stateSubject) {
            if (!isEnabled()) {
                Maybe result = Maybe.error(new Throwable("Offline members manager is disabled! Can't request next page."));
                Intrinsics.checkNotNullExpressionValue(result, "error(...)");
                return result;
            }
            // With no pages yet, this becomes a first-page request. A Loaded result maps to a page
            // with its flag, and any other state maps to a page marked as the last one.
            if (this.members.isEmpty()) {
                Maybe result = requestFirstPage().map(PageMapper.INSTANCE);
                Intrinsics.checkNotNullExpressionValue(result, "map(...)");
                return result;
            }
            // The last page said there is no more, so the call completes empty and the state stays
            // unchanged.
            if (!CollectionsKt.last(this.members).getHasNextPage()) {
                Maybe result = Maybe.empty();
                Intrinsics.checkNotNullExpressionValue(result, "empty(...)");
                return result;
            }
            Disposable disposable = this.currentRequest;
            // A request is still running, so the call waits for its Loaded or Error state.
            // SingleMapper turns an Error into a failed Maybe.
            if (disposable != null ? !disposable.isDisposed() : false) {
                Maybe result = Maybe.fromSingle(this.stateObservable.filter(PageOrErrorFilter.INSTANCE).firstOrError().flatMap(SingleMapper.INSTANCE));
                Intrinsics.checkNotNullExpressionValue(result, "fromSingle(...)");
                return result;
            }
            // The last page's cursor tells the server where to continue. It is null when that page
            // had a blank cursor, which is then sent as an empty string.
            cursor = CollectionsKt.last(this.members).getCursor();
        }
        // Resolved outside the lock. A null id fails the call and publishes an Error that still
        // carries the members loaded so far.
        VersionedRoomId roomId = resolveRoomId(this.roomPath);
        if (roomId == null) {
            Throwable error = new Throwable("Could not obtain roomId for " + this.roomPath);
            synchronized (this.stateSubject) {
                BehaviorSubject subject = this.stateSubject;
                List<ContentChangeListener> list = this.members;
                ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                Iterator<ContentChangeListener> it = list.iterator();
                while (it.hasNext()) {
                    pageMembers.add(it.next().getMembers());
                }
                List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
                subject.onNext(new OfflineMembersState.Error(loaded, error));
            }
            Maybe result = Maybe.error(error);
            Intrinsics.checkNotNullExpressionValue(result, "error(...)");
            return result;
        }
        // LoadingNextPage carries the members already loaded, flattened page by page.
        synchronized (this.stateSubject) {
            BehaviorSubject subject = this.stateSubject;
            List<ContentChangeListener> list = this.members;
            ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator<ContentChangeListener> it = list.iterator();
            while (it.hasNext()) {
                pageMembers.add(it.next().getMembers());
            }
            List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
            subject.onNext(new OfflineMembersState.LoadingNextPage(loaded));
        }
        Maybe request = MembersRequests.requestMembers(this.requestHandler, roomId, cursor);
        OfflineMembersManager manager = this;
        // Adds only unseen members. With ids {a, b} and a page [b, c], the stored page holds [c],
        // the ids become {a, b, c}, and Loaded lists every stored member with this page's
        // next-page flag.
        final io.reactivex.rxjava3.functions.Consumer pageHandler = new io.reactivex.rxjava3.functions.Consumer() {
            public final void onPage(ContentChangeListener page) {
                Intrinsics.checkNotNullParameter(page, "page");
                BehaviorSubject stateSubject = getStateSubject(OfflineMembersManager.this);
                synchronized (stateSubject) {
                    Iterable pageMembers = CollectionsKt.toMutableList((Collection) page.getMembers());
                    ArrayList newMembers = new ArrayList();
                    for (Object member : pageMembers) {
                        if (!getMemberIds(OfflineMembersManager.this).contains(((MemberData) member).getControlNickname())) {
                            newMembers.add(member);
                        }
                    }
                    Set<ControlNick> memberIds = getMemberIds(OfflineMembersManager.this);
                    ArrayList newMemberIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(newMembers, 10));
                    Iterator it = newMembers.iterator();
                    while (it.hasNext()) {
                        newMemberIds.add(((MemberData) it.next()).getControlNickname());
                    }
                    memberIds.addAll(newMemberIds);
                    // The appended page becomes the last page, and its cursor and next-page flag
                    // drive the following call.
                    getMembers(OfflineMembersManager.this).add(ContentChangeListener.copy$default(page, null, newMembers, null, false, 0L, null, null, 125, null));
                    BehaviorSubject subject = getStateSubject(OfflineMembersManager.this);
                    List<ContentChangeListener> pages = getMembers(OfflineMembersManager.this);
                    ArrayList allMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(pages, 10));
                    Iterator<ContentChangeListener> pageIterator = pages.iterator();
                    while (pageIterator.hasNext()) {
                        allMembers.add(pageIterator.next().getMembers());
                    }
                    subject.onNext(new OfflineMembersState.Loaded(CollectionsKt.toList((Iterable) CollectionsKt.flatten(allMembers)), page.getHasNextPage()));
                }
            }

            @Override
            public void accept(Object o) {
                onPage((ContentChangeListener) o);
            }
        };
        // A failed request leaves pages and ids untouched and reports Error with the members
        // already loaded.
        final io.reactivex.rxjava3.functions.Consumer errorHandler = new io.reactivex.rxjava3.functions.Consumer() {
            public final void onError(Throwable error) {
                Intrinsics.checkNotNullParameter(error, "error");
                BehaviorSubject stateSubject = getStateSubject(OfflineMembersManager.this);
                synchronized (stateSubject) {
                    BehaviorSubject subject = getStateSubject(OfflineMembersManager.this);
                    List<ContentChangeListener> pages = getMembers(OfflineMembersManager.this);
                    ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(pages, 10));
                    Iterator<ContentChangeListener> it = pages.iterator();
                    while (it.hasNext()) {
                        pageMembers.add(it.next().getMembers());
                    }
                    List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
                    subject.onNext(new OfflineMembersState.Error(loaded, error));
                }
            }

            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }
        };
        // Runs on the io scheduler. A request that finishes without a page is reported through
        // requestNextPage$lambda$7.
        Disposable resultDisposable = request.subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(pageHandler, errorHandler, () -> requestNextPage$lambda$7(manager));
        Intrinsics.checkNotNullExpressionValue(resultDisposable, "subscribe(...)");
        synchronized (this.stateSubject) {
            // Stored under the lock, because the in-flight checks in both request methods read it
            // with isDisposed.
            this.currentRequest = resultDisposable;
        }
        // The caller gets this response mapped to a page of only its own members, not the
        // deduplicated stored list. State changes come solely from the handlers above.
        Maybe result = request.map(ResponseToPageMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(result, "map(...)");
        return result;
    }

    /**
     * Completion without a page does not count as an empty result. It publishes an Error state
     * that keeps the members already loaded.
     */
    public static final void requestNextPage$lambda$7(OfflineMembersManager offlineMembersManager) {
        synchronized (offlineMembersManager.stateSubject) {
            BehaviorSubject subject = offlineMembersManager.stateSubject;
            Throwable error = new Throwable("Offline members request returned empty!");
            List<ContentChangeListener> list = offlineMembersManager.members;
            ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (ContentChangeListener page : list) {
                pageMembers.add(page.getMembers());
            }
            List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
            subject.onNext(new OfflineMembersState.Error(loaded, error));
        }
    }

    /**
     * Requests the first page of members, unless a cached state has not expired yet
     * or a request is still running.
     */
    public final Maybe requestFirstPage() {
        // Paused or disabled: the call completes empty and no state is emitted.
        synchronized (this.stateSubject) {
            if (this.paused || !isEnabled()) {
                Maybe result = Maybe.empty();
                Intrinsics.checkNotNullExpressionValue(result, "empty(...)");
                return result;
            }
            ContentChangeListener lastPage = CollectionsKt.lastOrNull(this.members);
            boolean disposed = true;
            // A last page still within its max age is reused, and the current state is returned as
            // it is. That state need not be Loaded; after restart it is Idle.
            if (lastPage != null ? !isExpired(lastPage.getTimestamp().getTime(), lastPage.getMaxAge()) : false) {
                OfflineMembersState state = (OfflineMembersState) this.stateSubject.getValue();
                if (state != null) {
                    Maybe result = Maybe.just(state);
                    Intrinsics.checkNotNullExpressionValue(result, "just(...)");
                    return result;
                }
                Maybe.empty();
            }
            Disposable disposable = this.currentRequest;
            // When no request has been sent yet, this test is false. Otherwise an undisposed
            // request means waiting for the next Loaded or Error state, with Error delivered as a
            // value rather than a failure.
            if (disposable != null ? !disposable.isDisposed() : !disposed) {
                Maybe result = Maybe.fromSingle(this.stateObservable.filter(PageOrErrorPredicate.INSTANCE).firstOrError());
                Intrinsics.checkNotNullExpressionValue(result, "fromSingle(...)");
                return result;
            }
        }
        // Same null handling as in requestNextPage: the call fails and an Error state keeps the
        // members stored so far.
        VersionedRoomId roomId = resolveRoomId(this.roomPath);
        if (roomId == null) {
            Throwable error = new Throwable("Could not obtain roomId for " + this.roomPath);
            synchronized (this.stateSubject) {
                BehaviorSubject subject = this.stateSubject;
                List<ContentChangeListener> list = this.members;
                ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
                Iterator<ContentChangeListener> it = list.iterator();
                while (it.hasNext()) {
                    pageMembers.add(it.next().getMembers());
                }
                List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
                subject.onNext(new OfflineMembersState.Error(loaded, error));
            }
            Maybe result = Maybe.error(error);
            Intrinsics.checkNotNullExpressionValue(result, "error(...)");
            return result;
        }
        synchronized (this.stateSubject) {
            BehaviorSubject subject = this.stateSubject;
            List<ContentChangeListener> list = this.members;
            ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator<ContentChangeListener> it = list.iterator();
            while (it.hasNext()) {
                pageMembers.add(it.next().getMembers());
            }
            List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
            // LoadingFirstPage still carries the old members, which stay until the new first page
            // replaces them.
            subject.onNext(new OfflineMembersState.LoadingFirstPage(loaded));
        }
        // A null cursor asks for the list from its start.
        Maybe request = MembersRequests.requestMembers(this.requestHandler, roomId, null);
        OfflineMembersManager manager = this;
        // Drops every stored page and id and keeps only this page, so pagination starts over. Ids
        // are taken from this page without filtering repeats inside it.
        final io.reactivex.rxjava3.functions.Consumer pageHandler = new io.reactivex.rxjava3.functions.Consumer() {
            public final void onPage(ContentChangeListener page) {
                Intrinsics.checkNotNullParameter(page, "page");
                BehaviorSubject stateSubject = getStateSubject(OfflineMembersManager.this);
                synchronized (stateSubject) {
                    getMembers(OfflineMembersManager.this).clear();
                    getMembers(OfflineMembersManager.this).add(page);
                    getMemberIds(OfflineMembersManager.this).clear();
                    Set<ControlNick> memberIds = getMemberIds(OfflineMembersManager.this);
                    Iterable pageMembers = (Iterable) page.getMembers();
                    ArrayList newMemberIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(pageMembers, 10));
                    Iterator it = pageMembers.iterator();
                    while (it.hasNext()) {
                        newMemberIds.add(((MemberData) it.next()).getControlNickname());
                    }
                    memberIds.addAll(newMemberIds);
                    getStateSubject(OfflineMembersManager.this).onNext(new OfflineMembersState.Loaded(page.getMembers(), page.getHasNextPage()));
                }
            }

            @Override
            public void accept(Object o) {
                onPage((ContentChangeListener) o);
            }
        };
        // An error keeps the previous pages, so a failed reload leaves the old list in place.
        final io.reactivex.rxjava3.functions.Consumer errorHandler = new io.reactivex.rxjava3.functions.Consumer() {
            public final void onError(Throwable error) {
                Intrinsics.checkNotNullParameter(error, "error");
                BehaviorSubject stateSubject = getStateSubject(OfflineMembersManager.this);
                synchronized (stateSubject) {
                    BehaviorSubject subject = getStateSubject(OfflineMembersManager.this);
                    List<ContentChangeListener> pages = getMembers(OfflineMembersManager.this);
                    ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(pages, 10));
                    Iterator<ContentChangeListener> it = pages.iterator();
                    while (it.hasNext()) {
                        pageMembers.add(it.next().getMembers());
                    }
                    List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
                    subject.onNext(new OfflineMembersState.Error(loaded, error));
                }
            }

            @Override
            public void accept(Object o) {
                onError((Throwable) o);
            }
        };
        // No subscribeOn is applied here, unlike in requestNextPage, so subscription happens on
        // the calling thread.
        Disposable resultDisposable = request.subscribe(pageHandler, errorHandler, () -> requestFirstPage$lambda$6(manager));
        Intrinsics.checkNotNullExpressionValue(resultDisposable, "subscribe(...)");
        synchronized (this.stateSubject) {
            this.currentRequest = resultDisposable;
        }
        // The caller's result is this response turned into a Loaded state holding only this page's
        // members.
        Maybe result = request.map(StateMapper.INSTANCE);
        Intrinsics.checkNotNullExpressionValue(result, "map(...)");
        return result;
    }

    /**
     * Empty completion of a first-page request is reported as Error, keeping whatever members were
     * stored.
     */
    public static final void requestFirstPage$lambda$6(OfflineMembersManager offlineMembersManager) {
        synchronized (offlineMembersManager.stateSubject) {
            BehaviorSubject subject = offlineMembersManager.stateSubject;
            Throwable error = new Throwable("Offline members request returned empty!");
            List<ContentChangeListener> list = offlineMembersManager.members;
            ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            for (ContentChangeListener page : list) {
                pageMembers.add(page.getMembers());
            }
            List<MemberData> loaded = CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers));
            subject.onNext(new OfflineMembersState.Error(loaded, error));
        }
    }

    /**
     * Restarts the manager.
     */
    public final void restart() {
        // Unpauses and publishes Idle but keeps pages and ids. A first-page request made within
        // the last page's max age then returns this Idle state.
        synchronized (this.stateSubject) {
            this.paused = false;
            this.stateSubject.onNext(new OfflineMembersState.Idle(null, 1, null));
        }
    }

    /**
     * Pauses the manager.
     */
    public final void pause() {
        // Only requestFirstPage reads this flag. requestNextPage keeps fetching further pages
        // unless no page is stored yet.
        synchronized (this.stateSubject) {
            this.paused = true;
        }
    }

    /**
     * Resumes the manager.
     */
    public final void resume() {
        synchronized (this.stateSubject) {
            this.paused = false;
        }
    }

    /**
     * Clears the manager.
     */
    public final void clear() {
        // Completing the subject ends every observer. After that getValue yields null, so getState
        // reports Idle and updateMember returns false. The running request is disposed before the
        // lists are emptied.
        synchronized (this.stateSubject) {
            this.stateSubject.onComplete();
            Disposable disposable = this.currentRequest;
            if (disposable != null) {
                disposable.dispose();
            }
            this.members.clear();
            this.memberIds.clear();
        }
    }

    /**
     * Replaces a member in the list of members.
     */
    public final boolean replaceMember(List<ContentChangeListener> list, ControlNick controlNick, Function1 function) {
        // Walks pages in order and rewrites only the first member whose control nick matches. It
        // copies that page's list, replaces the entry and stores a new page through the iterator.
        // With pages [[a, b], [c]] and nick c, page one stays as it is and page two becomes
        // [f(c)]; no match returns false and changes nothing.
        ListIterator<ContentChangeListener> listIterator = list.listIterator();
        while (listIterator.hasNext()) {
            ContentChangeListener next = listIterator.next();
            List pageMembers = CollectionsKt.toMutableList((Collection) next.getMembers());
            ListIterator memberIterator = pageMembers.listIterator();
            while (memberIterator.hasNext()) {
                MemberData memberData = (MemberData) memberIterator.next();
                if (Intrinsics.areEqual(memberData.getControlNickname(), controlNick)) {
                    memberIterator.set((MemberData) function.invoke(memberData));
                    listIterator.set(ContentChangeListener.copy$default(next, null, CollectionsKt.toList((Iterable) pageMembers), null, false, 0L, null, null, 125, null));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Updates a member in the state subject.
     */
    public final boolean updateMember(ControlNick controlNick, Function1 function) {
        synchronized (this.stateSubject) {
            // With no state, as after clear, there is nothing to update.
            OfflineMembersState state = (OfflineMembersState) this.stateSubject.getValue();
            if (state == null) {
                return false;
            }
            if (!replaceMember(this.members, controlNick, function)) {
                return false;
            }
            BehaviorSubject subject = this.stateSubject;
            List<ContentChangeListener> list = this.members;
            ArrayList pageMembers = new ArrayList(CollectionsKt.collectionSizeOrDefault(list, 10));
            Iterator<ContentChangeListener> it = list.iterator();
            while (it.hasNext()) {
                pageMembers.add(it.next().getMembers());
            }
            // The current state is re-emitted through withMembers with the rebuilt flattened list.
            subject.onNext(state.withMembers(CollectionsKt.toList((Iterable) CollectionsKt.flatten(pageMembers))));
            return true;
        }
    }

    /**
     * Mutes a member.
     */
    public final boolean mute(ControlNick controlNick, String muteId) {
        Intrinsics.checkNotNullParameter(controlNick, "controlNickname");
        Intrinsics.checkNotNullParameter(muteId, "muteId");
        // The lambda captures muteId and applies it to the one matching member.
        return updateMember(controlNick, member -> muteMember$lambda$0(muteId, (MemberData) member));
    }

    /**
     * Unmutes a member.
     */
    public final boolean unmute(ControlNick controlNick) {
        Intrinsics.checkNotNullParameter(controlNick, "controlNickname");
        return updateMember(controlNick, member -> unmuteMember$lambda$1((MemberData) member));
    }

    /**
     * Checks if the manager is paused.
     */
    public final boolean isPaused() {
        // Read without taking the lock, unlike isEnabled.
        return this.paused;
    }

    /**
     * Checks if the manager is enabled.
     */
    public final boolean isEnabled() {
        boolean isEnabled;
        synchronized (this.stateSubject) {
            isEnabled = this.enabled;
        }
        return isEnabled;
    }

    /**
     * Gets the state observable.
     */
    public final Observable getStateObservable() {
        return this.stateObservable;
    }

    /**
     * Gets the current state value of the state subject.
     * If no state has been emitted yet, returns the idle state instead of null.
     */
    public final OfflineMembersState getState() {
        OfflineMembersState state;
        synchronized (this.stateSubject) {
            state = (OfflineMembersState) this.stateSubject.getValue();
            if (state == null) {
                state = new OfflineMembersState.Idle(null, 1, null);
            }
        }
        return state;
    }

    /**
     * Checks if an offline list is expired.
     */
    public final boolean isExpired(long timestamp, long maxAge) {
        // The comparison is strict. With timestamp 1000 and maxAge 30000, a clock of 31000 is
        // still fresh and 31001 is expired; a maxAge of 0 expires after one millisecond.
        return System.currentTimeMillis() - timestamp > maxAge;
    }

    public static final class PageMapper implements io.reactivex.rxjava3.functions.Function {
        public static final PageMapper INSTANCE = new PageMapper();

        /**
         * Any state other than Loaded, such as a cached Idle or an Error returned by
         * requestFirstPage, becomes a page marked as the last one.
         */
        public final OfflineMembersPage toPage(OfflineMembersState it) {
            Intrinsics.checkNotNullParameter(it, "it");
            if (it instanceof OfflineMembersState.Loaded) {
                return new OfflineMembersPage(it.getMembers(), ((OfflineMembersState.Loaded) it).getNextPageAvailable());
            }
            return new OfflineMembersPage(it.getMembers(), false);
        }

        @Override
        public Object apply(Object obj) {
            return toPage((OfflineMembersState) obj);
        }
    }

    /**
     * Lets a waiting caller skip Idle and Loading states and stop at the first finished outcome.
     */
    public static final class PageOrErrorFilter implements io.reactivex.rxjava3.functions.Predicate {
        public static final PageOrErrorFilter INSTANCE = new PageOrErrorFilter();

        public final boolean isPageOrError(OfflineMembersState it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return (it instanceof OfflineMembersState.Loaded) || (it instanceof OfflineMembersState.Error);
        }

        @Override
        public boolean test(Object obj) {
            return isPageOrError((OfflineMembersState) obj);
        }
    }

    /**
     * Same test as PageOrErrorFilter, used by the wait in requestFirstPage.
     */
    public static final class PageOrErrorPredicate implements io.reactivex.rxjava3.functions.Predicate {
        public static final PageOrErrorPredicate INSTANCE = new PageOrErrorPredicate();

        public final boolean isPageOrError(OfflineMembersState it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return (it instanceof OfflineMembersState.Loaded) || (it instanceof OfflineMembersState.Error);
        }

        @Override
        public boolean test(Object obj) {
            return isPageOrError((OfflineMembersState) obj);
        }
    }

    public static final class SingleMapper implements io.reactivex.rxjava3.functions.Function {
        public static final SingleMapper INSTANCE = new SingleMapper();

        /**
         * Only called after PageOrErrorFilter, so a state that is not Loaded is an Error, and its
         * cause fails the Single.
         */
        public final io.reactivex.rxjava3.core.SingleSource toSingle(OfflineMembersState it) {
            Intrinsics.checkNotNullParameter(it, "it");
            if (it instanceof OfflineMembersState.Loaded) {
                return io.reactivex.rxjava3.core.Single.just(new OfflineMembersPage(it.getMembers(), ((OfflineMembersState.Loaded) it).getNextPageAvailable()));
            }
            return io.reactivex.rxjava3.core.Single.error(((OfflineMembersState.Error) it).getError());
        }

        @Override
        public Object apply(Object obj) {
            return toSingle((OfflineMembersState) obj);
        }
    }

    public static final class StateMapper implements io.reactivex.rxjava3.functions.Function {
        public static final StateMapper INSTANCE = new StateMapper();

        /**
         * Wraps one response as Loaded, with only that response's members and its next-page flag.
         */
        public final OfflineMembersState toState(ContentChangeListener it) {
            Intrinsics.checkNotNullParameter(it, "it");
            return new OfflineMembersState.Loaded(it.getMembers(), it.getHasNextPage());
        }

        @Override
        public Object apply(Object obj) {
            return toState((ContentChangeListener) obj);
        }
    }

    public static final class ResponseToPageMapper implements io.reactivex.rxjava3.functions.Function {
        public static final ResponseToPageMapper INSTANCE = new ResponseToPageMapper();

        public final OfflineMembersPage toPage(ContentChangeListener response) {
            Intrinsics.checkNotNullParameter(response, "response");
            return new OfflineMembersPage(response.getMembers(), response.getHasNextPage());
        }

        @Override
        public Object apply(Object obj) {
            return toPage((ContentChangeListener) obj);
        }
    }
}
