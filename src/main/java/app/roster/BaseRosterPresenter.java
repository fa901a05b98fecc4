/*
 * Drives two member sources for one room, an online source and an offline one, and exposes their
 * combined state. The constructor merges both sources' state streams into a replayed, already
 * connected stream, so each subscriber gets the latest combined MemberListState, and emissions
 * start once each source has produced a state. The other methods fan a single call out to both
 * sources, for lifecycle (start, pause, refresh, reset, destroy) and for mute changes, which try
 * the online source before the offline one.
 */
package app.roster;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.command.CommandRegistry;

import app.chat.room.ControlNick;
import app.chat.room.RoomPath;

import io.reactivex.rxjava3.observables.ConnectableObservable;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Observable;

/**
 *
 * @param requestHandler The handler to send the requests to
 * @param roomPath The room to load the room members from
 * @param roomIdProvider Function that provides the VersionedRoomId based on the RoomPath
 */
public abstract class BaseRosterPresenter {
    public final OnlineMemberSource onlineSource;
    public final OfflineMemberSource offlineSource;
    public final Observable stateStream;
    public final Function1 roomIdProvider;
    public final RoomPath roomPath;
    public boolean initialised;

    public BaseRosterPresenter(CommandRegistry requestHandler, RoomPath roomPath, Function1 roomIdProvider) {
        Intrinsics.checkNotNullParameter(requestHandler, "requestHandler");
        Intrinsics.checkNotNullParameter(roomPath, "roomPath");
        Intrinsics.checkNotNullParameter(roomIdProvider, "roomIdProvider");
        this.roomPath = roomPath;
        // Set before the sources are created, since both resolve room ids by calling back through
        // getRoomIdProvider on this presenter.
        this.roomIdProvider = roomIdProvider;
        this.onlineSource = new OnlineMemberSource(requestHandler, this, roomPath);
        this.offlineSource = new OfflineMemberSource(requestHandler, this, roomPath);

        // combineLatest emits nothing until both sources have emitted, then re-combines on each
        // new value from either; replay(1) plus connect starts it now and keeps the last combined
        // state for late subscribers.
        ConnectableObservable connectable = Observable.combineLatest(this.onlineSource.getStateStream(), this.offlineSource.getStateObservable(), CombineStatesFunction.INSTANCE).replay(1);
        connectable.connect();
        Intrinsics.checkNotNullExpressionValue(connectable, "apply(...)");
        this.stateStream = connectable;
        this.initialised = this.offlineSource.isEnabled();
    }

    public void onDestroy() {
        this.onlineSource.dispose();
        this.offlineSource.clear();
    }

    public final void startSources() {
        this.onlineSource.resume();
        this.offlineSource.resume();
    }

    public final void pauseSources() {
        this.onlineSource.pause();
        this.offlineSource.pause();
    }

    public final Observable getState() {
        return this.stateStream;
    }

    public final boolean isReady() {
        // True only when neither source is paused.
        return !this.onlineSource.isPaused() && !this.offlineSource.isPaused();
    }

    public final MemberListState getCurrentState() {
        // Combines the sources' current states directly, without going through the replayed
        // stream.
        return app.roster.MemberListState.FACTORY.combine(this.onlineSource.getState(), this.offlineSource.getState());
    }

    public final void refreshSources() {
        this.onlineSource.loadPage();
        this.offlineSource.requestFirstPage();
    }

    public final void resetSources() {
        this.onlineSource.reset();
        this.offlineSource.restart();
    }

    public final Function1 getRoomIdProvider() {
        return this.roomIdProvider;
    }

    public final Maybe getPagesFlow() {
        return this.offlineSource.requestNextPage();
    }

    public final boolean unmute(ControlNick controlNickname) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        // The offline source is tried only if the online source returns false; mute below follows
        // the same order.
        if (this.onlineSource.unmute(controlNickname)) {
            return true;
        }
        return this.offlineSource.unmute(controlNickname);
    }

    public final boolean mute(ControlNick controlNickname, String muteId) {
        Intrinsics.checkNotNullParameter(controlNickname, "controlNickname");
        Intrinsics.checkNotNullParameter(muteId, "muteId");
        if (this.onlineSource.mute(controlNickname, muteId)) {
            return true;
        }
        return this.offlineSource.mute(controlNickname, muteId);
    }

    public final void setInitialised(boolean initialised) {
        this.initialised = initialised;
    }
}
