/*
 * Splits the combined roster into pages of a fixed size and serves them on demand. Each combined
 * state from the base stream is turned into a pages list held in a BehaviorSubject: uninitialised
 * states clear it, success states extend or rebuild it, and other states leave it as is.
 * getOrFetchPages triggers a first load when the roster is still uninitialised, sharing one
 * pending fetch between callers; loadPage and findPageWithMember build on it. The subject's
 * monitor guards the pages update, the pending fetch and teardown.
 */
package app.roster;


import kotlin.collections.CollectionsKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.subjects.BehaviorSubject;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleEmitter;
import io.reactivex.rxjava3.core.SingleSource;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;


import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Presenter that splits the members of a room into pages
 *
 * @param requestHandler The handler to send the requests to
 * @param roomPath The RoomPath to load the members of
 * @param roomIdProvider Function to provide the VersionedRoomId based on the RoomPath
 * @param pageSize Number of members per page
 */
public final class RosterPresenter extends BaseRosterPresenter {
    public final String tag;
    public final CompositeDisposable disposables;
    /**
     * Latest pages list; it also serves as the lock for page rebuilds, pendingFetch and onDestroy.
     */
    public final BehaviorSubject pagesSubject;
    /**
     * Read-only view of the subject, so consumers cannot push lists into it.
     */
    public final Observable pagesObservable;
    /**
     * Cached fetch shared by getOrFetchPages calls; null until the first fetch while
     * uninitialised.
     */
    public Single pendingFetch;

    public RosterPresenter(CommandRegistry requestHandler, RoomPath roomPath, Function1 roomIdProvider, int pageSize) {
        super(requestHandler, roomPath, roomIdProvider);
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomIdProvider, "roomIdProvider");
        this.tag = RosterPresenter.class.getSimpleName();
        this.disposables = new CompositeDisposable();
        BehaviorSubject subject = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.pagesSubject = subject;
        Observable hidden = subject.hide();
        Intrinsics.checkNotNullExpressionValue(hidden, "hide(...)");
        this.pagesObservable = hidden;

