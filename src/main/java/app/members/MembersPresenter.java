/*
 * Keeps the state of a room's online-member list and publishes each change through a
 * BehaviorSubject. The subject also serves as the lock: each write of state, paused, currentPage
 * and subscription happens inside synchronized(stateSubject), and observers only get a read-only
 * view of it. loadPage fetches a fresh page only when the presenter is not paused, the last page
 * is stale and no fetch is running, and it moves the state through Loading to Success or Error.
 * mute and unmute rewrite one member of the cached page and re-emit the current kind of state.
 * dispose completes the subject and cancels any running fetch.
 */
package app.members;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;
import app.chat.room.VersionedRoomId;
import app.command.CommandRegistry;
import app.function.OneArgFunction;
import app.roster.MemberData;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.core.Observable;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public abstract class MembersPresenter {
    public final CommandRegistry requestHandler;
    public final RoomPath roomPath;
    public final BehaviorSubject stateSubject;
    public final Observable stateStream;
    public OnlineMembersPage currentPage;
    public boolean paused;
    public Disposable subscription;
    /**
     * Subclasses map the path to a room id; returning null makes loadPage publish an ErrorState
     * instead of fetching.
     */
    public abstract VersionedRoomId resolveRoomId(RoomPath roomPath);

    public MembersPresenter(CommandRegistry requestHandler, RoomPath roomPath) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");

        this.requestHandler = requestHandler;
        this.roomPath = roomPath;
        BehaviorSubject subject = BehaviorSubject.create();
        Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
        this.stateSubject = subject;
        synchronized (this.stateSubject) {
            // Seeds the subject so new observers and getState see an empty Uninitialised state
            // from the start.
            this.stateSubject.onNext(new OnlineMembersState.UninitialisedState((List)null, 1, (DefaultConstructorMarker)null));
        }
        Observable stream = this.stateSubject.hide();
        Intrinsics.checkNotNullExpressionValue(stream, "hide(...)");
        this.stateStream = stream;
    }

    public static final MemberData withMute(String muteId, MemberData member) {
        Intrinsics.checkNotNullParameter(member, "member");
        // 207 is 11001111 in binary; under the mask convention copy$default uses, the two clear
        // bits, 16 and 32, leave the fifth and sixth arguments (true and the mute id) to be
        // applied, while the other fields come from member.
        return MemberData.copy$default(member, null, null, null, null, true, muteId, null, false, 207, null);
    }

    public static final MemberData withoutMute(MemberData member) {
        Intrinsics.checkNotNullParameter(member, "member");
        return MemberData.copy$default(member, null, null, null, null, false, null, null, false, 207, null);
    }

    public final void dispose() {
        synchronized (this.stateSubject) {
            // After onComplete the subject ignores further onNext calls and getValue returns null,
            // which is why getState and updateMember handle a null value.
            this.stateSubject.onComplete();
            Disposable subscription = this.subscription;
            if (subscription != null) {
                // Cancels a fetch in flight; loadPage also checks hasComplete, so a fetch that
                // subscribes after this point is cancelled too.
                subscription.dispose();
            }
        }
    }

    public final void pause() {
        synchronized (this.stateSubject) {
            this.paused = true;
        }
    }

    public final void resume() {
        synchronized (this.stateSubject) {
            this.paused = false;
        }
    }

    public final boolean isPaused() {
        return this.paused;
    }

    public final Observable getStateStream() {
        return this.stateStream;
    }

    public final OnlineMembersState getState() {
        OnlineMembersState state;
        synchronized (this.stateSubject) {
            // Null once dispose has completed the subject; a fresh empty Uninitialised state is
            // returned in that case.
            state = (OnlineMembersState)this.stateSubject.getValue();
            if (state == null) {
                state = new OnlineMembersState.UninitialisedState((List)null, 1, (DefaultConstructorMarker)null);
            }
        }

        return state;
    }

    public final void reset() {
        synchronized (this.stateSubject) {
            // currentPage is kept, so the next loadPage still judges staleness by the old page's
            // receive time.
            this.paused = false;
            this.stateSubject.onNext(new OnlineMembersState.UninitialisedState((List)null, 1, (DefaultConstructorMarker)null));
        }
    }

    public final boolean isExpired(long timestamp, long validForMillis) {
        // The test is strictly greater: with a timestamp of 1000, a validForMillis of 10000 and a
        // clock of 11000, the age equals the limit and the data still counts as fresh; at 11001 it
        // is expired.
        return System.currentTimeMillis() - timestamp > validForMillis;
    }

    /**
     * Replaces only the first member whose control nick equals the given one, in place through the
     * iterator, and reports whether any member matched.
     */
    public final boolean replaceMember(List members, ControlNick controlNickname, OneArgFunction copy) {
        ListIterator iterator = members.listIterator();

        while (iterator.hasNext()) {
            MemberData member = (MemberData)iterator.next();
            if (Intrinsics.areEqual(member.getControlNick(), controlNickname)) {
                iterator.set((MemberData)copy.apply(member));
                return true;
            }
        }

        return false;
    }

    public final boolean updateMember(ControlNick controlNickname, OneArgFunction copy) {
        synchronized (this.stateSubject) {
            OnlineMembersState previous = (OnlineMembersState)this.stateSubject.getValue();
            if (previous != null) {
                OnlineMembersPage page = this.currentPage;
                if (page == null) {
                    return false;
                }

                // The copy keeps the list inside the old page unchanged while the edit is made.
                List members = CollectionsKt.toMutableList((Collection)page.getMembers());
                if (!this.replaceMember(members, controlNickname, copy)) {
                    return false;
                }

                // Mask 5 sets bits 1 and 4, so roomId and responseReceived are kept from the old
                // page and only the members change; the page's age, and so loadPage's staleness
                // check, is unaffected.
                this.currentPage = OnlineMembersPage.copy$default(page, null, CollectionsKt.toList((Iterable)members), null, 5, null);
                // withMembers keeps the kind of the previous state, so a member edited during
                // Loading stays in a Loading state and an Error state keeps its error.
                this.stateSubject.onNext(previous.withMembers(this.currentPage.getMembers()));
                return true;
            }
        }

        return false;
    }

    public final boolean mute(ControlNick controlNickname, String muteId) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(muteId, "muteId");
        return this.updateMember(controlNickname, member -> withMute(muteId, (MemberData)member));
    }

    public final boolean unmute(ControlNick controlNickname) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        return this.updateMember(controlNickname, member -> withoutMute((MemberData)member));
    }

    public final void loadPage() {
        Ref.BooleanRef needsReload = new Ref.BooleanRef();
        // Holds the slot while the request is being started, so a second call sees it as running.
        Disposable reserved = Disposable.empty();
        // Reload only when not paused, the last page is older than ten seconds and no request is running
        synchronized (this.stateSubject) {
            if (this.paused) {
                return;
            }

            OnlineMembersPage page = this.currentPage;
            // With no page the load always proceeds; otherwise, for a page received at time t, it
            // proceeds only once the clock passes t + 10000.
            needsReload.element = page != null ? this.isExpired(page.getResponseReceived().getTime(), 10000L) : true;
            Disposable previous = this.subscription;
            if (previous != null) {
                // A live subscription blocks a reload; a Single's subscription reports disposed
                // once it has delivered its result or error, so a finished fetch no longer blocks.
                needsReload.element &= previous.isDisposed();
            }
            if (needsReload.element) {
                // Claiming the slot inside the lock makes a concurrent call see a live
                // subscription and return.
                this.subscription = reserved;
            }
        }

        if (!needsReload.element) {
            return;
        }

        VersionedRoomId roomId = this.resolveRoomId(this.roomPath);
        if (roomId == null) {
            String message = "Could not obtain roomId for " + this.roomPath;
            Throwable error = new Throwable(message);
            synchronized (this.stateSubject) {
                this.stateSubject.onNext(new OnlineMembersState.ErrorState(this.currentPage != null ? this.currentPage.getMembers() : CollectionsKt.emptyList(), error));
                // Disposing the placeholder frees the slot, so the next loadPage can try again.
                reserved.dispose();
            }
            return;
        }

        synchronized (this.stateSubject) {
            this.stateSubject.onNext(new OnlineMembersState.LoadingState(this.currentPage != null ? this.currentPage.getMembers() : CollectionsKt.emptyList()));
        }

        Disposable subscription = OnlineMembersRequests.fetchOnlineMembers(this.requestHandler, roomId).subscribe(new Consumer() {
            public final void handlePage(OnlineMembersPage page) {
                Intrinsics.checkNotNullParameter(page, "page");
                synchronized (MembersPresenter.this.stateSubject) {
                    MembersPresenter.this.currentPage = page;
                    // A successful page replaces the cached one and sets the reference time for
                    // the next staleness check.
                    MembersPresenter.this.stateSubject.onNext(new OnlineMembersState.SuccessState(page.getMembers()));
                }
            }

            @Override
            public void accept(Object value) {
                this.handlePage((OnlineMembersPage)value);
            }
        }, new Consumer() {
            public final void handleError(Throwable error) {
                Intrinsics.checkNotNullParameter(error, "error");
                synchronized (MembersPresenter.this.stateSubject) {
                    OnlineMembersPage page = MembersPresenter.this.currentPage;
                    // Errors keep the last page's members and leave currentPage unchanged.
                    MembersPresenter.this.stateSubject.onNext(new OnlineMembersState.ErrorState(page != null ? page.getMembers() : CollectionsKt.emptyList(), error));
                }
            }

            @Override
            public void accept(Object value) {
                this.handleError((Throwable)value);
            }
        });
        Intrinsics.checkNotNullExpressionValue(subscription, "subscribe(...)");
        synchronized (this.stateSubject) {
            // If dispose ran while the request was being started, the new subscription is
            // cancelled at once rather than stored.
            if (this.stateSubject.hasComplete()) {
                subscription.dispose();
            } else {
                this.subscription = subscription;
            }
        }
    }
}