        Consumer consumer = new Consumer() {
            public final void handleState(MemberListState memberListState) {
                Intrinsics.checkNotNullParameter(memberListState, "state");
                if (memberListState instanceof MemberListState.UninitialisedState) {
                    // An uninitialised roster publishes an empty pages list rather than keeping
                    // stale pages.
                    synchronized (RosterPresenter.this.pagesSubject) {
                        RosterPresenter.this.pagesSubject.onNext(CollectionsKt.emptyList());
                    }
                    return;
                }
                if (memberListState instanceof MemberListState.SuccessState) {

                    synchronized (RosterPresenter.this.pagesSubject) {
                        // The lock keeps this read-modify-emit from interleaving with onDestroy
                        // completing the subject.
                        List list = (List) RosterPresenter.this.pagesSubject.getValue();
                        MemberData member = null;
                        // The boundary member is the last member of the last page; its position in
                        // the new member list decides whether existing pages can be kept.
                        if (list != null && !list.isEmpty()) {
                            Page page = (Page) CollectionsKt.last(list);
                            member = (MemberData) CollectionsKt.last(page.getMembers());
                        }
                        int index = -1;
                        if (member != null) {
                            index = memberListState.getMembers().indexOf(member);
                        }
                        // Works on a mutable copy, and a fresh copy is emitted, so later edits
                        // here do not reach subscribers.
                        List pages = list != null ? CollectionsKt.toMutableList(list) : new ArrayList();
                        // Page only the members after the already paged ones, or rebuild all pages
                        List chunks;
                        List paged = new ArrayList();
                        for (Object p : pages) {
                            paged.addAll(((Page) p).getMembers());
                        }
                        // Rebuild when the boundary member has left the list or is its final
                        // entry, when the paged members no longer match the list, or when the
                        // last page is partial. Example: 25 members, boundary at index 19,
                        // pageSize 10. Only indexes 20 to 24 are paged, as one page appended
                        // after the existing ones.
                        if (index == -1 || index + 1 >= memberListState.getMembers().size()
                                || !paged.equals(memberListState.getMembers().subList(0, index + 1))
                                || ((Page) CollectionsKt.last(pages)).getMembers().size() < pageSize) {
                            pages.clear();
                            // Rebuild example: 23 members with pageSize 10 give chunks of 10, 10
                            // and 3, numbered 0, 1 and 2 because pages was just cleared.
                            chunks = CollectionsKt.chunked(memberListState.getMembers(), pageSize);
                        } else {
                            // Keeps the existing full pages and chunks only the members after the
                            // boundary.
                            chunks = CollectionsKt.chunked(CollectionsKt.toList(memberListState.getMembers().subList(index + 1, memberListState.getMembers().size())), pageSize);
                        }
                        int size = chunks.size();
                        // New page numbers continue from the count of kept pages.
                        int firstNumber = pages.size();
                        int i = 0;
                        for (Object chunk : chunks) {
                            int next = i + 1;
                            if (i < 0) {
                                CollectionsKt.throwIndexOverflow();
                            }
                            // Each chunk but the last says more pages follow; the last takes the
                            // state's morePagesAvailable. Example: three chunks give true, true,
                            // then the state's flag.
                            pages.add(new Page(firstNumber + i, (List) chunk, i < size + (-1) ? true : ((MemberListState.SuccessState) memberListState).getMorePagesAvailable()));
                            i = next;
                        }
                        pages.size();
                        RosterPresenter.this.pagesSubject.onNext(CollectionsKt.toList(pages));
                    }
                    return;
                }
            }

            @Override
            public void accept(Object obj) {
                handleState((MemberListState) obj);
            }
        };
        // Runs the page building on the computation scheduler; the disposable is kept so onDestroy
        // can stop it.
        Disposable disposable = getState().subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).doOnNext(consumer).subscribe();
        synchronized (this.pagesSubject) {
            this.disposables.add(disposable);
        }
    }

    @Override
    public void onDestroy() {
        synchronized (this.pagesSubject) {
            // Completing the subject and clearing subscriptions under the lock keeps a page
            // rebuild from emitting midway; the base class then tears down the sources.
            this.pagesSubject.onComplete();
            this.disposables.clear();
        }
        super.onDestroy();
    }

    /**
     * Builds the one-shot fetch: it waits for the first combined state and, if the roster is
     * already past uninitialised, returns the current pages; otherwise it reloads the sources and
     * waits for the first pages list.
     */
    public final Single createFetchSingle() {
        Single single = getState().firstOrError().flatMap(new Function() {
            // Refreshes the sources and emits the first pages, restarting the sources afterwards if they were ready
            public static final void subscribeEmitter(RosterPresenter rosterPresenter, SingleEmitter singleEmitter) {
                Intrinsics.checkNotNullParameter(singleEmitter, "emitter");
                // Whether the sources were running before the fetch, so doFinally can resume them
                // only in that case.
                final boolean wasReady = rosterPresenter.isReady();
                rosterPresenter.pauseSources();
                rosterPresenter.refreshSources();
                // The pages wait is capped at ten seconds; on success, error or timeout, doFinally
                // restores the sources, and disposing the emitter cancels the wait.
                singleEmitter.setDisposable(rosterPresenter.pagesObservable.firstOrError().timeout(10L, TimeUnit.SECONDS).doFinally(() -> startIfNeeded(wasReady, rosterPresenter))
                        .subscribe(new PagesSuccessListener(singleEmitter), new PagesErrorListener(singleEmitter)));
            }

            public static final void startIfNeeded(boolean wasReady, RosterPresenter rosterPresenter) {
                if (wasReady) {
                    rosterPresenter.startSources();
                }
            }

            @Override
            public Object apply(Object obj) {
                return apply((MemberListState) obj);
            }

            public final SingleSource apply(MemberListState memberListState) {
                Intrinsics.checkNotNullParameter(memberListState, "state");
                if (!(memberListState instanceof MemberListState.UninitialisedState)) {
                    // Past uninitialised, the current pages are returned without touching the
                    // sources.
                    return pagesObservable.firstOrError();
                }
                final RosterPresenter rosterPresenter = RosterPresenter.this;
                return Single.create(singleEmitter -> subscribeEmitter(rosterPresenter, singleEmitter));
            }
        });
        Intrinsics.checkNotNullExpressionValue(single, "flatMap(...)");
        return single;
    }

    /**
     * Returns the pages, starting a fetch if the roster is uninitialised. Example: two callers
     * while uninitialised share one cached fetch; a caller after that fetch failed gets a chain
     * that retries with a new fetch on error.
     */
    public final Single getOrFetchPages() {
        final Single single;
        // This check reads the current state outside the lock; the uninitialised branch below then
        // serialises on pagesSubject.
        if (!(getCurrentState() instanceof MemberListState.UninitialisedState)) {
            Single first = this.pagesObservable.firstOrError();
            Intrinsics.checkNotNullExpressionValue(first, "firstOrError(...)");
            return first;
        }
        synchronized (this.pagesSubject) {
            final Single previous = this.pendingFetch;
            if (previous != null) {
                Intrinsics.checkNotNull(previous);
                // Chaining on the previous fetch reuses its cached result if it succeeded and
                // starts a new fetch only if it failed.
                single = previous.onErrorResumeNext(new Function() {
                    @Override
                    public Object apply(Object obj) {
                        return apply((Throwable) obj);
                    }

                    public final SingleSource apply(Throwable th) {
                        Intrinsics.checkNotNullParameter(th, "it");
                        return RosterPresenter.this.createFetchSingle();
                    }
                }).cache();
            } else {
                single = createFetchSingle().cache();
            }
            this.pendingFetch = single;
            Intrinsics.checkNotNull(single);
        }
        // Subscribing here starts the fetch even if the caller never subscribes; cache makes later
        // subscribers share that same run.
        Disposable disposable = single.subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).subscribe();
        this.disposables.add(disposable);
        return single;
    }

    /**
     * Resolves one page by number: first makes sure pages exist, then applies
     * LoadPageOrFetchMapper to the latest pages list, which may trigger loading the next page.
     */
    public final Maybe loadPage(final int pageNumber) {
        Maybe maybe = Maybe.fromSingle(getOrFetchPages()).flatMap(new Function() {
            public final MaybeSource mapPages(List list) {
                Intrinsics.checkNotNullParameter(list, "it");
                // Re-reads the subject instead of using the fetched list, so pages added since the
                // fetch are counted.
                return pagesObservable.firstOrError().flatMapMaybe(new LoadPageOrFetchMapper(pageNumber, RosterPresenter.this));
            }

            @Override
            public Object apply(Object obj) {
                return mapPages((List) obj);
            }
        });
        Intrinsics.checkNotNullExpressionValue(maybe, "flatMap(...)");
        return maybe;
    }

    /**
     * Finds the first page, in page order, holding a member whose control nickname equals the
     * argument; completes empty when no page has one.
     */
    public final Maybe findPageWithMember(final ControlNick controlNickname) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        controlNickname.toString();
        Maybe maybe = Maybe.fromSingle(getOrFetchPages()).flatMap(new Function() {
            public final MaybeSource findIn(List list) {
                Intrinsics.checkNotNullParameter(list, "pages");
                Iterator it = list.iterator();
                Object match = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Page page = (Page) it.next();
                    Iterator memberIterator = page.getMembers().iterator();
                    while (true) {
                        if (memberIterator.hasNext()) {
                            Object member = memberIterator.next();
                            // Matching uses equals on ControlNick, and the scan of a page stops at
                            // its first match.
                            if (Intrinsics.areEqual(((MemberData) member).getControlNickname(), controlNickname)) {
                                match = member;
                                break;
                            }
                        } else {
                            break;
                        }
                    }

                    if (match != null) {
                        page.getNumber();
                        controlNickname.toString();
                        return Maybe.just(page);
                    }
                }
                controlNickname.toString();
                return Maybe.empty();
            }

            @Override
            public Object apply(Object obj) {
                return findIn((List) obj);
            }
        });
        Intrinsics.checkNotNullExpressionValue(maybe, "flatMap(...)");
        return maybe;
    }


}
